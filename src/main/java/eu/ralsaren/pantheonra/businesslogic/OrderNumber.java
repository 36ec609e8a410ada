package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Module for Order number logic.
 * Order numbers are not stored individually, but stored into
 * NumberCounter.
 *
 */
public class OrderNumber {
    /**
     * Identification key for Output Order. Used to store Output Order number
     * into NumberCounter.
     */
    public static final String COUNTER_ORDER_NAME = "order_output_number";
    /**
     * Identification key for Incoming Order in NumberCounter.
     */
    public static final String COUNTER_ORDER_INPUT_NAME = "order_input_number";

    /**
     * Tag passed to Log for every message from this class.
     */
    private static String LOG = "OrderNumber";
    private SimpleDateFormat sdf = new SimpleDateFormat("yy",
            Locale.US);
    private NumberCounter numberCounter;

    /**
     * Initializes stored OrderNumber.
     *
     * @param companyUnitId   Subsidiary ID
     * @param deviceId        Device Storage Counter ID
     * @param number          Current Order Number
     * @param companyUnitRef  Current Subsidiary Reference
     * @param deviceRef       Current Device Reference
     * @param businessYear    Current Business Year
     * @param docType         Document Type
     */
    public OrderNumber(long companyUnitId, long deviceId, long number,
                       String companyUnitRef, int deviceRef,
                       int businessYear, String docType) {
        // The business year is stored as given; toString reduces it to its last two digits.
        this.numberCounter = new NumberCounter(
                companyUnitId, deviceId, number, companyUnitRef,
                deviceRef, businessYear, docType);
    }

    /**
     * Wraps a counter already produced by NumberCounter, so no new number is allocated here.
     */
    private OrderNumber(NumberCounter numberCounter) {
        this.numberCounter = numberCounter;
    }

    /**
     * Returns next Output Order Number for the configured business year.
     *
     * @return new Output Order
     * @throws BusinessError unable to get next Order Number
     */
    public static OrderNumber getNextOrderNumber() throws BusinessError {
        // Uses the business year from Config; the overload below takes an explicit year.
        return getNextOrderNumber(AppSettings.getBusinessYear());
    }
    /**
     * Returns new Order Number for the year of businessYear with incremented
     * number.
     *
     * @param businessYear business year
     * @return new Order Number
     * @throws BusinessError unable to get next Order Number
     */
    public static OrderNumber getNextOrderNumber(int businessYear) throws BusinessError
    {
        // The ORDER document type's acDocType goes into the counter and later appears in toString.
        DocType docType = DocType.getByType(DocTypeType.ORDER);
        return new OrderNumber(
                NumberCounter.getNextNumber(businessYear, COUNTER_ORDER_NAME, docType.acDocType));
    }

    /**
     * Returns current Order Number.
     *
     * @return current Order Number
     * @throws BusinessError unable to get current Order Number
     */
    public static Long getCurrentOrderNumber() throws BusinessError
    {
        // Looked up by counter name only; no business year is passed here.
        return NumberCounter.getCurrentNumber(COUNTER_ORDER_NAME);
    }

    /**
     * Sets stored Order Number for the configured business year.
     *
     * @param currentNumber Order Number
     * @throws BusinessError orders already exist for the business year
     */
    public static void setCurrentOrderNumber(long currentNumber) throws BusinessError
    {
        setCurrentOrderNumber(AppSettings.getBusinessYear(), currentNumber);
    }

    /**
     * Sets stored Order Number for the given business year.
     *
     * @param year          Business Year
     * @param currentNumber New Order Number
     * @throws BusinessError orders already exist for the business year
     */
    public static void setCurrentOrderNumber(int year, long currentNumber) throws BusinessError
    {
        Log.info(LOG, "setCurrentOrderNumber " + currentNumber + " year: " + String.valueOf(year));
        // The number may only be reset while no order starts on or after January 1 of that year,
        // because changing it afterwards would disturb numbering that is already in use.
        if (!isOrderNumberChangeable(year))
            throw new BusinessError(R.string.error_order_number_already_set);
        NumberCounter.setCurrentNumber(year, currentNumber, COUNTER_ORDER_NAME);
    }

    /**
     * Returns true if no Orders exist starting from January 1st of the given year.
     *
     * @param year Order Number year
     * @return true if Order Number can be changed
     */
    public static boolean isOrderNumberChangeable(int year)
    {
        Calendar cal = Calendar.getInstance();
        // Cutoff for the check below is January 1 of the given year.
        cal.set(year, Calendar.JANUARY, 1);
        Integer count = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_Order" +
                " WHERE start_uts >= '" + Format.sqlDate(cal.getTime()) + "'", null);
        // A null count (no result) is treated the same as zero orders, so the number is
        // changeable.
        return (count == null || count <= 0);
    }

    @Override
    public String toString()
    {
        // Format is year-docType-number, for example year 2024, type X, number 57 gives "24-X-57";
        // the year is not zero-padded, so 2005 gives "5".
        return String.valueOf(numberCounter.businessYear % 100) + "-" + numberCounter.docType + "-" + numberCounter.number;
    }

    /**
     * Returns number of Orders countered in tRA_Order table defined by business year.
     *
     * @param businessYear business year
     * @return number of Orders
     */
    public static int countOrders(int businessYear)
    {
        // SQLite strftime('%Y') yields a four-digit year string, which is compared with the
        // decimal form of businessYear.
        Integer count = DbQuery.queryInt("SELECT count(order_id) FROM tRA_Order WHERE " +
                " strftime('%Y', start_uts)='" + String.valueOf(businessYear) + "'", null);
        // A null query result maps to 0 orders.
        return (count == null) ? 0 : count.intValue();
    }

    public long getCompanyUnitId() {return this.numberCounter.companyUnitId;}

    public long getDeviceId() {return this.numberCounter.deviceId;}

    public long getNumber() {return this.numberCounter.number;}

    public String getCompanyUnitRef() {return this.numberCounter.companyUnitRef;}

    public int getDeviceNumber() {return this.numberCounter.deviceNumber;}
}
