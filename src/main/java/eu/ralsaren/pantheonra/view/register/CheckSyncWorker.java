/*
 * Background WorkManager job that asks the cloud service for its sync status and decides whether
 * the user should be prompted about turning sync off. doWork first checks memory and asks for a
 * retry when it is short, then returns both booleans as output data, or a failure carrying the
 * error message when the status check throws.
 */
package eu.ralsaren.pantheonra.view.register;

import app.util.WorkerGuard;
import app.config.AppSettings;

import error.AppException;

import eu.ralsaren.pantheonra.cloud.CloudService;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.monitor.Log;

import java.net.ConnectException;

public class CheckSyncWorker extends Worker {

    public CheckSyncWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    /**
     * A stopped worker reports FALSE without contacting the server. Every exception is logged and
     * rethrown as a RuntimeException, which doWork turns into a failure result.
     */
    private Boolean checkServerResponse() {
        if (isStopped()) {
            return Boolean.FALSE;
        }

        try {
            return CloudService.checkSyncStatus();
        } catch (AppException e) {
            Log.debugWithThrowable("CheckSyncWorker", "Pantheon-specific error occurred while checking server response", e);
            throw new RuntimeException("Pantheon error: " + e.getMessage(), e);
        } catch (ConnectException e) {
            Log.debugWithThrowable("CheckSyncWorker", "No connection to server while checking server response", e);
            throw new RuntimeException("No connection to server", e);
        } catch (Exception e) {
            Log.debugWithThrowable("CheckSyncWorker", "Unexpected error while checking server response", e);
            throw new RuntimeException("Server response error: " + e.getMessage(), e);
        }
    }




    /**
     * True only when sync is not turned off and the elapsed time exceeds maxDuration; with the
     * default of 1,800,000 ms, an elapsed 2,000,000 ms gives true. Errors give false instead of
     * failing the job.
     */
    private boolean shouldShowTurnOffPrompt(long maxDuration) {
        if (isStopped()) {
            return false;
        }
        try {
            return !AppSettings.isSyncTurnOff() &&
                    AppSettings.getTimeElapsedSinceSyncWasTurnedOff() > maxDuration;
        } catch (Exception e) {
            Log.debugWithThrowable("CheckSyncWorker", "Error in handleSyncTurnOffCondition", e);
            return false;
        }
    }

    @Override
    public Result doWork() {
        // Check for sufficient memory
        String workerName = "CheckSyncWorker";
        // Passes a 16,777,216-byte (16 MiB) minimum and a 0.04 fraction to WorkerGuard; a retry
        // reschedules the job rather than failing it.
        if (!WorkerGuard.hasEnoughMemory(getApplicationContext(), 16777216L, 0.04F, workerName)) {
            return Result.retry();
        }

        // Without a max_duration_milliseconds input the limit defaults to 30 * 60 * 1000 =
        // 1,800,000 ms, thirty minutes.
        try {
            // Get max duration from input data
            long maxDuration = getInputData().getLong(
                "max_duration_milliseconds", 30 * 60 * 1000);

                // The status check runs first, so when it throws no prompt decision is computed
                // and the catch below returns the failure.
                Boolean serverResponse = checkServerResponse();
                boolean shouldShowTurnOffPrompt = shouldShowTurnOffPrompt(maxDuration);
                return Result.success(new Data.Builder()
                .putBoolean("show_turn_off_sync_prompt", shouldShowTurnOffPrompt)
                .putBoolean("server_response", serverResponse)
                .build());
        } catch (Exception e) {
            Log.errorWithThrowable("CheckSyncWorker", "Unexpected error in CheckSyncWorker", e);
            return Result.failure(new Data.Builder().putString("error_message", e.getMessage()).build());
        }
    }
}
