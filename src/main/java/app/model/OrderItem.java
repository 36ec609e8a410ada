/*
 * Represents one line of an order, stored as a row of tRA_OrderItem and exchanged as JSON for
 * synchronisation. readFields and fillMapper hold the one column-key mapping that every load path
 * (cursor, Bundle, JSON) and every write path (container, JSON) goes through, so a new column must
 * be added to both. New items come from a product via fromDraft, which copies its prices and
 * builds a tax-factor string. Delivery is tracked by comparing quantityDelivered with quantity,
 * updated either from linked invoice items or from the pending quantityAdded. Writes go through
 * saveWithStatus, which stamps READY on a local save and SENT on sync.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.BillingFactory;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rowId, syncStatus and the row helpers called unqualified here (deleteRow, deleteRecord,
 * upsertRow, toContainer, saveInTransaction) are inherited; Entity2 supplies the uid lookup, JSON
 * and sync hooks overridden below.
 */
public class OrderItem extends SyncableEntity implements Entity2 {
    public Long orderId;
    public Long productId;
    public Long taxGroupId;
    public String productName;
    public String productUpcCode;
    public String itemUid;

    /**
     * Money fields start at zero, so the delivery checks and additions below work on a fresh
     * instance before anything is loaded.
     */
    public Money quantity = new Money(0);

    // total quantity delivered in moves
    public Money quantityDelivered = new Money(0);

    /**
     * Filled from the product in fromDraft; price and priceWithTax start equal to these but are
     * stored as separate columns.
     */
    public Money originalPrice = new Money(0);
    public Money originalPriceFee = new Money(0);
    public Money originalPriceWithTax = new Money(0);
    public Money originalPriceCommission = new Money(0);

    public Money price = new Money(0);

    public Money priceWithTax = new Money(0);

    public Money totalPriceWithTax = new Money(0);

    /**
     * Set to zero by fromDraft; getDiscountedPrice scales it by 100.
     */
    public Money discountFactor = new Money(0);

    public Money anPrice = new Money(0);

    public Date deliveryTime;
    /**
     * Comma-separated list of formatted tax percentages built in fromDraft; null when the item has
     * no tax group.
     */
    public String taxFactor;
    public String measureRef;
    public String note;
    /**
     * Not among the keys mapped by readFields or fillMapper, so it is never loaded from a cursor,
     * Bundle or JSON, nor written through them; addPendingQuantity folds it into
     * quantityDelivered.
     */
    public Money quantityAdded = new Money(0);

    public static OrderItem findById(long id) {
        return Entity.findById("tRA_OrderItem", "order_item_id", OrderItem.class, id);
    }

    /**
     * Each getter gets the field's current value, the column key and a flag, so one method serves
     * cursor, Bundle and JSON sources. setId is false for JSON so the local rowId is kept; setSync
     * is true only for cursor and Bundle loads.
     */
    private void readFields(final ContainerUtil accessor, boolean setId, boolean setSync) throws AppException {
        if (setId) rowId = accessor.getLong(rowId, "order_item_id", false);
        itemUid = accessor.getString(itemUid, "order_item_uid", false);
        orderId = accessor.getLong(orderId, "order_id", false);
        productId = accessor.getLong(productId, "product_id", false);
        taxGroupId = accessor.getLong(taxGroupId, "tax_group_id", false);
        productName = accessor.getString(productName, "product_name", true);
        productUpcCode = accessor.getString(productUpcCode, "product_upc_code", true);
        quantity = accessor.getBDecimal(quantity, "quantity", false);
        quantityDelivered = accessor.getBDecimal(quantityDelivered, "quantity_delivered", false);
        originalPrice = accessor.getBDecimal(originalPrice, "original_price", false);
        originalPriceFee = accessor.getBDecimal(originalPriceFee, "original_price_fee", false);
        originalPriceWithTax = accessor.getBDecimal(originalPriceWithTax, "original_price_with_tax", false);
        originalPriceCommission = accessor.getBDecimal(originalPriceCommission, "original_price_commission", true);
        price = accessor.getBDecimal(price, "price", false);
        priceWithTax = accessor.getBDecimal(priceWithTax, "price_with_tax", false);
        totalPriceWithTax = accessor.getBDecimal(totalPriceWithTax, "total_price_with_tax", false);
        discountFactor = accessor.getBDecimal(discountFactor, "discount_factor", false);
        deliveryTime = accessor.getDate(deliveryTime, "delivery_uts", true);
        taxFactor = accessor.getString(taxFactor, "tax_factor", true);
        measureRef = accessor.getString(measureRef, "measure_ref", true);
        anPrice = accessor.getBDecimal(anPrice, "anPrice", true);
        note = accessor.getString(note, "acNote", true);
        if (setSync) {
            // read syncStatus
            syncStatus = SyncStatus.fromString(accessor.getString(null, "sync_status", false));
        }
    }


