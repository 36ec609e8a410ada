/*
 * Cash receipt number: an InvoiceNumber with its own text form, plus a factory that takes the next
 * value from the "cash_receipt_number" counter for the current business year and the PRIJEM
 * document type.
 */
package eu.ralsaren.pantheonra.businesslogic;

import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.enums.DocTypeType;

public class CashReceiptNumber extends InvoiceNumber {

    public CashReceiptNumber(long companyUnitId, long deviceId, long number, String companyUnitRef, int deviceRef, int businessYear, String docType) {
        super(companyUnitId, deviceId, number, companyUnitRef, deviceRef, businessYear, docType);
    }

    protected CashReceiptNumber(NumberCounter numberCounter) {
        super(numberCounter);
    }

    /**
     *
     * @return	two-digit business year, document type and number, separated by "-"
     */
    @Override
    public String toString() {

        // The year is reduced modulo 100, so only its last two digits appear, followed by the
        // document type and the number.
        return String.valueOf(getBussinesYear() % 100) + "-" + getDocType() + "-" + getNumber();
    }

    public static CashReceiptNumber getNextCashReceiptNumber() throws BusinessError {

        // The counter is keyed by business year, counter name and the document type's acDocType.
        DocType docType = DocType.getByType(DocTypeType.PRIJEM);

        return new CashReceiptNumber(
                NumberCounter.getNextNumber(AppSettings.getBusinessYear(), "cash_receipt_number", docType.acDocType));
    }


}
