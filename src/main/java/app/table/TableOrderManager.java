/*
 * Keeps the line items picked from a table for partial billing, together with the OrderItemAdapter
 * that shows them, and turns those items into an invoice. Each LineItem stores its TableEntry in
 * taxRate, so adding or removing quantity also updates that entry through addDiscount, setDiscount
 * or subtractDiscount. After every add or remove, a TableItemPartialQuantityEvent is posted. The
 * orders list is shared by reference with the caller and the adapter, so it is only changed in
 * place.
 */
package app.table;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.Product;
import app.model.TableEntity;
import app.model.TableItemEntity;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.tables.events.TableOrderEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemPartialQuantityEvent;
import eu.ralsaren.pantheonra.view.tables.events.TableItemAddEvent;
import app.money.BillingFactory;
import app.money.JournalManager;
import app.money.Money;
import app.pricing.LineItem;
import error.AppException;

import java.util.ArrayList;
import java.util.List;

public class TableOrderManager {

  private TableEntity table;
  private ArrayList<LineItem> orders;

  private final OrderItemAdapter adapter;

  public TableOrderManager(ArrayList<LineItem> orders, long tableId) {
    this.orders = orders;
    this.adapter = new OrderItemAdapter(orders);
    this.table = TableEntity.findById(tableId);
  }

  /**
   * Copies the product id, name and price from the entry, and keeps the entry itself in taxRate so
   * removeOrder can reach it later.
   */
  private LineItem createOrder(TableEntry item, Money quantity) {
    LineItem entry = new LineItem();
    entry.number = item.getProductId();
    entry.description = item.getName();
    entry.unitPrice = item.getPrice();
    entry.quantity = quantity;
    entry.taxRate = item;


    return entry;
  }

  /**
   * Rebuilds the lines from the table's stored items, one line per item whose remaining quantity
   * is above zero, with that full remaining quantity. For example, items with remaining 3 and 0
   * give a single line of 3.
   */
  public void reloadOrders() {
    List<TableItemEntity> itemEntityList = TableItemEntity.findByTableId(this.table.rowId);
    ArrayList<TableEntry> blueprints = new ArrayList<>();

    for (TableItemEntity itemEntity : itemEntityList) {
      blueprints.add(new TableEntry(itemEntity));
    }


    ArrayList<LineItem> linesItems = new ArrayList<>();

    for (TableEntry blueprint : blueprints) {
      if (blueprint.getRemainingQuantity().greaterThan(Money.ZERO))
        linesItems.add(createOrder(blueprint, blueprint.getRemainingQuantity()));
    }

    // Cleared and refilled in place, so the adapter and the retained storage keep pointing at the
    // same list.
    orders.clear();
    orders.addAll(linesItems);
  }

  public void addOrder(TableItemAddEvent event) {
    final TableEntry entry = event.tableItemItem;
    final Money quantity = event.quantity;
    final Money total = event.maximumQuantity;


    // finding same order
    LineItem existingOrder = null;

    // Lines are matched by product id, and the first match wins.
    for (LineItem order : this.orders) {
      if (order.number.equals(entry.getProductId())) {
        existingOrder = order;
        break;
      }
    }

    if (existingOrder == null) {
      // create new order item

      existingOrder= createOrder(entry, quantity);

      orders.add(existingOrder);

      entry.addDiscount(quantity);
    } else {
      // increment order item quantity
      existingOrder.quantity = existingOrder.quantity.add(quantity);

      entry.addDiscount(quantity);
    }

    // Caps the line at the event's maximum. For example, an existing 2 plus an added 3 with a
    // maximum of 4 gives 5, which becomes 4, and the entry's discount is set to 4.
    if (existingOrder.quantity.greaterThan(total)) {
      existingOrder.quantity = total;
      entry.setDiscount(total);
    }

    adapter.notifyDataSetChanged();

    // The event carries the requested quantity, even when the line was capped.
    org.greenrobot.eventbus.EventBus.getDefault().post(new TableItemPartialQuantityEvent(quantity));
  }

  public OrderItemAdapter getAdapter() {
    return this.adapter;
  }

  public ArrayList<LineItem> getOrders() {
    return orders;
  }

  public Invoice2 createInvoice() throws AppException {
    Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);

    // The invoice is saved first so its rowId exists for the item rows.
    invoice.saveInTransaction();

    for (LineItem item : orders) {
      // Each line becomes an invoice item built from its product, with the quantity taken from the
      // line and the total recomputed, for example 2 × 5.00 = 10.00.
      InvoiceItem itemEntity = InvoiceItem.fromSource(Product.loadById(item.number));
      itemEntity.invoiceId = invoice.rowId;
      itemEntity.quantity =  item.quantity;

      itemEntity.totalPriceWithTax = itemEntity.quantity.multiply(itemEntity.priceWithTax);
      itemEntity.saveInTransaction();
    }

    // Once the items are saved, every table item's partial quantity is reset to zero, not only the
    // invoiced ones.
    List<TableItemEntity> itemEntityList = TableItemEntity.findByTableId(table.rowId);

    for (TableItemEntity entity : itemEntityList) {
      entity.partialQuantity = Money.ZERO;
      entity.saveInTransaction();
    }

    // Links the new invoice to the table, which is how TableInvoiceData finds it later.
    table.saveRelationInTransaction(invoice.rowId);

    BillingFactory.createBillingStrategy().onDocumentChanged(invoice, true);

    return invoice;
  }

  public void removeOrder(TableOrderEvent event) {
    LineItem item = event.tableOrder;

    TableEntry entry = item.taxRate;

    // A long click drops the whole line and zeroes its entry's discount. A short click subtracts
    // one from the entry and drops the line only when its quantity is no longer above zero.
    if (event.longClick) {
      this.orders.remove(item);
      entry.setDiscount(Money.ZERO);
    }
    else {

      entry.subtractDiscount(Money.ONE);

      if (!event.tableOrder.quantity.greaterThan(Money.ZERO) || event.tableOrder.quantity.equals(Money.ZERO)) {
        this.orders.remove(event.tableOrder);
      }
      adapter.notifyDataSetChanged();
    }
    adapter.notifyDataSetChanged();
    // The event always carries one, even when a long click removed a larger line.
    org.greenrobot.eventbus.EventBus.getDefault().post(new TableItemPartialQuantityEvent(Money.ONE));
  }
}
