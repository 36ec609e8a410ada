/*
 * Cash receipt number whose counter uses the PRIJEM document type and prints with a two-digit
 * year.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import app.config.AppSettings;
import app.model.DocType;

public class CashReceiptNumber extends InvoiceNumber {

	protected CashReceiptNumber(NumberCounter counter) {
		super(counter);
	}
	
	public static CashReceiptNumber next() throws BillingException {
		DocType docType = DocType.findByType(DocTypeType.PRIJEM);
		return new CashReceiptNumber(NumberCounter.nextCounter(AppSettings.getBusinessYear(), "cash_receipt_number", docType.docType));
	}
	
	public CashReceiptNumber(long posId, long storeId, long number, String prefix, int seriesNumber, int year, String series) {
		super(posId, storeId, number, prefix, seriesNumber, year, series);
	}
	

	/**
	 * Year 2024, series S and number 17 print as "24-S-17"; the series is the counter's
	 * counterName.
	 */
	public String toString() {
		return String.valueOf(getYear() % 100) + "-" + getSeries() + "-" + getNumber();
		
	}
}
