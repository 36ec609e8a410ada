package eu.ralsaren.pantheonra.view.tables.list;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.TableStatus;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

/**
 * Representation of the table for the RecyclerViewAdapter
 *
 */
public class TableListItem {

    /**
     * Every getter reads this entity. Amount and status query the database on each call.
     */
    private Table table;

    /**
     * Constructor for list item class.
     *
     * @param table
     */
    public TableListItem(Table table) {
        this.table = table;
    }

    /**
     * @return id <Long> table id
     */
    public Long getTableId() {
        return table.id;
    }

    /**
     * @return name <String> table name
     */
    public String getTableName() {
        return table.table_name;
    }

    /**
     * checks if the table is assigned to a user, if it is then gets the name of that user for
     * showing it on the list.
     *
     * @return userName <String> user assigned to the table.
     */
    public String getUserName() {
        // Tables without a user show an empty name instead of looking up a user.
        if (table.user_id != null) {
            return User.get(table.user_id).display_name;
        } else {
            return "";
        }
    }

    /**
     * Gets the amount to be paid of the table with a specific currency.
     *
     * @return <String>
     */
    public String getAmount() {
        return Format.localCurrency(getAmountDecimal());
    }

    /**
     * Gets the <BDecimal> amount of the table
     *
     * @return amount <BDecimal>
     */
    private BDecimal getAmountDecimal() {
        // The amount still due is the sum of each item's uninvoiced quantity times the product's
        // price with tax.
        ArrayList<TableItem> items = TableItem.queryByTable(table.id);

        BDecimal total = BDecimal.ZERO;

        for (TableItem item : items) {
            Product product = Product.get(item.product_id);
            ArrayList<InvoiceItem> invoiceItems = item.getRelatedInvoiceItems();

            BDecimal qtyInvoiced = BDecimal.ZERO;

            for (InvoiceItem ii : invoiceItems) {
                qtyInvoiced = qtyInvoiced.add(ii.quantity);
            }

            // Example: total 3, invoiced 1 and 1, leaves 1 still due.
            BDecimal remaining = item.total_quantity.subtract(qtyInvoiced);

            // Over-invoiced items count as zero, e.g. total 3 against invoiced 4 gives 0, not -1.
            // This keeps one item from lowering the total of the others.
            if (!remaining.above(BDecimal.ZERO)) {
                remaining = BDecimal.ZERO;
            }
            BDecimal amount = remaining.multiply(product.price_with_tax);

            total = total.add(amount);
        }
        return total;
    }

    /**
     * gets the Status of the Table.
     *
     * @return TABLE_OPEN, TABLE_PARTIAL, TABLE_FINISHED.
     */
    public TableStatus getStatus() {

        // No invoices means open, whatever the amount. With invoices, any amount still due means
        // partial, and none means finished. The amount check queries the items again.
        if (table.getRelatedInvoices().size() <= 0) {
            return TableStatus.TABLE_OPEN;
        } else if (getAmountDecimal().above(BDecimal.ZERO)) {
            return TableStatus.TABLE_PARTIAL;
        } else {
            return TableStatus.TABLE_FINISHED;
        }
    }
}
