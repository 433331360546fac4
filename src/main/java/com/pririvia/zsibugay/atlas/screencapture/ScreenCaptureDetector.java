/*
 * Lets the web layer turn window capture protection on or off and subscribe to screen-capture
 * notices. "setSecure" adds or clears FLAG_SECURE on the UI thread. "start" keeps its callback
 * context open and, on API 34 and later, registers one platform callback. That callback reports
 * each capture both through the context and as a window event. "stop" and onDestroy unregister the
 * callback and drop both fields.
 */
package com.pririvia.zsibugay.atlas.screencapture;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Native screen-capture lifecycle controller for ATLAS.
 *
 * Toggles FLAG_SECURE on the activity window and, on Android 14 and later,
 * forwards the platform's screen-capture signal to the WebView.
 */
public final class ScreenCaptureDetector extends CordovaPlugin {
    /**
     * The open context from the latest "start"; "stop" clears it so later captures send nothing
     * back.
     */
    private CallbackContext callbackContext;
    private Activity.ScreenCaptureCallback callback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext context) {
        if ("setSecure".equals(action)) {
            // A missing or non-boolean argument means false, which clears the flag.
            final boolean secure = args.optBoolean(0, false);
            cordova.getActivity().runOnUiThread(() -> {
                if (secure) {
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                context.success();
            });
            return true;
        }
        if ("start".equals(action)) {
            callbackContext = context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // A "start" without "stop" in between replaces the earlier registration.
                if (callback != null) cordova.getActivity().unregisterScreenCaptureCallback(callback);
                callback = new Activity.ScreenCaptureCallback() {
                    @Override
                    public void onScreenCaptured() {
                        // Returns quietly once the context has been cleared.
                        if (callbackContext == null) return;
                        PluginResult result = new PluginResult(PluginResult.Status.OK, "screenCapture");
                        // Keeping the callback lets the same context receive every later capture,
                        // not only the first.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);

                        // Posting to the WebView's view thread runs the script on the UI thread,
                        // where WebView calls belong; pages can listen for a 'screenCapture' event
                        // on window.
                        webView.getView().post(() -> webView.getEngine()
                                .evaluateJavascript("window.dispatchEvent(new Event('screenCapture'))", null));
                    }
                };
                cordova.getActivity().registerScreenCaptureCallback(
                        cordova.getActivity().getMainExecutor(),
                        callback
                );
            }
            // NO_RESULT with keep-callback answers "start" without firing a JavaScript callback,
            // so the context stays open on every API level, including those where no capture
            // callback is registered.
            PluginResult ready = new PluginResult(PluginResult.Status.NO_RESULT);
            ready.setKeepCallback(true);
            context.sendPluginResult(ready);
            return true;
        }
        if ("stop".equals(action)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && callback != null) {
                cordova.getActivity().unregisterScreenCaptureCallback(callback);
            }
            callback = null;
            callbackContext = null;
            context.success();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && callback != null) {
            cordova.getActivity().unregisterScreenCaptureCallback(callback);
        }
        callback = null;
        callbackContext = null;
        super.onDestroy();
    }
}
