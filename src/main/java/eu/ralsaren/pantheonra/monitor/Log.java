/*
 * Formats log lines with a timestamp, level and tag, keeps them in a fixed ring buffer for crash
 * reports, and can forward them to the Android system log. Every level helper funnels into write,
 * which appends to the buffer under the class lock; dumpBuffer, used when a crash report is built,
 * prints the buffered lines oldest first. Whether lines also go to android.util.Log is decided
 * once, on the first write, from AppSettings.
 */
package eu.ralsaren.pantheonra.monitor;

import app.config.AppSettings;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;

public class Log {
    
    private static LogSink sink = new LogSink() {
        
    };

    private static boolean enabled = false;

    private static boolean androidLogEnabled = false;

    /**
     * Size of the ring buffer; one slot always stays empty, so it holds at most 1999 lines.
     */
    private static int bufferCapacity = 2000;

    private static String[] buffer = new String[bufferCapacity];

    /**
     * Index of the oldest line; it equals bufferEnd when the buffer is empty.
     */
    private static int bufferStart = 0;

    private static int bufferEnd = 0;

    public static int debug(String tag, String msg) {
        return Log.write(0, android.util.Log.DEBUG, tag, msg);
    }

    public static int debugWithThrowable(String tag, String msg, Throwable t) {
        return Log.write(0, android.util.Log.DEBUG, tag, msg + "\n" + stackTraceToString(t));
    }

    public static int error(String tag, String msg) {
        return Log.write(0, android.util.Log.ERROR, tag, msg);
    }

    public static int errorWithThrowable(String tag, String msg, Throwable t) {
        return Log.write(0, android.util.Log.ERROR, tag, msg + "\n" + stackTraceToString(t));
    }

    /**
     * Returns the printed stack trace, or an empty string for null or when any throwable in the
     * cause chain is an UnknownHostException, so network-unavailable errors add only their
     * message.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null)
            return "";

        Throwable cause = throwable;
        while (cause != null) {
            if (cause instanceof UnknownHostException)
                return "";
            cause = cause.getCause();
        }
        
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }
    
    public static String currentThreadInfo() {
        Thread current = Thread.currentThread();
        long id = current.getId();
        int priority = current.getPriority();
        String group = current.getThreadGroup().getName();
        // Example result: main:(id)1:(priority)5:(group)main.
        return current.getName() + ":(id)" + id + ":(priority)" + priority + ":(group)" + group;
    }

    public static int info(String tag, String msg) {
        return Log.write(0, android.util.Log.INFO, tag, msg);
    }

    /** Dump the current thread's stacktrace to the log stream. */
    public static void logStackTrace(String tag) {
        // The first frames are those of getStackTrace and logStackTrace themselves, and each frame
        // is logged as its own debug line.
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            Log.debug(tag, "^ " + stackTraceElement);
        }
    }
    
    public static void logThreadInfo(String tag) {
        Log.debug(tag, Log.currentThreadInfo());
    }

    /**
     * Walks from bufferStart to bufferEnd with wraparound: with start 1990 and end 5, it prints
     * slots 1990 to 1999, then 0 to 4.
     */
    static void dumpBuffer(PrintStream printStream) {
        int idx = bufferStart;
        while (idx != bufferEnd) {
            printStream.println(buffer[idx]);
            idx = (idx + 1) % bufferCapacity;   
        }
    }
    
    public static int write(int bufID, int priority, String tag, String msg) {
        try {
            StringBuilder buf = new StringBuilder();
            // Local time as year-month-day, then hours:minutes:seconds with milliseconds.
            buf.append(String.format(Locale.US, "%tF %<tT.%<tL", new Date()));
            buf.append(" ");
            switch (priority) {
                case android.util.Log.DEBUG:
                    buf.append("DEBUG");
                    break;
                case android.util.Log.INFO:
                    buf.append("INFO");
                    break;
                case android.util.Log.ERROR:
                    buf.append("ERROR");
                    break;
                case android.util.Log.WARN:
                    buf.append("WARN");
                    break;
                case android.util.Log.ASSERT:
                    buf.append("ASSERT");
                    break;
                case android.util.Log.VERBOSE:
                    buf.append("VERBOSE");
                    break;
                // Unrecognised priorities appear as their number in parentheses, for example (42).
                default:
                    buf.append("(");
                    buf.append(priority);
                    buf.append(")");
            }
            buf.append(" ");
            buf.append(tag);
            buf.append(" : ");
            buf.append(msg);

            String logMsg = buf.toString();

            // Add the message to the ring buffer
            synchronized (Log.class) {
                buffer[bufferEnd] = logMsg;
                bufferEnd = ((bufferEnd + 1) % bufferCapacity);
                // When writing catches up with the oldest line, that line is dropped: after 1999
                // writes start is 0 and end is 1999; the next write fills slot 1999, end wraps to
                // 0 and start moves to 1.
                if (bufferEnd == bufferStart) {
                    bufferStart = (bufferStart + 1) % bufferCapacity;
                }
            }
            
            // Runs on the first write only, so later changes to the setting are not seen.
            if (!enabled) {
                enabled = true;
                // Taken as it stands from AppSettings.isDisabledForAll().
                androidLogEnabled = AppSettings.isDisabledForAll();
            }
            // Returns the system log's result when forwarding, otherwise the length of the
            // formatted line.
            if (androidLogEnabled)
                return android.util.Log.println(priority, tag, msg);
            else
                return logMsg.length();
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            // A runtime failure while formatting or buffering is printed and reported as 1, never
            // thrown to the caller.
            return 1;
        }
    }

    public static int infoWithThrowable(String tag, String msg, Throwable t) {
        return Log.write(0, android.util.Log.INFO, tag, msg + "\n" + stackTraceToString(t));
    }

    public static int warn(String tag, String msg) {
        return Log.write(0, android.util.Log.WARN, tag, msg);
    }

    public static int warnWithThrowable(String tag, String msg, Throwable t) {
        return Log.write(0, android.util.Log.WARN, tag, msg + "\n" + stackTraceToString(t));
    }

    public static int warnThrowable(String tag, Throwable t) {
        return Log.write(0, android.util.Log.WARN, tag, stackTraceToString(t));
    }
    
    public interface LogSink {
    }
}
