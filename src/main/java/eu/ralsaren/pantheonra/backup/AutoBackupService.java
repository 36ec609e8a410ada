/*
 * Uploads the automatic database backup to the cloud when started with a send or delayed-send
 * intent, and can also schedule a one-off upload through WorkManager. IntentService hands each
 * intent to onHandleIntent on a worker thread, one after another. Both actions end in
 * performBackup, which may first sleep for the delay. It then uploads the backup file, records the
 * file's modification time as the cloud backup timestamp and deletes the local file.
 */
package eu.ralsaren.pantheonra.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Site;

import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AutoBackupService extends IntentService {

    /**
     * Static, and set from each handled intent's action before performBackup runs.
     */
    private static String lastAction = "";

    public AutoBackupService() {
        super("AutoBackupService");
    }


    public static void scheduleDelayedBackup(Context context, long delaySeconds) {
        OneTimeWorkRequest autoBackup =
                new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                        .setInputData(new Data.Builder().putString("networkType", "DELAYED_BACKUP").build())
                        .build();
        // REPLACE with a fixed unique name means a new call cancels a pending delayed backup, so
        // the delay restarts from the latest call.
        WorkManager.getInstance(context).enqueueUniqueWork("delayed_backup_work", ExistingWorkPolicy.REPLACE, autoBackup);
    }

    private void performBackup(long delaySeconds) {
        // Also skipped when no current site is set.
        if(Site.isDemo() || Site.getCurrent() == null) return ;  //disable back up copies on demo

        if(delaySeconds > 0 && !lastAction.equals(ACTION_SEND_BACKUP)){
            // Blocks this worker thread; for a delay of 30 the thread sleeps 30,000 ms before any
            // file work.
            SystemClock.sleep(delaySeconds * 1000L); //Suspend the thread for the specified delay
        }
        File backupDir = getApplicationContext().getDir(Site.getAutoDbBackupDirname(), Context.MODE_PRIVATE);
        File backupFile = new File(backupDir, Site.getDatabaseFilename());
        // Copy the backup to the server and remove the local copy
        if (backupFile.exists()) {
            try {
                File cloudCopy = new File(backupDir, Site.getDatabaseFilename());
                CloudService.uploadBackupWithSecret(cloudCopy.getPath());
                // The timestamp is read before the delete, since lastModified returns 0 once the
                // file is gone.
                AppSettings.setCloudBackupTimestamp(new Date(cloudCopy.lastModified()));
                cloudCopy.delete();
            } catch (AppException e) {
                Log.debugWithThrowable("AutoBackupService", "Error sending backup copy to server", e);
            }

        } else {
            try {
                // When no backup file exists, an empty file is created under that name and
                // uploaded; if createNewFile returns false, only an error is logged.
                if(backupFile.createNewFile()) {
                    CloudService.uploadBackupWithSecret(backupFile.getPath());
                    AppSettings.setCloudBackupTimestamp(new Date(backupFile.lastModified()));
                    backupFile.delete();
                    Log.error("AutoBackupService", "Automatic backup created in hosting");
                } else {
                    Log.error("AutoBackupService", "Error sending backup copy to server");
                }

            } catch (IOException | AppException e) {
                Log.debugWithThrowable("AutoBackupService", "Error sending backup copy to server", e);
            }
        }

    }

    private static final String ACTION_SEND_BACKUP = "eu.ralsaren.pantheonra.backup.action.SEND_BACKUP";
    private static final String ACTION_SEND_BACKUP_DELAYED = "eu.ralsaren.pantheonra.backup.action.ACTION_SEND_BACKUP_DELAYED";
    private static final String EXTRA_SEND_BACKUP_DELAYED = "extra_seconds";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            lastAction = action;
            if (ACTION_SEND_BACKUP.equals(action)) {
                performBackup(0L);
            } else if (ACTION_SEND_BACKUP_DELAYED.equals(action)) {
                // A missing extra gives 0, which skips the sleep.
                long delay = intent.getLongExtra(EXTRA_SEND_BACKUP_DELAYED, 0L);
                performBackup(delay);
            }
        }
    }

}
