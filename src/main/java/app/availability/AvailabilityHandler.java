/*
 * Runs a deferred check on the calling thread's looper: on message 1 it asks the owner for the
 * status of the application context and shows an error notification when the owner says the user
 * can resolve it.
 */
package app.availability;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.ipc.MessageHandler;

@SuppressLint("HandlerLeak")
final class AvailabilityHandler extends MessageHandler {

	final AvailabilityChecker owner;

	private final Context appContext;

	public AvailabilityHandler(AvailabilityChecker availabilityChecker, Context context) {

		// Falls back to the main looper when the constructing thread has none, so construction
		// works on any thread.
		super(Looper.myLooper() == null
			? Looper.getMainLooper()
			: Looper.myLooper());

		this.owner = availabilityChecker;
		appContext = context.getApplicationContext();
	}

	@Override
	public final void handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
			case 1:
				int status = owner.checkStatus(appContext);
				if (owner.isUserResolvable(status)) {
					owner.showErrorNotification(appContext, status);
				}
				break;
			default:

				Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + what);
				return;
		}
	}
}
