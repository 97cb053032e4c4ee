// React Native host stand-in.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putArray(String key, WritableArray value);
}
