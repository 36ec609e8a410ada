package eu.ralsaren.pantheonra.view.tables.events;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;

/**
 * Carries a single partial quantity in one final field.
 */
public class TableItemPartialQuantityEvent {
    public final BDecimal partialQuantity;

    public TableItemPartialQuantityEvent(BDecimal partialQuantity) {
        this.partialQuantity = partialQuantity;
    }
}
