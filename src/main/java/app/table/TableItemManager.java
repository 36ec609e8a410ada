/*
 * Owns the in-memory TableEntry list for one table and the TableItemAdapter that displays it, and
 * applies quantity changes to both. loadEntries builds the list from the table's persisted rows.
 * addProduct, removeAmount and setAmount change totals through TableEntry, which saves the row,
 * and then refresh the adapter. A null table gives an empty list with a working adapter.
 */
package app.table;

import app.entity.Invoice3;
import app.entity.MoveItemEntity;
import app.entity.Product;
import app.entity.TableEntity;
import app.entity.TableItemEntity;
import app.money.Money;
import app.util.FormatUtil;

import java.util.ArrayList;

public class TableItemManager {
    private TableEntity table;
    private ArrayList<TableEntry> entries;
    /**
     * Created in loadEntries together with entries so that both share one list object.
     */
    TableItemAdapter adapter;

    public TableItemManager(TableEntity table) {
        this.table = table;
        loadEntries();
    }

    private void loadEntries() {
        entries = new java.util.ArrayList<>();
        if (this.table != null) {
            for (TableItemEntity dbEntry : TableItemEntity.listByTable(table.entityId)) {
                entries.add(new TableEntry(dbEntry));
            }
        }

        adapter = new TableItemAdapter(entries);
    }

    /**
     * Merges by product id. A product already on the table has its total raised; otherwise a new
     * row with zero partial quantity is saved and appended. A quantity of zero still creates the
     * row.
     */
    public void addProduct(Product product, Money quantity) {
        TableEntry matchingEntry = null;
        for (TableEntry entry : entries) {
            if (entry.getProductId().equals(product.entityId)) {
                matchingEntry = entry;
                break;
            }
        }

        if (matchingEntry == null) {
            TableItemEntity entity = new TableItemEntity();
            entity.tableId = table.entityId;
            entity.uid = FormatUtil.newUuid();
            entity.productId = product.entityId;
            entity.totalQuantity = quantity;
            entity.partialQuantity = Money.ZERO;

            entity.saveInTransaction();
            matchingEntry = new TableEntry(entity);
            entries.add(matchingEntry);
        } else {
            matchingEntry.addTotal(quantity);
        }
        adapter.notifyDataSetChanged();
    }

    public TableItemAdapter getAdapter() {
        return adapter;
    }

    public long getTableId() {
        return this.table.entityId;
    }

    public ArrayList<TableEntry> getEntries() {
        return this.entries;
    }

    /**
     * Lowers the stored total only while something remains; for example, with 3 remaining and a
     * quantity of 3, the total drops by 3 and the row collapses in the adapter.
     */
    public void removeAmount(TableEntry tableEntry, Money quantity) {
        if (tableEntry.getRemainingQuantity().isGreaterThan(Money.ZERO)) {
            Money subtractQuantity = quantity.negate();
            tableEntry.addTotal(subtractQuantity);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The quantity given is what is still to be billed, so invoiced units are added back before it
     * is stored: entering 2 with 3 already invoiced stores 5. Whole-unit products are rounded
     * first, and null or negative input changes nothing.
     */
    public void setAmount(TableEntry entry, Money quantity) {
        Product product = Product.findById(entry.getProductId());
        if (product.whole && quantity != null) {
            quantity = quantity.roundToInteger();
        }

        if (quantity != null && quantity.isGreaterOrEqual(Money.ZERO)) {
            Money invoiced = Money.ZERO;
            TableEntity tableEntity = TableEntity.findById(table.entityId);
            for (Invoice3 invoice3 : tableEntity.getInvoices()) {
                for (MoveItemEntity invoiceItem : invoice3.getItems()) {
                    if (invoiceItem.productId.equals(product.entityId)) {
                        invoiced = invoiced.add(invoiceItem.quantity);
                    }
                }
            }

            entry.setTotal(quantity.add(invoiced));
        }

        adapter.notifyDataSetChanged();
    }
}
