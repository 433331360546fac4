/*
 * Tests the ScreenCaptureDetector plugin on the host activity. setSecure sets and clears
 * FLAG_SECURE on the window. start registers a screen-capture callback, which ScreenCaptureSignal
 * fires. Each capture answers the kept Cordova callback and dispatches a screenCapture event in
 * the page. The tests check that stop, a second start and activity destruction leave no stale or
 * duplicate callback.
 */
package com.pririvia.zsibugay.atlas.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.pririvia.zsibugay.atlas.AppHost;
import com.pririvia.zsibugay.atlas.stubs.ScreenCaptureSignal;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureDetectorTest {
    private final AppHost host = new AppHost();

    private boolean secure() {
        // Reads the window's current attributes, so it reflects the last setSecure.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() throws Exception {
        host.exec("ScreenCaptureDetector", "setSecure", true).ok();
        assertTrue(secure());
        host.exec("ScreenCaptureDetector", "setSecure", false).ok();
        assertFalse(secure());
    }

    @Test
    public void eachCaptureReachesTheKeptCallbackAndThePageUntilStop() throws Exception {
        AppHost.Call listener = host.exec("ScreenCaptureDetector", "start");
        PluginResult ready = listener.next();
        // The first answer is NO_RESULT with keepCallback, so the callback can still receive later
        // capture answers.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), ready.getStatus());
        assertTrue(ready.getKeepCallback());
        // The activity's private appView field holds the Cordova web view, whose view is the
        // WebView.
        WebView page = (WebView) ReflectionHelpers.<org.apache.cordova.CordovaWebView>getField(host.activity, "appView").getView();
        for (int capture = 0; capture < 2; capture++) {
            ScreenCaptureSignal.capture();
            PluginResult captured = listener.next();
            assertEquals("screenCapture", captured.getStrMessage());
            assertTrue(captured.getKeepCallback());
            // idle lets the queued JavaScript evaluation run on the main looper before the page is
            // checked.
            AppHost.idle();
            assertEquals("window.dispatchEvent(new Event('screenCapture'))", shadowOf(page).getLastEvaluatedJavascript());
        }
        host.exec("ScreenCaptureDetector", "stop").ok();
        ScreenCaptureSignal.capture();
        // After stop, a capture must produce no answer.
        assertFalse(listener.answered());
    }

    @Test
    public void startingAgainWithoutStopKeepsOneListener() throws Exception {
        host.exec("ScreenCaptureDetector", "start").next();
        AppHost.Call listener = host.exec("ScreenCaptureDetector", "start");
        listener.next();
        ScreenCaptureSignal.capture();
        // One capture gives exactly one answer. A leftover registration from the first start would
        // add a second, which the next line rules out.
        assertEquals("screenCapture", listener.next().getStrMessage());
        assertFalse(listener.answered());
    }

    @Test
    public void destroyingTheActivityUnregisters() throws Exception {
        AppHost.Call listener = host.exec("ScreenCaptureDetector", "start");
        listener.next();
        // Destroying the activity must drop the registration even without stop.
        host.controller.pause().stop().destroy();
        ScreenCaptureSignal.capture();
        assertFalse(listener.answered());
    }
}
