/*
 * Static helpers around the update file and the update service: they locate the update directory
 * under the app's external files folder, launch the installer for a downloaded file, and start or
 * stop the service while recording that choice in shared preferences.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.update.UpdateService;

import db.DbSession;

import app.settings.AppSettings;

import app.util.ViewUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class UpdateUtils
{
    /**
     * Tests the update directory, not the file inside it; a directory that does not exist reads as
     * false.
     */
    public static boolean canReadUpdateFile()
    {
        return new File(PantheonRAApplication.getContext().getExternalFilesDir(null), PantheonRAApplication.getAppName()).canRead();
    }

    public static boolean canWriteUpdateFile()
    {
        return new File(PantheonRAApplication.getContext().getExternalFilesDir(null), PantheonRAApplication.getAppName()).canWrite();
    }

    /**
     * Builds the path without touching the disk, so the returned file may not exist yet.
     */
    public static File getUpdateFile()
    {
        File rootDir = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), PantheonRAApplication.getAppName());
        return new File(rootDir, "PoskokPlay.apk");
    }


    /**
     * Starts installation only if the cloud backup timestamp is within the last five minutes: at
     * 12:00 a backup from 11:56 passes, while one from 11:54, or no timestamp at all, shows the
     * stale-backup toast. A missing update file makes the method return without any message.
     */
    public static void installUpdate(Activity activity)
    {
        // Installing is only allowed when the cloud backup is at most five minutes old
        Date cloudBackupTimestamp = AppSettings.getCloudBackupTimestamp();
        Calendar fiveMinutesAgo = Calendar.getInstance();
        fiveMinutesAgo.add(Calendar.MINUTE, -5);
        if (cloudBackupTimestamp != null && !cloudBackupTimestamp.before(fiveMinutesAgo.getTime()))
        {
            try
            {
                File updateFile = UpdateUtils.getUpdateFile();
                if (updateFile.isFile())
                {
                    Uri uri = Uri.fromFile(updateFile);

                    // Closed before handing over to the installer, and it stays closed even if
                    // startActivity then throws.
                    DbSession.closeSession();

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Names the installer activity explicitly; if that component is not present,
                    // startActivity throws and the catch below logs the error and shows a toast.
                    intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");

                    activity.startActivity(intent);
                }
            }
            catch (Exception e)
            {
                Log.error("Updater", "Greška prilikom pokretanja instalacije nove verzije: " + e.getMessage());
                try
                {
                    ViewUtils.showLongToastText("Greška prilikom pokretanja instalacije nove verzije");
                }
                catch (Exception ignored) {}
                e.printStackTrace();
            }
        }
        else
        {
            Log.error("Updater", "Nemate dovoljno friški backup");
            ViewUtils.showLongToast(R.string.toast_cloud_backup_stale_message);
        }
    }

    public static boolean isUpdateServiceEnabled()
    {
        return PantheonRAApplication.getPreferences().getBoolean("use_update_service", false);
    }

    public static void createUpdateDir()
    {
        new File(PantheonRAApplication.getContext().getExternalFilesDir(null), PantheonRAApplication.getAppName()).mkdirs();
    }

    /**
     * Passes the installed version code to UpdateService as an extra, then records
     * use_update_service as true so isUpdateServiceEnabled reports it; apply writes the preference
     * asynchronously.
     */
    public static void startUpdateService()
    {
        Context context = PantheonRAApplication.getContext();
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // Version unknown: the update thread skips its checks for 0.
        }
        Log.info("Updater", "Start update service, current version " + versionCode);
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("current_version_number", versionCode);
        context.startService(intent);

        SharedPreferences.Editor editor = PantheonRAApplication.getPreferences().edit();
        editor.putBoolean("use_update_service", true);
        editor.apply();
    }

    /**
     * Mirrors startUpdateService: stops the service and stores false under the same key.
     */
    public static void stopUpdateService()
    {
        Context context = PantheonRAApplication.getContext();
        context.stopService(new Intent(context, UpdateService.class));

        SharedPreferences.Editor editor = PantheonRAApplication.getPreferences().edit();
        editor.putBoolean("use_update_service", false);
        editor.apply();
    }
}
