/*
 * Stores inventory-count headers in the tRA_Inventory table and moves them between database
 * cursors, Android bundles, ContentValues and JSON through one pair of field readers and writers.
 * Other classes call createNew to start a count for the current device, user and warehouse; it
 * builds and saves one item per qualifying product before saving the header. Saving derives a sync
 * status from the confirm date and the current status, and sync() marks the row SENT. The item
 * list is cached in the instance, and deleting with items removes every item before the header.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.config.AppSettings;
import error.AppException;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory extends SyncableEntity implements Entity2 {

    public String uid;

    public String ref;

    public Long number;

    public Date dateStart;

    public Date dateConfirm;

    public Long deviceId;

    public Long userId;

    public String userName;

    public Long warehouseId;

    /**
     * Cached items: set by createNew or lazily by getItems and left null otherwise; later database
     * changes to items do not refresh it.
     */
    private ArrayList<InventoryItem> items;

    /**
     * Creates and persists a new count stamped with the current time, device, user and warehouse
     * partner; dateConfirm stays null, so save() would give it WORK status.
     */
    public static Inventory createNew() {
        Inventory inventory = new Inventory();
        inventory.uid = Format.getNewUid();
        inventory.dateStart = new Date();
        inventory.deviceId = AppSettings.getPosDevice().rowId;
        inventory.userName = SessionManager.getCurrentUser().displayName;
        inventory.userId = SessionManager.getCurrentUser().rowId;
        inventory.warehouseId = Partner.getWarehousePartnerId();
        // The row id is obtained before items are built because each item stores it as
        // inventoryId; the items are saved in their own transaction before the header is saved
        // here.
        inventory.rowId = inventory.getOrCreateId();
        inventory.items = InventoryItem.buildForInventory(inventory.rowId, inventory.warehouseId);
        inventory.saveInTransaction();
        return inventory;
    }

    public static Inventory findById(long id) {
        return Entity.findById("tRA_Inventory", "inventory_id", Inventory.class, id);
    }

    /**
     * Shared by every load path: the JSON path reads neither id nor status, the cursor path reads
     * both, and the bundle path always reads the status and reads the id only when asked.
     */
    private void readFields(ContainerUtil accessor, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) {
            rowId = accessor.getLong(rowId, "inventory_id", false);
        }
        uid = accessor.getString(uid, "inventory_uid", false);

        this.ref = accessor.getString(ref, "inventory_ref", true);
        this.number = accessor.getLong(number, "inventory_number", true);
        this.dateStart = accessor.getDate(dateStart, "inventory_date_start", true);
        this.dateConfirm = accessor.getDate(dateConfirm, "inventory_date_confirm", true);
        this.deviceId = accessor.getLong(deviceId, "device_id", true);
        this.userId = accessor.getLong(userId, "user_id", true);
        this.userName = accessor.getString(userName, "user_name", true);
        this.warehouseId = accessor.getLong(warehouseId, "warehouse_id", true);

        // Status comes from the stored text, so an entity loaded this way reflects the persisted
        // state rather than any earlier value.
        if (withSyncStatus) {
            this.syncStatus = SyncStatus.fromString(accessor.getString(null, "sync_status", false));
        }
    }

    /**
     * Builds a query from the filters that are not null, newest id first. With only d1 set, it
     * yields WHERE inventory_date_start > ? with one bound argument. With no filters at all, it
     * lists every row unfiltered. Both date bounds are exclusive.
     */
    public static ArrayList<Inventory> listFiltered(Date d1, Date d2, Boolean confirmed) {

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append("tRA_Inventory");

        ArrayList<String> args = new ArrayList<>();

        if (d1 != null || d2 != null || confirmed != null) {
            sb.append(" WHERE ");
        }

        if (d1 != null) {
            sb.append(" inventory_date_start > ? ");
            args.add(Format.sqlDate(d1));
        }

        if (d2 != null) {
            // args holds only date values, so its size tells whether a previous predicate exists
            // and an AND is needed.
            if (args.size() > 0) {
                sb.append(" AND ");
            }
            sb.append(" inventory_date_start < ? ");
            args.add(Format.sqlDate(d2));
        }

        if (confirmed != null) {
            // With confirmed set and neither date set, args is empty, so the confirm predicate
            // directly follows WHERE.
            if (args.size() > 0) {
                sb.append(" AND ");
            }
            if (confirmed == true) {
                sb.append(" inventory_date_confirm IS NOT NULL ");
            } else {
                sb.append(" inventory_date_confirm IS NULL ");
            }
        }

        sb.append(" ORDER BY ").append("inventory_id").append(" desc ");

        // The confirm predicate adds no argument, so a confirmed-only filter passes null
        // arguments.
        String[] aArgs = (args.size() > 0) ? args.toArray(new String[args.size()]) : null;

        return Entity.queryList("tRA_Inventory", "inventory_id", Inventory.class, sb.toString(), aArgs);
    }

    public static ArrayList<Inventory> findBySyncStatus(SyncStatus syncStatus) {
        String[] args = new String[]{
                Format.sqlEnum(syncStatus)
        };
        return Entity.queryList("tRA_Inventory", "inventory_id", Inventory.class,
                "SELECT * FROM tRA_Inventory WHERE sync_status = ?", args);
    }

    /**
     * Writes the same column names readFields reads, so a container written here can be read back;
     * the id and the status are included only on request.
     */
    private ContainerUtil writeFields(ContainerUtil accessor, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId) {
            accessor.put("inventory_id", rowId);
        }
        accessor.put("inventory_uid", uid);

        accessor.put("inventory_ref", ref);
        accessor.put("inventory_number", number);
        accessor.put("inventory_date_start", dateStart);
        accessor.put("inventory_date_confirm", dateConfirm);
        accessor.put("device_id", deviceId);
        accessor.put("user_id", userId);
        accessor.put("user_name", userName);
        accessor.put("warehouse_id", warehouseId);

        if (withSyncStatus) {
            accessor.put("sync_status", syncStatus);
        }
        return accessor;
    }

    /**
     * Loads from the database only on first call; afterwards the cached list is returned even if
     * rows changed.
     */
    public ArrayList<InventoryItem> getItems() {
        if (items == null) {
            items = InventoryItem.findByInventoryId(rowId);
        }
        return items;
    }

    /**
     * Returns the cache without querying, so it is null unless createNew or getItems filled it.
     */
    public ArrayList<InventoryItem> getLoadedItems() {
        return items;
    }

    /**
     * Without a row id there are no items to look up, so only the header delete runs, wrapped in a
     * transaction if requested. With an id, items are deleted first, then the header, all inside
     * one optional transaction.
     */
    public void deleteWithItems(boolean useTransaction) {
        if (rowId == null && useTransaction == true) {
            deleteInTransaction();
        } else if (rowId == null) {
            delete();
        } else {
            // If any delete throws, the success mark is skipped, and the finally block still ends
            // the transaction.
            DbSession.beginTransactionIf(useTransaction);
            try {
                ArrayList<InventoryItem> items = getItems();
                for (InventoryItem item : items) {
                    item.delete();
                }
                delete();
                DbSession.markTransactionSuccessfulIf(useTransaction);
            } finally {
                DbSession.endTransactionIf(useTransaction);
            }
        }
    }

    /**
     * Looks up by uid in the database and ignores this instance's fields; returns the first
     * matching row.
     */
    @Override
    public Inventory get(String uid) {
        return Entity.queryFirst("tRA_Inventory", "inventory_id", Inventory.class,
                "SELECT * FROM tRA_Inventory WHERE inventory_uid = ?",
                new String[]{
                        uid
                });
    }

    /**
     * Persists this entity's columns by upsert on inventory_id. A non-null status overrides the
     * entity's own: ContentValues.put replaces any existing sync_status value. A null status keeps
     * whatever the container already holds.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        // An explicit status replaces the one taken from the entity
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        upsertRow("tRA_Inventory", "inventory_id", values);
    }

    /**
     * JSON carries neither the id nor the status; a JSONException becomes an AppException with the
     * creation-failure message.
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
     * Marks the row SENT; the in-memory syncStatus field is not changed here.
     */
    @Override
    public void sync() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_Inventory", "inventory_id");
    }

    /**
     * Compares the superclass state and every column field; the cached items are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Inventory inventory = (Inventory) o;

        if (uid != null ? !uid.equals(inventory.uid) : inventory.uid != null) return false;
        if (ref != null ? !ref.equals(inventory.ref) : inventory.ref != null) return false;
        if (number != null ? !number.equals(inventory.number) : inventory.number != null)
            return false;
        if (dateStart != null ? !dateStart.equals(inventory.dateStart) : inventory.dateStart != null)
            return false;
        if (dateConfirm != null ? !dateConfirm.equals(inventory.dateConfirm) : inventory.dateConfirm != null)
            return false;
        if (deviceId != null ? !deviceId.equals(inventory.deviceId) : inventory.deviceId != null)
            return false;
        if (userId != null ? !userId.equals(inventory.userId) : inventory.userId != null)
            return false;
        if (warehouseId != null ? !warehouseId.equals(inventory.warehouseId) : inventory.warehouseId != null)
            return false;
        return userName != null ? userName.equals(inventory.userName) : inventory.userName == null;

    }

    /**
     * Uses the same fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (dateStart != null ? dateStart.hashCode() : 0);
        result = 31 * result + (dateConfirm != null ? dateConfirm.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (warehouseId != null ? warehouseId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_Inventory", "inventory_id");
    }

    /**
     * Read errors are logged at debug level and swallowed, so fields read before the failure keep
     * their new values.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {
        try {
            readFields(new ContainerUtil(bundle), withId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("Inventory", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil accessor = new ContainerUtil(cursor);
        try {
            readFields(accessor, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("Inventory", ex.getMessage(), ex);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil container, boolean withId, boolean withSyncStatus) {
        try {
            writeFields(container, withId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Inventory", e.getMessage(), e);
        }
    }

    /**
     * Keeps SENT as it is; otherwise an unconfirmed count saves as WORK and a confirmed one as
     * READY. For example, status WORK with dateConfirm now set saves as READY.
     */
    @Override
    public void save() {
        SyncStatus newStatus;
        if (this.syncStatus != SyncStatus.SENT && this.dateConfirm == null) {
            newStatus = SyncStatus.WORK;
        } else if (this.syncStatus != SyncStatus.SENT) {
            newStatus = SyncStatus.READY;
        } else {
            newStatus = this.syncStatus;
        }
        saveWithStatus(newStatus);
    }
}
