/*
 * Runs a block of work inside its own constructor and then closes every resource the block
 * registered, whatever happened. A subclass implements execute and wraps each resource in track;
 * construction runs execute, closes the tracked resources and throws the first failure seen, so
 * creating the object is the whole call.
 */
package app.util;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

public abstract class AutoCloseScope {

    private List<Closeable> closeables = new LinkedList<>();

    /**
     * Subclass field initializers and constructor bodies have not run yet when execute is called
     * here, so those fields are still at their defaults.
     */
    public AutoCloseScope() {
        try {
            ReportAbortException reportAbortException = null;
            try {
                execute();
            } catch (Throwable throwable) {
                reportAbortException = new ReportAbortException(throwable);
            } finally {
                for (Closeable closeable : closeables) {
                    if (closeable != null) {
                        try {
                            closeable.close();
                        } catch (Throwable throwable) {
                            // Only the first failure is kept: an exception from execute wins over
                            // one from close, and later close failures are dropped.
                            if (reportAbortException == null) {
                                reportAbortException = new ReportAbortException(throwable);
                            }
                        }
                    }
                }
                if (reportAbortException != null) {
                    throw reportAbortException;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * protected method used to capture and store a closeable
     *
     * @return passed in parameter
     */
    protected final <T extends Closeable> T track(final T closeabke) {
        // Adding at index 0 makes the close loop run in reverse order of tracking, so a later
        // resource closes first.
        closeables.add(0, closeabke);
        return closeabke;
    }

    protected abstract void execute();

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
