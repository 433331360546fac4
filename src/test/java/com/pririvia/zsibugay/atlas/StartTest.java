package com.pririvia.zsibugay.atlas;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityCreatesEveryPluginAndQueuesTheReleaseChecks() throws Exception {
        AppHost host = new AppHost();
        for (String feature : new String[]{"AtlasGoogleSso", "ScreenCaptureDetector", "AtlasSecureToken", "AtlasPrinter", "AtlasNotifications"}) {
            host.plugin(feature);
        }
        WorkManager work = WorkManager.getInstance(host.application);
        assertEquals(1, work.getWorkInfosForUniqueWork("atlas-school-records-release-check").get().size());
        WorkInfo immediate = work.getWorkInfosForUniqueWork("atlas-school-records-release-check-now").get().get(0);
        System.out.println(immediate);
    }
}
