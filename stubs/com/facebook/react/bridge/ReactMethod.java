// React Native host stand-in: marks what JavaScript may call.
package com.facebook.react.bridge;

/**
 * It lacks React Native's runtime retention, so reflection cannot see it.
 */
public @interface ReactMethod {
}
