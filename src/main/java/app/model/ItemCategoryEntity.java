/*
 * Maps rows of table tRA_SetItemCateg to an item category with a uid, code, name and visibility
 * flag. The same fields move between cursors, Android bundles and JSON through one pair of helpers
 * built on ContainerUtil: readFields for input and writeFields for output. The static finders
 * build parameterised SQL in which coalesce(is_visible, ?) = ? lets the first bound value stand in
 * for a null is_visible before it is compared with the second. save and sync both go through
 * updateSyncStatus, which writes the row's columns and upserts it keyed on product_category_id,
 * setting READY or SENT. The JSON form leaves out the row id and sync status.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import db.DbQuery;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

/**
 * Defines a set of logically related items.
 */
public class ItemCategoryEntity extends SyncableEntity implements Entity2 {

    /**
     * Identifies the category across devices; get(String) looks rows up by this value in
     * product_category_uid.
     */
    public String categoryUid;

    public String code;

    public String name;
    /**
     * Starts true, and readFields passes the current value as the fallback argument, so a new
     * object stays visible until a source supplies is_visible.
     */
    public boolean isVisible = true;

    /**
     * Delegates to the shared Entity lookup with this table and its key column.
     */
    public static ItemCategoryEntity findById(long id) {
        return Entity.findById("tRA_SetItemCateg", "product_category_id",
                ItemCategoryEntity.class, id);
    }

    /**
     * Placeholders bind in order: the two visibility values come first, then the name that
     * concatAll appends as the last argument.
     */
    public static ItemCategoryEntity findByName(String name) {
        return Entity.queryFirst("tRA_SetItemCateg",
                "product_category_id",
                ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE " +
                        "coalesce(is_visible, ?) = ? AND name = ?",
                Format.concatAll(Format.getTrueParameters(2), new String[][]{{
                        name
                }}));
    }

    /**
     * Resolves a uid to its row id through DbQuery against this table's key column; the character
     * argument is passed through unchanged.
     */
    public static Long findIdByUid(String uid) {
        return DbQuery.findLongByCode("tRA_SetItemCateg",
                "product_category_id",
                uid,
                'C');
    }

    /**
     * Each getter receives the field's current value as its first argument. readId decides whether
     * rowId is overwritten, so fromJson (false) keeps the existing id while cursor loads (true)
     * replace it. allowSyncFields is true only on the cursor and bundle paths.
     */
    private void readFields(ContainerUtil values, boolean readId, boolean allowSyncFields) throws AppException {
        if (readId) {
            rowId = values.getLong(rowId, "product_category_id", false);
        }
        categoryUid = values.getString(categoryUid, "product_category_uid", false);
        code = values.getString(code, "code", true);
        name = values.getString(name, "name", false);
        isVisible = values.getBoolean(isVisible, "is_visible");

        if (allowSyncFields) {
            // The raw string goes through SyncStatus.fromString, with null passed as the fallback,
            // so a missing column does not keep the old status.
            syncStatus = SyncStatus.fromString(values.getString(null, "sync_status", false));
        }
    }

    /**
     * Returns only visible categories, ordered by code.
     */
    public static ArrayList<ItemCategoryEntity> findVisible() {
        return Entity.queryList("tRA_SetItemCateg", "product_category_id", ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE coalesce(is_visible, ?) = ? " +
                        "ORDER BY code",
                Format.getTrueParameters(2));
    }

    /**
     * Format.sqlEnum turns the enum into the same form that updateSyncStatus writes, so rows saved
     * as READY are found by findBySyncStatus(READY).
     */
    public static ArrayList<ItemCategoryEntity> findBySyncStatus(SyncStatus syncStatus) {
        String[] args = new String[]{
                Format.sqlEnum(syncStatus)
        };
        return Entity.queryList("tRA_SetItemCateg", "product_category_id",
                ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE sync_status = ?",
                args);
    }

    /**
     * The three parameters fill the placeholders in order: the first is compared against
     * is_composite, and the next two make up the visibility pair. A category appears once even if
     * many items use it, because of DISTINCT and IN.
     */
    public static ArrayList<ItemCategoryEntity> findUsedInItems() {
        return Entity.queryList("tRA_SetItemCateg",
                "product_category_id",
                ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE " +
                        "product_category_id IN " +
                        " (SELECT DISTINCT product_category_id FROM " +
                        "tRA_SetItem WHERE is_composite <> ?) " +
                        " AND coalesce(is_visible, ?) = ? " +
                        " ORDER BY code",
                Format.getTrueParameters(3));
    }

    /**
     * Same shape as findUsedInItems, but the first parameter selects items whose is_for_sale
     * equals it.
     */
    public static ArrayList<ItemCategoryEntity> findForSale() {
        return Entity.queryList("tRA_SetItemCateg",
                "product_category_id",
                ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE " +
                        "product_category_id IN " +
                        " (SELECT DISTINCT product_category_id" +
                        " FROM " +
                        "tRA_SetItem WHERE is_for_sale = ?) " +
                        " AND coalesce(is_visible, ?) = ? " +
                        " ORDER BY code",
                Format.getTrueParameters(3));
    }

