/*
 * Tests the AtlasNotifications plugin's release update path under Robolectric, against a
 * ReleaseServer on this machine. start grants the notification permission, can start the server at
 * a given versionCode, and builds the host. releaseCheck asks the plugin to schedule, then polls
 * WorkManager until the immediate check has reached an outcome. The other tests drive the status,
 * download and install actions directly. Each test reads its result from the posted notification,
 * the started installer Intent or the plugin's answers.
 */
package com.pririvia.zsibugay.atlas.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pririvia.zsibugay.atlas.AppHost;
import com.pririvia.zsibugay.atlas.R;
import com.pririvia.zsibugay.atlas.stubs.ReleaseServer;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The release checks and updates against the release server; the installed app is versionCode 1. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseUpdateTest {
    /**
     * The download test compares what the installer's content URI yields against these exact
     * bytes.
     */
    private static final byte[] APK = "PK release 2".getBytes();
    private ReleaseServer server;
    private AppHost host;

    private AppHost start(int serverVersionCode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A versionCode of 0 or less starts no server, so server stays null and stopServer skips
        // closing it.
        if (serverVersionCode > 0) {
            // The server binds to the host and port of the app's own release_manifest_url, so the
            // plugin reaches it unchanged; that URL's host must be this machine.
            server = new ReleaseServer(RuntimeEnvironment.getApplication().getString(R.string.release_manifest_url), serverVersionCode, APK);
        }
        // The host is also kept in the field because stopServer and the helpers read it.
        return host = new AppHost();
    }

    /** Lets the checks that the start queued finish before the next test's start. */
    @After
    public void stopServer() throws Exception {
        WorkManager work = WorkManager.getInstance(host.application);
        // Waits at most 1000 rounds of 10 ms, about 10 seconds, for every check tagged with the
        // worker's class name to leave RUNNING. After that it closes the server anyway.
        for (int wait = 0; wait < 1000 && work.getWorkInfosByTag(AtlasReleaseUpdateWorker.class.getName()).get()
                .stream().anyMatch(check -> check.getState() == WorkInfo.State.RUNNING); wait++) {
            Thread.sleep(10);
        }
        // server is null when start began none, or when a test already closed it.
        if (server != null) server.close();
    }

    private AppHost.Call call(String action) throws Exception {
        // ok() and error() read the plugin's success or error answer to this call.
        return host.exec("AtlasNotifications", action);
    }

    /** Runs the scheduled check, as WorkManager does once the network is up, to its outcome. */
    private WorkInfo releaseCheck() throws Exception {
        assertEquals("scheduled", call("schedule").ok());
        WorkManager work = WorkManager.getInstance(host.application);
        // Scheduling must leave exactly one work entry under this unique name.
        assertEquals(1, work.getWorkInfosForUniqueWork("atlas-school-records-release-check").get().size());
        for (int wait = 0; wait < 1000; wait++) {
            AppHost.idle();
            // The run being waited for is the separate "-now" unique work; get(0) needs it to
            // exist once schedule has answered.
            WorkInfo check = work.getWorkInfosForUniqueWork("atlas-school-records-release-check-now").get().get(0);
            // A finished state counts as an outcome. So does ENQUEUED after at least one attempt,
            // which is how WorkManager shows a worker that asked to retry.
            if (check.getState().isFinished() || check.getRunAttemptCount() > 0 && check.getState() == WorkInfo.State.ENQUEUED) return check;
            Thread.sleep(10);
        }
        throw new AssertionError("the release check did not run");
    }

    private Notification updateNotification() {
        // The update notification is posted under id 41028; null means none was posted.
        return shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(41028);
    }

    @Test
    public void theCheckNotifiesWhenANewerReleaseExists() throws Exception {
        start(2);
        assertEquals(WorkInfo.State.SUCCEEDED, releaseCheck().getState());
        assertEquals("ATLAS School Records update", updateNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theCheckStaysQuietWhenCurrentAndRetriesWhenTheServerIsDown() throws Exception {
        start(1);
        assertEquals(WorkInfo.State.SUCCEEDED, releaseCheck().getState());
        // A server at versionCode 1 matches the installed app, so the check succeeds without
        // notifying.
        assertNull(updateNotification());
        server.close();
        server = null;
        // With the server gone the check cannot fetch the manifest, so it is expected to be
        // requeued after exactly one attempt rather than fail.
        WorkInfo failed = releaseCheck();
        assertEquals(WorkInfo.State.ENQUEUED, failed.getState());
        assertEquals(1, failed.getRunAttemptCount());
    }

    @Test
    public void aNewerReleaseIsDownloadedAndHandedToThePackageInstaller() throws Exception {
        start(2);
        // Status moves from "available" to "downloaded" only after the download call.
        assertEquals("available", call("releaseUpdateStatus").ok());
        assertEquals("downloaded", call("downloadReleaseUpdate").ok());
        assertEquals("downloaded", call("releaseUpdateStatus").ok());
        assertEquals("opened", call("installReleaseUpdate").ok());
        Intent installer = shadowOf(host.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is served through the app's own provider at this authority, and the read-grant
        // flag lets the installer open it.
        assertEquals("com.pririvia.zsibugay.atlas.releases", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = host.application.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(APK, apk.readAllBytes());
        }
    }

    @Test
    public void nothingNewerCannotBeDownloadedAndNothingDownloadedCannotBeInstalled() throws Exception {
        start(1);
        // A server version equal to the installed one reads as "current", which both later calls
        // refuse.
        assertEquals("current", call("releaseUpdateStatus").ok());
        assertEquals("This app is already up to date.", call("downloadReleaseUpdate").error());
        assertEquals("No update has been downloaded yet.", call("installReleaseUpdate").error());
    }
}
