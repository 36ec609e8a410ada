/*
 * Maps a product category row to an object and back, and supplies the category lists used for
 * search, sale and purchase. loadData and saveData hold the single field mapping, shared by the
 * cursor, bundle, container and cloud JSON paths; their flags choose whether id and sync_status
 * take part, and the JSON paths leave both out. Every list query except queryBySyncStatus keeps
 * only rows that pass the coalesce test on is_visible, with arguments from
 * Format.getTrueParameters. Cursor and bundle loading log a PantheonError instead of throwing it,
 * while the JSON path rethrows it wrapped.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category.
 */
public class ProductCategory extends SyncableEntity implements IJsonifiable {

    public final static String TABLE = "tRA_SetItemCateg";

    public final static String ID = "product_category_id";
    public String product_category_uid;
    public String code;
    public String name;
    /**
     * A new instance starts out visible; loadData passes the current value along with the key when
     * reading is_visible.
     */
    public boolean is_visible = true;

    /**
     * Load all data of a product category from its id.
     *
     * @param id  the identifier of the product category
     * @return  the class with all data loaded
     */
    public static ProductCategory get(long id) {
        return _get(TABLE, ID, ProductCategory.class, id);
    }

    @Override
    public ProductCategory get(String uid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE product_category_uid = ?";
        String[] arg = {uid};
        return _queryFirst(TABLE, ID, ProductCategory.class, sql, arg);
    }

    /**
     * Load data from a container
     *
     * @param cu     the data container
     * @param id     true id for load all items including the id
     * @param sync   true for loading the sync status too
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        if(id) {
            this.id = cu.getLong(this.id, ID, false);
        }
        this.product_category_uid = cu.getString(this.product_category_uid, "product_category_uid", false);
        this.code = cu.getString(this.code, "code",true);
        this.name = cu.getString(this.name, "name", false);
        this.is_visible = cu.getBoolean(this.is_visible, "is_visible");
        if(sync) {
            // Null is passed as the current value here, so the status comes only from the
            // container.
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Returns the same container it was given, so putToJson can chain getJsonObject onto the
     * result.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id) {
            cu.put(ID, this.id);
        }
        cu.put("product_category_uid", this.product_category_uid);
        cu.put("code", this.code);
        cu.put("name", this.name);
        cu.put("is_visible", this.is_visible);
        if(sync) {
            cu.put("sync_status", this.sync_status);
        }
        return cu;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Wrapping the cursor in a ContainerUtil lets the shared loadData mapping read its
        // columns.
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            // The error is logged instead of thrown, so the object keeps whatever fields were
            // loaded before the failure.
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            // sync_status is always written; the id is written only when includeId is set.
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            loadData(new ContainerUtil(values), includeId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            // Both flags are false, so the cloud data never overwrites the local id or sync
            // status.
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    public JSONObject putToJson() throws PantheonError {
        JSONObject json;
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            json = saveData(cu, false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
        return json;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);
        // ContentValues.put replaces any sync_status already present, so save() stores READY and
        // saveJson() stores SENT; a null syncStatus keeps the value putContentValues wrote.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    public void saveJson() {
        save(SyncStatus.SENT);
    }

    public void delete() {
        _delete(TABLE, ID);
    }

    public static ArrayList<ProductCategory> query() {
        // coalesce substitutes the first argument for a null is_visible before comparing it with
        // the second; results are ordered by code.
        String sql = "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ?"
         + " ORDER BY code";
        return _queryAll(TABLE, ID, ProductCategory.class, sql, Format.getTrueParameters(2));
    }

    public static ArrayList<ProductCategory> queryCategoryForSale() {
        // Keeps categories that have at least one item in tRA_SetItem matching is_for_sale. The
        // three arguments bind in order: is_for_sale, the coalesce default, then the comparison
        // value.
        String sql = "SELECT * FROM " + TABLE + " WHERE " + ID + " IN" + " " +
         " (SELECT DISTINCT " + ID + " FROM tRA_SetItem WHERE is_for_sale = ?) " +
         " AND coalesce(is_visible, ?) = ? " +
         " ORDER BY code";
        return _queryAll(TABLE, ID, ProductCategory.class, sql, Format.getTrueParameters(3));
    }

    public static ArrayList<ProductCategory> queryCategoryForPurchase() {
        // Keeps categories that have an item whose is_composite differs from the first argument;
        // in SQL, a null is_composite does not satisfy <>, so such items do not count.
        String sql = "SELECT * FROM " + TABLE + " WHERE " + ID + " IN" + " " +
         " (SELECT DISTINCT " + ID + " FROM tRA_SetItem WHERE is_composite <> ?) " +
         " AND coalesce(is_visible, ?) = ? " +
         " ORDER BY code";
        return _queryAll(TABLE, ID, ProductCategory.class, sql, Format.getTrueParameters(3));
    }

    public static ArrayList<ProductCategory> queryBySyncStatus(SyncStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] arg = {Format.sqlEnum(syncStatus)};
        return _queryAll(TABLE, ID, ProductCategory.class, sql, arg);
    }

    /**
     * Argument order must follow the placeholder order in sql: the two visibility arguments come
     * first, then whereArg appended twice for the search part. The search part is added only when
     * getSearchPart returns text.
     */
    public static ArrayList<ProductCategory> querySearch(String q) {
        String sql = "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ?";
        String[] arg = Format.getTrueParameters(2);
        String wherePart = DbQuery.getSearchPart(q, "name", "code");
        String[] whereArg = DbQuery.getArguments(q);
        if(!TextUtils.isEmpty(wherePart)) {
            sql += " AND " + wherePart;
        }
        if(whereArg != null) {
            arg = Format.concatAll(arg, whereArg ,whereArg);
        }
        sql += " ORDER BY code";
        return _queryAll(TABLE, ID, ProductCategory.class, sql, arg);
    }

    /**
     * Get a product category by name.
     *
     * @param name  Product category name
     * @return  The product category
     */
    public static ProductCategory getByName(String name) {
        // The name is bound third, after the two visibility arguments, so hidden categories are
        // not found by name.
        String sql = "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ? AND name = ?";
        return _queryFirst(TABLE, ID, ProductCategory.class, sql, Format.concatAll(
                Format.getTrueParameters(2)
                , new String[]{name}));
    }

    /**
     * Delegates to DbQuery with this table and the fixed character 'C'; getIdFromCode below passes
     * the same character.
     */
    public static String getNextCode(Character c) {
        return DbQuery.getNextCode(TABLE, c, 'C');
    }

    public static Long getIdFromCode(String code) {
        return DbQuery.getIdFromCode(TABLE, ID, code, 'C');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class check runs before super.equals, so null and other types return false early.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ProductCategory that = (ProductCategory) o;

        if (is_visible != that.is_visible) {
            return false;
        }
        if (product_category_uid != null ? !product_category_uid.equals(that.product_category_uid) : that.product_category_uid != null) {
            return false;
        }
        if (code != null ? !code.equals(that.code) : that.code != null) {
            return false;
        }
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with is_visible adding 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (product_category_uid != null ? product_category_uid.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (is_visible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null name or one that trims to empty, such as "  ", shows the localized new category
        // label instead.
        if(name == null || name.trim().isEmpty()) {
            return PantheonRAApplication.getContext().getString(R.string.label_new_product_category);
        } else {
            return name;
        }
    }
}
