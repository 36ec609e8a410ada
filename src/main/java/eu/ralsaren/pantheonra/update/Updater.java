/*
 * Static entry point for the update feature: starts and stops UpdateService through intents and
 * keeps an enabled flag in the app preferences. It relays status, ready flag and version name from
 * UpdateThread's static fields. It places the APK at a fixed path in the app-specific external
 * files directory and starts installation only when a cloud backup is recent enough.
 */
package eu.ralsaren.pantheonra.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import db.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;
import app.util.ViewHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class Updater
{
    private static final String LOG = "Updater";
    private static final String USE_UPDATE_SERVICE = "use_update_service";

    /**
     * Start the service which periodically checks for updates
     * and downloads new version when it is available.
     */
    public static void startUpdateService()
    {
        Context ctx = PantheonRAApplication.getContext();
        int currentVersionCode = 0;
        try
        {
            // Any failure here leaves the code at zero, which the check below treats as unknown.
            currentVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            // Version unknown, handled below.
        }

        // With an unknown version the service is not started and the stored preference is left
        // unchanged.
        if (currentVersionCode == 0 || ctx == null)
        {
            Log.warn(LOG, "Not starting update service because we don't know the current version number");
        }
        else
        {
            Log.info(LOG, "Start update service, current version " + currentVersionCode);

            Intent intent = new Intent(ctx, UpdateService.class);
            intent.putExtra("current_version_number", currentVersionCode);
            ctx.startService(intent);

            // Store service use state
            SharedPreferences.Editor prefs = PantheonRAApplication.getPreferences().edit();
            // isUsingUpdateService reads this flag back, defaulting to false when it was never
            // written.
            prefs.putBoolean(USE_UPDATE_SERVICE, true);
            prefs.apply();
        }
    }

    /**
     * Stop update service and shut down the updater thread
     */
    public static void stopUpdateService()
    {
        Context ctx = PantheonRAApplication.getContext();
        Intent intent = new Intent(ctx, UpdateService.class);
        ctx.stopService(intent);

        // Store service use state
        SharedPreferences.Editor prefs = PantheonRAApplication.getPreferences().edit();
        prefs.putBoolean(USE_UPDATE_SERVICE, false);
        prefs.apply();
    }

    /**
     * Check if update service is enabled
     */
    public static boolean isUsingUpdateService()
    {
        return PantheonRAApplication.getPreferences().getBoolean(USE_UPDATE_SERVICE, false);
    }

    /**
     * Return a human-readable status of the updater, as recently updated
     * by the updater thread.
     */
    public static String getStatus()
    {
        return UpdateThread.getStatus();
    }

    public static boolean isNewVersionReady()
    {
        return UpdateThread.isNewVersionReady();
    }

    public static String getNewVersionName()
    {
        return UpdateThread.getNewVersionName();
    }

    /**
     * Requires a cloud backup no older than five minutes before opening the system installer on
     * the downloaded APK. With a stale backup it only shows a toast, and with no file it does
     * nothing.
     */
    public static void installNewVersion(Activity activity)
    {
    // check for cloud backup before new version is installed

        Date latestBackupTime = AppSettings.getCloudBackupTimestamp();
        Calendar cal = Calendar.getInstance();
        // Threshold is now minus five minutes: at 12:00 a backup taken at 11:56 passes and one
        // taken at 11:54 is rejected.
        cal.add(Calendar.MINUTE, -5);
        Date backupThreshold = cal.getTime();
        // A null timestamp means no backup is recorded and is treated as stale.
        if (latestBackupTime == null || latestBackupTime.before(backupThreshold))
        {
            Log.error(LOG, "Nemate dovoljno friški backup");
            ViewHelper.showLongToast(R.string.toast_cloud_backup_stale_message);
        }
        else
        {
            try
            {
                File apkFile = Updater.getApkFile();
                if (apkFile.isFile())
                {
                    Uri apkUri = Uri.fromFile(apkFile);
                    // The database session is closed before control passes to the installer.
                    DbSession.closeSession();
                    Intent intent = new Intent(Intent.ACTION_VIEW, apkUri);

                    intent.setData(apkUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Targets the system package installer activity by explicit component rather
                    // than letting the system choose a handler.
                    intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");

                    activity.startActivity(intent);
                }
            }
            catch (Exception e)
            {
                Log.error(LOG, "Greška prilikom pokretanja instalacije nove verzije: " + e.getMessage());
                // Showing the message can itself throw, so it has its own try and a failure is
                // ignored.
                try
                {
                    ViewHelper.showLongMessage("Greška prilikom pokretanja instalacije nove verzije");
                }
                catch(Exception te)
                {
                    // Cannot display a toast.
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * This and the next three helpers all build the same directory: the app's external files
     * directory plus the application name.
     */
    public static void mkdirs()
    {
        File file = new File(PantheonRAApplication.getContext()
                .getExternalFilesDir(null),
                PantheonRAApplication.getAppName());
        file.mkdirs();
    }

    public static boolean canRead()
    {
        File file = new File(PantheonRAApplication.getContext()
                .getExternalFilesDir(null),
                PantheonRAApplication.getAppName());
        return file.canRead();
    }

    public static boolean canWrite()
    {
        File file = new File(PantheonRAApplication.getContext()
                .getExternalFilesDir(null),
                PantheonRAApplication.getAppName());
        return file.canWrite();
    }

    public static File getApkFile()
    {
        File file = new File(PantheonRAApplication.getContext()
                .getExternalFilesDir(null),
                PantheonRAApplication.getAppName());
        // One fixed file name, so each download overwrites the previous APK.
        return new File(file, "PoskokPlay.apk");
    }
}
