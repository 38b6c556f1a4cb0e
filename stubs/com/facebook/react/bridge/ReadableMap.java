// Stand-in for React Native's ReadableMap (see README).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    /**
     * Nested maps and arrays come back as HashMap and ArrayList, numbers as Double.
     */
    HashMap<String, Object> toHashMap();
}
