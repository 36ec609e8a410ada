package eu.ralsaren.pantheonra.monitor;

import android.os.Looper;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.R;
import app.util.ViewHelper;

/**
 * POJO that subscribes to unhandled exceptions from the JVM. When an
 * uncaught exception is thrown in ANY thread this default handler is
 * called.
 * 
 * Since it's at the JVM level, no modification of any thread / activity
 * etc is required.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // Log tag for this class
    private static final String LOG = "CrashMonitor";

    // Minimum duration that we keep showing the crash toast (in millis)
    static final int TOAST_WAIT_DURATION = 3000;

    /**
     * Set by the timer thread in displayToast and read by the crashing thread's wait loop, so the
     * field is volatile to make that write visible there.
     */
    private volatile boolean toastWaitEnded = false;

    // Default exception handler
    private final Thread.UncaughtExceptionHandler mDfltExceptionHandler;

    // Thread which caused the unhandled exception
    private Thread brokenThread;

    // The last unhandled throwable
    private Throwable unhandledThrowable;

    /**
     * Constructor, registers the default exception handler
     */
    public CrashHandler() {
        // Hook created exception handler into the exception handling system
        Log.debug(LOG, "Installing DefaultUncaughtExceptionHandler");
        // Read before this handler is installed; otherwise it would return this instance, and
        // delegating to it would recurse.
        mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Runs on the crashing thread. It records the failure, shows a toast, writes and force-sends
     * the report, waits at most 10 s, then leaves termination to a separate thread. Any throwable
     * raised along the way goes straight to the previous handler.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        try {
            Log.debug(LOG, "Uncaught exception caught by crash handler");
            // Kept in fields for the killer thread. A second crash before that thread runs
            // replaces both values.
            brokenThread = thread;
            unhandledThrowable = throwable;

            // Show toast
            displayToast();

            // Start monitor to save this error and try to send it
            CrashReporter.reportCrash(thread, throwable, true);

            // Report the error with high priority
            CrashReporter.flushReport();

            Log.debug(LOG, "Waiting for Toast + worker...");

            // Wait for the toast to finish showing and for the monitor to finish
            final long toastTime = SystemClock.elapsedRealtime();
            // One limit covers the toast and the sending together. For example, if the toast ends
            // at 3000 ms but the upload is still running at 10000 ms, the wait ends anyway.
            long maxMonitorTime = 10000;
            // Leaves only when the 3 s toast minimum has passed and the reporter is idle. The
            // check repeats every 100 ms.
            while (!toastWaitEnded || CrashReporter.isSending()) {

                // Max wait time is always maxMonitorTime, not depending on if we're sending or not
                if (SystemClock.elapsedRealtime() - toastTime > maxMonitorTime) {
                    Log.warn(LOG, "Timeout waiting for toast and monitor to finish");
                    break;
                }

                try {
                    SystemClock.sleep(100);
                } catch (Exception e) {
                    Log.errorWithThrowable(LOG, "Error while waiting for toast", e);
                    break;
                }
            }

            Log.debug(LOG, "Processing error, toastWaitEnded: " + toastWaitEnded + " monitor sending: " + CrashReporter.isSending());

            // Start killer thread
            startKillerThread();

        } catch (Throwable t) {
            // Use the default exception handler to terminate the app
            // since another problem occured during exception handling
            if (mDfltExceptionHandler != null) {
                // Hands over the original crash, not the throwable t raised while handling it.
                mDfltExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    }

    private void displayToast() {

        // Display the Toast message from its own thread
        new Thread() {
            // A Toast needs a Looper on the calling thread, so this thread prepares one and then
            // blocks in loop().
            @Override
            public void run() {
                // Make sure that we have a looper
                Looper.prepare();

                // Display the Toast, look in resources for the message
                try {
                    // Display the Toast, look in resources for the message
                    ViewHelper.showLongToast(R.string.toast_app_error);
                } catch (RuntimeException e) {
                    Log.errorWithThrowable(LOG, "Could not send crash Toast", e);
                    // Well, if this fails, there isn't anything sensible we can do :-)
                }

                // Run the looper so the toast can be displayed
                Looper.loop();

                // Signal the loop to quit
                Looper.myLooper().quit();
            }
        }.start();

        // Reset before the timer thread starts, so the timer's later true cannot be overwritten by
        // this false.
        toastWaitEnded = false;

        // Make sure that we show the toast for at least TOAST_WAIT_DURATION millis
        new Thread() {
            @Override
            public void run() {
                final long toastTime = SystemClock.elapsedRealtime();
                try {
                    //wait
                    SystemClock.sleep(TOAST_WAIT_DURATION);
                    toastWaitEnded = true;
                } catch (Exception e) {
                    Log.errorWithThrowable(LOG, "Error while waiting for toast duration", e);
                    // Also set on failure, so the wait loop is not held until its 10 s timeout.
                    toastWaitEnded = true;
                }
            }
        }.start();
    }


    /**
     * With no previous handler the process is killed directly. System.exit is reached only if
     * killProcess returns.
     */
    private void startKillerThread() {

        new Thread() {
            @Override
            public void run() {

                // Call the default uncaught exception handler
                if (mDfltExceptionHandler != null) {
                    mDfltExceptionHandler.uncaughtException(brokenThread, unhandledThrowable);
                } else {
                    // Manually kill this process
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        }.start();
    }

}
