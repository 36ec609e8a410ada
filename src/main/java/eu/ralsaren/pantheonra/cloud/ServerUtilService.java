/*
 * Fetches the server's current time in a WorkManager job and stores it in AppSettings;
 * scheduleTimeSync enqueues one run, and doWork performs the fetch.
 */
package eu.ralsaren.pantheonra.cloud;

import app.api.PinCloudController;
import app.config.AppSettings;
import error.AppException;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.monitor.Log;

public class ServerUtilService extends Worker
{

    /**
     * WorkManager creates a new worker instance for each run, so each run gets its own controller.
     */
    private PinCloudController timeSource = new PinCloudController();

    public ServerUtilService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Each call enqueues a new request with no constraints, so repeated calls can produce several
     * runs.
     */
    public static void scheduleTimeSync(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServerUtilService.class).build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Only a fetch that returns normally counts as success; any exception leads to failure,
        // which WorkManager does not retry.
        try {
            AppSettings.setServerTime(timeSource.getServerTime());
            return ListenableWorker.Result.success();
        } catch (AppException e) {
            Log.warnWithThrowable("ServerUtilService", "Error getting time from server", e);
        } catch (Exception e) {
            Log.warnWithThrowable("ServerUtilService", "Unexpected error getting time from server", e);
        }
        return ListenableWorker.Result.failure();
    }
}
