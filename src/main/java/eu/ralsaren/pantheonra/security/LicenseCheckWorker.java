/*
 * Runs one license check as a WorkManager job and reports the outcome on the default EventBus as a
 * LicenseEvent, which LicenseService receives. doWork first asks WorkerGuard whether memory and
 * battery are sufficient, then checkLicense calls the cloud check unless the app is offline or on
 * a demo license. It posts a null message on success and the exception text on an AppException.
 */
package eu.ralsaren.pantheonra.security;

import org.greenrobot.eventbus.EventBus;

import error.AppException;
import eu.ralsaren.pantheonra.Site;
import app.mode.LicenseManager;
import app.mode.LicenseType;
import app.util.WorkerGuard;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * license check async
 */

public class LicenseCheckWorker extends Worker {

    public LicenseCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void checkLicense() {
        // When the check is skipped for offline mode or a demo license, no event is posted at all,
        // and doWork still reports success.
        if (!Site.isOfflineMode() && LicenseManager.getLicenseType() != LicenseType.DEMO) {
            try {
                CloudService.checkLicense();
                EventBus.getDefault().post(new LicenseService.LicenseEvent(null));
            } catch (AppException e) {
                Log.errorWithThrowable("LicenseCheckWorker", e.getMessage(), e);
                EventBus.getDefault().post(new LicenseService.LicenseEvent(e.getMessage()));
            }
        }
    }

    @Override
    public Result doWork() {
        // 8 * 1024 * 1024 is 8388608 bytes; this value and the battery threshold are passed to
        // WorkerGuard as given.
        final long MIN_MEMORY_BYTES = 8 * 1024 * 1024;
        final float MIN_BATTERY_PERCENT = 0.02f;

        if (!WorkerGuard.hasEnoughMemory(getApplicationContext(), MIN_MEMORY_BYTES, MIN_BATTERY_PERCENT, "LicenseCheckWorker")) {
            // A failure result is not retried by WorkManager, so another check needs a new enqueue
            // through LicenseService.
            return Result.failure();
        }

        checkLicense();
        return Result.success();
    }
}
