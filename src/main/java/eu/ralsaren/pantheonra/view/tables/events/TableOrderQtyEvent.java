/*
 * Event object wrapping one TableOrder reference in a mutable public field.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import eu.ralsaren.pantheonra.view.tables.TableOrder;

public class TableOrderQtyEvent {
    public TableOrder tableOrder;


    public TableOrderQtyEvent(TableOrder tableOrder) {
        this.tableOrder = tableOrder;
    }

}
