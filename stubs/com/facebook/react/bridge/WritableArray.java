// Stand-in for React Native's WritableArray (see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushMap(ReadableMap map);

    /**
     * Nested maps and arrays come back as HashMap and ArrayList, numbers as Double.
     */
    ArrayList<Object> toArrayList();
}
