package com.pririvia.zsibugay.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririvia.zsibugay.atlas.stubs.AndroidKeyStoreProvider;
import com.pririvia.zsibugay.atlas.stubs.GoogleSignInService;
import com.pririvia.zsibugay.atlas.stubs.PrintService;
import com.pririvia.zsibugay.atlas.stubs.ScreenCaptureSignal;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a test: starts MainActivity as Android would (WorkManager initialized as
 * androidx.startup does on a device) and calls its plugins as cordova.exec does.
 */
public class AppHost {
    public final Application application = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHost() {
        // A validated network, as on a device online, so the network-gated checks can run.
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        AndroidKeyStoreProvider.install();
        GoogleSignInService.reset();
        PrintService.reset();
        ScreenCaptureSignal.reset();
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(application, new Configuration.Builder().build());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String feature) {
        Object appView = ReflectionHelpers.getField(activity, "appView");
        T plugin = (T) ((org.apache.cordova.CordovaWebView) appView).getPluginManager().getPlugin(feature);
        assertNotNull(feature, plugin);
        return plugin;
    }

    /** Calls the plugin as cordova.exec would; the answers arrive in the returned callback. */
    public Call exec(String feature, String action, Object... args) throws Exception {
        Call call = new Call();
        plugin(feature).execute(action, new JSONArray(args), call);
        return call;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Call extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call() {
            super("test-callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next answer, waiting for the thread pool and the UI thread. */
        public PluginResult next() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
                idle();
                PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
                if (result != null) return result;
            }
            throw new AssertionError("no answer");
        }

        /** The next answer's message, which must be OK. */
        public String ok() throws InterruptedException {
            return expect(PluginResult.Status.OK);
        }

        /** The next answer's message, which must be an error. */
        public String error() throws InterruptedException {
            return expect(PluginResult.Status.ERROR);
        }

        private String expect(PluginResult.Status status) throws InterruptedException {
            PluginResult result = next();
            assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage()
                    : result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? null : result.getMessage();
        }

        public boolean answered() {
            idle();
            return !results.isEmpty();
        }
    }
}