    /**
     * Builds an unsaved item with a fresh uid; orderId stays null and quantity stays zero, so the
     * caller sets them before saving.
     */
    public static OrderItem fromDraft(Product draft) {
        OrderItem orderItem = new OrderItem();
        orderItem.itemUid = Format.getNewUid();


        orderItem.originalPrice = draft.price;
        orderItem.originalPriceFee = draft.priceFee;
        orderItem.originalPriceWithTax = draft.priceWithTax;
        orderItem.originalPriceCommission = draft.priceCommission;
        // No discount is applied at creation: the selling prices equal the product prices and
        // discountFactor is set to zero below.
        orderItem.price = orderItem.originalPrice;
        orderItem.priceWithTax = orderItem.originalPriceWithTax;
        orderItem.productId = draft.rowId;
        orderItem.productName = draft.productName;
        orderItem.taxGroupId = draft.taxGroupId;
        orderItem.anPrice = draft.anPrice;
        // Without a tax group taxFactor stays null; with a group that has no tax entities it ends
        // as an empty string.
        if (orderItem.taxGroupId != null) {
            orderItem.taxFactor = "";
            ArrayList<TaxEntity> taxEntities = TaxEntity.findByTaxGroup(orderItem.taxGroupId);
            for (TaxEntity taxEntity : taxEntities) {
                // A comma goes before every entry except the first, so two tax entities give "a,b"
                // with no leading or trailing comma.
                if (orderItem.taxFactor.length() > 0) {
                    orderItem.taxFactor += ",";
                }
                orderItem.taxFactor += Format.PERCENTAGE_REDUCED.format(taxEntity.factor);
            }
        }
        // The draft's measureId must resolve to a MeasureUnit, since the result is dereferenced
        // directly.
        orderItem.measureRef = MeasureUnit.findById(draft.measureId).measureRef;
        orderItem.discountFactor = Money.ZERO;
        orderItem.note = draft.productNote;
        return orderItem;
    }

    public static ArrayList<OrderItem> findBySyncStatus(SyncStatus status) {
        // The status is bound in the same text form that saveWithStatus writes through
        // Format.sqlEnum.
        String[] args = new String[]{Format.sqlEnum(status)};
        return Entity.queryList("tRA_OrderItem", "order_item_id", OrderItem.class,
                "SELECT * FROM tRA_OrderItem WHERE sync_status = ?", args);
    }

    public static ArrayList<OrderItem> findByOrderId(long orderId) {
        String[] args = new String[]{String.valueOf(orderId)};
        // The numeric id is formatted into the SQL text, so no bind arguments are passed.
        return Entity.queryList("tRA_OrderItem", "order_item_id", OrderItem.class,
                "SELECT * FROM tRA_OrderItem WHERE order_id = " + args[0], null);
    }

    /**
     * Mirror of readFields; keys must match exactly for a save-then-load round trip. toJson passes
     * setId false, so JSON never carries order_item_id.
     */
    private ContainerUtil fillMapper(ContainerUtil mapper, boolean setId, boolean setSync) throws JSONException {
        if (setId) mapper.put("order_item_id", rowId);
        mapper.put("order_item_uid", itemUid);
        mapper.put("order_id", orderId);
        mapper.put("product_id", productId);
        mapper.put("tax_group_id", taxGroupId);
        mapper.put("product_name", productName);
        mapper.put("product_upc_code", productUpcCode);
        mapper.put("quantity", quantity);
        mapper.put("quantity_delivered", quantityDelivered);
        mapper.put("original_price", originalPrice);
        mapper.put("original_price_fee", originalPriceFee);
        mapper.put("original_price_with_tax", originalPriceWithTax);
        mapper.put("original_price_commission", originalPriceCommission);
        mapper.put("price", price);
        mapper.put("price_with_tax", priceWithTax);
        mapper.put("total_price_with_tax", totalPriceWithTax);
        mapper.put("discount_factor", discountFactor);
        mapper.put("delivery_uts", deliveryTime);
        mapper.put("tax_factor", taxFactor);
        mapper.put("measure_ref", measureRef);
        mapper.put("anPrice", anPrice);
        mapper.put("acNote", note);
        if (setSync) {
            // put syncStatus
            mapper.put("sync_status", syncStatus);
        }
        return mapper;
    }

