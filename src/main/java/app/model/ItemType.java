/*
 * Persists an item-type code row of tRA_SetItemType keyed by setItemType_id and classifies item
 * types by their one-letter type code. readValues and writeValues map fields to column and JSON
 * keys for cursor loads, bundle loads, JSON exchange and saves. The is...Type methods compare type
 * case-insensitively, so type must be non-null before any of them is called. save and sync share
 * saveWithSyncStatus and differ only in the status written.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemType extends SyncableEntity implements Entity2 {
    public String uid;
    public String setOfItem, type, name;

    public static ItemType findById(long id) {
        return Entity.findById("tRA_SetItemType", "setItemType_id", ItemType.class, id);
    }

    /**
     * Delegates the uid-to-id lookup to DbQuery.findLongByCode on this table, passing '/' as its
     * separator argument.
     */
    public static Long getIdByUid(String uid) {
        return DbQuery.findLongByCode("tRA_SetItemType", "setItemType_id", uid, '/');
    }
    
    /**
     * The id is read only when includeId is set, which cursor loads always do and bundle loads
     * leave to the caller. Fields are assigned in order, so a failing getter leaves earlier fields
     * updated.
     */
    private void readValues(ContainerUtil value, boolean includeId, boolean includeStatus) throws AppException {
        if (includeId) {
            this.rowId = value.getLong(rowId, "setItemType_id", false);
        }
        this.uid = value.getString(this.uid, "setItemType_uid", false);
        this.setOfItem = value.getString(this.setOfItem, "acSetOfItem", false);
        this.type = value.getString(this.type, "acType", false);
        this.name = value.getString(this.name, "acName", false);
        if (includeStatus) {
            syncStatus = SyncStatus.fromString(value.getString(null, "sync_status", false));
        }
    }

    /**
     * Sorted by acSetOfItem, so the list is grouped by that code rather than by id or name.
     */
    public static ArrayList<ItemType> findAll() {
        return Entity.queryList("tRA_SetItemType", "setItemType_id", ItemType.class,
            "SELECT * FROM tRA_SetItemType ORDER BY acSetOfItem", null);
    }

    /**
     * toJson calls this with both flags false, so exported JSON holds only the uid and the three
     * code fields.
     */
    private ContainerUtil writeValues(ContainerUtil result, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId) {
            result.put("setItemType_id", this.rowId);
        }
        result.put("setItemType_uid", this.uid);
        result.put("acSetOfItem", this.setOfItem);
        result.put("acType", this.type);
        result.put("acName", this.name);
        if (includeStatus) {
            result.put("sync_status", this.syncStatus);
        }
        return result;
    }

    @Override
    public ItemType get(String uid) {
        // Queries by setItemType_uid and ignores this instance's fields.
        return Entity.findByColumn("tRA_SetItemType", "setItemType_id", "setItemType_uid", ItemType.class, uid);
    }

    public boolean isGoodsType() {
        // Counts G, H and the prepayment type P as goods. For example, type "h" returns true
        // because the comparison ignores case.
        return this.type.equalsIgnoreCase("G") || this.type.equalsIgnoreCase("H") || this.isPrepaymentType();
    }

    public boolean isPrepaymentType() {
        return this.type.equalsIgnoreCase("P");
    }

    public boolean isSaleType() {
        return this.type.equalsIgnoreCase("S");
    }

    /**
     * B always counts as a payment item. P counts unless the name is exactly "Polizdelek",
     * compared with case, so such an item is goods but not a payment item. The name is read only
     * when type is P, so other types may have a null name.
     */
    public boolean isPaymentItem() {
        return this.type.equalsIgnoreCase("B") ||
            (this.type.equalsIgnoreCase("P") && !this.name.equals("Polizdelek"));
    }

    /**
     * Builds values without the id through the inherited toContainer, sets the status column from
     * Format.sqlEnum when status is non-null, and upserts by setItemType_id.
     */
    public void saveWithSyncStatus(SyncStatus status) {
        ContentValues v = new ContentValues();
        toContainer(v, false);
        if (status != null) {
            v.remove("syncStatus");
            v.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_SetItemType", "setItemType_id", v);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            return writeValues(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new AppException(eu.ralsaren.pantheonra.R.string.shared_error_cannotSaveJSON, e);
        }
    }

    /**
     * A read failure is rethrown as the cannot-read-JSON error, with the original message passed
     * as its argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readValues(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(eu.ralsaren.pantheonra.R.string.shared_error_cannotReadJSON, ex, new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void sync() {
        // sync() and save() differ only in the status they save.
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetItemType", "setItemType_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality is checked first; hashCode below starts from the superclass hash and
        // folds in the same four fields, so equal objects hash alike.
        if (!super.equals(o)) return false;

        ItemType that = (ItemType) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (setOfItem != null ? !setOfItem.equals(that.setOfItem) : that.setOfItem != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (setOfItem != null ? setOfItem.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetItemType", "setItemType_id");
    }

    @Override
    public String toString() {
        // Returns the name as is, which may be null if the row had none.
        return this.name;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            readValues(new ContainerUtil(bundle), includeId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("ItemType", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil acc = new ContainerUtil(cursor);
        try {
            readValues(acc, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("ItemType", ex.getMessage(), ex);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil v, boolean includeId, boolean includeStatus) {
        try {
            writeValues(v, includeId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("ItemType", e.getMessage(), e);
        }

    }

    @Override
    public void save() {
        // READY marks the row as saved locally; sync writes SENT instead.
        saveWithSyncStatus(SyncStatus.READY);
    }
}
