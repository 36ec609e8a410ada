/*
 * Wraps WorkManager enqueue calls so that any exception is logged and reported as false instead of
 * thrown. It also decides from system memory figures whether a worker should run now. The methods
 * are independent and share only constants.
 */
package eu.ralsaren.pantheonra.util;

import android.app.ActivityManager;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.monitor.Log;

public final class WorkerMemoryGuard {

    private WorkerMemoryGuard() {
    }

    private static final String LOG = "WorkerMemoryGuard";
    /**
     * Total memory used when the system reports zero or less: 256 × 1024 × 1024 = 268,435,456
     * bytes.
     */
    private static final long FALLBACK_TOTAL_MEM = 256L * 1024L * 1024L;

    /**
     * Returns true once WorkManager has accepted the request. WorkManager.getInstance throws
     * IllegalStateException when WorkManager is not initialized; that case is logged apart from
     * other failures, and both return false. A null logTag logs under this class's tag.
     */
    public static boolean enqueueUniqueWork(Context context,
                                            String uniqueName,
                                            ExistingWorkPolicy policy,
                                            OneTimeWorkRequest request,
                                            String logTag) {
        String tag = logTag != null ? logTag : LOG;
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(uniqueName, policy, request);
            return true;
        } catch (IllegalStateException e) {
            Log.errorWithThrowable(tag, "WorkManager not initialized while enqueueing " + uniqueName, e);
        } catch (Exception e) {
            Log.errorWithThrowable(tag, "Failed to enqueue unique work " + uniqueName, e);
        }
        return false;
    }

    /**
     * Same contract as enqueueUniqueWork, for periodic requests.
     */
    public static boolean enqueueUniquePeriodicWork(Context context,
                                                    String uniqueName,
                                                    ExistingPeriodicWorkPolicy policy,
                                                    PeriodicWorkRequest request,
                                                    String logTag) {
        String tag = logTag != null ? logTag : LOG;
        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqueName, policy, request);
            return true;
        } catch (IllegalStateException e) {
            Log.errorWithThrowable(tag, "WorkManager not initialized while enqueueing periodic " + uniqueName, e);
        } catch (Exception e) {
            Log.errorWithThrowable(tag, "Failed to enqueue unique periodic work " + uniqueName, e);
        }
        return false;
    }

    /**
     * Returns true only if available memory is at least minAvailableBytes, the available-to-total
     * ratio is at least minAvailablePercent, and the system does not flag low memory.
     * minAvailablePercent is compared with a ratio from 0 to 1, so 0.15 means 15%. For example,
     * 300 MiB free of 2048 MiB gives about 0.146, which is below 0.15, so the skip is logged and
     * false is returned.
     */
    public static boolean ensureMemory(Context context,
                                       long minAvailableBytes,
                                       float minAvailablePercent,
                                       String workerName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Without an ActivityManager the check cannot run, so the work proceeds.
            if (am == null) {
                return true;
            }
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            long total = memInfo.totalMem > 0 ? memInfo.totalMem : FALLBACK_TOTAL_MEM;
            long available = memInfo.availMem;
            boolean lowMemory = memInfo.lowMemory;
            boolean enoughBytes = available >= minAvailableBytes;
            boolean enoughPercent = total <= 0L || ((float) available / (float) total) >= minAvailablePercent;
            if (enoughBytes && enoughPercent && !lowMemory) {
                return true;
            }
            Log.warn(workerName != null ? workerName : LOG,
                    "Skipping worker execution because of low memory. avail=" + available
                            + ", total=" + total
                            + ", lowMemory=" + lowMemory);
        } catch (Throwable t) {
            // Any failure while reading memory also lets the work proceed.
            Log.warnWithThrowable(LOG, "Unable to evaluate memory information, proceeding with work", t);
            return true;
        }
        return false;
    }
}
