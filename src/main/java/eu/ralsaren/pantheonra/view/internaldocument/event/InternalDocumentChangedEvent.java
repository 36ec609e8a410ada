/*
 * Holds the changed Invoice in a public, mutable field so one object can carry it as an event.
 */
package eu.ralsaren.pantheonra.view.internaldocument.event;

import eu.ralsaren.pantheonra.entity.Invoice;

public class InternalDocumentChangedEvent {
    public Invoice invoice;

    public InternalDocumentChangedEvent(Invoice i) {
        invoice = i;
    }
}
