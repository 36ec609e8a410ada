/*
 * Replaces the process-wide default uncaught-exception handler in its constructor and keeps the
 * previous one. On a crash it stores the thread and error in fields, then starts a toast thread
 * and a 3-second timer thread. It asks CrashMonitor to report and flush, then polls every 100 ms
 * until the timer has finished and CrashMonitor is no longer running. After that it hands the
 * crash to the previous handler on a new thread, or kills the process if there was none.
 */
package crash.reporter;

import android.os.Looper;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.ViewHelper;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * This is captured before this instance replaces it. A second CrashHandler would therefore
     * chain to the first one.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * The timer thread writes this flag and the crashing thread's polling loop reads it, so it
     * needs to be volatile to be seen across threads.
     */
    private volatile boolean toastDone = false;
    /**
     * These are set before delegation starts, because the delegating thread has only these fields
     * to read from.
     */
    private Throwable crashError; // aiding delegation
    private Thread crashThread; // aiding delegation

    public CrashHandler() {
        Log.debug("CrashMonitor", "Installing DefaultUncaughtExceptionHandler");
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void startToastAndWait() {
        Thread toastThread = new Thread() {

            @Override
            public void run() {
                // Showing a toast needs a Looper on this thread. loop() is never quit here, so
                // this thread keeps running until the process ends.
                Looper.prepare();
                try {
                    ViewHelper.showLongToast(R.string.toast_app_error);
                } catch (RuntimeException ex) {
                    Log.errorWithThrowable("CrashMonitor", "Could not send crash Toast", ex);
                }
                Looper.loop();
            }
        };
        toastThread.start();
        final int delayMs = 3000;
        // The flag is reset before the timer starts, so a true value left from an earlier call
        // cannot end the wait at once.
        toastDone = false;
        Thread timerThread = new Thread() {

            @Override
            public void run() {
                long time = SystemClock.elapsedRealtime();
                long elapsedTime = 0;
                // An interrupted sleep starts another full 3000 ms sleep. For example, an
                // interrupt at 1000 ms leaves elapsed at 1000, which is below 3000, so the thread
                // sleeps again and toastDone is set at about 4000 ms.
                while (elapsedTime < delayMs) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        Log.debugWithThrowable("CrashMonitor", "Interrupted while waiting for Toast to end.", e);
                    }
                    elapsedTime = SystemClock.elapsedRealtime() - time;
                }
                toastDone = true;
            }
        };
        timerThread.start();
    }

    private void delegateToDefaultHandler() {
        Thread t = new Thread() {

            @Override
            public void run() {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(crashThread, crashError);
                } else {
                    // Without a previous handler the process is killed, and System.exit(10) is
                    // kept as a second way out.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }

        };
        t.start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            Log.debug("CrashMonitor", "Uncaught exception caught by crash handler");

            // Set up some state first to aid with default delegation
            crashThread = thread;
            crashError = error;

            // The timer runs alongside the report, so the 3-second toast time and the sending of
            // the report overlap.
            startToastAndWait();
            CrashMonitor.reportCrash(thread, error, true);
            CrashMonitor.flush();

            Log.debug("CrashMonitor", "Waiting for Toast + worker...");

            // Wait until the toast delay has passed and the monitor has finished sending
            while (!toastDone || CrashMonitor.isRunning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.errorWithThrowable("CrashMonitor", "Error : ", e);
                }
            }

            Log.debug("CrashMonitor", "Processing error, toastWaitEnded: " + toastDone
                    + " monitor sending: " + CrashMonitor.isRunning());

            delegateToDefaultHandler();
        } catch (Throwable t) {
            // On any failure in the steps above, the crash goes straight to the previous handler
            // on this thread. With no previous handler it simply returns.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            }
        }
    }

}
