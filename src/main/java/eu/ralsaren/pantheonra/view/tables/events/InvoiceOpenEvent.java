/*
 * Event object carrying a single Invoice2 reference in a public field.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import app.model.Invoice2;

public class InvoiceOpenEvent {

    public Invoice2 invoice;

    public InvoiceOpenEvent(Invoice2 invoice) {
        this.invoice = invoice;
    }
}
