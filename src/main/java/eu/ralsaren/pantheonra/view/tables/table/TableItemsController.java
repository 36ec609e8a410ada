/*
 * Holds the in-memory rows of one table, loaded once from TableItem.queryByTable at construction,
 * and the adapter that shows that same list. Changes go through addItem, removeItem and
 * setItemQuantity. Each persists through TableItemItem or a new TableItem and then notifies the
 * adapter. The list is only appended to after loading, never reloaded.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.List;

public class TableItemsController {

    TableItemRecyclerViewAdapter adapter;
    private ArrayList<TableItemItem> items;
    private Table table;

    public TableItemsController(Table table) {
        this.table = table;
        loadTableItems();

    }

    private void loadTableItems() {
        items = new ArrayList<TableItemItem>();
        if (table != null) {
            ArrayList<TableItem> tableItems = TableItem.queryByTable(table.id);
            for (TableItem i : tableItems) {
                items.add(new TableItemItem(i));
            }
        }
        // The adapter gets this same list instance, so rows appended later appear once
        // notifyDataSetChanged runs.
        adapter = new TableItemRecyclerViewAdapter(items);

    }

    public TableItemRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<TableItemItem> getTableItemItems() {
        return items;
    }

    public void dataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Merges by product id: an existing row gets the quantity added to its total. Otherwise a new
     * row with a fresh uid and zero partial quantity is saved and appended, which needs a non-null
     * table.
     */
    public void addItem(Product product, BDecimal quantity) {

        TableItemItem item = null;
        for (TableItemItem ii : items) {
            if (ii.getProductId().equals(product.id)) {
                item = ii;
                break;
            }
        }

        if (item == null) {

            TableItem ti = new TableItem();
            ti.table_id = table.id;
            ti.table_item_uid = Format.getNewUUid();
            ti.product_id = product.id;
            ti.total_quantity = quantity;
            ti.partial_quantity = BDecimal.ZERO;
            ti.saveAndCommit();
            item = new TableItemItem(ti);
            items.add(item);
        }
        else {
            item.addQuantity(quantity);
        }
        adapter.notifyDataSetChanged();
    }

    public long getTableId() {
        return table.id;
    }

    public void removeItem(TableItemItem tableItemItem, BDecimal quantity) {
        // Only subtracts while the open quantity is above zero; at zero or below, nothing is
        // written.
        if (tableItemItem.getQuantityDecimal().above(BDecimal.ZERO)) {
            tableItemItem.addQuantity(quantity.negate());
        }
        adapter.notifyDataSetChanged();
    }

    public void setItemQuantity(TableItemItem tableItemItem, BDecimal quantity) {
        Product product = Product.get(tableItemItem.getProductId());
        // Whole-unit products are rounded with round0 before the range check.
        if (product.is_whole && quantity != null) {
            quantity = quantity.round0();
        }
        // The entered value is an open quantity, so the quantity already sold on related invoices
        // is added back before storing the total, e.g. entering 2 with 3 sold stores 5. Null or
        // negative input stores nothing.
        if (quantity != null && quantity.aboveOrEqual(BDecimal.ZERO)) {
            BDecimal soldQty = BDecimal.ZERO;
            List<Invoice> invoices = Table.get(table.id).getRelatedInvoices();
            for (Invoice i : invoices) {
                for (InvoiceItem ii : i.getInvoiceItems()) {
                    if (ii.product_id.equals(product.id)) {
                        soldQty = soldQty.add(ii.quantity);
                    }
                }
            }
            quantity = quantity.add(soldQty);
            tableItemItem.setQuantity(quantity);
        }
        adapter.notifyDataSetChanged();
    }

}
