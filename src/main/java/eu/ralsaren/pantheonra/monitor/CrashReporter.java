/*
 * Writes diagnostic reports for exceptions, crashes and plain messages as zip files in the app's
 * monitor directory, then notifies a background ReporterThread. Each report gathers device and
 * site details, the given tags and the contents of the Log ring buffer, and the directory is
 * trimmed to ten files before the new one is written. A repeated report of the same exception, or
 * of one whose cause chain contains it, reuses the previous file name and overwrites that report.
 * The last exception and report name are updated under the class lock, and startMonitorThread
 * creates the single monitor thread lazily.
 */
package eu.ralsaren.pantheonra.monitor;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import android.content.Context;
import android.os.Build;

import eu.ralsaren.pantheonra.PantheonRAApplication;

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

public class CrashReporter {
    
    /**
     * Upper bound on report files kept in the monitor directory, counting the one about to be
     * written.
     */
    private static int maxReportFiles = 10;

    /**
     * Names sort in time order because the pattern runs from year to second and is always
     * formatted in UTC; it is used only under the class lock, since SimpleDateFormat is not
     * thread-safe.
     */
    private static final SimpleDateFormat reportDateFormat =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    /**
     * Last newly reported throwable; isKnownException compares the cause chain of each new
     * throwable with it by identity.
     */
    private static Throwable lastException = null;
    
    private static String lastReportName = null;
    
    private static CrashHandler crashMonitor = null;
    
    /**
     * Written under the class lock in startMonitorThread and read without it elsewhere, so readers
     * copy it to a local before use.
     */
    private static ReporterThread monitorThread = null;
    
    /**
     * Notified after each report is written, waking any thread waiting on this object.
     */
    private static final Object monitorLock = new Object();
    
