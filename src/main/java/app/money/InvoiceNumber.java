/*
 * Wraps a NumberCounter as a document number and offers static helpers that load named yearly
 * counters, read or set them, and rewind them after clearing numbers on open invoices. Every
 * loader in this class goes through load, which passes the IZLAZNI_POS document type, so the
 * loaders differ only in counter name and year. Getters read straight from the wrapped counter,
 * and toString picks its layout by country.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.enums.Country;
import app.model.DocType;
import app.model.Invoice2;
import db.DbQuery;

import eu.ralsaren.pantheonra.monitor.Log;

public class InvoiceNumber {

	/**
	 * The only instance state: every getter and toString read from it.
	 */
	private NumberCounter counter;
	private static String logTag = "InvoiceNumber";

	/**
	 * Maps an invoice's type to its counter name: INVOICE, INCOMING_INVOICE and INCOMING_RETURN
	 * each have one, and any other type yields an empty string.
	 */
	public static String typeKey(Invoice2 invoice) {
        if(invoice.invoiceType == InvoiceType.INVOICE) {
            return "invoice_output_number";
        }
		else if(invoice.invoiceType == InvoiceType.INCOMING_INVOICE) {
            return  "invoice_input_number";
		}
		else if(invoice.invoiceType == InvoiceType.INCOMING_RETURN) {
            return "invoice_return_number";
		}
		// InvoiceType.VKR ne generise ovde broj
		else {
			return "";
		}
	}

	/**
	 * Calls NumberCounter.readCounter rather than nextCounter for the business-year output counter
	 * and returns its Long result as is.
	 */
	public static Long peekOutputNumber() throws BillingException {
		return NumberCounter.readCounter(AppSettings.getBusinessYear(), "invoice_output_number");
	}

	public static InvoiceNumber getInputInvoice() throws BillingException {
        return load(AppSettings.getBusinessYear(), "invoice_input_number");
	}
	
	/**
	 * Each loader passes the IZLAZNI_POS document type's docType as the third argument, whatever
	 * the counter name.
	 */
	protected static InvoiceNumber load(int year, String counterName) throws BillingException {
        DocType docType = DocType.findByType(DocTypeType.IZLAZNI_POS);
        return new InvoiceNumber(NumberCounter.nextCounter(year, counterName, docType.docType));
	}

	public static InvoiceNumber getOutputInvoice() throws BillingException {
		return load(AppSettings.getBusinessYear(), "invoice_output_number");
	}

	// povrat dobavljacu
	public static InvoiceNumber getReturnInvoice() throws BillingException {
		return load(AppSettings.getBusinessYear(), "invoice_return_number");
	}

	public static InvoiceNumber getIssueSlip() throws BillingException {
		return load(AppSettings.getBusinessYear(), "issue_slip_number");
	}

    /**
     * When the loaded number exceeds 9999, e.g. 10000, a counter is created for that store id and
     * year and the POS counter is loaded again; the reloaded value is returned without a second
     * check.
     */
    public static InvoiceNumber getPosInvoice(int businessYear) throws BillingException {
        InvoiceNumber pos = load(businessYear, "sequential_number_pos");
        if(pos.getNumber() > 9999) {
            NumberCounter.createCounter(pos.getStoreId(), businessYear, "sequential_number_pos");
            pos = load(businessYear, "sequential_number_pos");
        }

        return pos;
    }

	public static InvoiceNumber getVkr() throws BillingException {
		return load(AppSettings.getBusinessYear(), "vkr_number");
	}

	public static boolean hasNoMoves() {
		// Counts stored moves with the INVOICE type code; a null result or zero both count as no
		// moves.
		Integer moveCount = DbQuery.queryInteger("SELECT COUNT(*) FROM tRA_Move WHERE invoice_type='"+InvoiceType.INVOICE.getCode()+"'", null);
		return moveCount == null || moveCount <= 0;
	}

	/**
	 * Clears the receipt number of each unpaid invoice that has one and saves it via
	 * saveInTransaction, then sets the named counter one below the smallest number freed: unpaid
	 * receipts 15 and 12 leave the counter at 11. With no numbered unpaid invoice the counter is
	 * left untouched.
	 */
	public static void resetCounter(String counterName) throws BillingException {
		Long smallestUnpaid = null;
		for (Invoice2 invoice : Invoice2.findUnpaidInvoices()) {
			if (invoice.getReceipt() != null) {
				InvoiceNumber receipt = invoice.getReceipt();
				if (smallestUnpaid == null || receipt.getNumber() < smallestUnpaid) {
					smallestUnpaid = receipt.getNumber();
				}
				invoice.resetNumber();
				invoice.saveInTransaction();
			}
		}
		if (smallestUnpaid != null) {
			smallestUnpaid = smallestUnpaid - 1 < 0 ? 0 : smallestUnpaid;
			NumberCounter.setCounterChecked(AppSettings.getBusinessYear(), smallestUnpaid - 1, counterName, true);
		}
	}

	/**
	 * Same rewind over open invoices; when none had a number, it instead sets the counter named by
	 * typeKey of the invoice Invoice2.findByType returns to that invoice's invoiceNum, ignoring
	 * counterName.
	 */
	public static void resetCounterForType(String counterName, InvoiceType type) throws BillingException {
		Long smallestUnfinished = null;
		for (Invoice2 invoice : Invoice2.findOpenInvoices()) {
			if (invoice.getReceipt() != null) {
				InvoiceNumber receipt = invoice.getReceipt();
				if (smallestUnfinished == null || receipt.getNumber() < smallestUnfinished) {
					smallestUnfinished = receipt.getNumber();
				}
				invoice.resetNumber();
				invoice.saveInTransaction();
			}
		}
		if (smallestUnfinished != null) {
			smallestUnfinished = smallestUnfinished - 1 < 0 ? 0 : smallestUnfinished;
			NumberCounter.setCounterChecked(AppSettings.getBusinessYear(), smallestUnfinished - 1, counterName, true);
		} else {
			Invoice2 invoice = Invoice2.findByType(type);
            String counterName2 = typeKey(invoice);
			NumberCounter.setCounterChecked(AppSettings.getBusinessYear(), invoice.invoiceNum, counterName2, true); // izvuci iz
																		// nje
																		// brojac
		}
	}

	public static void setCounter(int year, long value, String counterName) throws BillingException {
		Log.info(logTag, "setting invoice counter " + counterName +": " + value + " year: " + year);
		NumberCounter.setCounter(year, value, counterName);
	}

	public static void setCurrentOutputNumber(long number) throws BillingException {
		Log.info(logTag, "setCurrentInvoiceOutputNumber " + number);
		// Changing the output counter is refused as soon as any INVOICE move is stored.
		if (!InvoiceNumber.hasNoMoves()) {
			throw new BillingException(R.string.postavljena_faktura_nije_kompatibilna_sa_cuvanim_evidencijama);
		}
		setCounter(AppSettings.getBusinessYear(), number, "invoice_output_number");
	}

	/**
	 * Values map to getters as named: companyId to getPosId, deviceId to getStoreId, deviceCode to
	 * getSeriesNumber, value to getNumber.
	 */
	public InvoiceNumber(long companyId, long deviceId, long value, String prefix, int deviceCode, int year, String prefix2) {
		this.counter = new NumberCounter(companyId, deviceId, value, prefix, deviceCode, year, prefix2);
	}

	protected InvoiceNumber(NumberCounter counter) {
		this.counter = counter;
	}

	public int getYear() {
		return counter.year;
	}

	public long getPosId() {
		return counter.companyId;
	}

	public String getPrefix() {
		return counter.prefix;
	}

	public long getStoreId() {
		return counter.deviceId;
	}

	public int getSeriesNumber() {
		return counter.deviceCode;
	}

	public String getSeries() {
		return counter.counterName;
	}

	public long getNumber() {
		return counter.value;
	}

	/**
	 * Prefix P, series number 2 and number 15 print as "P-2-15" in Slovenia and "15/P/2"
	 * elsewhere.
	 */
	public String toString() {
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			return getPrefix() + "-" + getSeriesNumber() + "-" + getNumber();
		} else {
			return getNumber() + "/" + getPrefix() + "/" + getSeriesNumber();
		}

	}

}
