/*
 * Receives Firebase Cloud Messaging events. New registration tokens are saved to private
 * preferences, and incoming messages are shown as notifications that open the app at a route.
 * onMessageReceived resolves each field from the data payload first, then the notification
 * payload, then a fixed default. It passes the result to showNotification, which also raises the
 * shared badge counter in AtlasNotifications.
 */
package com.pririvia.zsibugay.atlas.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class AtlasFirebaseMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL_ID = "atlas_school_records_messages_v3";

  @Override
  public void onNewToken(String registrationToken) {
    super.onNewToken(registrationToken);
    // The token is stored in the "atlas_fcm" preferences under "pending_token", replacing any
    // earlier value; apply writes asynchronously.
    getSharedPreferences("atlas_fcm", MODE_PRIVATE).edit().putString("pending_token", registrationToken).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    final Map<String, String> data = message.getData();
    final RemoteMessage.Notification notification = message.getNotification();
    final String title = value(data.get("title"), notification == null ? null : notification.getTitle(), "ATLAS School Records");
    final String body = value(data.get("body"), notification == null ? null : notification.getBody(), "A new school-record notification is ready.");
    // url and type have no notification-payload counterpart, so a missing or blank value falls
    // back to "/" and "message".
    final String url = value(data.get("url"), "/", "/");
    final String type = value(data.get("type"), "message", "message");

    showNotification(title, body, url, type);
  }

  /**
   * Returns the first non-blank argument; for example, a data title of "  " with a notification
   * title of "Grades" yields "Grades", and two blanks yield the fallback.
   */
  private String value(String preferred, String secondary, String fallback) {
    if (preferred != null && !preferred.trim().isEmpty()) return preferred;
    if (secondary != null && !secondary.trim().isEmpty()) return secondary;
    return fallback;
  }

  private void showNotification(String title, String body, String url, String type) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ATLAS School Records messages", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Attendance, class-record, approval, and update alerts");
      channel.enableVibration(true);
      channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .build());
      manager.createNotificationChannel(channel);
    }

    final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // The URL's hash is the request code, so messages for the same route share one PendingIntent,
    // and FLAG_UPDATE_CURRENT keeps it pointing at the latest extras.
    final PendingIntent pending = launch == null ? null : PendingIntent.getActivity(
      this,
      url.hashCode(),
      launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("atlas_push_url", url),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_ID)
      : new Notification.Builder(this);
    final int badge = AtlasNotifications.incrementBadgeCount(this);
    builder.setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
      .setNumber(badge)
      .setAutoCancel(true);
    if (pending != null) builder.setContentIntent(pending);

    // Messages with the same type and URL replace each other, for example "message" and "/" giving
    // the key "message:/", while different pairs stack as separate notifications.
    manager.notify((type + ":" + url).hashCode(), builder.build());
  }
}
