/*
 * Holds one eagerly created instance and hands it out as a Reporter through getInstance.
 */
package util;

import androidx.annotation.RecentlyNonNull;

/**
 * Singleton {@link Reporter Reporter} implementation.
 */

public class ReporterHolder implements Reporter {

	private ReporterHolder() {}

	@RecentlyNonNull
	public static Reporter getInstance() {
		return INSTANCE;
	}

	private static final ReporterHolder INSTANCE = new ReporterHolder();

}
