/*
 * On device restart or app update, hands control to AtlasNotifications.restoreAttendancePrompts;
 * any other action is ignored, and a null intent counts as an empty action.
 */
package com.pririvia.zsibugay.atlas.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AtlasAttendanceBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent == null ? "" : intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    AtlasNotifications.restoreAttendancePrompts(context);
  }
}
