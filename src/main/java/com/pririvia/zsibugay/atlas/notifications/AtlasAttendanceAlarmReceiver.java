/*
 * Turns a scheduled attendance broadcast into a high-priority notification that reopens the app at
 * a given route. The title, message, route and notification ID come from the broadcast's extras,
 * each with a default. The badge number comes from the AtlasNotifications counter that the
 * messaging service also increments. On Android 13 and later nothing is shown unless notification
 * permission has been granted.
 */
package com.pririvia.zsibugay.atlas.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public final class AtlasAttendanceAlarmReceiver extends BroadcastReceiver {
  private static final String CHANNEL_ID = "atlas_attendance_periods_v3";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // Creating a channel that already exists does not change its importance or sound, so repeating
    // this on every broadcast keeps the user's choices; on Android 8 and later this channel's
    // alarm-usage sound and vibration apply.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Class attendance reminders", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Scheduled period attendance prompts and status reminders");
      channel.enableVibration(true);
      channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      manager.createNotificationChannel(channel);
    }

    final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    final String url = intent.getStringExtra("url");
    // CLEAR_TOP with SINGLE_TOP brings an existing app activity forward rather than stacking a new
    // one, and FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
    // request code; the route defaults to "/attendance".
    final PendingIntent pending = launch == null ? null : PendingIntent.getActivity(
      context,
      intent.getIntExtra("notification_id", 52001),
      launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("atlas_push_url", url == null ? "/attendance" : url),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // The counter that AtlasFirebaseMessagingService also updates, for example 4 becomes 5.
    final int badge = AtlasNotifications.incrementBadgeCount(context);
    final String title = intent.getStringExtra("title");
    final String message = intent.getStringExtra("message");
    final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(context, CHANNEL_ID)
      : new Notification.Builder(context);
    // Per-notification settings such as priority and sound only matter below Android 8, where
    // there are no channels; on newer versions the channel's settings apply.
    builder.setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(title == null ? "Attendance is open" : title)
      .setContentText(message == null ? "Confirm your scheduled attendance now." : message)
      .setStyle(new Notification.BigTextStyle().bigText(message))
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_HIGH)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build())
      .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
      .setNumber(badge)
      .setAutoCancel(true);
    if (pending != null) builder.setContentIntent(pending);
    // Reusing an ID replaces the earlier notification. The default ID is built the same way as the
    // messaging service's type-colon-url key, so a "warning" message for "/attendance" and an
    // alarm without an ID share one slot.
    manager.notify(intent.getIntExtra("notification_id", "warning:/attendance".hashCode()), builder.build());
  }
}
