/*
 * Stand-in for the platform's screen-capture signal (Android 14 and later), which this host
 * lacks: keeps the callbacks that activities register, and capture() fires each on its executor,
 * as the system does when the user takes a screenshot.
 */
package com.pririvia.zsibugay.atlas.stubs;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ScreenCaptureCallbackHandler", isInAndroidSdk = false, minSdk = 34)
public class ScreenCaptureSignal {
    private static final Map<Activity.ScreenCaptureCallback, Executor> CALLBACKS = new LinkedHashMap<>();

    @Implementation
    protected void registerScreenCaptureCallback(Executor executor, Activity.ScreenCaptureCallback callback) {
        CALLBACKS.put(callback, executor);
    }

    @Implementation
    protected void unregisterScreenCaptureCallback(Activity.ScreenCaptureCallback callback) {
        CALLBACKS.remove(callback);
    }

    /** The user takes a screenshot. */
    public static void capture() {
        new LinkedHashMap<>(CALLBACKS).forEach((callback, executor) -> executor.execute(callback::onScreenCaptured));
    }

    public static void reset() {
        CALLBACKS.clear();
    }
}
