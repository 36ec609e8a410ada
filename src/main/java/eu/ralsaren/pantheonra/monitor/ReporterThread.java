package eu.ralsaren.pantheonra.monitor;

import android.content.Context;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.CloudService;

import java.io.File;

/**
 * Sends every file in the monitor directory and deletes it, then waits getDelay() before the next
 * round, until stopped.
 */
public class ReporterThread extends Thread {

    // Log tag for this class
    private static final String LOGTAG = "ReporterThread";

    // Report to server each 5 seconds while debugging
    private static int DEBUG_SLEEP = 5000;

    // Report to server each two minutes for release application
    private static int SLEEP = 120000;

    // Should we run now
    private volatile boolean forced = false;

    // Is the thread sending requests
    private volatile boolean sending = false;

    // Should we keep running
    private volatile boolean reporting = true;

    @Override
    public void run() {
        // We continue to send until reporting is stopped
        Log.debug(LOGTAG, "Reporter started");
        while (reporting) {

            // Sleep - the forced will help
            int delay = getDelay();
            // A forced run skips the sleep. A force() during the sleep interrupts it, and the
            // round starts early.
            if (!forced) {
                try {
                    sleep(delay);
                } catch (InterruptedException e) {
                    Log.debug(LOGTAG, "Reporter interrupted while sleeping");
                }
            }

            // Send
            sendAndDelete(delay);
            // Cleared only after the round, so the next loop waits the full delay unless forced
            // again.
            forced = false;
        }
    }

    /**
     * Called to make the ReporterThread start immediately and ignore any left delay
     */
    public void force() {
        forced = true;
        interrupt();
    }

    /**
     * Sends all the queued data to the server, and deletes them after sending
     */
    private void sendAndDelete(int delay) {
        sending = true;
        try {
            // See if there are any files to send
            File f = PantheonRAApplication.getContext().getDir(Site.getMonitorDirname(), Context.MODE_PRIVATE);
            File[] files = f.listFiles();

            // If there aren't any files to send return
            if (files == null || files.length == 0) {
                sending = false;
                return;
            }

            // Go over the files one by one, send them
            for (File fi : files) {
                if (!reporting) break;

                // Send the crash report to the server
                Log.debug(LOGTAG, "Sending error report " + fi);
                CloudService.sendErrorReport(fi);

                // Delete the crash file
                Log.debug(LOGTAG, "Deleting error report " + fi);
                // Reached only when sendErrorReport returns. If it throws, the loop ends in the
                // catch below and the file stays for the next round.
                fi.delete();

                // Give some time between sending single files
                try {
                    // Waits the round delay after each file. For example, three files in release
                    // mode take at least 6 minutes. A force() cuts one sleep short.
                    sleep(delay);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            // The monitor can't fail
            e.printStackTrace();
        }
        // Also reached after a swallowed exception, so sending never stays true.
        sending = false;
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * Checks the environment to assess how much time we should wait between reports
     */
    private int getDelay() {
        // With no current site, the short debug interval is used.
        if (Site.getCurrent() == null) {
            return DEBUG_SLEEP;
        }

        return Settings.isDebug() ? DEBUG_SLEEP : SLEEP;
    }

    public void stopReporter() {
        reporting = false;
        // An interrupted sleep still enters one more send round, which stops before the next file.
        interrupt();
    }
}
