package app.availability;

import android.content.Intent;

import androidx.annotation.RecentlyNonNull;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class IntentException extends Exception {

	// The intent is accepted but not kept.
	public IntentException(@RecentlyNonNull String message, @RecentlyNonNull Intent i) {
		super(message);
	}
}