    public void deleteCascade() {
        // Link rows are deleted first, then the item row; a null or empty list skips straight to
        // delete().
        ArrayList<OrderItemLink> orderItemLinks = OrderItemLink.findByOrderItemId(this.rowId);
        if (orderItemLinks != null && orderItemLinks.size() > 0) {
            for (OrderItemLink itemLink : orderItemLinks) {
                itemLink.delete();
            }
        }
        delete();
    }

    public void removeFromOrder() {
        // Removes the stored row, then the same item from the item list of the order loaded by
        // orderId, then notifies the billing strategy with that order.
        deleteRow("tRA_OrderItem", "order_item_id");
        // delete also from memory
        Order order = Order.findById(this.orderId);
        // indexOf relies on equals below, which compares every mapped field, so this instance must
        // match the order's copy field by field.
        int index = order.getItems().indexOf(this);
        order.getItems().remove(index);
        BillingFactory.createBillingStrategy().onPrinted(order, true);
    }

    public void resetQuantity() {
        // A new Money copy is made so the two fields do not share one object; e.g. quantity 5
        // gives quantityDelivered 5 and isDelivered true.
        this.quantityDelivered = new Money(this.quantity);
        this.quantityAdded = new Money(0);
        saveInTransaction();
    }

    public void addPendingQuantity() {
        // e.g. delivered 2 plus pending 3 gives delivered 5 and pending 0; unlike
        // updateQuantityDelivered, no cap at quantity is applied here.
        this.quantityDelivered = this.quantityDelivered.add(this.quantityAdded);
        this.quantityAdded = new Money(0);
        saveInTransaction();
    }

    @Override
    public OrderItem get(String uid) {
        // Looks up by order_item_uid, the identifier sent in JSON, rather than by the local rowId.
        String[] uuids = new String[]{uid};
        return Entity.queryFirst("tRA_OrderItem", "order_item_id", OrderItem.class,
                "SELECT * FROM tRA_OrderItem WHERE order_item_uid = ?", uuids);
    }

    /**
     * Returns discountFactor scaled by 100 with no price involved; e.g. a factor of 0.15 gives 15.
     */
    public Money getDiscountedPrice() {
        return Money.ONE_HUNDRED.multiply(this.discountFactor);
    }

    /**
     * Only exact equality counts, so a delivered amount above the ordered amount returns false.
     */
    public boolean isDelivered() {
        return this.quantityDelivered.equalTo(this.quantity);
    }

    public boolean hasPartialDelivery() {
        // e.g. with quantity 5: delivered 2 gives true, 0 gives false, 5 gives false, and 6 gives
        // true.
        return !this.quantityDelivered.equalTo(0) && !this.quantityDelivered.equalTo(this.quantity);
    }

    public void updateQuantityDelivered() {
        // Recomputes delivery from scratch as the sum of the quantities of all linked invoice
        // items; with no links the result is zero.
        ArrayList<OrderItemLink> orderItemLinks = OrderItemLink.findByOrderItemId(this.rowId);
        Money qty = Money.ZERO;
        if (orderItemLinks != null && orderItemLinks.size() > 0) {
            for (OrderItemLink itemLink : orderItemLinks) {
                // Each link must carry an invoice item id that resolves to an existing
                // InvoiceItem, since both are dereferenced directly.
                qty = qty.add(InvoiceItem.findById(itemLink.invoiceItemId.longValue()).quantity);
            }
        }
        // Capped at the ordered quantity; e.g. linked items of 3 and 4 against quantity 5 store 5.
        this.quantityDelivered = qty.greaterThan(this.quantity) ? this.quantity : qty;
        saveWithStatus(SyncStatus.READY);
    }

