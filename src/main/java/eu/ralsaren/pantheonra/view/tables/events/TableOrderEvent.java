/*
 * Event pairing a LineItem with a longClick flag so that receivers can tell long clicks from plain
 * ones.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import app.pricing.LineItem;

public class TableOrderEvent {
    public LineItem tableOrder;
    public boolean longClick;

    public TableOrderEvent(LineItem tableOrder, boolean longClick) {
        this.tableOrder = tableOrder;
        this.longClick = longClick;
    }

}
