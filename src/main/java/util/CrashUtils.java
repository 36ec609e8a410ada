package util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.h_2;

/**
 * Crash reporting utilities.
 */

public final class CrashUtils {

	/**
	 * Checks the given context and exception; nothing is recorded.
	 * @param context Application context.
	 * @param exception Exception to report.
	 * @return Always false.
	 */

	public static boolean addToDropBox(@RecentlyNonNull Context context, @RecentlyNonNull Throwable exception) {
		// Exceptions from these checks are logged and swallowed. The result is false whether or
		// not the checks pass.
		try {
			h_2.f( context );
			h_2.f( exception );
		}
		catch (Exception e) {
			Log.e( "CrashUtils", "Error adding exception to DropBox!", e);
		}
		return false;
	}

}
