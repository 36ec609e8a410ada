/*
 * Holds one item type record from tRA_SetItemType and maps it between the database, JSON, a Bundle
 * and a cursor. The mapping uses the same fillFrom and fillInto pair, with the same rules on id
 * and sync status, as the other syncable entities. Static finders look a type up by id, by path
 * code or in full. Case-insensitive checks on the single-letter acType code, plus one check on the
 * name, classify how an item of this type is handled.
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

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class ItemType extends SyncableEntity implements Entity2 {

    /**
     * Sync uid, matched by findByUid through the setItemType_uid column.
     */
    public String uid;
    public String setOfItems;
    public String acType;
    public String acName;

    public static ItemType findById(long id) {
        // Looks the type up by the local row id in the setItemType_id column.
        return Entity.findById("tRA_SetItemType", "setItemType_id", ItemType.class, id);
    }

    public static Long idFromPath(String path) {
        // Passes the path and a slash as the separator to DbQuery.findLongByCode. The result is a
        // Long and is not unboxed here.
        return DbQuery.findLongByCode("tRA_SetItemType", "setItemType_id", path, '/');
    }

    /**
     * Fields whose key is absent are handled by ParamContainer, which receives each field's
     * current value. The id and the status are read only when their flags ask for them.
     */
    private void fillFrom(ParamContainer paramContainer, boolean includeId, boolean syncStatus) throws AppException {
        if (includeId) {
            this.entityId = paramContainer.getLong(this.entityId, "setItemType_id", false);
        }
        this.uid = paramContainer.getString(this.uid, "setItemType_uid", false);
        this.setOfItems = paramContainer.getString(this.setOfItems, "acSetOfItem", false);
        this.acType = paramContainer.getString(this.acType, "acType", false);
        this.acName = paramContainer.getString(this.acName, "acName", false);
        if (syncStatus) {
            this.syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
        }
    }

    public static ArrayList<ItemType> findAll() {
        // Passing null instead of an argument array works because the query has no placeholders.
        // The rows are sorted by acSetOfItem.
        return Entity.queryList("tRA_SetItemType", "setItemType_id", ItemType.class, "SELECT * FROM tRA_SetItemType ORDER BY acSetOfItem", null);
    }

    /**
     * Mirrors fillFrom key for key. The id and the status are added only when their flags are
     * true.
     */
    private ParamContainer fillInto(ParamContainer paramContainer, boolean includeId, boolean syncStatus) throws JSONException {
        if (includeId) {
            paramContainer.putValue("setItemType_id", this.entityId);
        }
        paramContainer.putValue("setItemType_uid", this.uid);
        paramContainer.putValue("acSetOfItem", this.setOfItems);
        paramContainer.putValue("acType", this.acType);
        paramContainer.putValue("acName", this.acName);
        if (syncStatus) {
            paramContainer.putValue("sync_status", this.syncStatus);
        }
        return paramContainer;
    }


    @Override
    public void markReady() {
        saveWithStatus(SyncStatus.READY);
    }

    @Override
    public ItemType findByUid(String uid) {
        // Searches a single field, setItemType_uid, and returns a new object. The receiver's own
        // state is not used.
        return Entity.findByField("tRA_SetItemType", "setItemType_id", "setItemType_uid", ItemType.class, uid);
    }

    /**
     * acType must be non-null. G, H or any weight-paid type counts, so "p" is countable through
     * isPaidByWeight, while "B" is not.
     */
    public boolean isCountable() {
        return this.acType.equalsIgnoreCase("G") || this.acType.equalsIgnoreCase("H") || isPaidByWeight();
    }

    /**
     * The match ignores case, so both "P" and "p" count as paid by weight.
     */
    public boolean isPaidByWeight() {
        return this.acType.equalsIgnoreCase("P");
    }

    public boolean isSpecial() {
        return this.acType.equalsIgnoreCase("S");
    }

    /**
     * A B type always qualifies. A P type qualifies unless its name is exactly Polizdelek, and
     * that name comparison is case-sensitive. Under a P type, acName must be non-null. For
     * example, "p" with "Polizdelek" gives false, while "p" with any other name gives true.
     */
    public boolean isBottleOrPack() {
        return (this.acType.equalsIgnoreCase("B")) || (this.acType.equalsIgnoreCase("P") && !this.acName.equals("Polizdelek"));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || ItemType.class != object.getClass()) return false;
        if (!(super.equals(object))) return false;

        ItemType itemType = (ItemType) object;

        if (this.uid != null ? !this.uid.equals(itemType.uid) : itemType.uid != null)
            return false;
        if (this.setOfItems != null ? !this.setOfItems.equals(itemType.setOfItems) : itemType.setOfItems != null)
            return false;
        if (this.acType != null ? !this.acType.equals(itemType.acType) : itemType.acType != null)
            return false;
        return !(this.acName != null ? !this.acName.equals(itemType.acName) : itemType.acName != null);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, on top of the parent's hash.
        int result = super.hashCode();
        result = 31 * result + (this.uid != null ? this.uid.hashCode() : 0);
        result = 31 * result + (this.setOfItems != null ? this.setOfItems.hashCode() : 0);
        result = 31 * result + (this.acType != null ? this.acType.hashCode() : 0);
        result = 31 * result + (this.acName != null ? this.acName.hashCode() : 0);
        return result;
    }

    /**
     * Saves all non-id columns. A non-null state replaces any syncStatus key with the converted
     * value under sync_status before saveRow runs.
     */
    private void saveWithStatus(SyncStatus state) {
        ContentValues contentValues = new ContentValues();
        putToValues(contentValues, false);
        if (state != null) {
            contentValues.remove("syncStatus");
            contentValues.put("sync_status", FormatUtil.stateToDbValue(state));
        }
        saveRow("tRA_SetItemType", "setItemType_id", contentValues);
    }

    @Override
    public JSONObject toJson()
            throws AppException {
        try {
            // JSON output omits the id and the sync status. A JSON failure is turned into an
            // AppException with the save error text.
            return fillInto(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException jsonException) {
            throw new AppException(R.string.error_cloud_entity_save, jsonException);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject)
            throws AppException {
        try {
            // Read failures are rewrapped, and the cause's message is passed as the format
            // argument.
            fillFrom(new ParamContainer(jsonObject), false, false);
        } catch (AppException appException) {
            throw new AppException(R.string.error_cloud_entity_load_arg, appException, new Object[]{appException.getMessage()});
        }
    }


    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteById("tRA_SetItemType", "setItemType_id");
    }

    @Override
    protected void putToContainer2(ParamContainer paramContainer, boolean useId, boolean idAdded) {
        try {
            fillInto(paramContainer, useId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("ItemType", e.getMessage(), e);
        }
    }

    @Override
    public void remove() {
        deleteRow("tRA_SetItemType", "setItemType_id");
    }


    @Override
    public String toString() {
        // Displays the name, which may be null.
        return this.acName;
    }

    @Override
    public void loadFromBundle2(Bundle bundle, boolean useId) {
        try {
            fillFrom(new ParamContainer(bundle), useId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("ItemType", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor2(Cursor cursor) {
        ParamContainer pc = new ParamContainer(cursor);
        try {
            fillFrom(pc, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("ItemType", e.getMessage(), e);
        }

    }

}
