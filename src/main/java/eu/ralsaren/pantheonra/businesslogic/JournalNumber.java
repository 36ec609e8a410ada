/*
 * Hands out journal numbers from the "journal_number" counter under the PRIJEM doc type and prints
 * them as the short year, doc type and number. Before a draw, an empty counter for a year that
 * already has journals in tRA_CashReg is reseeded by autoSetCounterForYear from the highest stored
 * anJournalNum. Setting the counter by hand is refused once any cash register journal has started
 * on or after January 1 of the year.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Calendar;

public class JournalNumber {

	private NumberCounter numberCounter;
	
	public static final String COUNTER_JOURNAL_NAME = "journal_number";

	private static String LOG = "InvoiceNumber";


	public JournalNumber(long companyUnitId, long deviceId,
			long number, String companyUnitRef, int deviceRef, int businessYear, String docType) {
		numberCounter = new NumberCounter(companyUnitId, deviceId, number, companyUnitRef, deviceRef, businessYear, docType);
	}

	private JournalNumber(NumberCounter numberCounter) {
		this.numberCounter = numberCounter;	
	}

	public static JournalNumber getNextJournalNumber() throws BusinessError {
		int businessYear = AppSettings.getBusinessYear();	
		return getNextJournalNumber(businessYear);
	}
	public static JournalNumber getNextJournalNumber(int businessYear) throws BusinessError {
		// Reseeding runs only when the counter reads null or 0 and the year already has journals;
		// a counter at 0 with stored journals up to 12 is set to 12 before the draw.
		Long currentJournalNumber = getCurrentJournalNumber();
		if ((currentJournalNumber == null || currentJournalNumber==0) && countJournals(businessYear) > 0) {
			autoSetCounterForYear(businessYear);
		}
		
		DocType docType = DocType
				.getByType(DocTypeType.PRIJEM);
		
		
		return new JournalNumber(NumberCounter.getNextNumber(businessYear, COUNTER_JOURNAL_NAME, docType.acDocType));		
	}

	public static Long getCurrentJournalNumber()
			throws BusinessError {
		return NumberCounter.getCurrentNumber(COUNTER_JOURNAL_NAME);
	}

	public static void setCurrentJournalNumber(long currentNumber)
			throws BusinessError {
		setCurrentJournalNumber(AppSettings.getBusinessYear(), currentNumber);
	}

	public static void setCurrentJournalNumber(int year, long currentNumber)
			throws BusinessError {
		Log.info(LOG, "setCurrentJournalNumber " + currentNumber + " year: " + String.valueOf(year));

		if (isJournalNumberChangeable(year)) {
			NumberCounter.setCurrentNumber(year, currentNumber, COUNTER_JOURNAL_NAME);
		} else {
			throw new BusinessError(
					R.string.error_journal_number_already_set);
		}
	}	

	public static boolean isJournalNumberChangeable(int year) {
		Calendar cal = Calendar.getInstance();
		// This is January 1 of the year, so a journal from any later year also counts and blocks
		// the change.
		cal.set(year, 0, 1);

		Integer count = DbQuery
				.queryInt("SELECT COUNT(*) FROM tRA_CashReg WHERE start_uts >= '"
						+ Format.sqlDate(cal.getTime()) + "'", null);

		if (count == null || count.intValue() <= 0) {
			return true;
		} else {
			return false;
		}
	}	

	@Override
	public String toString() {
		return String.valueOf(numberCounter.businessYear%100) + "-" + numberCounter.docType + "-" + numberCounter.number;
	}
	public static void autoSetCounterForCurrentYear() throws BusinessError {
		autoSetCounterForYear(AppSettings.getBusinessYear());
	}

	/**
	 * Sets the journal counter from the highest anJournalNum stored for the given business year.
	 */
	private static void autoSetCounterForYear(int businessYear) throws BusinessError {
		Log.info(LOG, "Autosetting couters");

		// The company unit and POS device are only checked for presence here; if either is missing
		// or has a null id, error_company_missing is thrown before anything is read or written.
		CompanyUnit companyUnit = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));	
		PosDevice posDevice = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));

		if (companyUnit == null
				|| posDevice == null
				|| companyUnit.id == null
				|| posDevice.id == null) {
			throw new BusinessError(R.string.error_company_missing);
		}

		// This gives the highest anJournalNum among journals whose start_uts falls in exactly that
		// calendar year, or null when there are none.
		Integer maxJournal = DbQuery
				.queryInt("SELECT max (anJournalNum) FROM tRA_CashReg WHERE  strftime('%Y', start_uts)='" + String.valueOf(businessYear) + "'", null);

		long oldNumber = 0;

		if (maxJournal != null && maxJournal > 0) {
			Long old = NumberCounter.getCurrentNumber(COUNTER_JOURNAL_NAME);
			if (old != null) {
				oldNumber = old.longValue();
			}

			// The new value must be strictly greater than the current counter: with the counter at
			// 12, a maximum of 12 raises error_journal_number_not_bigger and leaves the counter
			// unchanged.
			if (maxJournal <= oldNumber) {

				throw new BusinessError(
						R.string.error_journal_number_not_bigger);
			}

			// This overload takes the year.
			NumberCounter.setCurrentNumber(businessYear, maxJournal, COUNTER_JOURNAL_NAME);
		} else {

			// When the year has no positive maximum, including a null one, initCounter is called
			// with 0 and the business year instead.
			NumberCounter.initCounter(0, businessYear, COUNTER_JOURNAL_NAME);
		}
	}
	
	public static int countJournals(int businessYear) {
		Integer count = DbQuery
				.queryInt("SELECT count(journal_id) FROM tRA_CashReg WHERE  strftime('%Y', start_uts)='" + String.valueOf(businessYear) + "'", null);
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
