/*
 * Runs one automatic cloud backup as a WorkManager job. doWork first checks available memory and
 * skips demo sites and sites that are not set. It then looks up the custom backup period for the
 * network type passed in the input data and stops when that period is OFF. Otherwise it uploads
 * the backup file from the site's backup directory, records its modification time as the cloud
 * backup timestamp and deletes it.
 */
package eu.ralsaren.pantheonra.backup;


import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import app.config.AppSettings;

import error.AppException;
import eu.ralsaren.pantheonra.Site;

import app.util.WorkerGuard;

import eu.ralsaren.pantheonra.cloud.CloudService;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker {

    public BackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static final Map<CustomTimeAutoBackup, Long> intervalsMillis = new HashMap<CustomTimeAutoBackup,Long>() {{
        //intervals in milliseconds
        put(CustomTimeAutoBackup.EVERY1HOURS, TimeUnit.HOURS.toMillis(1));
        put(CustomTimeAutoBackup.EVERY12HOURS, TimeUnit.HOURS.toMillis(12));
        put(CustomTimeAutoBackup.EVERY_24_HOURS, TimeUnit.DAYS.toMillis(1));
        put(CustomTimeAutoBackup.EVERY_48_HOURS, TimeUnit.DAYS.toMillis(2));
        put(CustomTimeAutoBackup.WEEKLY, TimeUnit.DAYS.toMillis(7));
        put(CustomTimeAutoBackup.MONTHLY, TimeUnit.DAYS.toMillis(30));
        put(CustomTimeAutoBackup.OFF, 0L);
    }};

    /**
     * Only "WIFI" and "MOBILE" are recognised; any other value, such as null or "DELAYED_BACKUP"
     * from AutoBackupService.scheduleDelayedBackup, yields OFF.
     */
    private CustomTimeAutoBackup intervalFor(String networkType) {
        if ("WIFI".equals(networkType)) {
            return AppSettings.getTypeCustomPeriodAutoBackupWiFi();
        } else if("MOBILE".equals(networkType)) {
            return AppSettings.getTypeCustomPeriodAutoBackupMobileData();
        }
        return CustomTimeAutoBackup.OFF;
    }

    @Override
    public Result doWork() {
        try {
            // Too little memory returns retry rather than failure, so WorkManager runs the job
            // again later instead of ending it.
            if (!WorkerGuard.hasEnoughMemory(getApplicationContext(), 32L * 1024 * 1024, 0.05f, "BackupWorker")) {
                return Result.retry();
            }

            if (Site.isDemo() || Site.getCurrent() == null)
                return Result.failure();

            // 1. Read the network type passed from the receiver
            String networkType = getInputData().getString("networkType");

            // 2. Get the setting for this specific network (Wifi vs Mobile) only to check if type of back up is off
            CustomTimeAutoBackup period = intervalFor(networkType);

            // OFF counts as success, so the job ends without an upload and without a retry; a null
            // setting is not OFF and falls through to the upload.
            if (period == CustomTimeAutoBackup.OFF) {
                return Result.success();
            }

            File backupDir = getApplicationContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
            File backupFile = new File(backupDir, Site.getDatabaseFilename());

            if (backupFile.exists()) {
                try {
                    File cloudCopy = new File(backupDir, Site.getDatabaseFilename());
                    CloudService.uploadBackupWithSecret(cloudCopy.getPath());
                    // The timestamp is read before the delete, since lastModified returns 0 once
                    // the file is gone.
                    AppSettings.setCloudBackupTimestamp(new Date(cloudCopy.lastModified()));
                    cloudCopy.delete();
                } catch (AppException e) {
                    // An upload error is only logged; the job still returns success below.
                    Log.debugWithThrowable("LOG", "Error sending backup copy to server", e);
                }

            } else {
                try {
                    // With no file present, an empty file is created under the backup name, and
                    // that file is what gets uploaded.
                    if(backupFile.createNewFile()) {
                        CloudService.uploadBackupWithSecret(backupFile.getPath());
                        AppSettings.setCloudBackupTimestamp(new Date(backupFile.lastModified()));
                        backupFile.delete();
                        Log.error("LOG", "Automatic backup created in hosting");
                    } else {
                        Log.error("LOG", "Error sending backup copy to server");
                    }

                } catch (IOException | AppException e) {
                    Log.debugWithThrowable("LOG", "Error sending backup copy to server", e);
                }
            }


            return Result.success();

        } catch (Exception e) {
            // Any unexpected exception, including one from the settings or site lookups, turns
            // into failure without a retry.
            e.printStackTrace();
            return Result.failure();
        }
    }
}
