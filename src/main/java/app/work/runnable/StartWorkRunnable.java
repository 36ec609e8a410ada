/*
 * Packages one start request so it can be posted to an executor. When run, it asks the
 * WorkManager's processor to start the work named by the start/stop token, passing along the
 * runtime extras given at construction.
 */
package app.work.runnable;

import androidx.work.WorkerParameters;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

public class StartWorkRunnable implements Runnable {
    private WorkManagerImpl workManager;
    private StartStopToken token;
    private WorkerParameters.RuntimeExtras runtimeExtras;

    public StartWorkRunnable(WorkManagerImpl workManager, StartStopToken token, WorkerParameters.RuntimeExtras extras) {
        this.workManager = workManager;
        this.token = token;
        this.runtimeExtras = extras;
    }

    @Override
    public void run() {
        this.workManager.getProcessor().startWork(this.token, this.runtimeExtras);
    }
}
