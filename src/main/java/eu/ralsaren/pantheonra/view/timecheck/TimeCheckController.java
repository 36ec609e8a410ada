package eu.ralsaren.pantheonra.view.timecheck;

import android.content.Context;
import android.content.Intent;

import app.config.AppSettings;
import app.model.Invoice2;

import java.util.Date;

/**
 * Checks that the device clock is not set behind times already seen. Both checks pass when there
 * is nothing to compare against.
 */
public class TimeCheckController {

	// tolerate 2 hour difference
	private static final long TIME_TOLERANCE_MS = 1000 * 60 * 60 * 2;

	/**
	 * Compare device time with last known server time
	 */
	public boolean checkTime() {
		Date lastServerTime = AppSettings.getServerTime();

		Date currentDeviceTime = new Date();

		// deviceTime+tolerance < serverTime:
		// deviceTime too far in the past
		return lastServerTime == null ||
			(currentDeviceTime.getTime()+TIME_TOLERANCE_MS >= lastServerTime.getTime());
	}

	/**
	 * Compare device time with last locally known time (last known closed invoice)
	 */
	public boolean checkLastInvoiceTime() {
		Invoice2 lastInvoice = Invoice2.findLastPaid();

		Date currentDeviceTime = new Date();

		// Unlike checkTime, there is no tolerance here. A device clock even one millisecond before
		// the last finished invoice fails.
		return (lastInvoice == null || lastInvoice.invoiceDate == null ||
				currentDeviceTime.getTime() >= lastInvoice.invoiceDate.getTime());
	}

	public void openSettings(Context ctx) {
		ctx.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
	}
}
