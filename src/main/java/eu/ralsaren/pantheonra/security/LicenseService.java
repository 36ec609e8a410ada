/*
 * Schedules license checks and shows their failures. Both enqueue methods start this service,
 * whose onCreate registers it on the default EventBus, and then submit a LicenseCheckWorker that
 * needs a connected network under the unique name "license_check". The worker posts a
 * LicenseEvent, which onEventMainThread receives on the main thread while the service stays
 * registered until it is destroyed.
 */
package eu.ralsaren.pantheonra.security;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.api.ApiClient;
import eu.ralsaren.pantheonra.Settings;
import app.util.ViewHelper;
import app.util.WorkerGuard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.Data;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import org.greenrobot.eventbus.ThreadMode;

public class LicenseService extends Service {

    /**
     * Carries the result of one check: a null message means the check passed, any other value is
     * the error text to show.
     */
    public static class LicenseEvent {
        public String message;

        public LicenseEvent(String message) {
            this.message = message;
        }
    }

    // Enqueue a one-time license check, keeping an already pending one
    public static void enqueuePeriodicCheck(Context context) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LicenseCheckWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();

        // The service shows the check's result, so it runs whenever a check is enqueued.
        context.startService(new Intent(context, LicenseService.class));
        // KEEP leaves an already queued or running "license_check" in place and drops this
        // request, so repeated calls do not stack checks.
        WorkerGuard.enqueueUniqueWork(context, "license_check",
                ExistingWorkPolicy.KEEP, workRequest, "LicenseCheckWorker");
    }

    // Enqueue a forced one-time license check, replacing a pending one
    public static void enqueueImmediateCheck(Context context) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LicenseCheckWorker.class)
                .setInputData(new Data.Builder().putBoolean("force", true).build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();

        context.startService(new Intent(context, LicenseService.class));
        // REPLACE cancels any pending "license_check" and queues this request instead, so it runs
        // as soon as a network is connected.
        WorkerGuard.enqueueUniqueWork(context, "license_check",
                ExistingWorkPolicy.REPLACE, workRequest, "LicenseCheckWorker");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LicenseEvent event) {
        // A null message is how the worker reports success, so nothing is shown for it.
        if (event == null || event.message == null) {
            return;
        }
        // Errors are shown only while Settings.isActive is true and a network is available;
        // otherwise the event is dropped.
        if (Settings.isActive() && ApiClient.isNetworkAvailable()) {
            ViewHelper.showShortMessage(event.message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plain EventBus posts go only to subscribers registered at that moment, which is why both
        // enqueue methods start the service before queuing the worker.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops EventBus from delivering events to the destroyed service.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
