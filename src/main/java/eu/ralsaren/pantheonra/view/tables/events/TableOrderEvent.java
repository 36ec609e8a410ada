package eu.ralsaren.pantheonra.view.tables.events;

import eu.ralsaren.pantheonra.view.tables.TableOrder;

/**
 * Carries the order row and whether it was a long click.
 */
public class TableOrderEvent {
    public TableOrder tableOrder;
    public boolean longClick;

    public TableOrderEvent(TableOrder tableOrder, boolean longClick) {
        this.tableOrder = tableOrder;
        this.longClick = longClick;
    }

}
