/*
 * Issues internal document numbers as an InvoiceNumber subclass that draws from the internal
 * document counter under the IZDATNICA doc type for the current business year and prints them as
 * year-doctype-number.
 */
package eu.ralsaren.pantheonra.businesslogic;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.enums.DocTypeType;

public class InternalDocumentNumber extends InvoiceNumber {

	public InternalDocumentNumber(long companyUnitId, long deviceId,
			long number, String companyUnitRef, int deviceRef, int businessYear,
			String docType) {
		super(companyUnitId, deviceId, number, companyUnitRef, deviceRef,
				businessYear, docType);
	}

	protected InternalDocumentNumber(NumberCounter numberCounter) {
		super(numberCounter);
	}

	@Override
	public String toString() {
		// Modulo 100 keeps the year's last two digits without padding, so a year ending in 07 with
		// doc type D and number 15 prints "7-D-15".
		return String.valueOf(getBussinesYear()%100) + "-" + getDocType() + "-" + getNumber();
	}

	public static InternalDocumentNumber getNextInternalDocumentNumber()
			throws BusinessError {
		DocType docType = DocType
				.getByType(DocTypeType.IZDATNICA);
		return new InternalDocumentNumber(NumberCounter.getNextNumber(AppSettings.getBusinessYear(),
				COUNTER_INTERNAL_DOCUMENT_NAME, docType.acDocType));
	}
}
