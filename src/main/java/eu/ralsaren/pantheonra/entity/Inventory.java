/*
 * Holds a stock-count header: its uid, reference, number, start and confirm dates, device, user
 * and warehouse, plus a lazily loaded list of items. The cursor, bundle and JSON paths all share
 * one field mapping, loadData to read and saveData to write, over ContainerUtil. Local storage
 * adds sync_status to that mapping; JSON leaves out both the id and sync_status. save() picks the
 * sync status from the confirm date and the current status. deleteCascade removes the items before
 * the header inside a single DbSession.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_Inventory";
    public static final String ID = "inventory_id";
    public static final String UID = "inventory_uid";

    public static final String LOG = "Inventory";

    public String inventory_uid;
    public String inventory_ref;
    public Long   inventory_number;
    public Date   inventory_date_start;
    public Date   inventory_date_confirm;

    public Long   device_id;
    public Long   user_id;
    public String user_name;
    public Long   warehouse_id;
    /**
     * Null until createNewInventory fills it from products or getInventoryItems queries it.
     */
    private ArrayList<InventoryItem> items;

    public static Inventory createNewInventory() {
        Inventory inventory = new Inventory();

        inventory.inventory_uid        = Format.getNewUUid();
        inventory.inventory_date_start = new java.util.Date();
        inventory.device_id            = AppSettings.getPosDevice().rowId;
        inventory.user_name            = Login.getCurrentUser().display_name;
        inventory.user_id              = Login.getCurrentUser().id;
        inventory.warehouse_id         = Partner.getMainWarehouseId();

        // The id must exist before the items are built, because inventoryItemsFromProducts takes
        // it to link each item to this inventory.
        inventory.id = inventory.getOrMakeId();
        inventory.items = InventoryItem.inventoryItemsFromProducts(inventory.id, inventory.warehouse_id);
        inventory.saveAndCommit();

        return inventory;
    }

    public void showStockQuantity() {
    }

    /**
     * Empty constructor.
     */
    public Inventory() { }

    public static Inventory get(long id) {
        return (Inventory) _get(TABLE, ID, Inventory.class, id);
    }

    public static ArrayList<Inventory> query() {
        // The id is sorted descending, so the newest row comes first.
        String sql    = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ";
        return _queryAll(TABLE, ID, Inventory.class, sql,null);
    }


    public static ArrayList<Inventory> queryBySyncStatus(SyncStatus syncStatus) {
        String sql    = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // The enum is converted to its stored text form so that it can be bound as a string
        // argument.
        String[] arg  = new String[] {Format.sqlEnum(syncStatus)};
        return _queryAll(TABLE, ID, Inventory.class, sql, arg);
    }

    /**
     * Each non-null filter adds a condition, and both date bounds are exclusive. Example: a begin
     * date with confirmed=false gives "WHERE inventory_date_start > ? AND inventory_date_confirm
     * IS NULL" with one argument; all three null gives no WHERE clause at all.
     */
    public static ArrayList<Inventory> queryByDateAndConfirmed(Date begin, Date end, Boolean confirmed) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(TABLE);

        ArrayList<String> args = new ArrayList<String>();
        if (begin != null || end != null || confirmed != null) {
            sql.append(" WHERE ");
        }

        if (begin != null) {
            sql.append(" inventory_date_start > ? ");
            args.add(Format.sqlDate(begin));
        }

        if (end != null) {
            // The argument count tells whether an earlier condition exists. This works because
            // confirmed adds no argument and comes last.
            if (args.size() > 0) {
                sql.append(" AND ");
            }
            sql.append(" inventory_date_start < ? ");
            args.add(Format.sqlDate(end));
        }

        if (confirmed != null) {
            if (args.size() > 0) {
                sql.append(" AND ");
            }
            if (confirmed) {
                sql.append(" inventory_date_confirm IS NOT NULL ");
            } else {
                sql.append(" inventory_date_confirm IS NULL ");
            }
        }

        sql.append(" ORDER BY ").append(ID).append(" desc ");

        String sqlText    = sql.toString();
        // With no filters, null is passed instead of an empty array.
        String[] argArray = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
        return (ArrayList<Inventory>) _queryAll(TABLE, ID, Inventory.class, sqlText, argArray);
    }

    public ArrayList<InventoryItem> getItems() {
        // Returns the field as it is, which may be null, and never queries, unlike
        // getInventoryItems.
        return items;
    }


    public ArrayList<InventoryItem> getInventoryItems() {
        if (items == null) {
            // Queried only once; later calls return the same list.
            items = InventoryItem.queryInventoryItemsForInventory(id);
        }
        return items;
    }

    /**
     * The id flag controls whether the id is read, and the sync flag controls whether sync_status
     * is read.
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        if (id) {
            this.id = cu.getLong(this.id, ID, false);
        }
        inventory_uid    = cu.getString(inventory_uid, UID, false);
        inventory_ref	 = cu.getString(inventory_ref, "inventory_ref", true);
        inventory_number = cu.getLong(inventory_number, "inventory_number", true);

        inventory_date_start   = cu.getDate(inventory_date_start, "inventory_date_start", true);
        inventory_date_confirm = cu.getDate(inventory_date_confirm, "inventory_date_confirm", true);

        device_id    = cu.getLong(device_id, "device_id", true);
        user_id	     = cu.getLong(user_id, "user_id", true);
        user_name    = cu.getString(user_name, "user_name", true);
        warehouse_id = cu.getLong(warehouse_id, "warehouse_id", true);

        if (sync) {
            // sync_status is read with no prior value and converted from its stored code.
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the same keys that loadData reads. It returns the container it was given so that
     * putToJson can take the JSON straight from it.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if(id) {
            cu.put(ID, this.id);
        }

        cu.put(UID, inventory_uid);
        cu.put("inventory_ref",	inventory_ref);
        cu.put("inventory_number", 	inventory_number);
        cu.put("inventory_date_start", inventory_date_start);
        cu.put("inventory_date_confirm", inventory_date_confirm);

        cu.put("device_id", 	   device_id);
        cu.put("user_id", 	       user_id);
        cu.put("user_name", 	   user_name);
        cu.put("warehouse_id", 	   warehouse_id);

        if (sync) {
            cu.put("sync_status", sync_status);
        }

        return cu;
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            // Storage always includes sync_status.
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            // JSON sets neither the id nor sync_status, so the local id and sync state survive a
            // cloud load.
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            // The outgoing JSON carries no local id and no sync_status.
            return saveData(cu, false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public Inventory get(String uid) {
        String sql   = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] arg = new String[] {uid};
        return (Inventory) _queryFirst(TABLE, ID, Inventory.class, sql, arg);
    }

    @Override
    public void saveJson() {
        // Rows that arrive from the cloud are stored as SENT.
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        // Cases: a row not sent and unconfirmed is saved as WORK; a row not sent but with a
        // confirm date, e.g. WORK plus a confirm date, becomes READY; a SENT row keeps SENT.
        if (sync_status != SyncStatus.SENT && inventory_date_confirm == null) {
            save(SyncStatus.WORK);
        } else if (sync_status != SyncStatus.SENT) {
            save(SyncStatus.READY);
        } else {
            save(sync_status);
        }
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        // With sync=true, this already puts in sync_status from the field.
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            // Overrides the stored status with the one passed in; a null argument keeps the
            // field's value from the line above.
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public void deleteCascade(boolean commit) {
        // With no id there are no stored items to delete, so only the header delete runs,
        // committed or not according to the flag.
        if (id == null && commit) {
            deleteAndCommit();
        } else if (id == null) {
            delete();
        } else {
            // The commit flag is passed to begin, success and end. success is reached only after
            // every delete finishes, and end runs in any case.
            DbSession.begin(commit);
            try {
                // Items go first, before their header; getInventoryItems may query them here.
                for (InventoryItem ii: getInventoryItems()) {
                    ii.delete();
                }
                delete();
                DbSession.success(commit);
            } finally {
                DbSession.end(commit);
            }
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Cursor loads read the id and sync_status. Errors are logged, not thrown, so a failed
        // load can leave fields partly set.
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            // A bundle load also reads sync_status, and its errors are logged the same way as
            // cursor errors.
            loadData(new ContainerUtil(values), includeId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used, so a subclass instance never equals an Inventory. items is not
        // compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Inventory inventory = (Inventory) o;

        if (inventory_uid != null ? !inventory_uid.equals(inventory.inventory_uid) : inventory.inventory_uid != null)
            return false;
        if (inventory_ref != null ? !inventory_ref.equals(inventory.inventory_ref) : inventory.inventory_ref != null)
            return false;
        if (inventory_number != null ? !inventory_number.equals(inventory.inventory_number) : inventory.inventory_number != null)
            return false;
        if (inventory_date_start != null ? !inventory_date_start.equals(inventory.inventory_date_start) : inventory.inventory_date_start != null)
            return false;
        if (inventory_date_confirm != null ? !inventory_date_confirm.equals(inventory.inventory_date_confirm) : inventory.inventory_date_confirm != null)
            return false;
        if (device_id != null ? !device_id.equals(inventory.device_id) : inventory.device_id != null)
            return false;
        if (user_id != null ? !user_id.equals(inventory.user_id) : inventory.user_id != null)
            return false;
        if (warehouse_id != null ? !warehouse_id.equals(inventory.warehouse_id) : inventory.warehouse_id != null)
            return false;
        return user_name != null ? user_name.equals(inventory.user_name) : inventory.user_name == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals into the base hash, so equal inventories hash equally.
        int result = super.hashCode();
        result = 31 * result + (inventory_uid != null ? inventory_uid.hashCode() : 0);
        result = 31 * result + (inventory_ref != null ? inventory_ref.hashCode() : 0);
        result = 31 * result + (inventory_number != null ? inventory_number.hashCode() : 0);
        result = 31 * result + (inventory_date_start != null ? inventory_date_start.hashCode() : 0);
        result = 31 * result + (inventory_date_confirm != null ? inventory_date_confirm.hashCode() : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (warehouse_id != null ? warehouse_id.hashCode() : 0);
        result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
        return result;
    }
}
