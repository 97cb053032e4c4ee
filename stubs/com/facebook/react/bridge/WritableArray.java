// React Native host stand-in.
package com.facebook.react.bridge;

public interface WritableArray extends java.util.List<Object> {
    default void pushMap(WritableMap map) {
        add(map);
    }
}
