/*
 * Bridges web-layer calls into native Android notification, permission, push-token, badge,
 * attendance-alarm and release-update work. execute dispatches on the action string.
 * Release-update actions run on the Cordova thread pool and hand off to ReleaseInstaller.
 * Permission requests park their callback in a field until onRequestPermissionResult answers it.
 * Attendance periods arrive as a JSON array, are saved to preferences and become one broadcast
 * alarm per upcoming period for AtlasAttendanceAlarmReceiver; the saved copy lets clearing and
 * restoring rebuild the same PendingIntents later. Release checks are enqueued as unique
 * WorkManager jobs, so scheduling them again does not stack duplicates.
 */
package com.pririvia.zsibugay.atlas.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static helpers take a Context and touch no plugin state, so they can run without a live
 * plugin instance; the instance methods need the cordova field.
 */
public final class AtlasNotifications extends CordovaPlugin {
    /**
     * Unique work names: enqueuing under the same name again updates or replaces the existing job
     * instead of adding another.
     */
    private static final String PERIODIC_RELEASE_CHECK = "atlas-school-records-release-check";
    private static final String IMMEDIATE_RELEASE_CHECK = "atlas-school-records-release-check-now";
    private static final String UPDATE_CHANNEL_ID = "atlas_school_records_updates";
    private static final String BADGE_CHANNEL_ID = "atlas_school_records_unread";
    /**
     * Distinct notification ids keep the update alert and the unread-count notification from
     * overwriting each other.
     */
    private static final int UPDATE_NOTIFICATION_ID = 41028;
    private static final int BADGE_NOTIFICATION_ID = 41029;
    /**
     * Separate request codes let onRequestPermissionResult tell the notification prompt from the
     * camera prompt.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 41027;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 41030;
    private static final String ATTENDANCE_PREFERENCES = "atlas_attendance_reminders";
    private static final String ATTENDANCE_PERIODS_KEY = "periods";
    static final String DEFAULT_UPDATE_TITLE = "ATLAS School Records update";
    static final String DEFAULT_UPDATE_MESSAGE = "A new app update is ready.";
    /**
     * Each holds the callback of the one outstanding request of its kind; a second request before
     * the result arrives replaces the stored callback.
     */
    private CallbackContext permissionCallback;
    private CallbackContext cameraPermissionCallback;

