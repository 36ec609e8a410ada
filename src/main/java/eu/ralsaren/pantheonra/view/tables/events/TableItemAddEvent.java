package eu.ralsaren.pantheonra.view.tables.events;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.view.tables.table.TableItemItem;

/**
 * Payload for adding a table item. All fields are final and are set only in the constructor.
 */
public  class TableItemAddEvent{
    public final TableItemItem tableItemItem;
    public final BDecimal quantity;

    public final BDecimal maximumQuantity;
    public final boolean all;


    public TableItemAddEvent(TableItemItem tableItemItem, BDecimal quantity, BDecimal maximumQuantity, boolean all) {
        this.quantity= quantity;
        this.tableItemItem = tableItemItem;
        this.maximumQuantity = maximumQuantity;
        this.all = all;
    }


}
