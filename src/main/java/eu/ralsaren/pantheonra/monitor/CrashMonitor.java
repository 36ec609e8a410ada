package eu.ralsaren.pantheonra.monitor;

import android.content.Context;
import android.os.Build;

import crash.reporter.CrashHandler;
import crash.reporter.ErrorReporterThread;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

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

/**
 * Writes each report as a zip in the monitor directory and keeps a single uploader thread running.
 */
public class CrashMonitor
{
    /**
     * maximum number of report files kept in the monitor directory.
     */
    private static int maxReports = 10;

    /**
     * for naming log files
     */
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss",
            Locale.US);
    static
    {
        // UTC keeps file names in time order whatever the device time zone or daylight saving.
        fileDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * the last reported throwable.
     */
    private static Throwable lastThrowable = null;

    /**
     * name of the last written report file.
     */
    private static String lastReportName = null;

    /**
     * If set not null, this reporter is used for catching exceptions and reporting them.
     * in most installs there will only be one.
     */
    private static CrashHandler handler = null;

    /**
     * If set not null, this thread is used for monitoring and sending exceptions.
     * in most there will only be one.
     */
    private static ErrorReporterThread monitorThread = null;

    /**
     * crashHandler marks the report as a crash in both the name and the tags. immediate asks the
     * uploader to wake right away.
     */
    private static synchronized void writeReport(Thread thread, Throwable thr, boolean crashHandler, boolean immediate, String... tags)
    {
        try
        {
            if(thr != null)
            {
                Log.errorWithThrowable("Monitor", "---exception---", thr);

                if(thr instanceof UnknownHostException)
                    Log.error("Monitor", "^ UnknownHostException; which most likely means 'network unavailable'");
            }

            Log.debug("Monitor", "---reported from---");
            Log.logStackTrace("Monitor");

            Context context = PantheonRAApplication.getContext();

            /* Make sure we don't maintain too many exceptions */
            File directory = context.getDir(Site.getMonitorDirname(), 0);

            final String[] existingFiles = directory.list();

            // Prunes down to maxReports - 1 so the new file brings the total back to maxReports.
            // Example: 12 files gives 12 - 10 + 1 = 3 deleted, leaving 9, then the new report
            // makes 10.
            if(existingFiles.length >= maxReports)
            {
                /* We want to delete the oldest ones first;
                   i.e. the one  with the smallest lexical values */
                List<String> fileList = Arrays.asList(existingFiles);

                // The yyyy-MM-dd-HH-mm-ss names sort lexically in time order. A "-CRASH" suffix
                // sorts after a plain name from the same second.
                Collections.sort(fileList);

                for(int i = 0; i < existingFiles.length - maxReports + 1; i++)
                {
                    String name = fileList.get(i);

                    File f = new File(directory, name);

                    f.delete();
                }
            }

            /* build report  */
            if(!isKnownThrowable(thr))
            {
                CrashMonitor.lastThrowable = thr;

                CrashMonitor.lastReportName = CrashMonitor.fileDateFormat.format(new Date());

                if(crashHandler)
                    CrashMonitor.lastReportName += "-CRASH";
            }

            /* before writing the zip to disk, we build the data to compress into memory */
            ByteArrayOutputStream bufOS = new ByteArrayOutputStream();

            PrintStream fout = new PrintStream(bufOS);

            try
            {
                /* version */
                fout.println("---version---");
                try
                {
                    fout.println("10.0.29.00 ");
                    fout.println(86);
                }
                catch(Exception ex)
                {
                }

                /* android */
                fout.println("---android---");
                fout.println(Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL);
                fout.println(Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME);

                /* date */
                fout.println("---devices current date/time---");
                fout.println(new Date(System.currentTimeMillis()));

                /* site */
                fout.println("---site---");
                fout.println(Site.getCurrent());

                /* device */
                if(Site.getCurrent() != null)
                {
                    fout.println("---device---");

                    try
                    {
                        // Throwable is caught so a failing device uid lookup does not abort the
                        // report.
                        fout.println(Settings.getDeviceUid());
                    }
                    catch(Throwable ex)
                    {
                    }
                }

                /* monitor */
                fout.println("---monitor---");
                fout.println(Site.getMonitorDirname());

                /* crashed thread */
                if(thread != null)
                {
                    fout.println("---thread---");
                    fout.println(thread.getName());
                }

                /* tags */
                fout.println("---tags---");

                if(crashHandler)
                    fout.println("CRASH");

                if(tags != null && tags.length > 0)
                {
                    for(String tag : tags)
                        fout.println(tag);
                }

                /* log */
                fout.println("---log---");

                /* dump the log next */
                Log.dumpBuffer(fout);
            }
            finally
            {
                fout.close();
            }

            /* write this to a file */
            FileOutputStream fos = new FileOutputStream(new File(directory, CrashMonitor.lastReportName + ".zip"));

            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try
            {
                ZipEntry entry = new ZipEntry(CrashMonitor.lastReportName + ".log");
                zos.putNextEntry(entry);
                zos.write(bufOS.toByteArray());
                zos.closeEntry();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    zos.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            /* start the monitoring thread */
            startMonitor(immediate);

            // Wakes any thread waiting on lock, once per written report.
            synchronized(lock)
            {
                lock.notify();
            }
        }
        catch(Exception e)
        {
            // All failures are swallowed so reporting, including from the crash handler, never
            // throws.
            e.printStackTrace();
        }
    }

    /**
     * Wake the monitoring thread and make sure it is running.
     */
    public static void flush()
    {
        /* request report to be sent */
        if(monitorThread != null)
            monitorThread.wakeUp();

        /* make sure thread is running */
        startMonitor(true);
    }

    /**
     * install the CrashHandler.
     */
    public static void install()
    {
        // Repeated calls keep the first handler.
        if(handler == null)
        {
            Log.info("Monitor", "Installing CrashMonitor");

            handler = new CrashHandler();
        }
    }

    /**
     * check this against the last report exception.
     */
    private static boolean isKnownThrowable(Throwable thr)
    {
        // Compares by identity along the cause chain, so an equal but distinct exception counts as
        // new.
        for(Throwable wt = thr; wt != null; wt = wt.getCause())
        {
            if(wt == lastThrowable)
                return true;
        }

        return false;
    }

    public static boolean isRunning()
    {
        return monitorThread != null && monitorThread.isSending();
    }

    /**
     * make a report for the given throwable from the current thread.
     */
    public static void report(Throwable thr, String... tags)
    {
        writeReport(Thread.currentThread(), thr, false, false, tags);
    }

    /**
     * same as report, but maybe you just want to flag something.
     */
    public static void reportTags(String... tags)
    {
        // With no throwable, the report has no exception section and always gets a new file name.
        report(null, tags);
    }

    /**
     * report a crash of the given thread.
     */
    public static void reportCrash(Thread thread, Throwable thr, boolean sendImmediate)
    {
        writeReport(thread, thr, true, sendImmediate);
    }

    /**
     * this causes the background thread to upload reports to the server.
     */
    public static synchronized void startMonitor(boolean immediateUpload)
    {
        /* create and start the monitor thread if there is none yet */
        if(monitorThread == null)
        {
            monitorThread = new ErrorReporterThread();

            monitorThread.setName("Monitor");

            // When immediate, wakeUp is called before the thread is started.
            if(immediateUpload)
                monitorThread.wakeUp();

            monitorThread.start();
        }
        else if(immediateUpload)
        {
            monitorThread.wakeUp();
        }
    }

    /**
     * Pause the monitoring thread.
     */
    public static void pauseMonitor()
    {
        // monitorThread stays set after stopping, so a later startMonitor only calls wakeUp and
        // does not create a new thread.
        if(monitorThread != null)
        {
            monitorThread.stopReporter();
        }
    }

    /**
     * lock notified after each written report
     */
    private final static Object lock = new Object();
}
