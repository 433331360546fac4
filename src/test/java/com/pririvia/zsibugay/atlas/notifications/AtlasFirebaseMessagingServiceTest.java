package com.pririvia.zsibugay.atlas.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtlasFirebaseMessagingServiceTest {
    private final AtlasFirebaseMessagingService service = Robolectric.setupService(AtlasFirebaseMessagingService.class);
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private static Bundle message(String... keysAndValues) {
        Bundle extras = new Bundle();
        extras.putString("from", "1234");
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        return extras;
    }

    private Notification received(Bundle extras, String id) {
        service.onMessageReceived(new RemoteMessage(extras));
        return shadowOf(notifications).getNotification(id.hashCode());
    }

    @Test
    public void onNewTokenKeepsTheNewestToken() {
        service.onNewToken("first");
        service.onNewToken("second");
        assertEquals("second", service.getSharedPreferences("atlas_fcm", Context.MODE_PRIVATE).getString("pending_token", null));
    }

    @Test
    public void aMessagePostsDataThenNotificationPayloadThenDefaults() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE).edit().putInt("badge_count", 2).apply();

        Notification fromData = received(message("title", "Grades posted", "body", "Q2 grades are in.",
                "gcm.notification.title", "ignored", "url", "/grades", "type", "grades"), "grades:/grades");
        assertEquals("Grades posted", fromData.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Q2 grades are in.", fromData.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, fromData.number);
        assertEquals("/grades", shadowOf(fromData.contentIntent).getSavedIntent().getStringExtra("atlas_push_url"));

        Notification fromPayload = received(message("title", "  ", "gcm.notification.title", "Approval needed",
                "gcm.notification.body", "A leave request waits."), "message:/");
        assertEquals("Approval needed", fromPayload.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A leave request waits.", fromPayload.extras.getString(Notification.EXTRA_TEXT));

        Notification defaults = received(message("type", "warning"), "warning:/");
        assertEquals("ATLAS School Records", defaults.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new school-record notification is ready.", defaults.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, defaults.number);
    }

    @Test
    public void withoutPermissionNothingIsPostedOrCounted() {
        service.onMessageReceived(new RemoteMessage(message("title", "Hidden")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, service.getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE).getInt("badge_count", 0));
    }
}
