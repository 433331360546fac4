package com.pririvia.zsibugay.atlas;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkManager;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityCreatesEveryPluginAndItsLoadQueuesTheReleaseChecks() throws Exception {
        AppHost host = new AppHost();
        CordovaWebView appView = ReflectionHelpers.getField(host.activity, "appView");
        // Loaded at start (onload), before any call reaches it.
        assertEquals("AtlasNotifications", appView.getPluginManager().getPlugin("AtlasNotifications").getServiceName());
        for (String feature : new String[]{"AtlasGoogleSso", "ScreenCaptureDetector", "AtlasSecureToken", "AtlasPrinter"}) {
            host.plugin(feature);
        }
        WorkManager work = WorkManager.getInstance(host.application);
        assertEquals(1, work.getWorkInfosForUniqueWork("atlas-school-records-release-check").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("atlas-school-records-release-check-now").get().size());
    }
}
