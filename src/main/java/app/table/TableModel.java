/*
 * Keeps one table's entries in memory, backed by stored table item records, together with the
 * adapter that displays them. Entries are loaded once in the constructor, and the adapter wraps
 * the same list, so every change here is followed by notifyDataSetChanged. Quantities are changed
 * by adding to, subtracting from or replacing an entry's total. A replacement also counts what the
 * table's invoices already hold for that product.
 */
package app.table;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.Product;
import app.model.TableEntity;
import app.model.TableItemEntity;

import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

public class TableModel {

    private ArrayList<TableEntry> items;
    ProductListAdapter adapter;

    private TableEntity table;

    public TableModel(TableEntity sourceTable) {
        table = sourceTable;
        loadItems();
    }

    private void loadItems() {
        items = new ArrayList<>();
        if (table != null) {
            // Loaded by the table's row id; a null table gives an empty list.
            for (TableItemEntity entity : TableItemEntity.findByTableId(table.rowId)) {
                items.add(new TableEntry(entity));
            }
        }
        adapter = new ProductListAdapter(items);
    }

    public void addOrUpdateItem(Product product, Money quantity) {
        TableEntry item = null;
        for (TableEntry t : items) {
            if (t.getProductId().equals(product.rowId)) {
                item = t;
                break;
            }
        }

        // With no entry for this product yet, a new record is saved with the given quantity as its
        // total and nothing partial, then added to the list.
        if (item == null) {
            TableItemEntity tableItemEntity = new TableItemEntity();
            tableItemEntity.tableId = table.rowId;
            tableItemEntity.tableItemUid = Format.getNewUid();
            tableItemEntity.productId = product.rowId;
            tableItemEntity.totalQuantity = quantity;
            tableItemEntity.partialQuantity = Money.ZERO;
            tableItemEntity.saveInTransaction();
            item = new TableEntry(tableItemEntity);

            items.add(item);
        } else {
            item.addTotal(quantity);
        }
        adapter.notifyDataSetChanged();
    }

    public ProductListAdapter getAdapter() {
        return adapter;
    }

    public long getTableId() {
        return table.rowId;
    }

    public ArrayList<TableEntry> getItems() {
        return items;
    }

    public void decreaseQuantity(TableEntry item, Money quantity) {
        if (item.getRemainingQuantity().greaterThan(Money.ZERO)) {
            item.addTotal(quantity.negate());
        }
        adapter.notifyDataSetChanged();
    }

    public void updateQuantity(TableEntry item, Money quantity) {
        Product product = Product.loadById(item.getProductId());

        // Wholesale products take whole quantities only, so the entered value is rounded before
        // use.
        if (product.wholesale && quantity != null) { // TODO: if wholesale, preset value differently. Where
            quantity = quantity.roundToInteger();
        }

        // Null or negative input leaves the total untouched. The entered value counts as the
        // uninvoiced amount: with 2 entered and invoices holding 3 of this product, the total is
        // set to 5.
        if (quantity != null && quantity.greaterThanOrEqual(Money.ZERO)) {
            // add what is already invoiced for this product at this table
            Money invoiced = Money.ZERO;
            final TableEntity table = TableEntity.findById(this.table.rowId);
            for (Invoice2 invoice : table.getInvoices()) {
                for (InvoiceItem invoiceItem : invoice.getItems()) {
                    if (invoiceItem.productId.equals(product.rowId)) {
                        invoiced = invoiced.add(invoiceItem.quantity);
                    }
                }
            }
            item.setTotal(quantity.add(invoiced));
        }
        adapter.notifyDataSetChanged();
    }
}
