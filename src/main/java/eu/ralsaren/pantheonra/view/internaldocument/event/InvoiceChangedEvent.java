/*
 * Holds the changed Invoice in a public, mutable field as a single event object.
 */
package eu.ralsaren.pantheonra.view.internaldocument.event;

import eu.ralsaren.pantheonra.entity.Invoice;

public class InvoiceChangedEvent {
    public Invoice invoice;

    public InvoiceChangedEvent(Invoice i) {
        invoice = i;
    }
}
