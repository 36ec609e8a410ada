/*
 * Sets up process-wide state when the app starts and exposes it through static getters, so the
 * rest of the program can reach the application context, the shared preferences and the current
 * session without a Context of its own. onCreate stores the context first. It then starts crash
 * monitoring, applies the saved language, detects the site and runs pending migrations. Below
 * Android O it starts the background services, and on every version it registers the Bluetooth and
 * time-zone receivers. stopServices and prepareForReset undo part of this before a reset.
 */
package eu.ralsaren.pantheonra;

import app.printing.ColumnWriter;

import app.mode.SessionManager;

import app.util.TimezoneChangeReceiver;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import app.error.ReportBase;
import app.migration.Migrator;

import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.MonitorService;
import eu.ralsaren.pantheonra.print.FiscalizationPrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.security.LicenseService;
import eu.ralsaren.pantheonra.update.UpdateService;

import java.util.Locale;

import timber.log.Timber;

public class PantheonRAApplication extends Application {
    {
        // Runs in an instance initializer, so the error reporter is attached when the object is
        // constructed, before onCreate.
        ReportBase.attach(this);
    }

    /**
     * Set in onCreate; until then getContext returns null, and getAppName, getPreferences and
     * stopServices dereference that null.
     */
    private static Context appContext;
    private static SessionManager session;

    public static String getAppName() {
        PackageManager packageManager =   getContext().getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation =
                packageManager.getApplicationInfo(
                    getContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing package entry leaves the info null, so the label falls back to "(unknown)"
            // instead of throwing.
            applicationInformation = null;
        }
        final String applicationName =
                (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "(unknown)");
        return applicationName;
    }

    public static Context getContext() {
        return appContext;
    }

    public static SessionManager getSession() { return session; }

    public static SharedPreferences getPreferences(){
        // The file name is fixed and MODE_PRIVATE keeps it to this app, so every caller shares one
        // preferences file.
        return getContext().getSharedPreferences("PantheonRA",  MODE_PRIVATE);
    }

    private void registerReceivers(){
        ColumnWriter bluetoothReceiver = new ColumnWriter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver instance gets the ACL-connected, disconnect-requested and
        // disconnected broadcasts.
        registerReceiver(bluetoothReceiver, filter);
        registerReceiver(bluetoothReceiver, filter2);

        TimezoneChangeReceiver timezoneReceiver = new TimezoneChangeReceiver();
        IntentFilter filter3 = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timezoneReceiver, filter3);
    }

    public static void setSession(SessionManager session1) { session = session1; }

    private void startServices() {
        startService(new Intent(this, MonitorService.class));
        startService(new Intent(this,  PrinterContainerService.class));
        startService(new Intent(this, FiscalizationPrinterContainerService.class));
     }

    public static void stopServices() {
        Context self = getContext();
        self.stopService(new Intent(self, LicenseService.class));
        self.stopService(new Intent(self, UpdateService.class));
        // The license, update and scale services are stopped on every version; the three below are
        // stopped only before Android O, the same range in which startServices starts them.
        self.stopService(new Intent(self, ScaleService.class));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            self.stopService(new Intent(self, MonitorService.class));
            self.stopService(new Intent(self, PrinterContainerService.class));
            self.stopService(new Intent(self, FiscalizationPrinterContainerService.class));
        }
        CrashReporter.notifyMonitorThread();
    }

    /**
     * Called before a factory reset deletes the settings and the database: stops the services that
     * may still use them and drops the session.
     */
    public static void prepareForReset() {
        stopServices();
        session = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageUtil.updateConfig(this,newConfig);
    }

    @Override
    public void onCreate() {
        Log.info("PantheonRA","START");
        // Assigned before anything else so that code run later in onCreate can use getContext and
        // getPreferences.
        appContext = this;
        CrashReporter.installCrashMonitor();
        CrashReporter.startMonitorThread(false);
        if (Settings.isDebug()) {
            Timber.plant(new Timber.DebugTree());
        }
        //--- applies the saved locale on startup.
        if (LanguageUtil.getSavedLocale(this)!=null){ Locale.setDefault(LanguageUtil.getSavedLocale(this)); }

        // Passes the base context's current configuration, the same call onConfigurationChanged
        // makes with a new one.
        LanguageUtil.updateConfig(this,getBaseContext().getResources().getConfiguration());
        Site.detect();
        // Migrations run before any service is started or receiver registered, so those never see
        // data still awaiting migration.
        if (Migrator.isPending()) {
            Migrator.run();
        }

        // From Android O on, the three services are not started here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){ startServices(); }
        registerReceivers();
        super.onCreate();
    }

}
