// React Native host stand-in.
package com.facebook.react.bridge;

public class BaseActivityEventListener implements ActivityEventListener {
}
