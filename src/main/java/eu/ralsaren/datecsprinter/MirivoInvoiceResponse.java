/*
 * Result of printInvoice: every printer response in send order, and the last document number,
 * which stays null when the check was not closed.
 */
package eu.ralsaren.datecsprinter;

import com.mirivo.fiscalprinter.FiscalResponse;

import java.util.ArrayList;

public class MirivoInvoiceResponse {
    public ArrayList<FiscalResponse> responses;
    public String lastDocumentNumber;

    public MirivoInvoiceResponse(ArrayList<FiscalResponse> responses, String lastDocumentNumber) {
        this.responses = responses;
        this.lastDocumentNumber = lastDocumentNumber;
    }
}
