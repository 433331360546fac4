package com.pririvia.zsibugay.atlas.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pririvia.zsibugay.atlas.AppHost;

import java.time.OffsetDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AttendanceAlarmsTest {
    private final AppHost host = new AppHost();
    private final ShadowAlarmManager alarms = shadowOf(host.application.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = host.application.getSystemService(NotificationManager.class);

    private static JSONObject period(String opensAt, String subject) throws Exception {
        return new JSONObject().put("prompt_opens_at", opensAt).put("subject", subject)
                .put("attendance_date", "2099-06-03").put("time_start", "13:05:00").put("time_end", "14:00");
    }

    private static JSONArray week() throws Exception {
        return new JSONArray()
                .put(period("2099-06-03T13:00:00+08:00", "Math").put("class_schedule_id", 7))
                .put(period("2099-06-03T14:00:00.000Z", "Science"))
                .put(period("2001-01-01T08:00:00Z", "History"))
                .put(period("after lunch", "Music"));
    }

    private String schedule(Object periods) throws Exception {
        return host.exec("AtlasNotifications", "scheduleAttendance", periods).ok();
    }

    @Test
    public void oneAlarmPerFuturePeriodAndANewListReplacesTheOld() throws Exception {
        assertEquals("2", schedule(week()));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertTrue(scheduled.stream().anyMatch(alarm -> alarm.triggerAtTime == OffsetDateTime.parse("2099-06-03T13:00:00+08:00").toInstant().toEpochMilli()));
        assertEquals("1", schedule(new JSONArray().put(period("2099-06-04T09:00:00+08:00", "Art"))));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("0", schedule(JSONObject.NULL));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anAlarmPostsTheAttendanceNotification() throws Exception {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.application.getSharedPreferences("atlas_notifications", Context.MODE_PRIVATE).edit().putInt("badge_count", 4).apply();
        schedule(new JSONArray().put(period("2099-06-03T13:00:00+08:00", "Math").put("class_schedule_id", 7)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        alarms.fireAlarm(alarm);
        AppHost.idle();
        Notification posted = shadowOf(notifications).getNotification(shadowOf(alarm.operation).getRequestCode());
        assertEquals("Next period — Math", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jun 3, 2099 · 1:05 PM–2:00 PM. If attendance has not already been recorded by your adviser, "
                + "teacher, or beadle, verify now with camera and location.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, posted.number);
        assertEquals("/attendance", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("atlas_push_url"));
    }

    @Test
    public void anAlarmWithoutExtrasUsesTheDefaultsAndNoPermissionPostsNothing() throws Exception {
        host.application.sendBroadcast(new Intent(host.application, AtlasAttendanceAlarmReceiver.class));
        AppHost.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.application.sendBroadcast(new Intent(host.application, AtlasAttendanceAlarmReceiver.class));
        AppHost.idle();
        Notification posted = shadowOf(notifications).getNotification("warning:/attendance".hashCode());
        assertEquals("Attendance is open", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Confirm your scheduled attendance now.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, posted.number);
    }

    @Test
    public void bootAndAppReplacementRestoreTheSavedAlarms() throws Exception {
        host.application.getSharedPreferences("atlas_attendance_reminders", Context.MODE_PRIVATE)
                .edit().putString("periods", week().toString()).apply();
        host.application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        AppHost.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        host.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        host.application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppHost.idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
