/*
 * Hands out journal numbers from the journal counter that NumberCounter keeps for the configured
 * device and business year. Before a number is drawn, forYear checks whether the counter is empty
 * while cash register rows already exist for the year. If so, autoSetCounters lifts the counter to
 * the highest journal number found in tRA_CashReg, so numbering continues after the existing
 * journals. setCurrentJournalNumber accepts a manual value only while no register rows start on or
 * after that year. Each instance wraps one drawn counter and prints it as a two-digit year, the
 * document type and the sequence.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import app.config.AppSettings;
import app.model.DocType;
import app.model.Entity;
import eu.ralsaren.pantheonra.util.Format;
import db.DbQuery;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;

/**
 * Blagajnički broj:
 * [GODINA]-[VRSTA DOKUMENTA]-[REDNI BROJ]
 */
public class JournalNumber {

    private static String logTag = "InvoiceNumber";

    private NumberCounter counter;

    private JournalNumber(NumberCounter counter) {

        this.counter = counter;
    }

    public static void autoSetCounters() throws BillingException {
        autoSetCounters(AppSettings.getBusinessYear());
    }

    /**
     * Reads the highest anJournalNum among cash register rows whose start timestamp falls in
     * busYear, using SQLite strftime on the year. A positive maximum must be above the stored
     * counter, with null counted as 0: a maximum of 12 over a counter of 5 sets the counter to 12,
     * while 5 over 5 throws counter_fail. With no positive maximum, createCounter runs instead.
     */
    private static void autoSetCounters(int busYear) throws BillingException {
        Log.info(logTag, "Autosetting couters");
        Entity company = AppSettings.getCompanyUnit();
        Entity device = AppSettings.getPosDevice();

        if ((company == null) || (device == null) || (company.rowId == null) || (device.rowId == null))
            throw new BillingException(R.string.no_setup);

        String q = "SELECT max (anJournalNum) FROM tRA_CashReg WHERE " +
                " strftime('%Y', start_uts)='" + String.valueOf(busYear) + "'";
        Integer max = DbQuery.queryInteger(q, null);
        if ((max != null) && (max > 0)) {
            Long current = NumberCounter.readCounter(busYear, NumberCounter.COUNTER_JOURNAL);
            if (current == null) {current = 0L;}
            if (max > current)
            {NumberCounter.setCounter(busYear, (int) max, NumberCounter.COUNTER_JOURNAL);}
            else {throw new BillingException(R.string.counter_fail);}
        } else NumberCounter.createCounter(0L, busYear, NumberCounter.COUNTER_JOURNAL);
    }
    public static int countJournals(int year) {
        String q = "SELECT count(journal_id) FROM tRA_CashReg WHERE " +
                " strftime('%Y', start_uts)='" + String.valueOf(year) + "'";
        Integer count = DbQuery.queryInteger(q, null);
        return (count == null) ? 0 : count.intValue();
    }

    public static Long getJournalNumber() throws BillingException {
        return NumberCounter.readCounterForCurrentYear(NumberCounter.COUNTER_JOURNAL);
    }


    public static JournalNumber forCurrentYear() throws BillingException {
        return forYear(AppSettings.getBusinessYear());
    }

    public static JournalNumber forYear(int year) throws BillingException {
        Long currentNumber = getJournalNumber();
        // The counter is synced only when it is unset or zero and the year already has journals.
        // For example, a missing counter with a highest journal of 12 makes the default
        // nextCounter path return 13.
        if ((currentNumber == null) || (currentNumber == 0L)) {
            int posCount = countJournals(year);
            if (posCount > 0) {autoSetCounters(year);}
        }
        DocType doctype = DocType.findByType(DocTypeType.PRIJEM);
        return new JournalNumber(NumberCounter.nextCounter(year, NumberCounter.COUNTER_JOURNAL, doctype.docType));
    }

    /**
     * True when no register row starts on or after January 1 of the year, so a manual counter
     * cannot clash with journals already recorded. A null count is treated as free.
     */
    public static boolean isYearFree(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, Calendar.JANUARY, 1);
        String q = "SELECT COUNT(*) FROM tRA_CashReg WHERE start_uts >= '" +
                Format.sqlDate(calendar.getTime()) + "'";
        Integer count = DbQuery.queryInteger(q, null);
        return (count == null) || (count<=0);
    }

    public static void setCurrentJournalNumber(int year, long value) throws BillingException {
        Log.info(logTag, "setCurrentJournalNumber " + value + " year: " + year);
        if (!isYearFree(year))
            throw new BillingException(R.string.error_lock_modification);
        NumberCounter.setCounter(year, value, NumberCounter.COUNTER_JOURNAL);
    }
    
    public long getNumber() {
        return counter.value;
    }

    @Override
    public String toString() {
        // For example, year 2025 and value 7 give "25-", then the document type held in
        // counterName, then "-7".
        return String.valueOf(counter.year % 100) + "-" + counter.counterName + "-" + counter.value;
    }
}