    @Override
    protected void pluginInitialize() {
        // Runs on every plugin load; the unique-work policies make repeating it harmless.
        scheduleReleaseChecks();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Both actions call into ReleaseInstaller off the WebView thread; returning true at once
        // tells Cordova the callback will be answered later from the pool.
        if ("releaseUpdateStatus".equals(action) || "downloadReleaseUpdate".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    callbackContext.success("downloadReleaseUpdate".equals(action)
                            ? ReleaseInstaller.download(cordova.getContext())
                            : ReleaseInstaller.status(cordova.getContext()));
                } catch (Exception exception) {
                    callbackContext.error(exception.getMessage());
                }
            });
            return true;
        }
        if ("installReleaseUpdate".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    // "opened" is reported as soon as install returns without throwing.
                    ReleaseInstaller.install(cordova.getContext());
                    callbackContext.success("opened");
                } catch (Exception exception) {
                    callbackContext.error(exception.getMessage());
                }
            });
            return true;
        } else if ("status".equals(action)) {
            callbackContext.success(permissionGranted() ? "granted" : "denied");
            return true;
        } else if ("request".equals(action)) {
            // Below Android 13 notifications need no runtime permission, so the request succeeds
            // without a prompt and release checks are scheduled just as after a real grant.
            if (permissionGranted() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                scheduleReleaseChecks();
                callbackContext.success("granted");
                return true;
            }
            // Answered later in onRequestPermissionResult, matched by the request code.
            permissionCallback = callbackContext;
            cordova.requestPermission(this, NOTIFICATION_PERMISSION_REQUEST_CODE, Manifest.permission.POST_NOTIFICATIONS);
            return true;
        } else if ("cameraStatus".equals(action)) {
            callbackContext.success(cordova.hasPermission(Manifest.permission.CAMERA) ? "granted" : "denied");
            return true;
        } else if ("requestCamera".equals(action)) {
            if (cordova.hasPermission(Manifest.permission.CAMERA)) {
                callbackContext.success("granted");
                return true;
            }
            cameraPermissionCallback = callbackContext;
            cordova.requestPermission(this, CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA);
            return true;
        } else if ("openAppSettings".equals(action)) {
            Intent settings = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + cordova.getContext().getPackageName())
            );
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
            // activity; success means the settings page was launched, not that the user changed
            // anything.
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getContext().startActivity(settings);
            callbackContext.success("opened");
            return true;
        } else if ("schedule".equals(action)) {
            scheduleReleaseChecks();
            callbackContext.success("scheduled");
            return true;
        } else if ("setBadge".equals(action)) {
            // optInt yields 0 when the argument is missing or not numeric, and negatives clamp to
            // 0; e.g. -3 becomes 0, which cancels the unread notification. The stored count is the
            // base that incrementBadgeCount adds to.
            int unreadCount = Math.max(0, args.optInt(0, 0));
            cordova.getContext()
                    .getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("badge_count", unreadCount)
                    .apply();
            updateLauncherBadge(unreadCount);
            callbackContext.success(unreadCount);
            return true;
        } else if ("scheduleAttendance".equals(action)) {
            // A missing or non-array argument gives null, which scheduleAttendancePrompts answers
            // with 0 without touching existing alarms.
            JSONArray periods = args.optJSONArray(0);
            int scheduled = scheduleAttendancePrompts(cordova.getContext().getApplicationContext(), periods);
            callbackContext.success(scheduled);
            return true;
        } else if ("pendingRoute".equals(action)) {
            // The route extra is read once and then removed from the launch
            // intent so it is not returned again.
            Intent launchIntent = cordova.getActivity().getIntent();
            String route = launchIntent != null ? launchIntent.getStringExtra("atlas_push_url") : null;
            if (launchIntent != null) {
                launchIntent.removeExtra("atlas_push_url");
            }
            // An empty string, never null, signals that no route is pending.
            callbackContext.success(route == null ? "" : route);
            return true;
        } else if ("token".equals(action)) {
            // The listener answers asynchronously; a successful task with a null or empty token is
            // still reported as an error.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                    callbackContext.success(task.getResult());
                } else {
                    callbackContext.error("Firebase could not issue a messaging token.");
                }
            });
            return true;
        } else if ("deleteToken".equals(action)) {
            // Attendance alarms and saved periods are cleared before, and regardless of whether,
            // the token deletion succeeds.
            clearAttendancePrompts(cordova.getContext().getApplicationContext());
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callbackContext.success("deleted");
                } else {
                    callbackContext.error("Firebase could not remove the messaging token.");
                }
            });
            return true;
        } else if ("notify".equals(action)) {
            // Blocks only on Android 13+, since permissionGranted is always true below that.
            if (!permissionGranted()) {
                callbackContext.error("Notification permission is not granted.");
                return true;
            }

            JSONObject payload = args.optJSONObject(0);
            // The defaults apply when there is no payload object or the key is absent.
            String title = payload != null ? payload.optString("title", DEFAULT_UPDATE_TITLE) : DEFAULT_UPDATE_TITLE;
            String message = payload != null ? payload.optString("message", DEFAULT_UPDATE_MESSAGE) : DEFAULT_UPDATE_MESSAGE;
            showUpdateNotification(cordova.getActivity(), title, message);
            callbackContext.success("notified");
            return true;
        }
        return false;
    }

    private void updateLauncherBadge(int unreadCount) {
        Context context = cordova.getContext().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Zero cancels even without permission, so a cleared count always removes a stale
        // notification.
        if (unreadCount <= 0) {
            manager.cancel(BADGE_NOTIFICATION_ID);
            return;
        }
        if (!permissionGranted()) return;
        // Channels exist only on Android 8+; creating an existing channel again does not reset the
        // settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    BADGE_CHANNEL_ID,
                    "Unread ATLAS records",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Unread approvals, learner records, and school alerts");
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }

        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Request code 1, unlike 0 for the update notification, keeps a separate PendingIntent, so
        // FLAG_UPDATE_CURRENT never copies the /notifications extra onto the other one. A
        // mutability flag is mandatory when targeting Android 12+.
        PendingIntent pendingIntent = null;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping hands this route to the pendingRoute action, which reads it once and removes
            // it.
            intent.putExtra("atlas_push_url", "/notifications");
            pendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, BADGE_CHANNEL_ID)
                : new Notification.Builder(context);
        // Example: a count of 1 gives "1 unread notification", 5 gives "5 unread notifications";
        // setNumber carries the raw count for the badge.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("ATLAS School Records")
                .setContentText(unreadCount + (unreadCount == 1 ? " unread notification" : " unread notifications"))
                .setNumber(unreadCount)
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setAutoCancel(false);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        manager.notify(BADGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Does not check permission itself; the notify action checks it first. The application context
     * avoids holding an activity, and the fixed id makes each new alert replace the previous one.
     */
    static void showUpdateNotification(Context anyContext, String title, String message) {
        Context context = anyContext.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(UPDATE_CHANNEL_ID, "ATLAS School Records updates", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("App release and required-update alerts");
            manager.createNotificationChannel(channel);
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = null;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and no route extra, so tapping only brings the app forward.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, UPDATE_CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        manager.notify(UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Adds one to the unread count and returns it. The alarm receiver and the messaging service
     * both count here, holding the one shared preferences instance while they read and write it,
     * so neither loses the other's count.
     */
    static int incrementBadgeCount(Context context) {
        SharedPreferences badges = context.getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE);
        synchronized (badges) {
            // apply updates the in-memory value before returning, so the next caller inside the
            // lock reads the new count even while the disk write is pending.
            int badge = badges.getInt("badge_count", 0) + 1;
            badges.edit().putInt("badge_count", badge).apply();
            return badge;
        }
    }

    private boolean permissionGranted() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions count
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Returns the number of alarms set and replaces any earlier set. clearAttendancePrompts must
     * run before the new array overwrites the saved one, because it rebuilds the old request codes
     * from that saved copy.
     */
    public static int scheduleAttendancePrompts(Context applicationContext, JSONArray periods) {
        if (periods == null) return 0;
        clearAttendancePrompts(applicationContext);
        // The whole array is stored, past periods included, so restoreAttendancePrompts can rerun
        // this and a later clear can find every code.
        applicationContext.getSharedPreferences(ATTENDANCE_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(ATTENDANCE_PERIODS_KEY, periods.toString())
                .apply();
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // With no alarm service the periods stay saved but nothing is scheduled.
        if (alarmManager == null) return 0;
        long now = System.currentTimeMillis();
        int scheduled = 0;
        for (int i = 0; i < periods.length(); i++) {
            JSONObject period = periods.optJSONObject(i);
            if (period == null) continue;
            long promptOpensAt = parseTime(period.optString("prompt_opens_at", ""));
            // parseTime returns 0 for unparseable times, so those periods are skipped along with
            // ones whose prompt has already opened.
            if (promptOpensAt <= now) continue;
            // Falls back to i+1 when class_schedule_id is absent. Periods with the same date and
            // id share a request code and so one PendingIntent; the later alarm replaces the
            // earlier, though both are counted.
            int requestCode = attendanceRequestCode(period, period.optInt("class_schedule_id", i + 1));
            String subject = period.optString("subject", "Scheduled class");
            String classDate = displayDate(period.optString("attendance_date", ""));
            String start = displayTime(period.optString("time_start", ""));
            String end = displayTime(period.optString("time_end", ""));
            // Example: time_start "13:05:00" and time_end "14:00" give "<date> · 1:05 PM–2:00 PM".
            // With no start, the date stands alone, and an end is shown only after a start.
            String timeRange = classDate
                    + (start.isEmpty() ? "" : " · " + start + (end.isEmpty() ? "" : "–" + end));

            // Explicit intent to the receiver; the extras carry the text, route and notification
            // id it is handed.
            Intent intent = new Intent(applicationContext, AtlasAttendanceAlarmReceiver.class);
            intent.putExtra("title", "Next period — " + subject);
            intent.putExtra("message", timeRange + ". If attendance has not already been recorded by your adviser, teacher, or beadle, verify now with camera and location.");
            intent.putExtra("url", "/attendance");
            intent.putExtra("notification_id", requestCode);
            // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent for this code already
            // exists.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // From Android 12 exact alarms need special access; without it the inexact call avoids
            // the SecurityException setExactAndAllowWhileIdle would throw. Both variants may fire
            // while the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, promptOpensAt, pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, promptOpensAt, pendingIntent);
            }
            scheduled++;
        }
        return scheduled;
    }

    public static void restoreAttendancePrompts(Context applicationContext) {
        String saved = applicationContext.getSharedPreferences(ATTENDANCE_PREFERENCES, Context.MODE_PRIVATE)
                .getString(ATTENDANCE_PERIODS_KEY, "");
        // Nothing saved, or malformed JSON below, leaves everything as it is without error.
        if (saved == null || saved.trim().isEmpty()) return;
        try {
            // scheduleAttendancePrompts first cancels the alarms for this same saved array, stores
            // it again and then sets alarms only for periods still in the future.
            scheduleAttendancePrompts(applicationContext.getApplicationContext(), new JSONArray(saved));
        } catch (JSONException ignored) {}
    }

    private static void clearAttendancePrompts(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences(ATTENDANCE_PREFERENCES, Context.MODE_PRIVATE);
        String saved = preferences.getString(ATTENDANCE_PERIODS_KEY, "");
        if (alarmManager != null && saved != null && !saved.trim().isEmpty()) {
            try {
                JSONArray previousPeriods = new JSONArray(saved);
                for (int i = 0; i < previousPeriods.length(); i++) {
                    JSONObject previous = previousPeriods.optJSONObject(i);
                    if (previous == null) continue;
                    int requestCode = attendanceRequestCode(previous, previous.optInt("class_schedule_id", i + 1));
                    // Intent matching ignores extras, so this bare intent with the same receiver
                    // and request code finds the live PendingIntent; both the alarm and the
                    // PendingIntent are cancelled.
                    Intent intent = new Intent(context, AtlasAttendanceAlarmReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
            } catch (JSONException ignored) {}
        }
        preferences.edit().remove(ATTENDANCE_PERIODS_KEY).apply();
    }

    /**
     * A code derived from date plus schedule id lets scheduling and clearing agree without storing
     * codes. floorMod keeps it non-negative, so the range is 52000 to 1,051,999; e.g. a hash of -5
     * gives 999,995, then 1,051,995.
     */
    private static int attendanceRequestCode(JSONObject period, int classScheduleId) {
        String identity = period.optString("attendance_date", "") + ":" + classScheduleId;
        return 52000 + Math.floorMod(identity.hashCode(), 1_000_000);
    }

    /**
     * Turns yyyy-MM-dd into "MMM d, yyyy" in US English; anything unparseable, including "", comes
     * back unchanged.
     */
    private static String displayDate(String value) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
            if (parsed != null) return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(parsed);
        } catch (ParseException ignored) {}
        return value;
    }

    private static String displayTime(String value) {
        String normalized = value == null ? "" : value.trim();
        // The seconds pattern is tried first; "08:30" fails it, then the second pattern gives
        // "8:30 AM". Null becomes "", and input matching neither is returned trimmed.
        for (String format : new String[]{"HH:mm:ss", "HH:mm"}) {
            try {
                Date parsed = new SimpleDateFormat(format, Locale.US).parse(normalized);
                if (parsed != null) return new SimpleDateFormat("h:mm a", Locale.US).format(parsed);
            } catch (ParseException ignored) {}
        }
        return normalized;
    }

    private static long parseTime(String value) {
        // Accepts ISO-8601 timestamps with an offset or Z. The first pattern fails on a fractional
        // second, so the second one handles millisecond values. 0 on failure is read by callers as
        // already past.
        for (String format : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"}) {
            try {
                Date parsed = new SimpleDateFormat(format, Locale.US).parse(value);
                if (parsed != null) return parsed.getTime();
            } catch (ParseException ignored) {}
        }
        return 0;
    }

    private void scheduleReleaseChecks() {
        Context context = cordova.getContext().getApplicationContext();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // A period of six hours, well above WorkManager's 15-minute minimum, with runs held until
        // a network connection exists.
        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(
                AtlasReleaseUpdateWorker.class,
                6,
                TimeUnit.HOURS
        ).setConstraints(constraints).build();

        OneTimeWorkRequest immediateRequest = new OneTimeWorkRequest.Builder(AtlasReleaseUpdateWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // UPDATE applies the new request to an existing periodic job without cancelling it.
        workManager.enqueueUniquePeriodicWork(
                PERIODIC_RELEASE_CHECK,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
        );
        // REPLACE cancels any pending one-shot check and enqueues a fresh one, so each call
        // triggers a check once the network is available.
        workManager.enqueueUniqueWork(
                IMMEDIATE_RELEASE_CHECK,
                ExistingWorkPolicy.REPLACE,
                immediateRequest
        );
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && permissionCallback != null) {
            // Only a grant reschedules the release checks; the callback is cleared so a late
            // duplicate result is ignored.
            if (granted) scheduleReleaseChecks();
            permissionCallback.success(granted ? "granted" : "denied");
            permissionCallback = null;
            return;
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && cameraPermissionCallback != null) {
            cameraPermissionCallback.success(granted ? "granted" : "denied");
            cameraPermissionCallback = null;
        }
    }
}
