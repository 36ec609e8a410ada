/*
 * Hands out and formats inventory numbers, each a NumberCounter drawn from the "inventory_number"
 * counter and wrapped here. Drawing uses a doc type of "INV" plus the POS device number. Setting
 * the counter for a year is allowed only while tRA_Inventory has no inventory started on or after
 * January 1 of that year; otherwise a BusinessError is thrown. Numbers print as the short year,
 * doc type and number joined by hyphens.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InventoryNumber {

	private NumberCounter numberCounter;
	
	public static final String COUNTER_INVENTORY_NAME = "inventory_number";
	
	private static String LOG = "InventoryNumber";
    private SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.US);


	public InventoryNumber(long companyUnitId, long deviceId,
			long number, String companyUnitRef, int deviceRef, int businessYear, String docType) {
		numberCounter = new NumberCounter(companyUnitId, deviceId, number, companyUnitRef, deviceRef, businessYear, docType);
	}

	private InventoryNumber(NumberCounter numberCounter) {
		this.numberCounter = numberCounter;	
	}

	public static InventoryNumber getNextInventoryNumber() throws BusinessError {
		int businessYear = AppSettings.getBusinessYear();	
		return getNextInventoryNumber(businessYear);
	}
	
	public static InventoryNumber getNextInventoryNumber(int businessYear) throws BusinessError {
		// With POS device 2 the doc type is "INV2"; without a configured POS device it is "INV0".
		String docType = "INV" + String.valueOf(AppSettings.getPosDevice()!=null?AppSettings.getPosDevice().deviceNumber:0);
		
		return new InventoryNumber(NumberCounter.getNextNumber(businessYear, COUNTER_INVENTORY_NAME, docType));		
	}
	
	public static Long getCurrentInventoryNumber()
			throws BusinessError {
		// This reads through the overload without a year, while setCurrentInventoryNumber always
		// passes one.
		return NumberCounter.getCurrentNumber(COUNTER_INVENTORY_NAME);
	}

	public static void setCurrentInventoryNumber(long currentNumber)
			throws BusinessError {
		setCurrentInventoryNumber(AppSettings.getBusinessYear(), currentNumber);
	}

	public static void setCurrentInventoryNumber(int year, long currentNumber)
			throws BusinessError {
		Log.info(LOG, "setCurrentInventoryNumber " + currentNumber + " year: " + String.valueOf(year));

		if (isInventoryNumberChangeable(year)) {
			NumberCounter.setCurrentNumber(year, currentNumber, COUNTER_INVENTORY_NAME);
		} else {
			throw new BusinessError(
					R.string.error_inventory_number_already_set);
		}
	}
	
	public static boolean isInventoryNumberChangeable(int year) {
		Calendar cal = Calendar.getInstance();
		// This is January 1 of the year, so an inventory started in any later year also blocks the
		// change.
		cal.set(year, 0, 1);

		Integer count = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_Inventory WHERE start_uts >= '" + Format.sqlDate(cal.getTime()) + "'", null);

		if (count == null || count.intValue() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		
		// Year modulo 100 is not zero-padded: a year ending in 05 with doc type INV2 and number 9
		// prints "5-INV2-9".
		return String.valueOf(numberCounter.businessYear%100) + "-" + numberCounter.docType + "-" + numberCounter.number;
	}

	public static int countInventories(int businessYear) {
		Integer count = DbQuery
				.queryInt("SELECT count(Inventory_id) FROM tRA_Inventory WHERE  strftime('%Y', start_uts)='" + String.valueOf(businessYear) + "'", null);
		return count ==null?0:count.intValue();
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
