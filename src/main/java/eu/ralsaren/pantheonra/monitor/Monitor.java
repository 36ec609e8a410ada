package eu.ralsaren.pantheonra.monitor;

import android.content.Context;
import android.os.Build;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Monitor (static instance) - writes and monitors crashes and sends them to the server
 */
public class Monitor {

    /**
     * Upper bound on stored reports. Older ones are deleted before a new one is written.
     */
    private static int KEEP_COUNT = 10;

    /**
     * Names sort in time order only because every name uses this pattern in UTC, which is set
     * below.
     */
    private static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    // Last error
    private static Throwable lastError = null;
    /**
     * Reused while the same error repeats, so the new report overwrites the earlier file instead
     * of adding one.
     */
    private static String lastName = null;

    // Crash handler
    private static CrashHandler crashHandler = null;

    // Report sender thread
    private static ReporterThread reporter = null;


    static {
        FILE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final Object lock = new Object();


    /**
     * Installs a handler for crashes (uncaught exceptions) and automatically
     * intercepts and reports them.
     */
    public static void installCrashHandler() {
        // Only the first call installs a handler; later calls do nothing.
        if (crashHandler == null) {
            Log.info("Monitor", "Installing CrashMonitor");
            crashHandler = new CrashHandler();
        }
    }


    /**
     * Creates a {@link ReporterThread} and starts its execution
     *
     * @param now Should the thread start immediately (true) or should it wait (false)
     */
    public static synchronized void startReportSender(boolean now) {
        // The reporter is created once. After stopMonitoring the stopped instance stays here, so
        // later calls only force a thread that no longer loops.
        if (reporter == null) {
            // Create the report sender
            reporter = new ReporterThread();
            reporter.setName("Monitor");

            // Should we start it now?
            if (now) {
                // Set before start(). The interrupt has no effect on an unstarted thread, but the
                // forced flag makes the first loop skip its sleep.
                reporter.force();
            }
            // Start the ticker
            reporter.start();
        } else if (now)
            reporter.force();
    }

    /**
     * Send a normal (non-crash) notification
     *
     * @param tags to send with notification
     */
    public static void signal(final String... tags) {
        // With no throwable, isSameError is false, so each call gets a new timestamped file.
        signal(null, tags);
    }

    /**
     * Send a normal (non-crash) notification. For an exception
     *
     * @param e    the exception to send. Can be null.
     * @param tags to send with notification
     */
    public static void signal(Throwable e, final String... tags) {
        _signal(Thread.currentThread(), e, false, false, tags);
    }

    /**
     * Send a crash notification
     *
     * @param thread the thread which received the exception
     * @param e      the exception
     * @param now    Should we start the thread immediately
     */
    public static void signalCrash(final Thread thread, final Throwable e, boolean now) {
        _signal(thread, e, true, now);
    }

    /**
     * The heart of the Monitor. Generalized _signal for normal and crash messages
     *
     * @param thread  the calling thread
     * @param e       the exception object
     * @param isCrash is signal called by a crash
     * @param now     start sending error reports immediately
     * @param tags    that will be appended to the report
     */
    private static void _signal(final Thread thread, final Throwable e, final boolean isCrash, boolean now, final String... tags) {
        // All exceptions end in the catch below, so reporting never throws to the caller.
        try {
            if (e != null) {
                Log.errorWithThrowable("Monitor", "---exception---", e);
                if (e instanceof UnknownHostException) {
                    Log.error("Monitor", "^ UnknownHostException; which most likely means 'network unavailable'");
                }
            }
            Log.debug("Monitor", "---reported from---");
            Log.logStackTrace("Monitor");

            // See how many files have been stored for transmission
            Context context = PantheonRAApplication.getContext();
            File f = context.getDir(Site.getMonitorDirname(), Context.MODE_PRIVATE);
            String[] files = f.list();
            if (files.length >= KEEP_COUNT) {
                // Delete the oldest un-sent report
                List<String> sorted = Arrays.asList(files);
                // Arrays.asList writes through to files, and names start with the UTC timestamp,
                // so index 0 is the oldest report.
                Collections.sort(sorted);
                // Trims to KEEP_COUNT - 1 to leave room for the new file. For example, with 12
                // files, 12 - 10 + 1 = 3 are deleted, leaving 9, and 10 after writing.
                for (int i = 0; i < files.length - KEEP_COUNT + 1; i++) {
                    String fn = sorted.get(i);
                    File old = new File(f, fn);
                    old.delete();
                }
            }

            // Set the new last error unless this is the same error
            final String name;
            synchronized (Monitor.class) {
                if (!isSameError(e)) {
                    lastError = e;
                    // Names have one-second resolution. Two different errors of the same kind within
                    // one second get the same name, and the later file replaces the earlier one.
                    lastName = FILE_FORMAT.format(new Date());
                    if (isCrash) {
                        lastName += "-CRASH";
                    }
                }
                name = lastName;
            }

            // Create the error report and print it into a log entry
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The report is built in memory first, so the file is opened only once the full text
            // exists.
            PrintStream ps = new PrintStream(baos);
            try {

                // ----------------------------------
                // ---All values should go up here---
                // ----------------------------------

                // Print stored values
                ps.println("---version---");
                try {
                    ps.println("3699 ");
                    ps.println(72);
                } catch (Exception ex) {
                }

                // Device info
                ps.println("---android---");
                ps.println(Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL);
                ps.println(Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME);

                // Current time of devices
                ps.println("---devices current date/time---");
                ps.println(new Date(System.currentTimeMillis()));

                // Acquire application info
                ps.println("---site---");
                ps.println(Site.getCurrent());
                if (Site.getCurrent() != null) {
                    ps.println("---device---");
                    // A failure to read the device id is ignored, so the rest of the report is
                    // still written.
                    try {
                        ps.println(Settings.getDeviceUid());
                    } catch (Throwable t) {
                    }
                }
                ps.println("---monitor---");
                ps.println(Site.getMonitorDirname());

                // Thread that reported the error
                if (thread != null) {
                    ps.println("---thread---");
                    ps.println(thread.getName());
                }

                // Tags
                ps.println("---tags---");
                if (isCrash) {
                    ps.println("CRASH");
                }
                if (tags != null && tags.length > 0) {
                    for (String tag : tags) {
                        ps.println(tag);
                    }
                }

                // Append the application log
                ps.println("---log---");
                Log.dumpBuffer(ps);
            } finally {
                ps.close();
            }

            // Make a file
            File f2 = new File(f, name + ".zip");

            // Write the report into a zip file
            final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f2)));
            try {
                // The zip holds a single entry with the same base name as the file.
                ZipEntry ze = new ZipEntry(name + ".log");
                zos.putNextEntry(ze);
                zos.write(baos.toByteArray());
                zos.closeEntry();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    zos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // This starts the reporter in some other thread
            startReportSender(now);
            // Wakes one thread waiting on getLock(). If none is waiting, the notification is lost.
            synchronized (lock) { //make sending listener notfiy as soon as last exception was handled
                lock.notify();
            }
        } catch (Exception exc) {
            // The monitor can't fail
            exc.printStackTrace();
        }
    }

    /**
     * Run the {@link ReporterThread} now
     */
    public static void force() {

        // See if there a reporter thread exists
        if (reporter != null) {
            // startReportSender(true) below forces again when a reporter exists, and otherwise
            // creates and forces one.
            reporter.force();
        }

        // Create it if not
        startReportSender(true);
    }

    /**
     * Checks if provided error is the same as the last error
     *
     * @param e the e
     * @return is the e the same as last (true if it is)
     */
    private static boolean isSameError(Throwable e) {
        while (e != null) {
            if (e == lastError) {
                return true;
            }
            // Ends when the cause chain runs out. A null input returns false at once.
            e = e.getCause();
        }
        return false;
    }

    /**
     * Is the monitor sending requests
     *
     * @return if the monitor is sending
     */
    public static boolean isSending() {
        // False before any reporter has been created.
        return reporter != null && reporter.isSending();
    }

    /**
     * Threads waiting on this object are woken after each report is written in _signal.
     */
    public static Object getLock() {
        return lock;
    }

    /**
     * Stop the report sender thread Interrupts the thread and asks it to exit
     */
    public static void stopMonitoring() {
        // Reports are still written after this. The reporter reference remains, though, so no new
        // sender is started.
        if (reporter != null) {
            // Interrupt thread to stop reporting
            reporter.stopReporter();
        }
    }
}
