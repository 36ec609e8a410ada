/*
 * Stores the per-product lines of an inventory count in tRA_InventoryItem, with the same cursor,
 * bundle, ContentValues and JSON mapping as the header. buildForInventory walks all products in
 * pages and creates one saved line for each product that qualifies. Each line links to its header
 * through inventoryId. On a plain save() a line takes its status from the header it belongs to,
 * and sync() marks it SENT.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItem extends SyncableEntity implements Entity2 {

    public String uid;

    public Long inventoryId;

    public Long productId;

    public Long warehouseItemId;

    public String measureName;

    public String productName;

    public Money quantityStock;

    public Money quantity;

    public Money surplus;

    public Money deficit;

    /**
     * Fills only identity, product and unit fields; the quantities, surplus, deficit and
     * warehouseItemId stay null until set elsewhere. The unit name is the measureRef of the
     * product's MeasureUnit.
     */
    private static InventoryItem createFrom(Product product, long inventoryId) {
        InventoryItem item = new InventoryItem();
        item.uid = Format.getNewUid();
        item.inventoryId = inventoryId;
        item.productId = product.rowId;
        item.productName = product.productName;
        MeasureUnit mu = MeasureUnit.findById(product.measureId);
        item.measureName = mu.measureRef;
        return item;
    }

    public static InventoryItem findById(long id) {
        return Entity.findById("tRA_InventoryItem", "inventory_item_id", InventoryItem.class, id);
    }

    /**
     * Reads products in pages of 1000 and returns the lines it created and saved with WORK status.
     * A product qualifies if it is warehouse-tracked and active, or tracked, inactive and has a
     * stock row in this warehouse with a non-null quantity; untracked products are skipped. An
     * inactive tracked product with a stored quantity of 0 therefore still gets a line.
     */
    public static ArrayList<InventoryItem> buildForInventory(long inventoryId, Long warehouseId) {
        ArrayList<InventoryItem> items = new ArrayList<>();
        final int buffer = 1000;
        long offset = 0;
        // The first page is fetched before the transaction begins; later pages are fetched inside
        // it.
        ArrayList<Product> products = Product.listPage(buffer, offset);
        DbSession.beginTransactionIf(true);
        try {
            // Products are read page by page inside one transaction
            while (products.size() > 0) {
                // The offset advances before the page is processed. With 2500 products, pages
                // start at 0, 1000 and 2000, and the read at 3000 is empty, ending the loop.
                offset += buffer;
                for (Product product : products) {
                    if (product.trackWarehouse == true && product.active == true) {
                        InventoryItem item = createFrom(product, inventoryId);
                        item.saveWithStatus(SyncStatus.WORK);
                        items.add(item);
                    } else if (product.trackWarehouse == true) {
                        WarehouseStock stock = WarehouseStock.findByWarehouseAndProduct(warehouseId, product.rowId);
                        if (stock != null && stock.quantity != null) {
                            InventoryItem item = createFrom(product, inventoryId);
                            item.saveWithStatus(SyncStatus.WORK);
                            items.add(item);
                        }
                    }
                }
                products = Product.listPage(buffer, offset);
            }
            // Reached only if every page saved without throwing; otherwise the finally block ends
            // the transaction without the success mark.
            DbSession.markTransactionSuccessfulIf(true);
        } finally {
            DbSession.endTransactionIf(true);
        }
        return items;
    }

    /**
     * Same shape as the header's reader: the cursor path reads the id and status, the bundle path
     * always reads the status and reads the id only when asked, and JSON reads neither.
     */
    private void readFields(ContainerUtil accessor, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) {
            rowId = accessor.getLong(rowId, "inventory_item_id", false);
        }
        uid = accessor.getString(uid, "inventory_item_uid", false);

        this.inventoryId = accessor.getLong(inventoryId, "inventory_id", false);
        this.productId = accessor.getLong(productId, "product_id", true);
        this.warehouseItemId = accessor.getLong(warehouseItemId, "warehouse_item_id", true);
        this.productName = accessor.getString(productName, "product_name", true);
        this.measureName = accessor.getString(measureName, "measure_name", true);
        // Quantities are read as decimals into Money values.
        this.quantityStock = accessor.getBDecimal(quantityStock, "quantity_stock", true);
        this.quantity = accessor.getBDecimal(quantity, "quantity", true);
        this.surplus = accessor.getBDecimal(surplus, "surplus", true);
        this.deficit = accessor.getBDecimal(deficit, "deficit", true);

        if (withSyncStatus) {
            this.syncStatus = SyncStatus.fromString(accessor.getString(null, "sync_status", false));
        }
    }

    /**
     * Returns every line whose stored status text matches the given status, regardless of header.
     */
    public static ArrayList<InventoryItem> findBySyncStatus(SyncStatus syncStatus) {
        String[] args = new String[]{
                Format.sqlEnum(syncStatus)
        };
        return Entity.queryList("tRA_InventoryItem", "inventory_item_id", InventoryItem.class,
                "SELECT * FROM tRA_InventoryItem WHERE sync_status = ?", args);
    }

    /**
     * The numeric id is written into the SQL text, so no bound arguments are passed.
     */
    public static ArrayList<InventoryItem> findByInventoryId(long rowId) {
        return Entity.queryList("tRA_InventoryItem", "inventory_item_id", InventoryItem.class,
                "SELECT * FROM tRA_InventoryItem WHERE inventory_id = " + String.valueOf(rowId), null);
    }

    /**
     * Column names mirror readFields so written containers read back.
     */
    private ContainerUtil writeFields(ContainerUtil accessor, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId) {
            accessor.put("inventory_item_id", rowId);
        }
        accessor.put("inventory_item_uid", uid);

        accessor.put("inventory_id", inventoryId);
        accessor.put("product_id", productId);
        accessor.put("warehouse_item_id", warehouseItemId);
        accessor.put("product_name", productName);
        accessor.put("measure_name", measureName);
        accessor.put("quantity_stock", quantityStock);
        accessor.put("quantity", quantity);
        accessor.put("surplus", surplus);
        accessor.put("deficit", deficit);

        if (withSyncStatus) {
            accessor.put("sync_status", syncStatus);
        }
        return accessor;
    }

    /**
     * Queries by uid and ignores this instance's fields; returns the first matching row.
     */
    @Override
    public InventoryItem get(String uid) {
        return Entity.queryFirst("tRA_InventoryItem", "inventory_item_id", InventoryItem.class,
                "SELECT * FROM tRA_InventoryItem WHERE inventory_item_uid = ?",
                new String[]{
                        uid
                });
    }

    /**
     * Upserts on inventory_item_id. A non-null status replaces the sync_status value from
     * toContainer through ContentValues.put, while a null status keeps the container's value.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        // An explicit status replaces the one taken from the entity
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        upsertRow("tRA_InventoryItem", "inventory_item_id", values);
    }

    /**
     * JSON carries neither the id nor the status; a JSONException is rethrown as an AppException.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            return writeFields(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException ex) {
            throw new AppException(R.string.json_create_failure, ex);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.json_parse_failure, ex, ex.getMessage());
        }
    }

    /**
     * Stores SENT without changing the in-memory field.
     */
    @Override
    public void sync() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_InventoryItem", "inventory_item_id");
    }

    /**
     * Compares the superclass state and every column field, including the Money values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InventoryItem that = (InventoryItem) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (inventoryId != null ? !inventoryId.equals(that.inventoryId) : that.inventoryId != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (warehouseItemId != null ? !warehouseItemId.equals(that.warehouseItemId) : that.warehouseItemId != null)
            return false;
        if (productName != null ? !productName.equals(that.productName) : that.productName != null)
            return false;
        if (measureName != null ? !measureName.equals(that.measureName) : that.measureName != null)
            return false;
        if (quantityStock != null ? !quantityStock.equals(that.quantityStock) : that.quantityStock != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (surplus != null ? !surplus.equals(that.surplus) : that.surplus != null) return false;
        return deficit != null ? deficit.equals(that.deficit) : that.deficit == null;
    }

    /**
     * Mixes the same fields as equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (inventoryId != null ? inventoryId.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (warehouseItemId != null ? warehouseItemId.hashCode() : 0);
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (measureName != null ? measureName.hashCode() : 0);
        result = 31 * result + (quantityStock != null ? quantityStock.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (surplus != null ? surplus.hashCode() : 0);
        result = 31 * result + (deficit != null ? deficit.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_InventoryItem", "inventory_item_id");
    }

    /**
     * A failed read is only logged at debug level, so the item may be left partly filled.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {
        try {
            readFields(new ContainerUtil(bundle), withId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("InventoryItem", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil accessor = new ContainerUtil(cursor);
        try {
            readFields(accessor, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("InventoryItem", ex.getMessage(), ex);
        }
    }

    /**
     * Serialization errors are logged and dropped, leaving the container with whatever was written
     * before the failure.
     */
    @Override
    protected void putToContainer(ContainerUtil container, boolean withId, boolean withSyncStatus) {
        try {
            writeFields(container, withId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("InventoryItem", e.getMessage(), e);
        }
    }

    /**
     * Loads the header by inventoryId and saves with its status, so a line under a READY header is
     * stored as READY. A header whose status is null leaves the line's own status in place.
     */
    @Override
    public void save() {
        Inventory parent = Inventory.findById(this.inventoryId);
        saveWithStatus(parent.syncStatus);
    }
}
