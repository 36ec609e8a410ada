/*
 * Sticky service that owns one background UpdateThread. onCreate and each start command make sure
 * a thread is running, creating a new daemon thread at minimum priority if there is none or the
 * previous one has ended. onStartCommand also passes the "current_version_number" extra to that
 * thread, and onDestroy signals it to stop and waits up to ten seconds for it.
 */
package eu.ralsaren.pantheonra.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.ralsaren.pantheonra.monitor.Log;

public class UpdateService extends Service {
    /**
     * Starts at 0 and is overwritten by every start command that carries an intent; an intent
     * without the extra also yields 0.
     */
    private int currentVersion = 0;

    private UpdateThread updateThread;

    private void startUpdateThread() {
        // Checking isAlive as well as null means a thread that has already finished is replaced
        // instead of being reused.
        if (updateThread == null || !updateThread.isAlive()) {
            Log.debug("UpdateService", "Creating new update thread");
            this.updateThread = new UpdateThread();
            this.updateThread.setName("UpdateThread");
            // As a daemon the thread does not keep the process alive on its own.
            this.updateThread.setDaemon(true);
            this.updateThread.setPriority(Thread.MIN_PRIORITY);
            this.updateThread.start();
            return;
        }
        Log.debug("UpdateService", "Update thread is already running");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.info("UpdateService", "Creating update service");

        startUpdateThread();

        Log.debug("UpdateService", "Created update service");
    }

    @Override
    public void onDestroy() {
        Log.info("UpdateService", "Destroying update service");
        if (updateThread != null) {
            Log.debug("UpdateService", "Signal stop to update thread");
            updateThread.signalStop();
            try {
                Log.debug("UpdateService", "Wait for update thread to finish");
                // join returns after 10000 milliseconds even if the thread has not finished, so
                // destruction is never held up for longer than that.
                updateThread.join(10000);
            } catch (InterruptedException e) {
                Log.debug("UpdateService", "Wait interupted");
            }
        }
        Log.debug("UpdateService", "Destroyed update service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info("UpdateService", "Starting update service");
        // The system passes a null intent when it restarts a sticky service; onCreate has already
        // started the thread, so only the version update is skipped.
        if (intent == null) {
            Log.debug("UpdateService", "Intent is null, do nothing");
            return START_STICKY;
        }

        // The version is read before the thread check so that a newly created thread gets it as
        // well.
        currentVersion = intent.getIntExtra("current_version_number", 0);

        startUpdateThread();

        if (updateThread != null) {
            updateThread.setCurrentVersion(currentVersion);
        }

        return START_STICKY;
    }

}
