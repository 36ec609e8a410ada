package app.monitor;

import android.content.Context;
import android.content.Intent;

import app.entity.Invoice;
import app.settings.AppSettings;

import java.util.Date;

/**
 * Checks the device date/time against stored reference dates.
 * <p/>
 * Rules:
 * <ul>
 *   <li>Session is expired if there is no stored date or the current time has reached it.</li>
 *   <li>Device time must not be more than 2 hours behind the stored reference time.</li>
 * </ul>
 */
public class DateTimeChecker {

    /**
     * Returns true if there is no stored date or the current date/time is on or after it.
     */
    public boolean isSessionExpired() {

        // The reference date is that of the last paid invoice. With no such invoice the session
        // counts as expired.
        Invoice lastPaidInvoice = Invoice.findLastPaid();
        Date now = new Date();
        if (lastPaidInvoice == null) {
            return true;
        }
        Date ed = lastPaidInvoice.date;
        // A null invoice date also counts as expired. So does a time exactly equal to the date,
        // because only a strictly earlier time passes.
        if (ed != null && now.getTime() < ed.getTime()) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns true if no reference time is known or the device time is at most
     * two hours behind it.
     */
    public boolean isDeviceTimeSynced() {

        Date dt = AppSettings.getServerTime();
        Date now = new Date();

        if(dt == null) {
            // Reference time unknown; nothing to compare against.
            return true;
        }
        // Allow the device clock to be up to two hours behind
        long dt2 = now.getTime() + 7200000L;

        // 7200000 ms is two hours. For example, server 12:00 and device 10:00 gives 12:00 >=
        // 12:00, which passes, while device 09:59 fails. A device clock ahead of the server always
        // passes.
        if (dt2 >= dt.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the Android Date and Time settings screen.
     *
     * @param context the Context used to start the settings activity
     */
    public void openDateSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        context.startActivity(intent);
    }
}
