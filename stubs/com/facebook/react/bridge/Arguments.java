// React Native host stand-in: JavaScript's maps and arrays as plain Java ones.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Arguments {
    /**
     * React Native returns a WritableNativeMap here; this stub returns an insertion-ordered Java
     * map.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    private static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
        public boolean hasKey(String name) {
            return containsKey(name);
        }

        public String getString(String name) {
            return (String) get(name);
        }

        public void putString(String key, String value) {
            put(key, value);
        }

        public void putArray(String key, WritableArray value) {
            put(key, value);
        }
    }

    private static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    }
}
