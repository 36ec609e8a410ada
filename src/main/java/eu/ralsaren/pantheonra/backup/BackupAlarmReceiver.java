/*
 * Plans the periodic cloud backups run by BackupWorker. initBackupSchedule fills in the WiFi and
 * mobile backup periods from the chosen custom period type when none is stored, then calls
 * scheduleBackups. scheduleBackups reads the current network type and enqueues a periodic request
 * with that network's period. It cancels both periodic requests when the device is offline, on
 * another network type, or when the period is zero. onReceive turns a broadcast into a one-off
 * BackupWorker run for the network named in its extra.
 */
package eu.ralsaren.pantheonra.backup;

import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import app.config.AppSettings;

import app.util.WorkerGuard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.Site;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BackupAlarmReceiver extends BroadcastReceiver {

    public static void scheduleBackups(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager nothing is scheduled or cancelled.
            if (cm == null) return;

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            long intervalMillis = 0;
            String networkType = "UNKNOWN";

            // Check if connected and determine the type (WiFi vs Mobile)
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Long prefVal = AppSettings.getPeriodForAutoBackupWiFi();
                    // A stored period wins; with none stored, WiFi gets 86,400,000 ms and mobile
                    // below gets twice that, 172,800,000 ms.
                    intervalMillis = (prefVal != null) ? prefVal : 86400000L; // 1 Day Default
                    networkType = "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Long prefVal = AppSettings.getPeriodForAutoBackupMd();
                    intervalMillis = (prefVal != null) ? prefVal : (86400000L * 2); // 2 Days Default
                    networkType = "MOBILE";
                }
            }

            if (intervalMillis > 0) {
                // Whole minutes, truncated: 86,400,000 ms becomes 1,440 minutes, and any remainder
                // under a minute is dropped.
                long intervalMinutes = intervalMillis / (1000 * 60);

                // The constraint makes each run wait for any connection, not for the type that was
                // current when it was scheduled.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                PeriodicWorkRequest periodicWork =
                        new PeriodicWorkRequest.Builder(BackupWorker.class, intervalMinutes, TimeUnit.MINUTES)
                                .setInputData(new Data.Builder().putString("networkType", networkType).build())
                                .setConstraints(constraints)
                                .addTag("backup_work")
                                .build();

                String workName = networkType.equals("WIFI") ? "periodic_backup_wifi" : "periodic_backup_mobile";
                // Only the name for the current type is replaced; a request under the other name
                // stays enqueued.
                WorkerGuard.enqueueUniquePeriodicWork(context, workName, ExistingPeriodicWorkPolicy.REPLACE, periodicWork, "BackupWorker");
            } else {
                // No connection or no interval: cancel any scheduled periodic backups.
                WorkManager.getInstance(context).cancelUniqueWork("periodic_backup_wifi");
                WorkManager.getInstance(context).cancelUniqueWork("periodic_backup_mobile");
            }

        } catch (IllegalStateException e) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialized, so this path initializes it with a default configuration and schedules
            // again.
            Log.debugWithThrowable("BackupSetup", "WorkManager not initialized", e);
            try {
                WorkManager.initialize(context, new Configuration.Builder().build());
                scheduleBackups(context);
            } catch (Exception ex) {
                Log.debugWithThrowable("BackupSetup", "Failed to initialize WorkManager", ex);
            }
        } catch (Exception e) {
            Log.debugWithThrowable("BackupSetup", "Failed to setup alarm", e);
            try {
                // Any other error clears every request tagged backup_work and prunes finished work
                // from WorkManager's records.
                WorkManager.getInstance(context).cancelAllWorkByTag("backup_work");
                WorkManager.getInstance(context).pruneWork();
            } catch (Exception ex) {
                Log.debugWithThrowable("BackupSetup", "Failed to clear work", ex);
            }
        }
    }

    /**
     * Maps a custom period type to milliseconds; null gives the default, and OFF or any unlisted
     * value gives 0, which makes scheduleBackups cancel instead of schedule.
     */
    private static long intervalMillis(CustomTimeAutoBackup backupType, long defaultVal){
        if (backupType == null) {
            return defaultVal;
        }

        switch (backupType) {
            case EVERY1HOURS: return 60 * 60 * 1000;
            case EVERY12HOURS: return 12 * 60 * 60 * 1000;
            case EVERY_24_HOURS: return 24 * 60 * 60 * 1000;
            case EVERY_48_HOURS: return 48 * 60 * 60 * 1000;
            // The long cast matters for MONTHLY: 30 days is 2,592,000,000 ms, beyond int's maximum
            // of 2,147,483,647; the other products stay within int.
            case WEEKLY: return 7 * (long)24 * 60 * 60 * 1000;
            case MONTHLY: return 30 * (long)24 * 60 * 60 * 1000;

            case OFF:
            default:
                return 0;
        }
    }

    public static void initBackupSchedule() {
        Context context = PantheonRAApplication.getContext();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        // Demo sites and a missing current site leave the schedule untouched.
        if (Site.isDemo() || Site.getCurrent() == null) return;

        // The period is written only when unset, so a stored value, including 0, is kept, and
        // later changes to the custom period type are not applied here.
        if (AppSettings.getPeriodForAutoBackupWiFi() == null) {
            long interval = intervalMillis(AppSettings.getTypeCustomPeriodAutoBackupWiFi(), 86400000);
            AppSettings.setPeriodForAutoBackupWiFi(interval);
        }

        if (AppSettings.getPeriodForAutoBackupMd() == null) {
            long interval = intervalMillis(AppSettings.getTypeCustomPeriodAutoBackupMobileData(), 86400000 * 2);
            AppSettings.setPeriodForAutoBackupMd(interval);
        }
        scheduleBackups(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String networkType = intent.getStringExtra("networkType");

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(new Data.Builder().putString("networkType", networkType).build())
                .build();

        // The unique name is the raw extra appended to a prefix, so "WIFI" gives
        // "periodic_backup_WIFI"; REPLACE cancels an unfinished run under that name.
        WorkerGuard.enqueueUniqueWork(context, "periodic_backup_" + networkType, ExistingWorkPolicy.REPLACE, workRequest, "BackupWorker");

    }
}
