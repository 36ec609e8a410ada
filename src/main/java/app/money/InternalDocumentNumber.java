/*
 * Internal document number whose counter uses the IZDATNICA document type and prints as
 * year-series-number.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import app.config.AppSettings;
import app.model.DocType;

public class InternalDocumentNumber extends InvoiceNumber {

	protected InternalDocumentNumber(NumberCounter counter) {
		super(counter);
	}
	
	public InternalDocumentNumber(long posId, long storeId, long number, String prefix, int series, int year, String prefix2) {
		super(posId, storeId, number, prefix, series, year, prefix2);
	}

	/**
	 * Each call asks NumberCounter.nextCounter for "internal_document_number" in the current
	 * business year.
	 */
	public static InternalDocumentNumber next() throws BillingException {
		DocType docType = DocType.findByType(DocTypeType.IZDATNICA);
		return new InternalDocumentNumber(NumberCounter.nextCounter(AppSettings.getBusinessYear(), "internal_document_number", docType.docType));
	}

	/**
	 * Year 2025, series X and number 4 print as "25-X-4".
	 */
	public String toString() {
		return String.valueOf(getYear() % 100) + "-" + getSeries() + "-" + getNumber();
		
	}
}