    static {
        reportDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Logs the exception and the caller's stack, trims old reports, picks a file name, writes the
     * zipped report and wakes the monitor thread. Every Exception is caught and printed, so
     * reporting never throws to its caller.
     */
    private static void writeReport(Thread thread, Throwable throwable, boolean crash, boolean flush, String... extraTags) {

        try {
            if (throwable != null) {
                Log.errorWithThrowable("Monitor", "---exception---", throwable);
                if (throwable instanceof UnknownHostException) {
                    Log.error("Monitor", "^ UnknownHostException; which most likely means 'network unavailable'");
                }
            }
            Log.debug("Monitor", "---reported from---");
            Log.logStackTrace("Monitor");

            Context context = PantheonRAApplication.getContext();
            File monitorDir = context.getDir(Site.getMonitorDirname(), 0);

            String[] reportArray = monitorDir.list();
            // Deletes the oldest names so that at most ten remain once the new file is added: with
            // 12 files, 12 - 10 + 1 = 3 are removed, leaving 9 plus the new one.
            if (reportArray.length >= maxReportFiles) {
                List<String> reportList = Arrays.asList(reportArray);
                Collections.sort(reportList);
                int reportCleanupCount = reportArray.length - maxReportFiles + 1;
                for (int j = 0; j < reportCleanupCount; j++) {
                    String reportName = reportList.get(j);
                    File report = new File(monitorDir, reportName);
                    report.delete();
                }
            }

            String reportFileName;
            synchronized (CrashReporter.class) {
                // A new exception, or the null throwable of reportMessage, gets a fresh timestamp
                // name; a known one keeps lastReportName so its file is overwritten. Crash names
                // get a suffix, so a UTC time of 12:30:05 gives a name ending in 12-30-05-CRASH.
                if (!isKnownException(throwable)) {
                    lastException = throwable;
                    lastReportName = reportDateFormat.format(new Date());
                    if (crash) {
                        lastReportName += "-CRASH";
                    }
                }
                reportFileName = lastReportName;
            }

            // --- log Content
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            try {
                ps.println("---version---");
                try {
                    ps.println("10.0.46.20 ");
                    ps.println(18);
                } catch (Exception e) {
                    // ignored
                }
                
                ps.println("---android---");
                ps.println(Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL);
                ps.println(Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME);

                ps.println("---devices current date/time---");
                ps.println(new Date(System.currentTimeMillis()));

                ps.println("---site---");
                ps.println(Site.getCurrent());

                // The device id is read only when a site is current, and any failure reading it is
                // ignored so the rest of the report is still written.
                if (Site.getCurrent() != null) {
                    ps.println("---device---");
                    try {
                        ps.println(Settings.getDeviceUid());
                    } catch (Throwable ignore) {
                    }
                }

                ps.println("---monitor---");
                ps.println(Site.getMonitorDirname());
                
                if (thread != null) {
                    ps.println("---thread---");
                    ps.println(thread.getName());
                }


                ps.println("---tags---");
                if (crash) {
                    ps.println("CRASH");
                }
                if (extraTags != null && extraTags.length > 0) {
                    for (String tag : extraTags) {
                        ps.println(tag);
                    }
                }

                ps.println("---log---");
                Log.dumpBuffer(ps);
            } finally {
                ps.close();
            }
            // Reusing a name replaces the earlier zip, because FileOutputStream truncates an
            // existing file.
            File reportFile = new File(monitorDir, reportFileName + ".zip");
            FileOutputStream fos = new FileOutputStream(reportFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                ZipEntry entry = new ZipEntry(reportFileName + ".log");
                zos.putNextEntry(entry);
                zos.write(baos.toByteArray());
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // Ensures the thread exists, forcing a flush when requested, then notifies monitorLock
            // so that a waiting thread sees the new file.
            startMonitorThread(flush);
            synchronized (monitorLock) {
                monitorLock.notify();
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Flush pending reports and make sure the monitor thread is running.
     */
    public static void flushReport() {
        // Forces the running thread, if any, and then makes sure a thread is running with a forced
        // flush.
        ReporterThread thread = monitorThread;
        if (thread != null) {
            thread.force();
        }
        startMonitorThread(true);
    }
    
    /**
     * Install the CrashMonitor, once.
     */
    public static void installCrashMonitor() {
        // Creates the CrashHandler only on the first call; later calls do nothing.
        if (crashMonitor == null) {
            Log.info("Monitor", "Installing CrashMonitor");
            crashMonitor = new CrashHandler();
        }
    }

    /**
     * Check if we've already encountered this same exception. This uses chained identity
     * to see if we've walked the same tree of parent exceptions already seen.
     * 
     * @return true if we've already encountered this same exception
     */
    private static boolean isKnownException(Throwable throwable) {
        // Follows getCause from the given throwable and returns true at the first link that is the
        // very object last reported; a null throwable returns false.
        Throwable exceptionRef = throwable;
        while (exceptionRef != null) {
            if (exceptionRef == lastException) {
                return true;
            }
            exceptionRef = exceptionRef.getCause();
        }
        return false;
    }

    /**
     * Check if the monitor thread is running.
     * 
     * @return true if the monitor thread is running.
     */
    public static boolean isMonitorRunning() {
        ReporterThread thread = monitorThread;
        // Reads the field once into a local so the null check and isAlive refer to the same
        // thread.
        return thread != null && thread.isAlive();
    }

    /**
     * Report this exception to the monitor.
     * 
     * @param throwable
     *            the throwable/exception to report
     * @param extraTags
     *            any additional textual tags
     */
    public static void reportException(Throwable throwable, String... extraTags) {
        // Attributes the report to the calling thread, and neither marks it as a crash nor forces
        // a flush.
        writeReport(Thread.currentThread(), throwable, false, false, extraTags);
    }

    /**
     * Report this message to the monitor.
     * 
     * @param extraTags
     *            any additional textual tags
     */
    public static void reportMessage(String... extraTags) {
        // A null throwable is never known, so each message gets its own timestamped report.
        reportException(null, extraTags);
    }

    /**
     * Report this crash to the monitor.
     * 
     * @param thread
     *            the thread where this uncaught exception came from
     * @param throwable
     *            the throwable/exception to report
     * @param flush
     *            flushes pending reports
     */
    public static void reportCrash(Thread thread, Throwable throwable, boolean flush) {
        writeReport(thread, throwable, true, flush);
    }

    /**
     * Create and start the monitor thread if there is none yet.
     * 
     * @param flush
     *            force flush any previous reports.
     */
    public static void startMonitorThread(boolean flush) {
        // The class lock makes creation happen once: the first caller creates, names and publishes
        // the thread before starting it, and a flush request is forced before start so the thread
        // has it from the beginning.
        synchronized (CrashReporter.class) {
            ReporterThread thread = monitorThread;
            if (thread == null) {
                thread = new ReporterThread();
                thread.setName("Monitor");
                monitorThread = thread; // allow other threads to see it.
                if (flush) {
                    thread.force();
                }
                thread.start();
            } else {
                if (flush) {
                    thread.force();
                }
            }
        }
    }

    /**
     * Wake the monitor thread, if there is one.
     */
    public static void notifyMonitorThread() {
        // Unlike startMonitorThread, this does nothing when no thread exists.
        ReporterThread monitorThread = CrashReporter.monitorThread;
        if (monitorThread != null) {
            monitorThread.force();
        }
    }

    /**
     * Whether the monitor thread is sending reports right now.
     */
    public static boolean isSending() {
        ReporterThread thread = monitorThread;
        return thread != null && thread.isSending();
    }
}
