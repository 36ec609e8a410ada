/*
 * Background thread that repeatedly sleeps and then uploads each file in the monitor directory
 * through CloudService, deleting each file after its send and pausing between files. wakeUp skips
 * the next sleep and interrupts the thread, while stopReporter sets stop and interrupts it.
 * isSending reports whether an upload pass is in progress.
 */
package crash.reporter;

import android.content.Context;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

public class ErrorReporterThread extends Thread {

    private static int shortReportDelayMs = 5000;
    /**
     * The long delay is 120000 ms, or two minutes.
     */
    private static int longReportDelayMs = 2 * 60 * 1000;
    private volatile boolean skipNextSleep = false;
    private volatile boolean sending = false;
    private volatile boolean stop = false;

    /**
     * The delay is 5000 ms when there is no current site, 5000 ms when there is a site and debug
     * is on, and 120000 ms otherwise.
     */
    private int getReportDelay() {
        return Site.getCurrent() == null ? shortReportDelayMs
                : (Settings.isDebug() ? shortReportDelayMs : longReportDelayMs);
    }

    private void sendReports(int reportDelay) {
        sending = true;
        try {
            // getDir creates the directory if it is missing.
            File dir = PantheonRAApplication.getContext().getDir(Site.getMonitorDirname(), Context.MODE_PRIVATE);
            File[] files = dir.listFiles();

            // The flag is cleared here because this early return skips the reset at the end of the
            // method.
            if (files == null || files.length == 0) {
                sending = false;
                return;
            }

            for (File f : files) {
                if (stop) break;
                Log.debug("ReporterThread", "Sending error report " + f);
                // If this call throws, the catch ends the whole pass and this file is not deleted,
                // so it and the remaining files are picked up on the next cycle.
                CloudService.sendErrorReport(f);
                Log.debug("ReporterThread", "Deleting error report " + f);
                f.delete();
                try {
                    // The same delay is used between files. An interrupt is swallowed and only
                    // cuts this pause short.
                    Thread.sleep(reportDelay);
                } catch (InterruptedException ie) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        sending = false;
    }

    public void wakeUp() {
        // The flag is set before the interrupt so that a thread not yet at its sleep skips it. A
        // wake-up during sendReports only shortens a per-file pause, because skipNextSleep is
        // cleared after the pass.
        skipNextSleep = true;
        this.interrupt();
    }

    public boolean isSending() {
        return sending;
    }

    public void stopReporter() {
        stop = true;
        this.interrupt();

    }

    @Override
    public void run() {
        Log.debug("ReporterThread", "Reporter started");
        // stop is checked once per cycle and before each file, so only a file already being sent
        // completes first.
        while (!stop) {
            int delay = getReportDelay();
            // An interrupt that arrives while the thread is not sleeping stays pending, so the
            // next sleep throws at once and the cycle sends without waiting.
            if (skipNextSleep == false) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Log.debug("ReporterThread", "Reporter interrupted while sleeping");
                }
            }
            sendReports(delay);
            skipNextSleep = false;
        }
    }
}
