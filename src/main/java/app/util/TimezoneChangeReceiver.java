/*
 * Reacts to ACTION_TIMEZONE_CHANGED by comparing the UTC offset of the zone saved under
 * pref_timezone with that of the new default zone at the current instant. Only when nothing was
 * saved or the offsets differ does it save the new zone ID and call Format.resetTimeFormats.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.TimeZone;

public class TimezoneChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			return;
		}

		SharedPreferences preferences = PantheonRAApplication.getPreferences();
		String oldTz = preferences.getString("pref_timezone", null);
		String newTz = TimeZone.getDefault().getID();

		long currentTime = System.currentTimeMillis();
		// Zones with equal offsets right now, such as Europe/Zagreb and Europe/Ljubljana, count as
		// no change, and the old ID stays saved.
		final boolean needsToUpdate = oldTz == null || TimeZone.getTimeZone(oldTz).getOffset(currentTime) != TimeZone.getTimeZone(newTz).getOffset(currentTime);
		if (!needsToUpdate) {
			return;
		}

		Log.debug("TimezoneChangeReceiver", "Timezone changed from: " + oldTz + " to: " + newTz);

		preferences.edit().putString("pref_timezone", newTz).apply();

		Format.resetTimeFormats();
	}
}
