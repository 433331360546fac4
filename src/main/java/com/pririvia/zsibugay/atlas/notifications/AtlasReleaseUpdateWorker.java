package com.pririvia.zsibugay.atlas.notifications;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The release check that AtlasNotifications schedules: posts the update notification when the
 * release server has a newer release and notifications are allowed; a failed check is retried.
 */
public final class AtlasReleaseUpdateWorker extends Worker {
    public AtlasReleaseUpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            if (!"current".equals(ReleaseInstaller.status(context)) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                AtlasNotifications.showUpdateNotification(context, AtlasNotifications.DEFAULT_UPDATE_TITLE, AtlasNotifications.DEFAULT_UPDATE_MESSAGE);
            }
            return Result.success();
        } catch (Exception exception) {
            return Result.retry();
        }
    }
}
