/*
 * Keeps a sticky Android service whose lifecycle callbacks only write log lines; setCrashHandling
 * has an empty body, so calls to it change nothing. START_STICKY asks the system to restart the
 * service after it is killed, and such a restart can deliver a null intent, which onStartCommand
 * logs and ignores. onBind returns null, so clients cannot bind to it.
 */
package eu.ralsaren.pantheonra.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MonitorService extends Service {
    
    public static void setCrashHandling(boolean handleCrashes) {
    }

    @Override
    public void onCreate() {
        Log.info("MonitorService", "Creating monitor service");
        setCrashHandling(false);
        Log.debug("MonitorService", "Created monitor service");
    }
    
    @Override
    public void onDestroy() {
        Log.info("MonitorService", "Destroying monitor service");
        Log.debug("MonitorService", "Destroyed monitor service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info("MonitorService", "Starting monitor service");
        if (intent == null) {
            Log.debug("MonitorService", "Intent is null, do nothing");
            return START_STICKY;
        }
        setCrashHandling(false);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