    public void saveWithStatus(SyncStatus newStatus) {
        ContentValues container = new ContentValues();
        // toContainer writes the fields without the row id; a non-null newStatus then replaces the
        // sync_status column in the container only, leaving the syncStatus field unchanged. A null
        // newStatus keeps the status toContainer wrote.
        toContainer(container, false);
        if (newStatus != null) {
            container.remove("syncStatus");
            container.put("sync_status", Format.sqlEnum(newStatus));
        }
        upsertRow("tRA_OrderItem", "order_item_id", container);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            return fillMapper(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.errJsonSerialize, e);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws AppException {
        try {
            readFields(new ContainerUtil(jsonObject), false, false);
        } catch (AppException ae) {
            throw new AppException(R.string.errEntityFromJson, ae, ae.getMessage());
        }
    }

    @Override
    public void sync() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_OrderItem", "order_item_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OrderItem orderItem = (OrderItem) o;

        if (itemUid != null ? !itemUid.equals(orderItem.itemUid) : orderItem.itemUid != null)
            return false;
        if (orderId != null ? !orderId.equals(orderItem.orderId) : orderItem.orderId != null)
            return false;
        if (productId != null ? !productId.equals(orderItem.productId) : orderItem.productId != null)
            return false;
        if (taxGroupId != null ? !taxGroupId.equals(orderItem.taxGroupId) : orderItem.taxGroupId != null)
            return false;
        if (productName != null ? !productName.equals(orderItem.productName) : orderItem.productName != null)
            return false;
        if (productUpcCode != null ? !productUpcCode.equals(orderItem.productUpcCode) : orderItem.productUpcCode != null)
            return false;
        if (quantity != null ? !quantity.equals(orderItem.quantity) : orderItem.quantity != null)
            return false;
        if (quantityDelivered != null ? !quantityDelivered.equals(orderItem.quantityDelivered) : orderItem.quantityDelivered != null)
            return false;
        if (originalPrice != null ? !originalPrice.equals(orderItem.originalPrice) : orderItem.originalPrice != null)
            return false;
        if (originalPriceFee != null ? !originalPriceFee.equals(orderItem.originalPriceFee) : orderItem.originalPriceFee != null)
            return false;
        if (originalPriceWithTax != null ? !originalPriceWithTax.equals(orderItem.originalPriceWithTax) : orderItem.originalPriceWithTax != null)
            return false;
        if (originalPriceCommission != null ? !originalPriceCommission.equals(orderItem.originalPriceCommission) : orderItem.originalPriceCommission != null)
            return false;
        if (price != null ? !price.equals(orderItem.price) : orderItem.price != null) return false;
        if (priceWithTax != null ? !priceWithTax.equals(orderItem.priceWithTax) : orderItem.priceWithTax != null)
            return false;
        if (totalPriceWithTax != null ? !totalPriceWithTax.equals(orderItem.totalPriceWithTax) : orderItem.totalPriceWithTax != null)
            return false;
        if (discountFactor != null ? !discountFactor.equals(orderItem.discountFactor) : orderItem.discountFactor != null)
            return false;
        if (deliveryTime != null ? !deliveryTime.equals(orderItem.deliveryTime) : orderItem.deliveryTime != null)
            return false;
        if (taxFactor != null ? !taxFactor.equals(orderItem.taxFactor) : orderItem.taxFactor != null)
            return false;
        if (measureRef != null ? !measureRef.equals(orderItem.measureRef) : orderItem.measureRef != null)
            return false;
        if (anPrice != null ? !anPrice.equals(orderItem.anPrice) : orderItem.anPrice != null)
            return false;
        return note != null ? note.equals(orderItem.note) : orderItem.note == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (itemUid != null ? itemUid.hashCode() : 0);
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (taxGroupId != null ? taxGroupId.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (productUpcCode != null ? productUpcCode.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (quantityDelivered != null ? quantityDelivered.hashCode() : 0);
        result = 31 * result + (originalPrice != null ? originalPrice.hashCode() : 0);
        result = 31 * result + (originalPriceFee != null ? originalPriceFee.hashCode() : 0);
        result = 31 * result + (originalPriceWithTax != null ? originalPriceWithTax.hashCode() : 0);
        result = 31 * result + (originalPriceCommission != null ? originalPriceCommission.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (priceWithTax != null ? priceWithTax.hashCode() : 0);
        result = 31 * result + (totalPriceWithTax != null ? totalPriceWithTax.hashCode() : 0);
        result = 31 * result + (discountFactor != null ? discountFactor.hashCode() : 0);
        result = 31 * result + (deliveryTime != null ? deliveryTime.hashCode() : 0);
        result = 31 * result + (taxFactor != null ? taxFactor.hashCode() : 0);
        result = 31 * result + (measureRef != null ? measureRef.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_OrderItem", "order_item_id");
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean setId) {
        try {
            readFields(new ContainerUtil(bundle), setId, true);
        } catch (AppException ae) {
            Log.debugWithThrowable("OrderItem", ae.getMessage(), ae);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil mapper = new ContainerUtil(cursor);
        try {
            readFields(mapper, true, true);
        } catch (AppException ae) {
            Log.debugWithThrowable("OrderItem", ae.getMessage(), ae);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil mapper, boolean setId, boolean setSync) {
        try {
            // the sync status is always written
            fillMapper(mapper, setId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("OrderItem", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        saveWithStatus(SyncStatus.READY);
    }
}
