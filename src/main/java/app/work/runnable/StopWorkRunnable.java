/*
 * Packages one stop request for an executor. When run, it asks the WorkManager's processor to stop
 * the work behind the token, using the foreground variant if the flag is set. It then logs the
 * work spec id with the processor's result.
 */
package app.work.runnable;

import androidx.work.Logger;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

public class StopWorkRunnable implements Runnable {
    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");
    private final boolean stopForeground;
    private final StartStopToken token;
    private final WorkManagerImpl workManager;

    public StopWorkRunnable(WorkManagerImpl workManagerImpl, StartStopToken startStopToken, boolean stopForeground) {
        this.workManager = workManagerImpl;
        this.token = startStopToken;
        this.stopForeground = stopForeground;
    }

    @Override
    public void run() {
        // The flag chooses exactly one of the two processor calls; the boolean it returns is only
        // logged.
        boolean interrupted = this.stopForeground ? this.workManager.getProcessor().stopForegroundWork(this.token) : this.workManager.getProcessor().stopWork(this.token);
        Logger.get().debug(TAG, "StopWorkRunnable for " + this.token.getId().getWorkSpecId() + "; Processor.stopWork = " + interrupted);
    }
}
