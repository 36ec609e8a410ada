/*
 * Runs the subclass's execute() body as soon as the object is constructed, then closes every
 * Closeable registered during it. The first error, whether from the body or from a close, is
 * thrown to the constructor's caller as a WrappedException.
 */
package app.util;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

public abstract class CloseableScope {

    private List<Closeable> closeables = new LinkedList<Closeable>();

    public CloseableScope() {
        // Remembers the body's failure so that close errors can't replace it. The throw in the
        // catch still runs the finally, which rethrows this same object.
        WrappedException failure = null;
        try {
            execute();
        } catch (Throwable t) {
            failure = new WrappedException(t);
            throw failure;
        } finally {
            // Close in reverse registration order; only the first failure is kept
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (Throwable t) {
                    if (failure == null) {
                        failure = new WrappedException(t);
                    }
                }
            }

            if (failure != null) {
                throw failure;
            }
        }
    }

    protected abstract void execute();

    protected final <T extends Closeable> T register(T closeable) {
        // Inserting at the head is what makes the finally loop see the newest registration first.
        // A null entry is stored and then skipped when closing.
        closeables.add(0, closeable);
        return closeable;
    }
}
