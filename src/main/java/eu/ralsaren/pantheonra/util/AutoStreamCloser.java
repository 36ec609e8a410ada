/*
 * Runs the subclass's work inside the constructor, then closes every stream that work registered
 * through autoClose, last registered first. The first failure, from the work or from a close, is
 * thrown as one StreamException.
 */
package eu.ralsaren.pantheonra.util;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

public abstract class AutoStreamCloser {

	private List<Closeable> closeables_ = new LinkedList<Closeable>();

	public AutoStreamCloser() throws StreamException {
		StreamException exc = null;
		try {
			doWork();
		} catch (Throwable thr) {
			exc = new StreamException(thr);
		} finally {
			for (Closeable closeable : closeables_)
				if (closeable != null)
					try {
						closeable.close();
					} catch (Throwable thr) {
						// A close failure is kept only if nothing failed before it, so the first
						// error is the one reported.
						if (exc == null)
							exc = new StreamException(thr);
					}
			if (exc != null)
				throw exc;
		}
	}

	protected abstract void doWork() throws Throwable;

	protected final <T extends Closeable> T autoClose(T t) {
		closeables_.add(0, t);
		return t;
	}
}
