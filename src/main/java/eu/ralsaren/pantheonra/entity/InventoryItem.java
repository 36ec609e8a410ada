/*
 * Stores one line of an inventory count, tied to an inventory and a product, in a local table, and
 * moves it between the database, Bundles, Cursors and JSON. Every container format goes through
 * the private loadData/saveData pair, which share key names; the full flag adds the row id and the
 * compatible flag adds sync_status. inventoryItemsFromProducts builds and saves the lines for a
 * new inventory by paging through products inside one database session. save() takes its sync
 * status from the parent Inventory, so the inventory row must exist before its items are saved.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Inventory item entity
 *
 */
public class InventoryItem extends SyncableEntity implements IJsonifiable {

	/**
	 * Log tag used when a container load or save fails and the error is only logged.
	 */
	public static final String LOG = "InventoryItem";	
 
    /*
     * Standard DB entity variables
     */
	public static final String TABLE = "tRA_InventoryItem";
    public static final String ID = "inventory_item_id";
    public static final String UID = "inventory_item_uid";
    
    /*
     * DB table column variables
     */
    public Long inventory_id;
    public Long product_id;
    public Long warehouse_item_id;
    public String product_name;
    public String measure_name;

    public BDecimal quantity_stock;
	public BDecimal quantity;
	public BDecimal surplus;
	public BDecimal deficit;

    public String inventory_item_uid;


	/*
	 * Static methods to get/query entities
	 */

    public static InventoryItem get(long id) {
        // Looks up by numeric primary key through the shared base-class helper.
        return _get(TABLE, ID, InventoryItem.class, id);
    }