    /**
     * Matches categories whose name or code fits the patterns derived from regEx, within the
     * visible set and ordered by code. For example, if splitToLikePatterns yields two patterns,
     * paramVals holds 2 + 2×2 = 6 values: the visibility pair first, then the patterns once per
     * column.
     */
    public static ArrayList<ItemCategoryEntity> search(String regEx) {
        ArrayList<ItemCategoryEntity> items;

        String SELECT_SQL = "SELECT * FROM tRA_SetItemCateg";

        String archiveConditionStr = "coalesce(is_visible, ?) = ?";
        String[] paramVals;
        String[] args = Format.getTrueParameters(2);

        String whereCondition;
        String codeAndNameConditionStr
                = DbQuery.buildLikeClause(regEx, "name", "code");
        String[] codeAndNamePatterns = DbQuery.splitToLikePatterns(regEx);

        // TextUtils.isEmpty also treats a null clause as empty, so a blank search falls back to
        // the visibility filter alone.
        if (!TextUtils.isEmpty(codeAndNameConditionStr)) {
            whereCondition = "WHERE " + archiveConditionStr + " AND " +
                    codeAndNameConditionStr;
        } else {
            whereCondition = "WHERE " + archiveConditionStr;
        }

        // the patterns are bound once for the name and once for the code column
        if (codeAndNamePatterns != null) {
            paramVals = Format.concatAll(args,
                    new String[][]{
                            codeAndNamePatterns, codeAndNamePatterns
                    });
        } else {
            // With no patterns, only the two visibility values are bound, which matches the two
            // placeholders in the clause-free WHERE.
            paramVals = args;
        }

        String sql = SELECT_SQL + " " +
                whereCondition +
                " " +
                "ORDER BY code";

        items = Entity.queryList("tRA_SetItemCateg",
                "product_category_id",
                ItemCategoryEntity.class,
                sql,
                paramVals);

        return items;
    }

    /**
     * Writes the same keys that readFields reads, so a container produced here can be read back.
     * It returns the container it was given.
     */
    private ContainerUtil writeFields(ContainerUtil values, boolean includeId, boolean prepareForSync) throws JSONException {
        if (includeId) {
            values.put("product_category_id", rowId);
        }
        values.put("product_category_uid", categoryUid);
        values.put("code", code);
        values.put("name", name);
        values.put("is_visible", isVisible);
        if (prepareForSync) {
            values.put("sync_status", syncStatus);
        }

        return values;
    }

    /**
     * Looks a category up by uid and takes the first matching row.
     */
    @Override
    public ItemCategoryEntity get(String uuid) {
        String[] args = new String[]{
                uuid
        };
        return Entity.queryFirst("tRA_SetItemCateg",
                "product_category_id",
                ItemCategoryEntity.class,
                "SELECT * FROM tRA_SetItemCateg WHERE product_category_uid = " +
                        "?",
                args);
    }


    /**
     * toContainer fills the ContentValues with the entity's columns. A non-null newSyncStatus then
     * has its SQL form put under sync_status, while null leaves whatever toContainer wrote. The
     * whole row is upserted on product_category_id, so every field is persisted, not only the
     * status.
     */
    public void updateSyncStatus(SyncStatus newSyncStatus) {
        ContentValues contentValues = new ContentValues();
        toContainer(contentValues, false);
        if (newSyncStatus != null) {
            contentValues.remove("syncStatus");
            contentValues.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_SetItemCateg",
                "product_category_id",
                contentValues);
    }

    /**
     * Passes false for both flags, so the JSON carries uid, code, name and is_visible but no row
     * id or sync status. A JSONException is rethrown as an AppException carrying the serialisation
     * error message.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil vd = new ContainerUtil(new JSONObject());
            writeFields(vd, false, false);
            return vd.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_serialize_object_to_json, e);
        }
    }

    /**
     * Reads without id or sync fields and wraps any failure in a deserialisation AppException,
     * passing the inner message as a format argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_deserialize_json_to_db_object, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Marks the row SENT and persists all of its fields in the same upsert.
     */
    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    /**
     * Removes the row through the inherited deleteRecord; delete() below uses deleteRow with the
     * same table and key.
     */
    @Override
    public void delete2() {
        deleteRecord("tRA_SetItemCateg", "product_category_id");
    }

    /**
     * Two categories are equal only if the superclass state and all four fields match, with null
     * equal to null. hashCode below combines the same fields, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ItemCategoryEntity that = (ItemCategoryEntity) o;

        if (isVisible != that.isVisible) return false;
        if (categoryUid != null ? !categoryUid.equals(that.categoryUid) : that.categoryUid != null)
            return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (categoryUid != null ? categoryUid.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetItemCateg",
                "product_category_id");
    }

    /**
     * Falls back to the placeholder string resource when name is null or only whitespace. For
     * example, a name of "  " shows the placeholder.
     */
    @Override
    public String toString() {
        String result;
        if (name == null || name.trim().isEmpty()) {
            result = PantheonRAApplication.getContext().getString(
                    R.string.field_name_place_holder);
        } else {
            result = name;
        }

        return result;
    }

    /**
     * An AppException is logged and not rethrown. Fields assigned before the failing getter keep
     * their new values and the rest keep their old ones.
     */
    @Override
    public void loadFromBundle(Bundle args, boolean setModelId) {
        try {
            readFields(new ContainerUtil(args), setModelId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Always reads the id and sync status from the cursor row.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil vd = new ContainerUtil(cursor);
        try {
            readFields(vd, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * A JSONException from writeFields is only logged, so the caller gets a container that may be
     * partly filled.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeSyncFields) {
        try {
            writeFields(values, includeId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Marks the row READY and upserts all of its fields.
     */
    @Override
    public void save() {
        updateSyncStatus(SyncStatus.READY);
    }
}
