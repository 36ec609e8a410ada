/*
 * Maps an order line between a local SQLite table, Android cursors and bundles, and JSON exchanged
 * with the cloud, and keeps its delivery progress. All fields are read by loadData and written by
 * saveData, and these share one set of column keys, so every format round-trips through the same
 * code. Static helpers run queries by order, sync status or item ids. Delivery quantity is staged
 * in quantityToDeliver, then added by deliverPartial, or the whole item is delivered at once with
 * deliverAll. Stores from JSON are marked SENT and local saves READY, and the two delete paths
 * differ in whether linked rows or the parent order are touched.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem extends SyncableEntity implements IJsonifiable {

    public static final String LOG = "OrderItem";

    /**
     * Table name and key columns used in every query below; ID is the local numeric key and UID
     * the identifier shared with the cloud.
     */
    public static final String TABLE = "tRA_OrderItem";
    public static final String ID = "order_item_id";
    public static final String UID = "order_item_uid";

    public String order_item_uid;
    public Long order_id, product_id, tax_group_id;
    public String product_name, product_upc_code;
    /**
     * Quantities start at zero rather than null, so the delivery checks work on an item that has
     * not been loaded yet.
     */
    public BDecimal quantity = new BDecimal(0), quantity_delivered = new BDecimal(0);
    public BDecimal original_price = new BDecimal(0), original_price_fee = new BDecimal(0), original_price_with_tax = new BDecimal(0), original_price_commission = new BDecimal(0);
    public BDecimal price = new BDecimal(0), price_with_tax = new BDecimal(0), total_price_with_tax = new BDecimal(0);
    public BDecimal discount_factor = new BDecimal(0);
    public Date delivery_uts;
    /**
     * tax_factor holds the product's tax rates as one comma-joined string built in
     * orderItemFromProduct, not a number.
     */
    public String tax_factor, measure_ref;
    public BDecimal anPrice = new BDecimal(0);
    public String acNote;

    public static OrderItem get(long orderItemId) {
        return _get(TABLE, ID, OrderItem.class, orderItemId);
    }

    public static ArrayList<OrderItem> queryOrderItemsForOrder(long orderId) {
        // The order id is a long, so concatenating it yields only digits and no bind argument is
        // needed.
        String sql = "SELECT * FROM " + TABLE + " WHERE order_id = " + String.valueOf(orderId);
        return _queryAll(TABLE, ID, OrderItem.class, sql, null);
    }

    /**
     * Returns each parent order id once for the given item ids; a null or empty input returns an
     * empty list without touching the database.
     */
    public static ArrayList<Long> queryOrderIdsByOrderItemIds(ArrayList<Long> orderItemIds) {
        ArrayList<Long> orderIds = new ArrayList<>();
        if (orderItemIds == null || orderItemIds.isEmpty()) {
            return orderIds;
        }

        StringBuilder sql = new StringBuilder("SELECT DISTINCT order_id FROM " + TABLE);
        StringBuilder where = new StringBuilder();

        where.append(" order_item_id IN (");
        // Builds the id list with commas between entries, so ids 4, 7 and 9 give " order_item_id
        // IN (4,7,9)".
        for(int i = 0; i < orderItemIds.size(); i++) {
            if (i > 0) where.append(",");
            where.append(orderItemIds.get(i));
        }
        where.append(")");

        // The IN clause was always appended above, so the WHERE part is always added here.
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }

        DbSession dbSession = DbSession.getSession();

        Cursor cu = dbSession.soloDb().rawQuery(sql.toString(), null);

        // The finally block closes the cursor even if the column lookup throws.
        try {
            boolean hasData = cu.moveToFirst();
            while (hasData) {
                Long orderId = cu.getLong(cu.getColumnIndexOrThrow("order_id"));
                orderIds.add(orderId);
                hasData = cu.moveToNext();
            }
        } finally {
            cu.close();
        }

        return orderIds;
    }

    @SuppressWarnings("unused")
    public boolean isDelivered() {
        return quantity_delivered.same(quantity);
    }

    /**
     * True only when something was delivered but not exactly the ordered amount: with quantity 10,
     * delivered 4 gives true, while 0 or 10 give false.
     */
    public boolean isPartiallyDelivered() {
        return !quantity_delivered.same(0) && !quantity_delivered.same(quantity);
    }

    public BDecimal getDiscountPercentage() {
        // Turns the stored fraction into a percentage, so a factor of 0.15 gives 15.
        return BDecimal.HUNDRED.multiply(discount_factor);
    }

    /**
     * The row is deleted first; the item is then removed from the parent order's item list and the
     * order's totals are recalculated. indexOf finds this item through equals, which compares
     * every persisted field, so the listed instance must hold the same values.
     */
    public void deleteFromOrder() {
        _delete(TABLE, ID);
        Order order = Order.get(order_id);
        int deletedItemIdx = order.getOrderItems().indexOf(this);
        order.getOrderItems().remove(deletedItemIdx);
        BillingFactory.getBillingCalculations().recalculateOrder(order, true);
    }

    /**
     * Amount staged by the caller before deliverPartial. saveData does not write it, and both
     * deliver methods reset it to zero.
     */
    public BDecimal quantityToDeliver = new BDecimal(0);

    public void deliverAll() {
        // Marks the whole ordered quantity as delivered, drops any staged amount and commits at
        // once.
        quantity_delivered = new BDecimal(quantity);
        quantityToDeliver = new BDecimal(0);
        saveAndCommit();
    }

    public void deliverPartial() {
        // Adds the staged amount to what was already delivered, so 3 delivered plus 2 staged gives
        // 5, and then commits.
        quantity_delivered = quantity_delivered.add(quantityToDeliver);
        quantityToDeliver = new BDecimal(0);
        saveAndCommit();
    }

    /**
     * Rebuilds the delivered quantity from the invoice items linked to this item, not from the
     * staged amount. It saves as READY through save and not saveAndCommit.
     */
    public void recalculateDelivered() {
        ArrayList<OrderItemLink> links = OrderItemLink.queryByOrderItemId(id);
        BDecimal deliveredQty = BDecimal.ZERO;
        if (links != null && links.size() > 0) {
            for (OrderItemLink oil : links) {
                InvoiceItem invoiceItem = InvoiceItem.get(oil.invoice_item_id);
                deliveredQty = deliveredQty.add(invoiceItem.quantity);
            }
        }
        // Caps the sum at the ordered quantity: with quantity 10 and linked invoice quantities 6
        // and 7, the sum is 13 and 10 is stored.
        quantity_delivered = deliveredQty.above(quantity) ? quantity : deliveredQty;
        save(SyncStatus.READY);
    }

    /**
     * Builds an item that is not yet saved from a product, with a new uid. The original prices and
     * the current prices start out the same, quantity stays zero and the discount is zero.
     */
    public static OrderItem orderItemFromProduct(Product product) {
        OrderItem orderItem = new OrderItem();

        orderItem.order_item_uid = Format.getNewUid();
        orderItem.original_price = product.price;
        orderItem.original_price_fee = product.price_fee;
        orderItem.original_price_with_tax = product.price_with_tax;
        orderItem.original_price_commission = product.price_commission;
        orderItem.price = product.price;
        orderItem.price_with_tax = product.price_with_tax;
        orderItem.product_id = product.id;
        orderItem.product_name = product.name;
        orderItem.tax_group_id = product.tax_group_id;
        orderItem.anPrice = product.anPrice;

        // Without a tax group, tax_factor stays null. Otherwise each tax rate is formatted and
        // joined with commas, and the length check keeps a comma from leading the string.
        if (product.tax_group_id != null) {
            orderItem.tax_factor = "";
            for (Tax tax : Tax.queryByTaxGroupId(product.tax_group_id)) {
                if (orderItem.tax_factor.length() > 0) {
                    orderItem.tax_factor += ",";
                }
                orderItem.tax_factor += Format.PERCENTAGE_REDUCED.format(tax.factor);
            }
        }
        // A Measure row must exist for the product's measure_id, because its measure_ref is read
        // directly.
        orderItem.measure_ref = Measure.get(product.measure_id).measure_ref;
        orderItem.discount_factor = BDecimal.ZERO;
        orderItem.acNote = product.note;

        return orderItem;
    }

    /**
     * Fills every persisted field from a container over a cursor, bundle or JSON object. The keys
     * must stay the same as in saveData, or data would be lost on a round trip.
     */
    private void loadData(ContainerUtil cu, boolean incId, boolean incSync) throws PantheonError {

        // The local id is read only from cursors and bundles; loadFromJson passes false, so cloud
        // data never sets it.
        if (incId) {
            id = cu.getLong(id, "order_item_id", false);
        }

        order_item_uid = cu.getString(order_item_uid, "order_item_uid", false);
        order_id = cu.getLong(order_id, "order_id", false);

        product_id = cu.getLong(product_id, "product_id", false);
        tax_group_id = cu.getLong(tax_group_id, "tax_group_id", false);
        product_name = cu.getString(product_name, "product_name", true);
        product_upc_code = cu.getString(product_upc_code, "product_upc_code", true);
        quantity = cu.getBDecimal(quantity, "quantity", false);
        quantity_delivered = cu.getBDecimal(quantity_delivered, "quantity_delivered", false);

        original_price = cu.getBDecimal(original_price, "original_price", false);
        original_price_fee = cu.getBDecimal(original_price_fee, "original_price_fee", false);
        original_price_with_tax = cu.getBDecimal(original_price_with_tax, "original_price_with_tax", false);
        original_price_commission = cu.getBDecimal(original_price_commission, "original_price_commission", true);
        price = cu.getBDecimal(price, "price", false);
        price_with_tax = cu.getBDecimal(price_with_tax, "price_with_tax", false);
        total_price_with_tax = cu.getBDecimal(total_price_with_tax, "total_price_with_tax", false);
        discount_factor = cu.getBDecimal(discount_factor, "discount_factor", false);

        delivery_uts = cu.getDate(delivery_uts, "delivery_uts", true);
        tax_factor = cu.getString(tax_factor, "tax_factor", true);
        measure_ref = cu.getString(measure_ref, "measure_ref", true);
        anPrice = cu.getBDecimal(anPrice, "anPrice", true);
        acNote = cu.getString(acNote, "acNote", true);

        // Sync status is read only when incSync is set, and the stored code is turned back into
        // the enum with fromCode.
        if (incSync) {
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the same keys, in the same order, as loadData reads. A new column must be added to
     * both, and to equals and hashCode.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean incId, boolean incSync) throws JSONException {

        if (incId) {
            cu.put("order_item_id", id);
        }

        cu.put("order_item_uid", order_item_uid);
        cu.put("order_id", order_id);

        cu.put("product_id", product_id);
        cu.put("tax_group_id", tax_group_id);
        cu.put("product_name", product_name);
        cu.put("product_upc_code", product_upc_code);
        cu.put("quantity", quantity);
        cu.put("quantity_delivered", quantity_delivered);

        cu.put("original_price", original_price);
        cu.put("original_price_fee", original_price_fee);
        cu.put("original_price_with_tax", original_price_with_tax);
        cu.put("original_price_commission", original_price_commission);
        cu.put("price", price);
        cu.put("price_with_tax", price_with_tax);
        cu.put("total_price_with_tax", total_price_with_tax);
        cu.put("discount_factor", discount_factor);

        cu.put("delivery_uts", delivery_uts);
        cu.put("tax_factor", tax_factor);
        cu.put("measure_ref", measure_ref);
        cu.put("anPrice", anPrice);
        cu.put("acNote", acNote);

        if (incSync) {
            cu.put("sync_status", sync_status);
        }

        return cu;
    }

    /**
     * Load errors are wrapped with the cloud-load message, and the original message is passed
     * along as its argument.
     */
    @Override
    public void loadFromJson(JSONObject data) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(data);
            loadData(cu, false, false);
        } catch (PantheonError ex) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // Writes into a fresh JSONObject with neither the local id nor the sync status,
            // because putToJson passes false for both.
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            saveData(cu, false, false);
            return cu.getJsonObject();
        } catch (JSONException ex) {
            throw new PantheonError(R.string.error_cloud_entity_save, ex);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean incId, boolean incRef) {
        try {
            saveData(cu, incId, true);
        } catch (JSONException ex) {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public OrderItem get(String uid) {
        // Looks the item up by its uid, with the uid as a bind argument.
        String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] arg = new String[1];
        arg[0] = uid;
        return (OrderItem) _queryFirst(TABLE, ID, OrderItem.class, sql, arg);
    }

    public static ArrayList<OrderItem> queryBySyncStatus(SyncStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] arg = new String[1];
        // The enum goes through Format.sqlEnum, the same form save writes to the sync_status
        // column.
        arg[0] = Format.sqlEnum(syncStatus);
        return _queryAll(TABLE, ID, OrderItem.class, sql, arg);
    }

    @Override
    public void saveJson() {
        // Items stored through this path are saved as SENT, while a plain save marks them READY.
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * After putContentValues fills the values, a given status replaces the "syncStatus" entry with
     * a "sync_status" entry in SQL form. With null, what putContentValues wrote is kept.
     */
    public void save(SyncStatus status) {
        ContentValues cv = new ContentValues();
        this.putContentValues(cv, false);
        if (status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", Format.sqlEnum(status));
        }
        _save(TABLE, ID, cv);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Removes every OrderItemLink that points at this item before the item's own row. Unlike
     * deleteFromOrder, it leaves the parent order's totals alone.
     */
    public void deleteCascade() {
        ArrayList<OrderItemLink> links = OrderItemLink.queryByOrderItemId(id);
        if (links != null && links.size() > 0) {
            for (OrderItemLink link : links) {
                link.delete();
            }
        }
        delete();
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * Loads id and sync status from the cursor row. A load error is only logged, so the item may
     * end up loaded in part.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            loadData(cu, true, true);
        } catch (PantheonError ex) {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean include_id) {
        try {
            ContainerUtil cu = new ContainerUtil(bundle);
            loadData(cu, include_id, true);
        } catch (PantheonError ex) {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    /**
     * Compares the superclass state and then every persisted field, but not quantityToDeliver, so
     * a staged amount does not stop deleteFromOrder from finding the item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OrderItem orderItem = (OrderItem) o;

        if (order_item_uid != null ? !order_item_uid.equals(orderItem.order_item_uid) : orderItem.order_item_uid != null) return false;
        if (order_id != null ? !order_id.equals(orderItem.order_id) : orderItem.order_id != null) return false;
        if (product_id != null ? !product_id.equals(orderItem.product_id) : orderItem.product_id != null) return false;
        if (tax_group_id != null ? !tax_group_id.equals(orderItem.tax_group_id) : orderItem.tax_group_id != null) return false;
        if (product_name != null ? !product_name.equals(orderItem.product_name) : orderItem.product_name != null) return false;
        if (product_upc_code != null ? !product_upc_code.equals(orderItem.product_upc_code) : orderItem.product_upc_code != null) return false;
        if (quantity != null ? !quantity.equals(orderItem.quantity) : orderItem.quantity != null) return false;
        if (quantity_delivered != null ? !quantity_delivered.equals(orderItem.quantity_delivered) : orderItem.quantity_delivered != null) return false;
        if (original_price != null ? !original_price.equals(orderItem.original_price) : orderItem.original_price != null) return false;
        if (original_price_fee != null ? !original_price_fee.equals(orderItem.original_price_fee) : orderItem.original_price_fee != null) return false;
        if (original_price_with_tax != null ? !original_price_with_tax.equals(orderItem.original_price_with_tax) : orderItem.original_price_with_tax != null) return false;
        if (original_price_commission != null ? !original_price_commission.equals(orderItem.original_price_commission) : orderItem.original_price_commission != null) return false;
        if (price != null ? !price.equals(orderItem.price) : orderItem.price != null) return false;
        if (price_with_tax != null ? !price_with_tax.equals(orderItem.price_with_tax) : orderItem.price_with_tax != null) return false;
        if (total_price_with_tax != null ? !total_price_with_tax.equals(orderItem.total_price_with_tax) : orderItem.total_price_with_tax != null) return false;
        if (discount_factor != null ? !discount_factor.equals(orderItem.discount_factor) : orderItem.discount_factor != null) return false;
        if (delivery_uts != null ? !delivery_uts.equals(orderItem.delivery_uts) : orderItem.delivery_uts != null) return false;
        if (tax_factor != null ? !tax_factor.equals(orderItem.tax_factor) : orderItem.tax_factor != null) return false;
        if (measure_ref != null ? !measure_ref.equals(orderItem.measure_ref) : orderItem.measure_ref != null) return false;
        if (anPrice != null ? !anPrice.equals(orderItem.anPrice) : orderItem.anPrice != null) return false;

        return acNote != null ? acNote.equals(orderItem.acNote) : orderItem.acNote == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, each multiplied in with 31 and null counted as 0, so
        // items that are equal also hash the same.
        int result = super.hashCode();
        result = 31 * result + (order_item_uid != null ? order_item_uid.hashCode() : 0);
        result = 31 * result + (order_id != null ? order_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (tax_group_id != null ? tax_group_id.hashCode() : 0);
        result = 31 * result + (product_name != null ? product_name.hashCode() : 0);
        result = 31 * result + (product_upc_code != null ? product_upc_code.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (quantity_delivered != null ? quantity_delivered.hashCode() : 0);
        result = 31 * result + (original_price != null ? original_price.hashCode() : 0);
        result = 31 * result + (original_price_fee != null ? original_price_fee.hashCode() : 0);
        result = 31 * result + (original_price_with_tax != null ? original_price_with_tax.hashCode() : 0);
        result = 31 * result + (original_price_commission != null ? original_price_commission.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (price_with_tax != null ? price_with_tax.hashCode() : 0);
        result = 31 * result + (total_price_with_tax != null ? total_price_with_tax.hashCode() : 0);
        result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
        result = 31 * result + (delivery_uts != null ? delivery_uts.hashCode() : 0);
        result = 31 * result + (tax_factor != null ? tax_factor.hashCode() : 0);
        result = 31 * result + (measure_ref != null ? measure_ref.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (acNote != null ? acNote.hashCode() : 0);
        return result;
    }
}