    @Override
    public InventoryItem get(String uid) {
        // Finds the first row whose inventory_item_uid matches; the uid is bound as a parameter,
        // not concatenated.
        return (InventoryItem) _queryFirst(TABLE, ID, InventoryItem.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", new String[]{uid});
    }

    public static ArrayList<InventoryItem> queryBySyncStatus(SyncStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // Format.sqlEnum turns the enum into the same code that save(SyncStatus) writes, so the
        // stored value and the filter match.
        String[] arg = {Format.sqlEnum(syncStatus)};
        return _queryAll(TABLE, ID, InventoryItem.class, sql, arg);
    }

    public static ArrayList<InventoryItem> queryInventoryItemsForInventory(long inventory_id ) {
        // The id is a primitive long concatenated into the SQL, so the text is always a plain
        // number and no bind arguments are passed.
        return _queryAll(TABLE, ID, InventoryItem.class, "SELECT * FROM " + TABLE + " WHERE " + "inventory_id" + " = " +
                        String.valueOf(inventory_id), null);
    }

    /**
     * Copies product id and name and the measure's reference onto a new item with a fresh uid;
     * quantities and warehouse_item_id are left null for later counting.
     */
    private static InventoryItem convertToInventoryItem(Product p, long inventory_id) {
        InventoryItem item = new InventoryItem();
        item.inventory_item_uid = Format.getNewUUid();
        item.inventory_id = inventory_id;
        item.product_id = p.id;
        item.product_name = p.name;
        // Measure.get is dereferenced directly, so the product's measure_id must resolve to a
        // stored measure.
        item.measure_name = Measure.get(p.measure_id).measure_ref;
        return item;
    }

    /**
     * Returns every item it saved, in product page order; the list is empty when no product
     * qualifies.
     */
    public static ArrayList<InventoryItem> inventoryItemsFromProducts(long inventory_id, Long warehouse_id) {
        ArrayList<InventoryItem> inventoryItems = new ArrayList<>();
        // Products are read 1000 at a time; for example 2500 products give pages at offsets 0,
        // 1000 and 2000, and the query at 3000 returns nothing and ends the loop.
        long pageSize = 1000;
        long offset = 0;
        ArrayList<Product> products = Product.queryLimit(pageSize, offset);

        // All inserts run in one session: success is marked only after the whole loop finishes,
        // and end runs in finally even if a save throws.
        DbSession.begin(true);
        try {
            while (products.size() > 0) {
                // Offset moves ahead before the page is processed, so the query at the bottom of
                // the loop reads the next page.
                offset += pageSize;
                for (Product p : products) {
                    // Active tracked products always get a line, saved with WORK status.
                    if (p.is_track_warehouse && p.is_active) {
                        InventoryItem item = convertToInventoryItem(p, inventory_id);
                        item.save(SyncStatus.WORK);
                        inventoryItems.add(item);
                    } else if ( p.is_track_warehouse) {
                        WarehouseItem warehouseItem = WarehouseItem.getWarehouseItem(warehouse_id, p.id);
                        if (warehouseItem != null && warehouseItem.quantity != null) {
                            InventoryItem item = convertToInventoryItem(p, inventory_id);
                            item.save(SyncStatus.WORK);
                            inventoryItems.add(item);
                        }
                    }
                }
                products = Product.queryLimit(pageSize, offset); // get new page

            }
            DbSession.success(true);
        } finally {
            DbSession.end(true);
        }
        return inventoryItems;
    }

    /*
     * Save and load data from containers
     */

    @Override
    protected void putToContainer(ContainerUtil cu, boolean full, boolean compatible) {
        // Passes true for compatible whatever the argument is, so sync_status is always written to
        // the container; a JSONException is logged and stops the remaining puts.
        try {
            saveData(cu, full, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    private void loadData(ContainerUtil cu, boolean full, boolean compatible) throws PantheonError {
        // The id is read only for a full load, so a Bundle load without includeId or a JSON load
        // leaves the current id unchanged.
        if (full) id = cu.getLong(id, ID, false);
        inventory_item_uid = cu.getString(inventory_item_uid, UID, false);
        inventory_id = cu.getLong(inventory_id, "inventory_id", false);
        product_id = cu.getLong(product_id, "product_id", true);
        warehouse_item_id = cu.getLong(warehouse_item_id, "warehouse_item_id", true);
        product_name = cu.getString(product_name, "product_name", true);
        measure_name = cu.getString(measure_name, "measure_name", true);
        quantity_stock = cu.getBDecimal(quantity_stock, "quantity_stock", true);
        quantity = cu.getBDecimal(quantity, "quantity", true);
        surplus = cu.getBDecimal(surplus, "surplus", true);
        deficit = cu.getBDecimal(deficit, "deficit", true);
        // sync_status is read with a null default and converted by SyncStatus.fromCode only on
        // compatible loads.
        if (compatible) sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean full, boolean compatible) throws JSONException {
        if (full) cu.put(ID, id);
        cu.put(UID, inventory_item_uid);
        cu.put("inventory_id", inventory_id);
        cu.put("product_id", product_id);
        cu.put("warehouse_item_id", warehouse_item_id);
        cu.put("product_name", product_name);
        cu.put("measure_name", measure_name);
        cu.put("quantity_stock", quantity_stock);
        cu.put("quantity", quantity);
        cu.put("surplus", surplus);
        cu.put("deficit", deficit);
        if (compatible) cu.put("sync_status", sync_status);

        return cu;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            // Errors are logged rather than thrown, so the caller gets a partly loaded entity on
            // failure.
            loadData(new ContainerUtil(bundle), includeId, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            // JSON loads skip both id and sync_status; a failure is rethrown as a PantheonError
            // carrying the cloud load message and the cause's text.
            loadData(new ContainerUtil(json), false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // The JSON form holds neither the id nor sync_status, matching what loadFromJson reads
            // back.
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    /*
     * Insert/update entities to DB
     */
    @Override
    public void save() {
        // Inventory.get is dereferenced, so inventory_id must point at a stored inventory; the
        // item is saved with that inventory's current status.
        save(Inventory.get(inventory_id).sync_status);
    }

    public void save(SyncStatus status) {
        ContentValues values = new ContentValues();
        // When status is null, the sync_status from putContentValues stays; otherwise the given
        // status is written over it.
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
    	SyncStatus parentSyncStatus = SyncStatus.SENT;
    	// JSON-loaded items are stored as SENT, so a WORK or READY status query does not return
    	// them.
    	save(parentSyncStatus);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /*
     * Delete entity from db
     */
    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class equality is checked first, then every column field below, each treating two
        // nulls as equal.
        if (!super.equals(o)) return false;

        InventoryItem that = (InventoryItem) o;

        if (inventory_item_uid != null ? !inventory_item_uid.equals(that.inventory_item_uid) : that.inventory_item_uid != null)
            return false;
        if (inventory_id != null ? !inventory_id.equals(that.inventory_id) : that.inventory_id != null)
            return false;
        if (product_id != null ? !product_id.equals(that.product_id) : that.product_id != null)
            return false;
        if (warehouse_item_id != null ? !warehouse_item_id.equals(that.warehouse_item_id) : that.warehouse_item_id != null)
            return false;
        if (product_name != null ? !product_name.equals(that.product_name) : that.product_name != null)
            return false;
        if (measure_name != null ? !measure_name.equals(that.measure_name) : that.measure_name != null)
            return false;
        if (quantity_stock != null ? !quantity_stock.equals(that.quantity_stock) : that.quantity_stock != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (surplus != null ? !surplus.equals(that.surplus) : that.surplus != null)
            return false;
        return deficit != null ? deficit.equals(that.deficit) : that.deficit == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, in the same order, so equal items hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (inventory_item_uid != null ? inventory_item_uid.hashCode() : 0);
        result = 31 * result + (inventory_id != null ? inventory_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (warehouse_item_id != null ? warehouse_item_id.hashCode() : 0);
        result = 31 * result + (product_name != null ? product_name.hashCode() : 0);
        result = 31 * result + (measure_name != null ? measure_name.hashCode() : 0);
        result = 31 * result + (quantity_stock != null ? quantity_stock.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (surplus != null ? surplus.hashCode() : 0);
        result = 31 * result + (deficit != null ? deficit.hashCode() : 0);
        return result;
    }
}
