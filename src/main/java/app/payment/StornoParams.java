/*
 * Holds the invoice to cancel and an optional note appended to its storno invoice.
 */
package app.payment;

import app.model.Invoice2;

public class StornoParams {
    public Invoice2 invoice;
    public String note;

    public StornoParams(Invoice2 invoice, String note) {
        this.invoice = invoice;
        this.note = note;
    }
}
