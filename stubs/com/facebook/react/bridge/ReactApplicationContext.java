// React Native host stand-in: keeps the events sent to JavaScript for the host to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.*;

public class ReactApplicationContext extends ContextWrapper {
    public final List<Map.Entry<String, Object>> events = new ArrayList<>();
    private final List<ActivityEventListener> listeners = new ArrayList<>();
    Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : listeners) listener.onActivityResult(activity, requestCode, resultCode, data);
    }

    public <T> T getJSModule(Class<T> module) {
        // Works only for RCTDeviceEventEmitter and only records events, unlike React Native, which
        // sends them to JavaScript.
        return module.cast((RCTDeviceEventEmitter) (name, data) -> events.add(new AbstractMap.SimpleEntry<>(name, data)));
    }
}
