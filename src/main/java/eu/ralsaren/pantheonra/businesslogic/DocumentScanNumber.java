/*
 * Hands out and formats document scan numbers, each a NumberCounter drawn from the
 * "document_scan_number" counter and wrapped here. The getNext methods draw a value for a business
 * year under a doc type built from the POS device. The set methods overwrite the counter only
 * while tRA_ExchangePackage has no package created on or after January 1 of that year. The
 * instance getters read the wrapped counter.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DocumentScanNumber {

	/**
	 * Every getter and toString read this, and no method of this class changes it after
	 * construction.
	 */
	private NumberCounter numberCounter;

	public static final String COUNTER_SCAN_NAME = "document_scan_number";

	private static String LOG = "DocumentScanNumber";
	private SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.US);

	public DocumentScanNumber(long companyUnitId, long deviceId, long number,
			String companyUnitRef, int deviceRef, int businessYear,
			String docType) {
		numberCounter = new NumberCounter(companyUnitId, deviceId, number,
				companyUnitRef, deviceRef, businessYear, docType);
	}

	private DocumentScanNumber(NumberCounter numberCounter)
			 {
		this.numberCounter = numberCounter;
	}

	public static DocumentScanNumber getNextDocumentScanNumber()
			throws BusinessError {
		int businessYear = AppSettings.getBusinessYear();
		return getNextDocumentScanNumber(businessYear);
	}

	public static DocumentScanNumber getNextDocumentScanNumber(int businessYear)
			throws BusinessError {
		// The doc type is "S" followed by the POS device number, so device 3 gives "S3"; with no
		// POS device configured it is "S0".
		String docType = "S"
				+ String.valueOf(AppSettings.getPosDevice() != null ? AppSettings
						.getPosDevice().device_number : 0);

		return new DocumentScanNumber(NumberCounter.getNextNumber(businessYear,
				COUNTER_SCAN_NAME, docType));
	}

	public static Long getCurrentDocumentScanNumber() throws BusinessError {
		return NumberCounter.getCurrentNumber(COUNTER_SCAN_NAME);
	}

	public static void setCurrentDocumentScanNumber(long currentNumber)
			throws BusinessError {
		setCurrentDocumentScanNumber(AppSettings.getBusinessYear(), currentNumber);
	}

	public static void setCurrentDocumentScanNumber(int year, long currentNumber)
			throws BusinessError {
		Log.info(LOG, "setCurrentDocumentScanNumber " + currentNumber + " year: "
				+ String.valueOf(year));

		// When the year's check finds any exchange package, the change is refused with a
		// BusinessError and the counter keeps its value.
		if (isDocumentScanNumberChangeable(year)) {
			NumberCounter.setCurrentNumber(year, currentNumber,
					COUNTER_SCAN_NAME);
		} else {
			throw new BusinessError(R.string.error_inventory_number_already_set);
		}
	}

	public static boolean isDocumentScanNumberChangeable(int year) {
		Calendar cal = Calendar.getInstance();
		// Month index 0 is January, so this is January 1 of the year; packages from any later year
		// also match the on-or-after test.
		cal.set(year, 0, 1);

		Integer count = DbQuery
				.queryInt("SELECT COUNT(*) FROM tRA_ExchangePackage WHERE creation_time >= '"
						+ Format.sqlDate(cal.getTime()) + "'", null);

		// A null result is treated like a count of zero, so the counter stays changeable.
		if (count == null || count.intValue() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {		 
		// Slovenia puts the doc type first, e.g. "S3-3-42"; other countries put the number first,
		// e.g. "42/S3/3".
		if (AppSettings.getCountry() == Country.SLOVENIA)
			return numberCounter.docType + "-"
					+ numberCounter.deviceNumber + "-"
					+ numberCounter.number;
		else
			return numberCounter.number + "/"
					+ numberCounter.docType + "/"
					+ numberCounter.deviceNumber;
	}

	public static int countDocumentScans(int businessYear) {
		Integer count = DbQuery
				.queryInt("SELECT count(exchange_package_id) FROM tRA_ExchangePackage WHERE  strftime('%Y', creation_time)='"
						+ String.valueOf(businessYear) + "'", null);
		return count == null ? 0 : count.intValue();
	}

	public long getCompanyUnitId() {
		return numberCounter.companyUnitId;
	}

	public long getDeviceId() {
		return numberCounter.deviceId;
	}

	public long getNumber() {
		return numberCounter.number;
	}

	public String getCompanyUnitRef() {
		return numberCounter.companyUnitRef;
	}

	public int getDeviceNumber() {
		return numberCounter.deviceNumber;
	}
}
