/*
 * Scanned-document number drawn from the "document_scan_number" counter for a year and a
 * POS-device prefix, and printed in a layout chosen by country.
 */
package app.money;

import app.config.AppSettings;
import app.enums.Country;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Redni broj skeniranog dokumenta iz brojaca.
 */
public class DocumentScanNumber {

	public static DocumentScanNumber next() throws BillingException {
		return forYear(AppSettings.getBusinessYear());
	}

	public static DocumentScanNumber forYear(int year) throws BillingException {
		// Without a configured POS device the prefix is "S0"; device row 3 gives "S3".
		String prefix = "S" + String.valueOf(AppSettings.getPosDevice() == null ? 0 : AppSettings.getPosDevice().rowId.intValue());
		return new DocumentScanNumber(NumberCounter.nextCounter(year, "document_scan_number", prefix));
	}

	private SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.US);
	private NumberCounter counter;

	private DocumentScanNumber(NumberCounter counter) {
		this.counter = counter;
	}


	public long getSequence() {
		return counter.value;
	}

	/**
	 * Slovenia joins the parts as counterName-deviceCode-value with dashes; every other country
	 * uses value/counterName/deviceCode.
	 */
	public String toString() {
		if(AppSettings.getCountry() == Country.SLOVENIA) {
			return counter.counterName+"-"+counter.deviceCode+"-"+counter.value;
        }
        else {
            return counter.value+"/"+counter.counterName+"/"+counter.deviceCode;
        }
	}

}
