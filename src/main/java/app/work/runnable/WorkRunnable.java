/*
 * Prunes finished work specs that have no dependents from the WorkManager database, ignoring
 * keep-for settings. It records the outcome on an Operation that callers observe through
 * getFuture: SUCCESS, or FAILURE carrying whatever was thrown.
 */
package app.work.runnable;

import androidx.work.Operation;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.WorkManagerImpl;

public class WorkRunnable implements Runnable {
    private final WorkManagerImpl workManager;
    private final OperationImpl future;

    public WorkRunnable(WorkManagerImpl impl) {
        this.workManager = impl;
        this.future = new OperationImpl();
    }

    public Operation getFuture() {
        return this.future;
    }

    @Override
    public void run() {
        try {
            this.workManager.getWorkDatabase().workSpecDao().pruneFinishedWorkWithZeroDependentsIgnoringKeepFor();
            this.future.markState(Operation.SUCCESS);
        } catch (Throwable throwable) {
            this.future.markState(new Operation.State.FAILURE(throwable));
        }
    }
}
