/*
 * Holds the selected InvoiceItem in a public, mutable field so it travels as one event object.
 */
package eu.ralsaren.pantheonra.view.internaldocument.event;

import eu.ralsaren.pantheonra.entity.InvoiceItem;

public class InvoiceItemSelectedEvent {
    public InvoiceItem invoiceItem;

    public InvoiceItemSelectedEvent(InvoiceItem ii) {
        invoiceItem = ii;
    }
}
