/*
 * Immutable event bundling a TableEntry with a quantity, a maximum quantity and an all flag; every
 * field is final and assigned once in the constructor.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import app.money.Money;
import app.table.TableEntry;

public  class TableItemAddEvent{
    public final TableEntry tableItemItem;
    public final Money quantity;

    public final Money maximumQuantity;
    public final boolean all;


    public TableItemAddEvent(TableEntry tableItemItem, Money quantity, Money maximumQuantity, boolean all) {
        this.quantity= quantity;
        this.tableItemItem = tableItemItem;
        this.maximumQuantity = maximumQuantity;
        this.all = all;
    }


}
