/*
 * Immutable event carrying one Money value as the partial quantity, fixed at construction.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import app.money.Money;

public class TableItemPartialQuantityEvent {
    public final Money partialQuantity;

    public TableItemPartialQuantityEvent(Money partialQuantity) {
        this.partialQuantity = partialQuantity;
    }
}
