// React Native host stand-in.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    /**
     * Empty defaults here; React Native declares both methods abstract.
     */
    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    default void onNewIntent(Intent intent) {
    }
}
