/*
 * Runs each task at once on the calling thread; execute returns only after the task finishes.
 */
package app.work.runnable;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
    @Override // java.util.concurrent.Executor
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
