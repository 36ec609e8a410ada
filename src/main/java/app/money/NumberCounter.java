/*
 * Keeps sequence counters in tRA_RefPosCounter per device and business year, one row per
 * device_id, counter_name and business_year, with counter_value holding the last number issued.
 * Methods that look up the device first check that a company unit and a POS device with row ids
 * are configured, and throw no_setup otherwise. nextCounter draws the next number by reading the
 * row, creating it when absent, incrementing it and writing it back. For Croatia from 2026, the
 * configured fiscal counter type can seed the row from the previous year's counter or from a start
 * number. initCounters pre-creates rows for all counter names, and setCounter moves a counter to a
 * given value. Instances carry one drawn value with its company, device, year and a label used for
 * formatting.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.FiscalCounterType;
import app.config.AppSettings;
import app.enums.Country;
import app.model.CompanyUnit;
import app.model.Entity;
import app.model.PosDevice;
import db.DbQuery;
import db.DbSession;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NumberCounter {
    protected long companyId;
    protected long deviceId;
    /**
     * Holds the number drawn for this instance, which matches the row's value at the moment it was
     * drawn.
     */
    protected long value;
    protected String prefix;
    protected int deviceCode;
    protected int year;
    /**
     * nextCounter stores the document type passed to it here rather than the row's counter_name,
     * so the formatting classes print the document type.
     */
    protected String counterName;

    protected NumberCounter(long companyId, long deviceId, long value,
                         String prefix, int deviceCode, int year, String counterName) {
        this.companyId = companyId;
        this.deviceId = deviceId;
        this.value = value;
        this.prefix = prefix;
        this.deviceCode = deviceCode;
        this.year = year;
        this.counterName = counterName;
    }

    // --- Konstante za nazive svih brojila ---
    protected static final String COUNTER_INVOICE_OUTPUT = "invoice_output_number";
    protected static final String COUNTER_INVOICE_INPUT = "invoice_input_number";
    protected static final String COUNTER_INVOICE_RETURN = "invoice_return_number";
    protected static final String COUNTER_ISSUE_SLIP = "issue_slip_number";
    protected static final String COUNTER_INTERNAL_DOC = "internal_document_number";
    protected static final String COUNTER_CASH_RECEIPT = "cash_receipt_number";
    protected static final String COUNTER_VKR = "vkr_number";
    protected static final String COUNTER_ORDER_OUTPUT = "order_output_number";
    protected static final String COUNTER_ORDER_INPUT = "order_input_number";
    protected static final String COUNTER_JOURNAL = "journal_number";
    protected static final String COUNTER_INVENTORY = "inventory_number";
    protected static final String COUNTER_DOCUMENT_SCAN = "document_scan_number";

    // --- Pomocna metoda za dohvat svih counterName-ova ---
    private static String[] getAllCounterNames() {
        // Only names listed here are seen by getMaxCounter, hasCounters and initCounters; a
        // COUNTER_ constant left out of this array is skipped by all three.
        return new String[]{
            COUNTER_INVOICE_OUTPUT,
            COUNTER_INVOICE_INPUT,
            COUNTER_INVOICE_RETURN,
            COUNTER_ISSUE_SLIP,
            COUNTER_INTERNAL_DOC,
            COUNTER_CASH_RECEIPT,
            COUNTER_VKR,
            COUNTER_ORDER_OUTPUT,
            COUNTER_ORDER_INPUT,
            COUNTER_JOURNAL,
            COUNTER_INVENTORY,
            COUNTER_DOCUMENT_SCAN
        };
    }

    // --- Javne metode za upravljanje brojilima ---

    /**
     * Brisanje svih brojila za zadanu godinu.
     */
    public static void deleteCounters(int year) throws BillingException {
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }

        // Removes the rows for every counter name of this device and year in one statement. The
        // company must still be configured, although only the device id filters the rows.
        long count = DbSession.getDatabase().delete("tRA_RefPosCounter",
                "device_id = ?" + " AND " + "business_year = ?",
                new String[]{"" + device.rowId, "" + year});
        Log.info("NumberCounter", "Deleted " + count + " counters for year " + year);
    }

    /**
     * Genericka metoda za citanje vrijednosti brojila.
     */
    protected static Long readCounter(int year, String counterName) throws BillingException {
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }
        String[] whereArgs = new String[]{
                "" + device.rowId,
                counterName,
                "" + year
        };
        String query = "SELECT counter_value" +
                " FROM tRA_RefPosCounter" +
                " WHERE device_id = ?" +
                " AND counter_name = ?" +
                " AND business_year = ?";
        // Callers treat a null result as no stored value for that device, name and year.
        return DbQuery.queryLong(query, whereArgs);
    }

    /**
     * Vraca trenutni broj brojila za tekucu godinu i zadani counterName.
     */
    protected static Long readCounterForCurrentYear(String counterName) throws BillingException {
        return readCounter(AppSettings.getBusinessYear(), counterName);
    }

    /**
     * Vraca maximalni counter za sve counter tipove.
     */
    public static Long getMaxCounter(int year) throws BillingException {
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }
        String[] counterNames = getAllCounterNames();
        Long max = null;
        // Each readCounter repeats the setup check. For example, values 0, 15, null and 9 across
        // the names yield 15; if every value is null or zero the result stays null.
        for (String name : counterNames) {
            Long value = readCounter(year, name);
            if (value != null && value > 0) {
            	if (max == null || value > max) {
            		max = value;
            	}
            }
        }
        return max;
    }

    /**
     * Sljedeci slobodni broj za zadano brojilo.
     * counterName je jedna od konstanti COUNTER_*.
     */
    protected static NumberCounter nextCounter(int year, String counterName, String docType) throws BillingException {
        // The stored row ends at the value returned, so it holds the last issued number and two
        // calls yield consecutive numbers. Outside Croatia, before 2026, or when the fiscal branch
        // does not apply, the default path at the end runs. Any failure while reading or writing
        // the row is reported and rethrown as opening_counter_error.
        CompanyUnit company = AppSettings.getCompanyUnit();
        PosDevice device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }

        long value = 0;

        // Provjeri je li hrvatska i godina >= 2026.
        if (AppSettings.getCountry() == Country.CROATIA && year >= 2026) {
            // Naci vrstu brojackog sustava.
            FiscalCounterType counterType = AppSettings.getFiscalCounterType(year);
            
            // Ako je counterType == CounterMode.CONTINUE, naci posljednji broj cija je godina - 1
            if (counterType == FiscalCounterType.CONTINUE) {
                // CONTINUE applies only when the same counter had a positive value in year - 1;
                // otherwise control falls to the default path and the year counts from its own
                // row.
                Long previous = readCounter(year -1, counterName);
                if (previous != null && previous > 0) {
                    String[] whereArgs = new String[]{
                            "" + device.rowId,
                            counterName,
                            "" + year
                    };
                    String query = "SELECT counter_value" +
                            " FROM tRA_RefPosCounter" +
                            " WHERE device_id = ?" +
                            " AND counter_name = ?" +
                            " AND business_year = ?";
                    Cursor cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
                    try {
                        // Ako nema zapisa, ubaci ga u bazu sa vrijednoscu previous
                        if (!cursor.moveToFirst()) {
                            // The first cursor has no row, so it is closed, the row is inserted
                            // with the previous year's value, and the query is run again. The
                            // reassigned cursor is the one the finally block closes.
                            cursor.close();
                            insertCounter(device.rowId, year, counterName, previous.longValue());
                            cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
                            cursor.moveToFirst();
                        }
                        long fromYearCounted = cursor.getLong(0);
                        // The drawn number never falls below the previous year's last number: a
                        // previous value of 120 with a row at 3 gives 121, while a row at 130
                        // gives 131.
                        if (fromYearCounted < previous.longValue()) {fromYearCounted = previous.longValue();}
                        value = fromYearCounted + 1;
                        // Update the counter
                        ContentValues cv = new ContentValues();
                        cv.put("counter_value", value);
                        DbSession.getDatabase().update("tRA_RefPosCounter", cv,
                                "device_id = ?" +
                                        " AND counter_name = ?" +
                                        " AND business_year = ?",
                                whereArgs);
                        NumberCounter intVal = new NumberCounter(company.rowId, device.rowId, value,
                                company.companyUnitRef, device.deviceNumber, year, docType);
                        return intVal;
                    } catch (Exception ex) {
                        CrashReporter.reportException(ex);
                        throw new BillingException(R.string.opening_counter_error, ex);
                    } finally {
                        cursor.close();
                    }
                }
            // Ako je counterType CounterMode.START_NUMBER, dohvati pocetni broj i upisi ga u bazu, ali samo
            // ako brojac ima manji broj od tog
            } else if (counterType == FiscalCounterType.START_NUMBER) {
                // START_NUMBER applies only with a positive start number for the year; otherwise
                // the default path runs.
                Long apparentCounterStart = AppSettings.getFiscalCounterStart(year);
                if (apparentCounterStart != null && apparentCounterStart > 0) {
                    String[] whereArgs = new String[]{
                            "" + device.rowId,
                            counterName,
                            "" + year
                    };
                    String query = "SELECT counter_value" +
                            " FROM tRA_RefPosCounter" +
                            " WHERE device_id = ?" +
                            " AND counter_name = ?" +
                            " AND business_year = ?";
                    Cursor cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
                    try {
                        // Ako nema zapisa, ubaci ga u bazu sa vrijednoscu apparentCounterStart
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            insertCounter(device.rowId, year, counterName, apparentCounterStart.longValue());
                            cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
                            cursor.moveToFirst();
                        }

                        long fromYearCounted = cursor.getLong(0);
                        // With a start of 100, a row at 0 is first raised to 100, then 101 is
                        // written and returned. A row already at 150 gives 151 and ignores the
                        // start. The raise is overwritten right after by the incremented value.
                        if (fromYearCounted < apparentCounterStart.longValue()) {
                            fromYearCounted = apparentCounterStart.longValue();
                            // Podigni brojilo na pocetni broj
                            ContentValues cv = new ContentValues();
                            cv.put("counter_value", apparentCounterStart);
                            DbSession.getDatabase().update("tRA_RefPosCounter", cv,
                                    "device_id = ?" +
                                            " AND counter_name = ?" +
                                            " AND business_year = ?",
                                    whereArgs);
                        }
                        value = fromYearCounted + 1;
                        // Update the counter
                        ContentValues cv = new ContentValues();
                        cv.put("counter_value", value);
                        DbSession.getDatabase().update("tRA_RefPosCounter", cv,
                                "device_id = ?" +
                                        " AND counter_name = ?" +
                                        " AND business_year = ?",
                                whereArgs);
                        NumberCounter intVal = new NumberCounter(company.rowId, device.rowId, value,
                                company.companyUnitRef, device.deviceNumber, year, docType);
                        return intVal;
                    } catch (Exception ex) {
                        CrashReporter.reportException(ex);
                        throw new BillingException(R.string.opening_counter_error, ex);
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        // Difolt
        String[] whereArgs = new String[]{
                "" + device.rowId,
                counterName,
                "" + year
        };
        String query = "SELECT counter_value" +
                " FROM tRA_RefPosCounter" +
                " WHERE device_id = ?" +
                " AND counter_name = ?" +
                " AND business_year = ?";
        Cursor cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            } else {
                // A missing row is created at 0 and read again, so the first number drawn in a
                // year on this path is 1.
                cursor.close();
                createCounter(device.rowId, year, counterName);
                cursor = DbSession.getDatabase().rawQuery(query, whereArgs);
                cursor.moveToFirst();
                value = cursor.getLong(0);
            }
            // For example, a stored 41 returns 42 and leaves 42 in the row.
            value++;
            // Update the counter
            ContentValues cv = new ContentValues();
            cv.put("counter_value", value);
            DbSession.getDatabase().update("tRA_RefPosCounter", cv,
                    "device_id = ?" +
                            " AND counter_name = ?" +
                            " AND business_year = ?",
                    whereArgs);
        } catch (Exception ex) {
            CrashReporter.reportException(ex);
            throw new BillingException(R.string.opening_counter_error, ex);
        } finally {
            cursor.close();
        }

        NumberCounter intVal = new NumberCounter(company.rowId, device.rowId, value,
                company.companyUnitRef, device.deviceNumber, year, docType);
        return intVal;
    }
    
    /**
     * Provjerava dali za odredenu godinu postoje brojaci
     */
    public static boolean hasCounters(int year) throws BillingException {
        // Stops at the first counter name with a positive value. Rows at zero and missing rows do
        // not count, so a year seeded only with zeros reports false.
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }
        String[] counterNames = getAllCounterNames();
        for (String name : counterNames) {
            Long value = readCounter(year, name);
            if (value != null && value > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kreira novo brojilo s vrijednoscu 0.
     */
    protected static void createCounter(long deviceId, int year, String counterName) throws BillingException {
        insertCounter(deviceId, year, counterName, 0L);
    }

    /**
     * Only a RuntimeException from the insert is wrapped into error_creating_counter. Callers look
     * for an existing row with the same device, name and year before calling.
     */
    protected static void insertCounter(long deviceId, int year, String counterName, long value) throws BillingException {
        try {
            SQLiteDatabase db = DbSession.getDatabase();
            ContentValues cv = new ContentValues();
            cv.put("device_id", deviceId);
            cv.put("counter_name", counterName);
            cv.put("business_year", year);
            cv.put("counter_value", value);
            db.insert("tRA_RefPosCounter", null, cv);
        } catch (RuntimeException ex) {
            CrashReporter.reportException(ex);
            throw new BillingException(R.string.error_creating_counter, ex);
        }
    }

    /**
     * Inicijalizira brojila za zadanu godinu (samo Hrvatska, od 2025.).
     */
    public static void initCounters(int year) throws BillingException {
        // Nothing happens outside Croatia, before 2025, or when no fiscal counter type is
        // configured for the year.
        if (AppSettings.getCountry() != Country.CROATIA || year < 2025)
            return;
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }
        FiscalCounterType counterType = AppSettings.getFiscalCounterType(year);
        if (counterType == null) return;
        String[] counterNames = getAllCounterNames();
        for (String counterName : counterNames) {
            String[] whereArgs = new String[]{
                "" + device.rowId,
                counterName,
                "" + year
            };
            String query = "SELECT counter_value" +
                " FROM tRA_RefPosCounter" +
                " WHERE device_id = ?" +
                " AND counter_name = ?" +
                " AND business_year = ?";
            SQLiteDatabase db = DbSession.getDatabase();
            Cursor cursor = db.rawQuery(query, whereArgs);
            try {
                // A missing row is seeded: CONTINUE copies the same counter's positive
                // previous-year value, START_NUMBER takes the positive start number, and both fall
                // back to 0. Any other type inserts nothing.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    if (counterType == FiscalCounterType.CONTINUE) {
                        // Dohvati zadnji broj iz prethodne godine
                        Long previous = readCounter(year - 1, counterName);
                        if (previous != null && previous > 0) {
                            insertCounter(device.rowId, year, counterName, previous.longValue());
                        } else {
                            insertCounter(device.rowId, year, counterName, 0L);
                        }
                    } else if (counterType == FiscalCounterType.START_NUMBER) {
                        // Dohvati pocetni broj iz settings-a
                        Long startNumber = AppSettings.getFiscalCounterStart(year);
                        if (startNumber != null && startNumber > 0) {
                            insertCounter(device.rowId, year, counterName, startNumber.longValue());
                        } else {
                            insertCounter(device.rowId, year, counterName, 0L);
                        }
                    }
                } else {
                    long current = cursor.getLong(0);
                    cursor.close();
                    // Ako je counterType == CounterMode.START_NUMBER, dohvati startNumber iz settings-a
                    // i ako isti postoji i veci je od 0, i ako trenutni broj brojaca nije veci od startNumber-a,
                    // onda overwriteaj na startNumber
                    if (counterType == FiscalCounterType.START_NUMBER) {
                        Long startNumber = AppSettings.getFiscalCounterStart(year);
                        // An existing row is raised to the start number only when it is at or
                        // below it: a start of 100 lifts 40 to 100 but keeps 130. Because stored
                        // values are last issued numbers, the next draw after a lift gives 101.
                        if (startNumber != null && startNumber > 0 && current <= startNumber) {
                            ContentValues cv = new ContentValues();
                            cv.put("counter_value", startNumber.longValue());
                            db.update("tRA_RefPosCounter", cv,
                                "device_id = ?" +
                                    " AND counter_name = ?" +
                                    " AND business_year = ?",
                                whereArgs);
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures are reported and logged per counter name, and the loop moves on to the
                // next name instead of throwing.
                CrashReporter.reportException(ex);
                Log.errorWithThrowable("NumberCounter", "Error initializing counter " + counterName + " for year " + year, ex);
            } finally {
                // The cursor may already have been closed in either branch, so it is closed here
                // only if still open.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    protected static void setCounter(int year, long value, String counterName) throws BillingException {
        setCounterChecked(year, value, counterName, false);
    }

    /**
     * When checked is false, the new value may not be below the stored one, with a missing row
     * counted as 0: a stored 20 rejects 19 and accepts 20. When checked is true, any value is
     * written, including a lower one.
     */
    protected static void setCounterChecked(int year, long value, String counterName, boolean checked) throws BillingException {
        Log.info("NumberCounter", "setting counter " + counterName + ": " + value + " year:" + year);
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();
        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null)) {
            throw new BillingException(R.string.no_setup);
        }
        if (!checked) {
            Long current = readCounter(year, counterName);
            if (value < (current != null ? current.longValue() : 0)) {
                throw new BillingException(R.string.lower_counter_value);
            }
        }
        String[] whereArgs = new String[]{
                "" + device.rowId,
                counterName,
                "" + year
        };
        String query = "SELECT counter_value" +
                " FROM tRA_RefPosCounter" +
                " WHERE device_id = ?" +
                " AND counter_name = ?" +
                " AND business_year = ?";
        SQLiteDatabase db = DbSession.getDatabase();
        Cursor cursor = db.rawQuery(query, whereArgs);
        try {
            if (!cursor.moveToFirst()) {
                // The row is created at 0 first so that the following update has a row to write,
                // since an update alone inserts nothing.
                createCounter(device.rowId, year, counterName);
            }
            ContentValues cv = new ContentValues();
            cv.put("counter_value", value);
            db.update("tRA_RefPosCounter", cv,
                    "device_id = ?" +
                            " AND counter_name = ?" +
                            " AND business_year = ?",
                    whereArgs);
        } finally {
            cursor.close();
        }
    }

    protected static void setCurrentCounter(long value, String counterName) throws BillingException {
        setCounter(AppSettings.getBusinessYear(), value, counterName);
    }
}
