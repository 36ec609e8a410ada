package app.table;

import app.entity.Invoice2;
import app.entity.MoveItemEntity;
import app.entity.Product;
import app.entity.TableEntity;
import app.entity.TableItemEntity;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.event.ItemRemovedEvent;
import app.event.TableChangedEvent;
import app.event.TableEntryEvent;
import app.money.BillingChecks;
import app.money.BillingException;
import app.money.Money;
import app.money.PolicyFactory;
import app.pricing.LineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders list is shared with the adapter and with callers. Methods change it in place and
 * never replace it, so every holder sees the same lines.
 */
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
   * The source entry is kept in taxRate so that removeOrder can reach it again.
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
   * Rebuilds the lines from the stored table items, keeping only those with remaining quantity
   * above zero. Clear-then-addAll keeps the same list instance.
   */
  public void reloadOrders() {
    List<TableItemEntity> itemEntityList = TableItemEntity.listByTable(this.table.entityId);
    ArrayList<TableEntry> blueprints = new ArrayList<>();

    for (TableItemEntity itemEntity : itemEntityList) {
      blueprints.add(new TableEntry(itemEntity));
    }


    ArrayList<LineItem> linesItems = new ArrayList<>();

    for (TableEntry blueprint : blueprints) {
      if (blueprint.getRemainingQuantity().isGreaterThan(Money.ZERO))
        linesItems.add(createOrder(blueprint, blueprint.getRemainingQuantity()));
    }

    orders.clear();
    orders.addAll(linesItems);
  }

  public void addOrder(TableEntryEvent event) {
    final TableEntry entry = event.entry;
    final Money quantity = event.quantity;
    final Money total = event.total;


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

    // The line is capped at the event's total, and the entry's discount is set to that cap. For
    // example, 3 already ordered plus 2 added with a total of 4 gives 4.
    if (existingOrder.quantity.isGreaterThan(total)) {
      existingOrder.quantity = total;
      entry.setDiscount(total);
    }

    adapter.g();

    org.greenrobot.eventbus.EventBus.getDefault().post(new TableChangedEvent(quantity));
  }

  public OrderItemAdapter getAdapter() {
    return this.adapter;
  }

  public ArrayList<LineItem> getOrders() {
    return orders;
  }

  public Invoice2 createInvoice() throws BillingException {
    Invoice2 invoice = BillingChecks.createDocument(InvoiceType.INVOICE);

    // The invoice is saved first so its entityId exists for the item rows.
    invoice.saveInTransaction();

    for (LineItem item : orders) {
      MoveItemEntity itemEntity = MoveItemEntity.fromProduct(Product.findById(item.number));
      itemEntity.invoiceId = invoice.entityId;
      itemEntity.quantity =  item.quantity;

      itemEntity.totalPriceWithTax = itemEntity.quantity.multiply(itemEntity.priceWithTax);
      itemEntity.saveInTransaction();
    }

    List<TableItemEntity> itemEntityList = TableItemEntity.listByTable(table.entityId);

    // After billing, the partialQuantity of every table item is reset to zero.
    for (TableItemEntity entity : itemEntityList) {
      entity.partialQuantity = Money.ZERO;
      entity.saveInTransaction();
    }

    table.saveRelationInTransaction(invoice.entityId);

    // Totals are calculated only after the items and the table relation are stored.
    PolicyFactory.createCalculator().calculate(invoice, true);

    return invoice;
  }

  /**
   * When removed is true, the whole line is dropped and the entry's discount is zeroed. Otherwise
   * one unit is subtracted, and the line goes once its quantity is zero or less.
   */
  public void removeOrder(ItemRemovedEvent event) {
    LineItem item = event.item;

    TableEntry entry = item.taxRate;

    if (event.removed) {
      this.orders.remove(item);
      entry.setDiscount(Money.ZERO);
    }
    else {

      entry.subtractDiscount(Money.ONE);

      if (event.item.quantity.isLessThanOrEqual(Money.ZERO) || event.item.quantity.equals(Money.ZERO)) {
        this.orders.remove(event.item);
      }
      adapter.g();
    }
    adapter.g();
    org.greenrobot.eventbus.EventBus.getDefault().post(new TableChangedEvent(Money.ONE));
  }
}
