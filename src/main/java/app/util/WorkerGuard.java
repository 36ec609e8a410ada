/*
 * Wraps WorkManager enqueue calls and a memory check for background workers so that failures come
 * back as booleans and log lines instead of exceptions. The two enqueue methods return false after
 * logging; hasEnoughMemory leans the other way and returns true whenever it cannot read memory, so
 * only a measured shortage stops a worker. A null logTag falls back to a fixed tag in every log
 * call except the catch-all in hasEnoughMemory, which always uses the fixed tag.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Guards WorkManager enqueue calls so that a missing or unavailable
 * WorkManager instance does not crash the process, and checks the available
 * memory before a worker runs.
 */
public final class WorkerGuard {

    /**
     * Returns true once the request is handed to WorkManager, which does not mean it ran; the
     * existing-work policy decides what happens when work with the same name is already queued.
     */
    public static boolean enqueueUniquePeriodicWork(final Context context,
            final String uniqueWorkName,
            final ExistingPeriodicWorkPolicy policy,
            final PeriodicWorkRequest workRequest,
            final String logTag) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueueUniquePeriodicWork(uniqueWorkName, policy, workRequest);
            return true;
        } catch (IllegalStateException illegalState) {
            // WorkManager is not initialised yet.
            Log.debugWithThrowable(logTag != null ? logTag : "WorkerMemoryGuard", "WorkManager not initialized while enqueueing periodic " + uniqueWorkName, illegalState);
            return false;
        } catch (Exception ex) {
            Log.debugWithThrowable(logTag != null ? logTag : "WorkerMemoryGuard", "Failed to enqueue unique periodic work " + uniqueWorkName, ex);
            return false;
        }
    }

    /**
     * Same contract as the periodic variant, for a one-time request.
     */
    public static boolean enqueueUniqueWork(final Context context,
            final String uniqueWorkName,
            final ExistingWorkPolicy policy,
            final OneTimeWorkRequest workRequest,
            final String logTag) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueueUniqueWork(uniqueWorkName, policy, workRequest);
            return true;
        } catch (IllegalStateException illegalState) {
            Log.debugWithThrowable(logTag != null ? logTag : "WorkerMemoryGuard", "WorkManager not initialized while enqueueing " + uniqueWorkName, illegalState);
            return false;
        } catch (Exception ex) {
            Log.debugWithThrowable(logTag != null ? logTag : "WorkerMemoryGuard", "Failed to enqueue unique work " + uniqueWorkName, ex);
            return false;
        }
    }

    /**
     * Returns {@code true} when the device seems to have enough memory to run a worker.
     */
    public static boolean hasEnoughMemory(final Context context,
            final long minAvailableBytes,
            final float minAvailableRatio,
            final String logTag) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return true; // Nothing we can do.
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // A reported total of 0 is replaced by 256 MiB (268435456 bytes) so the ratio below
            // never divides by zero.
            long totalMem = memoryInfo.totalMem > 0 ? memoryInfo.totalMem : 256 * 1024 * 1024;
            long availMem = memoryInfo.availMem;
            boolean lowMemory = memoryInfo.lowMemory;

            boolean enoughAbsolute = availMem >= minAvailableBytes;
            boolean enoughRatio = totalMem <= 0 || ((float) availMem / (float) totalMem) >= minAvailableRatio;

            // Any one failed check skips the work, e.g. 300 MiB available of 2048 MiB with
            // minAvailableRatio 0.15 gives about 0.146, so it returns false even if the byte
            // minimum is met.
            if (!enoughAbsolute || !enoughRatio || lowMemory) {
                Log.warn(logTag != null ? logTag : "WorkerMemoryGuard",
                        "Skipping worker execution because of low memory. avail=" + availMem + ", total=" + totalMem + ", lowMemory=" + lowMemory);
                return false;
            }

            return true;
        } catch (Throwable t) {
            // Never let the guard itself crash the worker.
            Log.warnWithThrowable("WorkerMemoryGuard", "Unable to evaluate memory information, proceeding with work", t);
            return true;
        }
    }
}
