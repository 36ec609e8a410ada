/*
 * Runs submitted commands one at a time, in submission order, on a wrapped executor. execute
 * queues each command inside a Task and starts the queue head only when no task is active. Each
 * Task, once its command returns or throws, takes the shared lock and starts the next. The lock
 * guards both the queue and the active slot, and hasPendingTasks counts only queued tasks, not the
 * running one.
 */
package app.work.runnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements androidx.work.impl.utils.taskexecutor.SerialExecutor {
    private Runnable active;
    private final Executor executor;
    final Object lock;
    private final ArrayDeque<Task> tasks;

    public SerialExecutor(Executor backgroundExecutor) {
        this.executor = backgroundExecutor;
        this.tasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    /**
     * Callers hold lock. When the queue is empty, active becomes null, so the next execute starts
     * its task immediately.
     */
    void scheduleNext() {
        Task poll = this.tasks.poll();
        this.active = poll;
        if (poll != null) {
            this.executor.execute(poll);
        }
    }

    @Override
    public void execute(Runnable command) {

        synchronized(this.lock) {
            this.tasks.add(new Task(this, command));
            if (this.active == null) {
                scheduleNext();
            }
        }

    }

    @Override
    public boolean hasPendingTasks() {

        synchronized(this.lock) {
            return !this.tasks.isEmpty();
        }

    }

    static class Task implements Runnable {
        final Runnable runnable;
        final SerialExecutor serialExecutor;

        Task(SerialExecutor serialExecutor, Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                this.runnable.run();
            } finally {

                synchronized (this.serialExecutor.lock) {
                    this.serialExecutor.scheduleNext();
                }

            }
        }
    }
}
