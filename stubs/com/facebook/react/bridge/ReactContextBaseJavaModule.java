// React Native host stand-in.
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * Returns the stored context and reads that context's activity field.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    public Activity getCurrentActivity() {
        return reactContext.currentActivity;
    }
}
