package com.pririvia.zsibugay.atlas.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pririvia.zsibugay.atlas.AppHost;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtlasNotificationsTest {
    private final AppHost host = new AppHost();
    private final NotificationManager notifications = host.application.getSystemService(NotificationManager.class);

    private AppHost.Call call(String action, Object... args) throws Exception {
        return host.exec("AtlasNotifications", action, args);
    }

    private void grant(String permission) {
        shadowOf(host.application).grantPermissions(permission);
    }

    /** Answers the permission dialog that the plugin opened, as Android delivers its result. */
    private String[] answerPermissionDialog(boolean granted) {
        Intent dialog = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) grant(permissions[0]);
        shadowOf(host.activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        return permissions;
    }

    private UUID immediateCheck() throws Exception {
        return WorkManager.getInstance(host.application)
                .getWorkInfosForUniqueWork("atlas-school-records-release-check-now").get().get(0).getId();
    }

    @Test
    public void notificationPermissionIsAskedForAndAGrantQueuesTheReleaseChecks() throws Exception {
        assertEquals("denied", call("status").ok());
        AppHost.Call denied = call("request");
        assertFalse(denied.answered());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermissionDialog(false)[0]);
        assertEquals("denied", denied.ok());

        UUID before = immediateCheck();
        AppHost.Call granted = call("request");
        answerPermissionDialog(true);
        assertEquals("granted", granted.ok());
        assertNotEquals(before, immediateCheck());
        assertEquals("granted", call("status").ok());
        assertEquals("granted", call("request").ok());
    }

    @Test
    public void cameraPermissionIsAskedFor() throws Exception {
        assertEquals("denied", call("cameraStatus").ok());
        AppHost.Call request = call("requestCamera");
        assertEquals(Manifest.permission.CAMERA, answerPermissionDialog(true)[0]);
        assertEquals("granted", request.ok());
        assertEquals("granted", call("cameraStatus").ok());
        assertEquals("granted", call("requestCamera").ok());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        assertEquals("opened", call("openAppSettings").ok());
        Intent started = shadowOf(host.application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.pririvia.zsibugay.atlas", started.getDataString());
    }

    @Test
    public void setBadgeKeepsTheCountAndPostsOrCancelsTheBadge() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("3", call("setBadge", 3).ok());
        Notification badge = shadowOf(notifications).getNotification(41029);
        assertEquals(3, badge.number);
        assertEquals("3 unread notifications", badge.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/notifications", shadowOf(badge.contentIntent).getSavedIntent().getStringExtra("atlas_push_url"));
        assertEquals("0", call("setBadge", -2).ok());
        assertNull(shadowOf(notifications).getNotification(41029));
        assertEquals(0, host.application.getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE).getInt("badge_count", -1));
    }

    @Test
    public void pendingRouteAnswersATappedNotificationsRouteOnce() throws Exception {
        host.controller.newIntent(new Intent(host.activity, host.activity.getClass()).putExtra("atlas_push_url", "/records/7"));
        assertEquals("/records/7", call("pendingRoute").ok());
        assertEquals("", call("pendingRoute").ok());
    }

    @Test
    public void tokenIsKeptUntilDeletedAndDeletingClearsTheAttendanceAlarms() throws Exception {
        String token = call("token").ok();
        assertFalse(token.isEmpty());
        assertEquals(token, call("token").ok());
        JSONArray periods = new JSONArray().put(new JSONObject().put("prompt_opens_at", "2099-06-03T13:00:00+08:00"));
        assertEquals("1", call("scheduleAttendance", periods).ok());
        assertEquals("deleted", call("deleteToken").ok());
        assertTrue(shadowOf(host.application.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNotEquals(token, call("token").ok());
    }

    @Test
    public void notifyPostsTheUpdateNotificationOnlyWithPermission() throws Exception {
        assertEquals("Notification permission is not granted.", call("notify").error());
        assertNull(shadowOf(notifications).getNotification(41028));
        grant(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("notified", call("notify", new JSONObject().put("title", "Version 2 is out")).ok());
        Notification update = shadowOf(notifications).getNotification(41028);
        assertEquals("Version 2 is out", update.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new app update is ready.", update.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("atlas_school_records_updates", update.getChannelId());
    }
}
