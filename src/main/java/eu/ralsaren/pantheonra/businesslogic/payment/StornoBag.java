/*
 * Holds an invoice to cancel together with the note that goes with that cancellation.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import eu.ralsaren.pantheonra.entity.Invoice;

public class StornoBag {
    public Invoice invoiceToCancel;
    public String stornoNote;

    public StornoBag(Invoice invoiceToCancel, String stornoNote) {
        this.invoiceToCancel = invoiceToCancel;
        this.stornoNote = stornoNote;
    }
}
