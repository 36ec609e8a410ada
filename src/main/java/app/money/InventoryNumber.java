/*
 * Inventory count number taken from the "inventory_number" counter for a year, with a prefix per
 * POS device.
 */
package app.money;

import app.config.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Redni broj inventure iz brojaca.
 */
public class InventoryNumber {

	public static InventoryNumber next() throws BillingException {
		return forYear(AppSettings.getBusinessYear());
	}

	/**
	 * The prefix is "INV" plus the POS device row id, or "INV0" when no device is set; next()
	 * passes the business year.
	 */
	public static InventoryNumber forYear(int year) throws BillingException {
		String prefix = "INV" + String.valueOf(AppSettings.getPosDevice() == null ? 0 : AppSettings.getPosDevice().rowId.intValue());
		return new InventoryNumber(NumberCounter.nextCounter(year, "inventory_number", prefix));
	}

	private SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.US);
	private NumberCounter counter;

	private InventoryNumber(NumberCounter counter) {
		this.counter = counter;
	}

	public long getSequence() {
		return counter.value;
	}

	/**
	 * Year 2024, counter name N and value 7 print as "24-N-7".
	 */
	public String toString() {
		return String.valueOf(counter.year % 100) + "-" + counter.counterName + "-" + counter.value;
	}

}
