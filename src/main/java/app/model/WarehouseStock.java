/*
 * Holds the stock quantity of one product in one warehouse as a row of tRA_Stock, keyed by
 * warehouse_item_id, and converts it between cursor rows, bundles and JSON.
 * findByWarehouseAndProduct looks up the row for a warehouse and product pair, and the other
 * finders query by row id, uid or sync status. readFields and writeFields carry the column mapping
 * that the load and store paths share. save and sync rewrite the full row through updateSyncStatus
 * with status READY or SENT.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseStock extends SyncableEntity implements Entity2 {
    /**
     * Stored as warehouse_item_uid and used by get as the lookup key.
     */
    public String warehouseItemUid;
    public Long warehouseId;
    public Long productId;
    /**
     * Read from the quantity column with getBDecimal.
     */
    public Money quantity;

    public WarehouseStock() {
    }

    public static WarehouseStock findById(long id) {
        return Entity.findById("tRA_Stock", "warehouse_item_id", WarehouseStock.class, id);
    }

    /**
     * A null warehouse returns null without querying. Both ids are bound as decimal strings, e.g.
     * warehouse 3 and product 42 bind "3" and "42". With no ORDER BY, duplicate pairs return
     * whichever row comes first.
     */
    public static WarehouseStock findByWarehouseAndProduct(Long warehouseId, long productId) {
        if (warehouseId == null) return null;
        String query = "SELECT * FROM tRA_Stock WHERE warehouse_id = ? AND product_id = ?";
        return Entity.queryFirst(
                "tRA_Stock", "warehouse_item_id", WarehouseStock.class, query,
                Long.toString(warehouseId), Long.toString(productId));
    }

    /**
     * sync_status is parsed by the container's getSyncStatus, and only when fromEntity.
     */
    private void readFields(ContainerUtil in, boolean includeId, boolean fromEntity) throws AppException {
        if (includeId) rowId = in.getLong(rowId, "warehouse_item_id", false);
        warehouseItemUid = in.getString(warehouseItemUid, "warehouse_item_uid", false);
        warehouseId = in.getLong(warehouseId, "warehouse_id", false);
        productId = in.getLong(productId, "product_id", false);
        quantity = in.getBDecimal(quantity, "quantity", false);
        if (fromEntity) syncStatus = in.getSyncStatus(null, "sync_status", false);
    }

    /**
     * Matches the status in the same Format.sqlEnum form that updateSyncStatus writes.
     */
    public static ArrayList<WarehouseStock> findBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM tRA_Stock WHERE sync_status = ?";
        String param = Format.sqlEnum(syncStatus);
        return Entity.queryList("tRA_Stock", "warehouse_item_id", WarehouseStock.class, query, param);
    }

    /**
     * Writes the same keys readFields reads; sync_status is included only when entity is true.
     */
    private ContainerUtil writeFields(ContainerUtil out, boolean includeId, boolean entity) throws JSONException {
        if (includeId) out.put("warehouse_item_id", rowId);
        out.put("warehouse_item_uid", warehouseItemUid);
        out.put("warehouse_id", warehouseId);
        out.put("product_id", productId);
        out.put("quantity", quantity);
        if (entity) out.put("sync_status", syncStatus);
        return out;
    }

    @Override
    public WarehouseStock get(String refId) {
        return Entity.queryFirst(
                "tRA_Stock", "warehouse_item_id", WarehouseStock.class,
                "SELECT * FROM tRA_Stock WHERE warehouse_item_uid = ?", refId);
    }

    /**
     * Writes sync_status whatever entitySync says; a JSONException is logged and swallowed.
     */
    @Override
    protected void putToContainer(ContainerUtil out, boolean includeId, boolean entitySync) {
        try {
            writeFields(out, includeId, true);
        } catch (JSONException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Errors are logged, not thrown, so a failed read can leave the fields partly updated.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            readFields(new ContainerUtil(bundle), includeId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Cursor rows always carry warehouse_item_id, which is read into rowId.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        try {
            readFields(new ContainerUtil(cursor), true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the whole row. A non-null status replaces the container's sync_status entry, and
     * this.syncStatus is not changed.
     */
    public void updateSyncStatus(SyncStatus newSyncStatus) {
        ContentValues cv = new ContentValues();
        toContainer(cv, false);
        if (newSyncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_Stock", "warehouse_item_id", cv);
    }

    /**
     * Leaves out warehouse_item_id and sync_status; a JSONException becomes an AppException with
     * error_json_write.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil out = new ContainerUtil(new JSONObject());
            writeFields(out, false, false);
            return out.getJsonObject();
        } catch (JSONException ex) {
            throw new AppException(R.string.error_json_write, ex);
        }
    }

    /**
     * Reads the same fields toJson writes and wraps any AppException with error_json_load_arg.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_json_load_arg, ex, ex.getMessage());
        }
    }

    /**
     * Marks the row SENT by rewriting it in full.
     */
    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_Stock", "warehouse_item_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_Stock", "warehouse_item_id");
    }

    /**
     * Product 42 gives text starting "42:" followed by the quantity.
     */
    @Override
    public String toString() {
        return productId + ":" + quantity;
    }

    /**
     * super.equals runs before the type check, and instanceof lets a subclass instance compare
     * equal. productId, quantity, warehouseId and warehouseItemUid are compared, and hashCode
     * covers the same four.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (!(obj instanceof WarehouseStock)) return false;
        WarehouseStock other = (WarehouseStock) obj;
        if (productId == null) {
            if (other.productId != null) return false;
        } else if (!productId.equals(other.productId)) return false;
        if (quantity == null) {
            if (other.quantity != null) return false;
        } else if (!quantity.equals(other.quantity)) return false;
        if (warehouseId == null) {
            if (other.warehouseId != null) return false;
        } else if (!warehouseId.equals(other.warehouseId)) return false;
        if (warehouseItemUid == null) {
            if (other.warehouseItemUid != null) return false;
        } else if (!warehouseItemUid.equals(other.warehouseItemUid)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
        result = prime * result + ((warehouseId == null) ? 0 : warehouseId.hashCode());
        result = prime * result + ((warehouseItemUid == null) ? 0 : warehouseItemUid.hashCode());
        return result;
    }


    /**
     * Writes every field and resets the status to READY.
     */
    @Override
    public void save() {
        updateSyncStatus(SyncStatus.READY);
    }

}
