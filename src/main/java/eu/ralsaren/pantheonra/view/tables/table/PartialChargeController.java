/*
 * Keeps the TableOrder rows chosen for a partial charge of one table, shown through an adapter
 * that wraps the same list, and turns them into an invoice. addItem merges a quantity into the row
 * for the same product or creates a new row, caps it at the event's maximum and adds the amount to
 * the item's partial quantity; removeItem and subtractItem lower that partial quantity. Each of
 * these changes notifies the adapter and posts a TableItemPartialQuantityEvent. The list passed in
 * is shared with the caller and the adapter, so it is only changed in place and never reassigned.
 */
package eu.ralsaren.pantheonra.view.tables.table;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.tables.TableOrder;
import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemPartialQuantityEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableOrderEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PartialChargeController {
    private ArrayList<TableOrder> tableOrders;
    /**
     * Built over the same list object, so in-place changes appear after a notify call.
     */
    private final TablePartialChargeRecyclerViewAdapter adapter;
    /**
     * Loaded once by id; addAllItems and makeInvoice use its id to query the table items.
     */
    private Table table;

    public PartialChargeController(ArrayList<TableOrder> tableOrders, long tableId) {
        this.tableOrders = tableOrders;
        this.adapter = new TablePartialChargeRecyclerViewAdapter(this.tableOrders);
        table = Table.get(tableId);
    }

    public void addItem(TableItemAddEvent event) {
        TableItemItem item = event.tableItemItem;
        BDecimal quantity = event.quantity;
        BDecimal maximumQty = event.maximumQuantity;

        TableOrder tableOrder = null;
        // The first row with a matching product id is used; since addItem merges, there is one row
        // per product.
        for (TableOrder t : tableOrders) {
            if (t.product_id.equals(item.getProductId())) {
                tableOrder = t;
                break;
            }
        }

        if (tableOrder == null) {
            tableOrder = createTableOrderFrom(item, quantity);
            tableOrders.add(tableOrder);
            item.addPartialQuantity(quantity);
        } else {
            tableOrder.quantity = tableOrder.quantity.add(quantity);
            item.addPartialQuantity(quantity);
        }

        // Example: a row at 2, an added 3 and a maximum of 4 give 5, so the row and the item's
        // partial quantity are both set to 4, while the posted event still carries the added 3.
        if (tableOrder.quantity.above(maximumQty)) {
            // Set it to the maximum quantity
            tableOrder.quantity = maximumQty;
            item.setPartialQuantity(maximumQty);
        }

        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new TableItemPartialQuantityEvent(quantity));
    }

    public void subtractItem(TableOrderEvent event) {
        TableItemItem item = event.tableOrder.tableItemItem;
        // Lowers only the item's partial quantity by one; the row's quantity and the list are
        // unchanged.
        item.subtractPartialQantity(BDecimal.ONE);
        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new TableItemPartialQuantityEvent(BDecimal.ONE));
    }

    /**
     * The row keeps the item reference so that later removals can reach its partial quantity.
     */
    private TableOrder createTableOrderFrom(TableItemItem item, BDecimal quantity) {
        TableOrder tableOrder = new TableOrder();

        tableOrder.product_id = item.getProductId();
        tableOrder.name = item.getProductName();
        tableOrder.price = item.getPriceDecimal();
        tableOrder.quantity = quantity;
        tableOrder.tableItemItem = item;

        return tableOrder;
    }

    public ArrayList<TableOrder> getTableOrders() {
        return tableOrders;
    }

    public TablePartialChargeRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void removeItem(TableOrderEvent item) {
        TableItemItem tableItemItem = item.tableOrder.tableItemItem;

        // A long click drops the whole row and sets the partial quantity to zero. A short click
        // subtracts one, and removes the row only when its quantity is zero or less.
        if (item.longClick) {
            tableOrders.remove(item.tableOrder);
            tableItemItem.setPartialQuantity(BDecimal.ZERO);
        } else {
            tableItemItem.subtractPartialQantity(BDecimal.ONE);

            if (item.tableOrder.quantity.below(BDecimal.ZERO) ||
                    item.tableOrder.quantity.equals(BDecimal.ZERO)) {
                tableOrders.remove(item.tableOrder);
            }
            adapter.notifyDataSetChanged();
        }
        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new TableItemPartialQuantityEvent(BDecimal.ONE));
    }

    /**
     * Rebuilds the rows from the stored table items, with one row per item whose quantity is above
     * zero and carrying its full quantity. For example, items with quantities 2, 0 and 1 give two
     * rows.
     */
    public void addAllItems() {
        List<TableItemItem> items = new ArrayList();

        ArrayList<TableItem> tableItems = TableItem.queryByTable(table.id);

        for (TableItem i : tableItems) {
            items.add(new TableItemItem(i));
        }

        List<TableOrder> orders = new ArrayList();

        for (TableItemItem ti : items) {
            if (ti.getQuantityDecimal().above(BDecimal.ZERO)) {
                orders.add(createTableOrderFrom(ti, ti.getQuantityDecimal()));
            }
        }

        // Clearing and refilling keeps the list object shared with the adapter; the adapter is not
        // notified here, and the fragment's onResume notifies it.
        tableOrders.clear();
        tableOrders.addAll(orders);
    }

    /**
     * The invoice is saved first so that its id exists for the items. Any BusinessError from these
     * calls reaches the caller, and the rows are left in the list.
     */
    public Invoice makeInvoice() throws BusinessError {
        Invoice invoice = Billing.createNewInvoice(InvoiceType.INVOICE);
        invoice.saveAndCommit();

        for (TableOrder to : tableOrders) {
            InvoiceItem ii = InvoiceItem.invoiceItemFromProduct(Product.get(to.product_id));
            ii.invoice_id = invoice.id;
            ii.quantity = to.quantity;
            // Example: a quantity of 3 at a price_with_tax of 2.50 gives 7.50.
            ii.total_price_with_tax = ii.quantity.multiply(ii.price_with_tax);
            ii.saveAndCommit();
        }

        // Reset the partial quantities of the table items
        ArrayList<TableItem> list = TableItem.queryByTable(table.id);
        // Resets the partial quantity of every item at the table, not only the charged ones.
        for (TableItem item : list) {
            item.partial_quantity = BDecimal.ZERO;
            item.saveAndCommit();
        }
        table.saveRelationAndCommit(invoice.id);

        BillingFactory.getBillingCalculations().recalculateInvoice(invoice, true);

        return invoice;
    }
}
