/*
 * Maps one order line stored in tRA_OrderItem to a syncable record holding a product snapshot,
 * prices, taxes and delivered amounts. fromProduct creates a new line from a Product, copying its
 * prices and joining its tax group's factors. readFields and writeFields are the shared mapping
 * for cursor, Bundle and JSON, and the JSON path omits the id and sync status. Delivery moves
 * through quantityDelivered and the in-memory pendingDelivered, while writes go through
 * updateSyncStatus, which stamps a sync state on the whole row.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import error.AppException;
import app.money.Money;
import app.money.PolicyFactory;
import app.util.FormatUtil;
import app.util.ParamContainer;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemEntity extends SyncableEntity<OrderItemEntity> implements SyncDocument {

    public String orderItemUid;
    public Long orderId;
    public Long productId;
    public Long taxGroupId;
    public String productName;
    public String productUpcCode;
    /**
     * Ordered amount. Like the other Money fields it starts at zero, so arithmetic and comparisons
     * work on a fresh line before any read.
     */
    public Money quantity = new Money(0);
    public Money quantityDelivered = new Money(0);
    public Money originalPrice = new Money(0);
    public Money originalPriceFee = new Money(0);
    public Money originalPriceWithTax = new Money(0);
    public Money originalPriceCommission = new Money(0);
    public Money price = new Money(0);
    public Money priceWithTax = new Money(0);
    public Money totalPriceWithTax = new Money(0);
    public Money discountFactor = new Money(0);
    public Date deliveryTime;
    /**
     * Built by fromProduct from the tax group's factors, each formatted with
     * FormatUtil.rateFormat. It stays null when the product has no tax group and is empty when the
     * group has no taxes.
     */
    public String taxFactor; //Delimiter ","
    public String measureRef;
    /**
     * Copied from the product's anPrice and kept under the anPrice key, separate from
     * originalPrice.
     */
    public Money basePrice = new Money(0);
    public String note;
    /**
     * Neither readFields nor writeFields touches this field, and equals and hashCode leave it out,
     * so it exists only in memory until commitPending adds it to quantityDelivered.
     */
    public Money pendingDelivered = new Money(0);

    /**
     * Find by id.
     * @param id the id
     * @return the order item
     */
    public static OrderItemEntity findById(final long id) {
        return findById("tRA_OrderItem", "order_item_id", OrderItemEntity.class, id);
    }

    /**
     * Each getter gets the field's current value, the key and a flag, and getDecimal yields the
     * Money amounts. The flag is true for the product name, UPC code, commission, delivery time,
     * tax factor, measure, base price and note. readId and readSyncStatus let JSON input leave the
     * local id and sync state untouched.
     */
    private void readFields(ParamContainer paramContainer, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId) {
            this.entityId = paramContainer.getLong(this.entityId, "order_item_id", false);
        }
        this.orderItemUid = paramContainer.getString(this.orderItemUid, "order_item_uid", false);
        this.orderId = paramContainer.getLong(this.orderId, "order_id", false);
        this.productId = paramContainer.getLong(this.productId, "product_id", false);
        this.taxGroupId = paramContainer.getLong(this.taxGroupId, "tax_group_id", false);
        this.productName = paramContainer.getString(this.productName, "product_name", true);
        this.productUpcCode = paramContainer.getString(this.productUpcCode, "product_upc_code", true);
        this.quantity = paramContainer.getDecimal(this.quantity, "quantity", false);
        this.quantityDelivered = paramContainer.getDecimal(this.quantityDelivered, "quantity_delivered", false);
        this.originalPrice = paramContainer.getDecimal(this.originalPrice, "original_price", false);
        this.originalPriceFee = paramContainer.getDecimal(this.originalPriceFee, "original_price_fee", false);
        this.originalPriceWithTax = paramContainer.getDecimal(this.originalPriceWithTax, "original_price_with_tax", false);
        this.originalPriceCommission = paramContainer.getDecimal(this.originalPriceCommission, "original_price_commission", true);
        this.price = paramContainer.getDecimal(this.price, "price", false);
        this.priceWithTax = paramContainer.getDecimal(this.priceWithTax, "price_with_tax", false);
        this.totalPriceWithTax = paramContainer.getDecimal(this.totalPriceWithTax, "total_price_with_tax", false);
        this.discountFactor = paramContainer.getDecimal(this.discountFactor, "discount_factor", false);
        this.deliveryTime = paramContainer.getDate(this.deliveryTime, "delivery_uts", true);
        this.taxFactor = paramContainer.getString(this.taxFactor, "tax_factor", true);
        this.measureRef = paramContainer.getString(this.measureRef, "measure_ref", true);
        this.basePrice = paramContainer.getDecimal(this.basePrice, "anPrice", true);
        this.note = paramContainer.getString(this.note, "acNote", true);
        if (readSyncStatus) {
            this.syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
        }
    }

    /**
     * Builds an unsaved line with no entityId, orderId or quantity set, so the caller must attach
     * it to an order and set the amount before saving. price and priceWithTax start equal to the
     * product's original values, and discountFactor starts at zero.
     */
    public static OrderItemEntity fromProduct(Product product) {
        OrderItemEntity orderItem = new OrderItemEntity();
        orderItem.orderItemUid = FormatUtil.newUid();
        orderItem.originalPrice = product.price;
        orderItem.originalPriceFee = product.priceFee;
        orderItem.originalPriceWithTax = product.priceWithTax;
        orderItem.originalPriceCommission = product.priceCommission;
        orderItem.price = orderItem.originalPrice;
        orderItem.priceWithTax = orderItem.originalPriceWithTax;
        orderItem.productId = product.entityId;
        orderItem.productName = product.name;
        orderItem.taxGroupId = product.taxGroupId;
        orderItem.basePrice = product.anPrice;
        // A comma goes in only when the string already has content, so taxes with factors A and B
        // give "A,B" with no leading comma.
        if (orderItem.taxGroupId != null)  {
            orderItem.taxFactor = "";
            for (Tax tax: Tax.findByTaxGroup(orderItem.taxGroupId)) {
                if (orderItem.taxFactor.length() > 0) {
                    orderItem.taxFactor += ",";
                }
                orderItem.taxFactor += FormatUtil.rateFormat.format(tax.factor);
            }
        }
        // The measure found by the product's measureId is dereferenced directly, and only its ref
        // is kept.
        orderItem.measureRef = Measure.findById(product.measureId).ref;
        orderItem.discountFactor = Money.ZERO;
        orderItem.note = product.note;
        return orderItem;
    }

    /**
     * Find by sync status.
     *
     * @param state the state
     * @return the array list
     */
    public static ArrayList<OrderItemEntity> findBySyncStatus(SyncStatus state) {
        // The status is matched in the code form that updateSyncStatus writes.
        return queryList("tRA_OrderItem", "order_item_id", OrderItemEntity.class,
                "SELECT * FROM tRA_OrderItem WHERE sync_status = ?", new String[] {FormatUtil.toSyncCode(state)});
    }

    /**
     * Returns all lines whose order_id equals the given order id, in the order the query returns
     * them.
     */
    public static ArrayList<OrderItemEntity> findByOrderId(long orderId) {
        String orderIdStr = String.valueOf(orderId);
        return queryList("tRA_OrderItem", "order_item_id", OrderItemEntity.class,
                "SELECT * FROM tRA_OrderItem WHERE order_id = " + orderIdStr, null);
    }

    /**
     * Mirror of readFields with the same keys, and pendingDelivered is absent from both. A new
     * column must be added to both methods, and to equals and hashCode if it should count.
     */
    private ParamContainer writeFields(ParamContainer paramContainer, boolean writeId, boolean writeSyncStatus)
            throws JSONException {
        if (writeId) {
            paramContainer.putValue("order_item_id", this.entityId);
        }
        paramContainer.putValue("order_item_uid", this.orderItemUid);
        paramContainer.putValue("order_id", this.orderId);
        paramContainer.putValue("product_id", this.productId);
        paramContainer.putValue("tax_group_id", this.taxGroupId);
        paramContainer.putValue("product_name", this.productName);
        paramContainer.putValue("product_upc_code", this.productUpcCode);
        paramContainer.putValue("quantity", this.quantity);
        paramContainer.putValue("quantity_delivered", this.quantityDelivered);
        paramContainer.putValue("original_price", this.originalPrice);
        paramContainer.putValue("original_price_fee", this.originalPriceFee);
        paramContainer.putValue("original_price_with_tax", this.originalPriceWithTax);
        paramContainer.putValue("original_price_commission", this.originalPriceCommission);
        paramContainer.putValue("price", this.price);
        paramContainer.putValue("price_with_tax", this.priceWithTax);
        paramContainer.putValue("total_price_with_tax", this.totalPriceWithTax);
        paramContainer.putValue("discount_factor", this.discountFactor);
        paramContainer.putValue("delivery_uts", this.deliveryTime);
        paramContainer.putValue("tax_factor", this.taxFactor);
        paramContainer.putValue("measure_ref", this.measureRef);
        paramContainer.putValue("anPrice", this.basePrice);
        paramContainer.putValue("acNote", this.note);
        if (writeSyncStatus) {
            paramContainer.putValue("sync_status", this.syncStatus);
        }
        return paramContainer;
    }

    @Override
    public void markReady() {
        updateSyncStatus(SyncStatus.READY);
    }

    /**
     * Hard-deletes every link row that refers to this item first and then the item itself, so no
     * link is left pointing at a removed row. Relies on entityId being set.
     */
    public void deleteCascade() {
        // Delete links
        ArrayList<OrderItemLinkEntity> orderItemLinks = OrderItemLinkEntity.findByOrderItemId(this.entityId);
        if (orderItemLinks != null && orderItemLinks.size() > 0) {
            for (final OrderItemLinkEntity orderItemLink: orderItemLinks) {
                orderItemLink.hardDelete();
            }
        }
        hardDelete();
    }

    /**
     * Deletes the row, then reloads the owning order, removes this item from the order's item list
     * and recalculates the order. The list lookup uses equals, which compares every stored field,
     * so this object must match the item as loaded from the database.
     */
    public void removeFromOrder() {
        deleteRow("tRA_OrderItem", "order_item_id");
        Order order = Order.findById(orderId);
        int index = order.getItems().indexOf(this);
        order.getItems().remove(index);
        PolicyFactory.createCalculator().recalculate(order, true);
    }

    public void resetDelivery() {
        // Marks the line as delivered in full, e.g. quantity 4 gives delivered 4 and
        // isFullyDelivered true, and drops any pending amount before saving.
        quantityDelivered = new Money(quantity);
        pendingDelivered = new Money(0);
        saveInTransaction();
    }

    public void commitPending() {
        // Adds the pending amount to the delivered amount and clears it, e.g. delivered 2 with
        // pending 3 becomes 5 and 0. Unlike recalculateDelivered, no cap at quantity is applied
        // here.
        quantityDelivered = quantityDelivered.add(pendingDelivered);
        pendingDelivered = new Money(0);
        saveInTransaction();
    }

    public Money getTotalWithTax() {
        return Money.ONE_HUNDRED.multiply(discountFactor);
    }

    public boolean isFullyDelivered() {
        // True once the delivered amount reaches or passes the ordered amount, so a line with
        // quantity 0 counts as fully delivered.
        return quantityDelivered.greaterThanOrEqual(quantity);
    }

    public boolean isPartiallyDelivered() {
        // True only strictly between nothing and all: for quantity 5, delivered 2 gives true,
        // while delivered 0 or 5 gives false.
        return !quantityDelivered.equalTo(0) && !quantityDelivered.greaterThanOrEqual(quantity);
    }

    public void recalculateDelivered() {
        // Rebuilds quantityDelivered from scratch. It sums the quantity of the move item each link
        // points to through invoiceItemId, caps the total at the ordered amount and saves with
        // READY. For example, quantity 5 with linked move items of 3 and 4 sums to 7 and is stored
        // as 5; with no links the result is 0. Each linked move item must exist, because its
        // quantity is read directly.
        ArrayList<OrderItemLinkEntity> orderItemLinks = OrderItemLinkEntity.findByOrderItemId(this.entityId);
        Money totalDelivered = Money.ZERO;
        if (orderItemLinks != null && orderItemLinks.size() > 0) {
            for (OrderItemLinkEntity orderItemLink: orderItemLinks) {
                MoveItemEntity moveItem = MoveItemEntity.findById(orderItemLink.invoiceItemId);
                totalDelivered = totalDelivered.add(moveItem.quantity);
            }
        }
        quantityDelivered = totalDelivered.greaterThan(quantity) ? quantity : totalDelivered;
        updateSyncStatus(SyncStatus.READY);
    }

    /**
     * Update sync status.
     *
     * @param syncStatus the sync status
     */
    public void updateSyncStatus(SyncStatus syncStatus) {
        // Fills ContentValues through putToValues and, when a status is given, swaps in its code
        // under sync_status before saveRow writes the row keyed by order_item_id. Passing null
        // leaves the sync value as putToValues wrote it.
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.toSyncCode(syncStatus));
        }
        saveRow("tRA_OrderItem", "order_item_id", values);
    }

    @Override
    public OrderItemEntity findByUid(String documentUid) {
        // Required by SyncDocument: it looks up the stored row by order_item_uid and ignores this
        // object's own fields.
        OrderItemEntity item = Entity.queryFirst("tRA_OrderItem", "order_item_id", OrderItemEntity.class,
                "SELECT * FROM tRA_OrderItem WHERE order_item_uid = ?", new String[] {documentUid});
        return item;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // Writes neither the id nor the sync status, and a JSONException becomes an
            // AppException with the cloud-save message.
            ParamContainer paramContainer = new ParamContainer(new JSONObject());
            return writeFields(paramContainer, false, false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            // Reads without the id and sync status, so both keep their current values. A failure
            // is rewrapped with the cloud-load message.
            ParamContainer paramContainer = new ParamContainer(json);
            readFields(paramContainer, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void save() {
        // Stamps SENT, while markReady and recalculateDelivered stamp READY.
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteRecord("tRA_OrderItem", "order_item_id");
    }

    @Override
    public boolean equals(Object obj) {
        // Exact-class, super.equals and field-by-field comparison, with nulls counted equal;
        // pendingDelivered is not compared, so two lines that differ only in pending amount are
        // equal.
        if (this == obj) return true;
        if (obj == null || OrderItemEntity.class != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        OrderItemEntity that = (OrderItemEntity) obj;

        if (orderItemUid != null ? !orderItemUid.equals(that.orderItemUid) : that.orderItemUid != null) {
            return false;
        }
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) {
            return false;
        }
        if (productId != null ? !productId.equals(that.productId) : that.productId != null) {
            return false;
        }
        if (taxGroupId != null ? !taxGroupId.equals(that.taxGroupId) : that.taxGroupId != null) {
            return false;
        }
        if (productName != null ? !productName.equals(that.productName) : that.productName != null) {
            return false;
        }
        if (productUpcCode != null ? !productUpcCode.equals(that.productUpcCode) : that.productUpcCode != null) {
            return false;
        }
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null) {
            return false;
        }
        if (quantityDelivered != null ? !quantityDelivered.equals(that.quantityDelivered) : that.quantityDelivered !=
                null) {
            return false;
        }
        if (originalPrice != null ? !originalPrice.equals(that.originalPrice) : that.originalPrice != null) {
            return false;
        }
        if (originalPriceFee != null ? !originalPriceFee.equals(that.originalPriceFee) : that.originalPriceFee != null) {
            return false;
        }
        if (originalPriceWithTax != null ? !originalPriceWithTax.equals(that.originalPriceWithTax) :
                that.originalPriceWithTax != null) {
            return false;
        }
        if (originalPriceCommission != null ? !originalPriceCommission.equals(that.originalPriceCommission) :
                that.originalPriceCommission != null) {
            return false;
        }
        if (price != null ? !price.equals(that.price) : that.price != null) {
            return false;
        }
        if (priceWithTax != null ? !priceWithTax.equals(that.priceWithTax) : that.priceWithTax != null) {
            return false;
        }
        if (totalPriceWithTax != null ? !totalPriceWithTax.equals(that.totalPriceWithTax) : that.totalPriceWithTax !=
                null) {
            return false;
        }
        if (discountFactor != null ? !discountFactor.equals(that.discountFactor) : that.discountFactor != null) {
            return false;
        }
        if (deliveryTime != null ? !deliveryTime.equals(that.deliveryTime) : that.deliveryTime != null) {
            return false;
        }
        if (taxFactor != null ? !taxFactor.equals(that.taxFactor) : that.taxFactor != null) {
            return false;
        }
        if (measureRef != null ? !measureRef.equals(that.measureRef) : that.measureRef != null) {
            return false;
        }
        if (basePrice != null ? !basePrice.equals(that.basePrice) : that.basePrice != null) {
            return false;
        }
        return !(note != null ? !note.equals(that.note) : that.note != null);
    }

    @Override
    public int hashCode() {
        // The same 31-multiplier fold over the fields equals uses, so equal lines hash alike.
        int result = super.hashCode();
        result = 31 * result + (orderItemUid != null ? orderItemUid.hashCode() : 0);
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
        result = 31 * result + (basePrice != null ? basePrice.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }

    @Override
    public void hardDelete() {
        deleteRow("tRA_OrderItem", "order_item_id");
    }

    @Override
    public void fromBundle(Bundle bundle, boolean readId) {
        // Always reads the sync status and reads the id only when asked. An AppException is only
        // logged, so fields after the failing key keep their earlier values.
        try {
            ParamContainer paramContainer = new ParamContainer(bundle);
            readFields(paramContainer, readId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("OrderItem", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // Reads id and sync status too. A read failure is logged rather than thrown, which can
        // leave a partly filled line.
        ParamContainer paramContainer = new ParamContainer(cursor);
        try {
            readFields(paramContainer, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("OrderItem", e.getMessage(), e);
        }
    }

    @Override
    protected void writeInto(ParamContainer paramContainer, boolean writeId, boolean writeSyncStatus) {
        try {
            // Passes both flags through unchanged; a JSONException is logged and not reported to
            // the caller.
            writeFields(paramContainer, writeId, writeSyncStatus);
        } catch (JSONException e) {
            Log.debugWithThrowable("OrderItem", e.getMessage(), e);
        }
    }
}
