package com.pririvia.zsibugay.atlas;

import com.pririvia.zsibugay.atlas.stubs.ReleaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (not part of the test run): MainActivity on its host with the release
 * server's stand-in up, and two plugins called as cordova.exec would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String manifestUrl = RuntimeEnvironment.getApplication().getString(R.string.release_manifest_url);
        try (ReleaseServer server = new ReleaseServer(manifestUrl, 2, "PK".getBytes())) {
            AppHost app = new AppHost();
            System.out.println("releaseUpdateStatus -> " + app.exec("AtlasNotifications", "releaseUpdateStatus").ok());
            app.exec("AtlasSecureToken", "set", "demo-session-token").ok();
            System.out.println("AtlasSecureToken get -> " + app.exec("AtlasSecureToken", "get").ok());
        }
    }
}
