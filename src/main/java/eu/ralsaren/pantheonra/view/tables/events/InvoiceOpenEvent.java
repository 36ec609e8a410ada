package eu.ralsaren.pantheonra.view.tables.events;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * Carries the invoice to open in one public, mutable field.
 */
public class InvoiceOpenEvent {

    public Invoice invoice;

    public InvoiceOpenEvent(Invoice invoice) {
        this.invoice = invoice;
    }
}
