// Stand-in for React Native's Arguments (see README): maps and arrays backed by Java collections,
// holding what JS would hold: numbers as Double, nested maps and lists as maps and arrays.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds bridge maps and arrays on plain HashMap and ArrayList, so no native library is needed.
 * makeNativeMap and makeNativeArray store numbers as Double and nest maps and lists as bridge
 * objects, and toHashMap and toArrayList unwrap that nesting. An Integer 3 is stored as 3.0, and
 * getInt turns it back into 3.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap makeNativeMap(Map<String, Object> objects) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            map.values.put(entry.getKey(), toJS(entry.getValue()));
        }
        return map;
    }

    public static WritableArray makeNativeArray(List objects) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object object : objects) {
            array.values.add(toJS(object));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object toJS(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            return makeNativeArray((List) value);
        }
        return value;
    }

    private static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value;
    }

    private static class JavaOnlyMap implements WritableMap {
        private final HashMap<String, Object> values = new HashMap<>();

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public String getString(String name) {
            return (String) values.get(name);
        }

        @Override
        public int getInt(String name) {
            return ((Double) values.get(name)).intValue();
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putMap(String key, ReadableMap value) {
            values.put(key, value);
        }

        @Override
        public void putArray(String key, WritableArray value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return toHashMap().toString();
        }
    }

    private static class JavaOnlyArray implements WritableArray {
        private final ArrayList<Object> values = new ArrayList<>();

        @Override
        public void pushMap(ReadableMap map) {
            values.add(map);
        }

        @Override
        public ArrayList<Object> toArrayList() {
            ArrayList<Object> list = new ArrayList<>();
            for (Object value : values) {
                list.add(toJava(value));
            }
            return list;
        }
    }
}
