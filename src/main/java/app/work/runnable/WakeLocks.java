/*
 * Singleton access to one process-wide map from wake locks to strings; its weak keys let locks
 * that are no longer reachable drop out.
 */
package app.work.runnable;

import android.os.PowerManager;

import java.util.WeakHashMap;

final class WakeLocks {
    public static final WakeLocks INSTANCE = new WakeLocks();
    private static final WeakHashMap<PowerManager.WakeLock, String> wakeLocks = new WeakHashMap<>();

    private WakeLocks() {
    }

    public final WeakHashMap<PowerManager.WakeLock, String> getWakeLocks() {
        return wakeLocks;
    }
}
