/*
 * Stores inventory count lines in tRA_InventoryItem and converts them between database rows,
 * bundles and cloud JSON. Every conversion goes through one pair of helpers, readFields and
 * writeFields, over a ParamContainer, so each column name is listed in one place. Writes go
 * through setSyncStatus, which copies every field into ContentValues with the chosen status and
 * calls saveRow. buildWorkItems creates a fresh line for each eligible product of an inventory,
 * and each of those lines is written with status WORK as it is built.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class InventoryItem extends BaseEntity implements CloudEntity {
    public String inventoryItemUid;
    public Long inventoryId;
    public Long productId;
    public Long warehouseItemId;
    public String productName;
    public String measureName;
    public Money quantityStock;
    public Money quantity;
    public Money surplus;
    public Money deficit;

    public InventoryItem() {
        super();
    }

    /**
     * Loads one line by its local primary key inventory_item_id.
     */
    public static InventoryItem findById(long id) {
        return Entity.findById("tRA_InventoryItem", "inventory_item_id", InventoryItem.class, id);
    }

    /**
     * The uid is bound as a query argument and only the first matching row is mapped.
     */
    @Override
    public SyncedEntity findByUid(String uid) {
        // The row is mapped to InventoryItem, so callers get the full inventory line.
        return queryFirst("tRA_InventoryItem", "inventory_item_id", InventoryItem.class,
                "SELECT * FROM tRA_InventoryItem WHERE inventory_item_uid = ?",
                new String[]{uid});
    }

    /**
     * The long id is written straight into the SQL text, so no selection arguments are passed.
     */
    public static ArrayList<InventoryItem> findByInventory(long inventoryId) {
        String sql = "SELECT * FROM tRA_InventoryItem WHERE inventory_id = " + inventoryId;
        return queryList("tRA_InventoryItem", "inventory_item_id", InventoryItem.class, sql, null);
    }

    /**
     * The status is converted with the same FormatUtil.statusToString call that setSyncStatus uses
     * to write it, so the stored text and the filter match.
     */
    public static ArrayList<InventoryItem> findBySyncStatus(SyncStatus state) {
        return Entity.queryList("tRA_InventoryItem", "inventory_item_id", InventoryItem.class,
                "SELECT * FROM tRA_InventoryItem WHERE sync_status = ?",
                new String[]{FormatUtil.statusToString(state)});
    }

    /**
     * Walks the whole product table one page at a time and returns the new lines. Tracked active
     * products always get a line. Tracked inactive products get one only if a stock row with a
     * quantity exists for warehouseId. Products that are not tracked are skipped. Each new line is
     * saved at once, inside a single transaction.
     */
    public static ArrayList<InventoryItem> buildWorkItems(long inventoryId, Long warehouseId) {
        long skip = 0;
        final long READ_ROWS = 1000;

        ArrayList<InventoryItem> result = new ArrayList<InventoryItem>();

        // The first page is read before the transaction begins. The loop ends at the first empty
        // page, so an empty product table gives an empty result and writes nothing.
        ArrayList<Product> products = Product.findPage(READ_ROWS, skip);
        DbSession.beginTransactionIf(true);
        try {
            while (products.size() > 0) {
                // The offset moves forward before the page is processed. With 2500 products, pages
                // are read at skip 0, 1000 and 2000, and the read at 3000 comes back empty and
                // ends the loop.
                skip += READ_ROWS;

                for (Product product : products) {
                    InventoryItem item = null;
                    if (product.trackWarehouse && product.active) {
                        item = fromProduct(product, inventoryId);
                        // setSyncStatus saves the row right away, so each line is written inside
                        // the open transaction as well as added to the result.
                        item.setSyncStatus(SyncStatus.WORK);
                        result.add(item);
                    } else if (product.trackWarehouse) {
                        // Inactive products are only taken when they have stock in the warehouse
                        Stock stock = Stock.findByWarehouseAndProduct(warehouseId, product.entityId);
                        // Only the presence of a non-null quantity is checked here. Its size is
                        // not tested.
                        if (stock == null || stock.quantity == null)
                            continue;
                        item = fromProduct(product, inventoryId);
                        item.setSyncStatus(SyncStatus.WORK);
                        result.add(item);
                    }
                }

                products = Product.findPage(READ_ROWS, skip);
            }
            // Reached only when the loop finishes without throwing. The finally block ends the
            // transaction in every case.
            DbSession.setSuccessfulIf(true);
        } finally {
            DbSession.endTransactionIf(true);
        }
        return result;
    }

    /**
     * Builds the full column set from the current fields and overrides only the sync_status
     * column. The in-memory syncStatus field is not changed. With a null argument, the row keeps
     * whatever status putToValues produced from the field.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            // Drops any camel-case key and writes the status as text, replacing the value that
            // writeFields put under sync_status.
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.statusToString(syncStatus));
        }
        saveRow("tRA_InventoryItem", "inventory_item_id", values);
    }

    /**
     * withId is false for JSON, so a cloud payload never overwrites the local primary key. The
     * current field value is passed to each getter along with the column name.
     */
    private void readFields(ParamContainer container, boolean withId, boolean isRead) throws AppException {
        if (withId)
            entityId = container.getLong(entityId, "inventory_item_id", false);
        inventoryItemUid = container.getString(inventoryItemUid, "inventory_item_uid", false);
        inventoryId = container.getLong(inventoryId, "inventory_id", false);
        productId = container.getLong(productId, "product_id", true);
        warehouseItemId = container.getLong(warehouseItemId, "warehouse_item_id", true);
        productName = container.getString(productName, "product_name", true);
        measureName = container.getString(measureName, "measure_name", true);
        quantityStock = container.getDecimal(quantityStock, "quantity_stock", true);
        quantity = container.getDecimal(quantity, "quantity", true);
        surplus = container.getDecimal(surplus, "surplus", true);
        deficit = container.getDecimal(deficit, "deficit", true);
        // Only cursor and bundle loads read the status. JSON loads leave the field as it was.
        if (isRead)
            syncStatus = SyncStatus.fromCode(container.getString(null, "sync_status", false));
    }

    /**
     * The key names mirror readFields, so anything written here can be read back by it.
     */
    private ParamContainer writeFields(ParamContainer container, boolean withId, boolean isWrite) throws JSONException {
        if (withId)
            container.putValue("inventory_item_id", entityId);
        container.putValue("inventory_item_uid", inventoryItemUid);
        container.putValue("inventory_id", inventoryId);
        container.putValue("product_id", productId);
        container.putValue("warehouse_item_id", warehouseItemId);
        container.putValue("product_name", productName);
        container.putValue("measure_name", measureName);
        container.putValue("quantity_stock", quantityStock);
        container.putValue("quantity", quantity);
        container.putValue("surplus", surplus);
        container.putValue("deficit", deficit);
        if (isWrite)
            container.putValue("sync_status", syncStatus);
        return container;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // With both flags false, the cloud JSON carries neither the local id nor sync_status.
            return writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ParamContainer(json), false, false);
        } catch (AppException e) {
            // Wraps the failure again with its message as the argument of the localized error.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void markSent() {
        setSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void confirmSent() {
        confirmSentRow("tRA_InventoryItem", "inventory_item_id");
    }

    /**
     * Saves the item with the sync status of its inventory.
     */
    @Override
    public void save() {
        // The line is stored with the parent inventory's status, so it follows the document's
        // state and not a fixed value.
        Inventory inventory = Inventory.findById(inventoryId);
        setSyncStatus(inventory.syncStatus);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        // Requires the exact class. Then the base entity and each field must match, with two nulls
        // counting as equal.
        if (object == null || InventoryItem.class != object.getClass())
            return false;

        if (!super.equals(object))
            return false;

        InventoryItem other = (InventoryItem) object;
        if (inventoryItemUid != null ? !inventoryItemUid.equals(other.inventoryItemUid)
                : other.inventoryItemUid != null)
            return false;
        if (inventoryId != null ? !inventoryId.equals(other.inventoryId)
                : other.inventoryId != null)
            return false;
        if (productId != null ? !productId.equals(other.productId)
                : other.productId != null)
            return false;
        if (warehouseItemId != null ? !warehouseItemId.equals(other.warehouseItemId)
                : other.warehouseItemId != null)
            return false;
        if (productName != null ? !productName.equals(other.productName)
                : other.productName != null)
            return false;
        if (measureName != null ? !measureName.equals(other.measureName)
                : other.measureName != null)
            return false;
        if (quantityStock != null ? !quantityStock.equals(other.quantityStock)
                : other.quantityStock != null)
            return false;
        if (quantity != null ? !quantity.equals(other.quantity)
                : other.quantity != null)
            return false;
        if (surplus != null ? !surplus.equals(other.surplus)
                : other.surplus != null)
            return false;
        return deficit != null ? deficit.equals(other.deficit)
                : other.deficit == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals, so equal items give equal hashes.
        int result = super.hashCode();
        result = 31 * result + (inventoryItemUid != null ? inventoryItemUid.hashCode() : 0);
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

    @Override
    protected void putToContainer(ParamContainer container, boolean isBundle, boolean closeDb) {
        try {
            writeFields(container, isBundle, true);
        } catch (JSONException exception) {
            Log.debugWithThrowable("InventoryItem", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // A failed read is only logged. Fields read before the failing column keep their new
        // values, and the rest keep their old ones.
        ParamContainer container = new ParamContainer(cursor);
        try {
            readFields(container, true, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("InventoryItem", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean isBundle) {
        try {
            readFields(new ParamContainer(bundle), isBundle, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("InventoryItem", exception.getMessage(), exception);
        }
    }

    private static InventoryItem fromProduct(Product product, long inventoryId) {
        InventoryItem item = new InventoryItem();
        // Each generated line gets a new uid. Quantities and warehouseItemId stay null.
        item.inventoryItemUid = FormatUtil.newUuid();
        item.inventoryId = inventoryId;
        item.productId = product.entityId;
        item.productName = product.name;

        // The measure reference text is copied onto the line, so it does not need a join when
        // shown later.
        Measure measure = Measure.findById(product.measureId);
        item.measureName = measure.ref;
        return item;
    }
}
