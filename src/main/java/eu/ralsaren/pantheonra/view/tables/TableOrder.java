/*
 * Holds one order line for the table view and returns its price, quantity and line amount as
 * strings produced by Format.localCurrency.
 */
package eu.ralsaren.pantheonra.view.tables;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.tables.table.TableItemItem;

public class TableOrder {
    public String name;
    public BDecimal quantity;
    public BDecimal price;
    public Long product_id;
    public TableItemItem tableItemItem;

    public String getPrice(){
        return Format.localCurrency(price);
    }

    /**
     * Amount is quantity multiplied by price, so quantity must be set before this is called.
     */
    public String getAmount(){
       return Format.localCurrency(quantity.multiply(price));
    }

    public String getQuantity() {
        return Format.localCurrency(quantity);
    }


}
