/*
 * Stores per-product register data in tRA_SetRSItemData: a uid, the product id, a PLU number and a
 * printer change status, plus a private sync status. Cursor, bundle and JSON conversions all use
 * readFields and writeFields. save and markSent both rewrite the whole row through setSyncStatus,
 * with READY and SENT respectively. confirmSent stores only the SENT status column.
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

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.ItemChangeStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class RSItemData extends Entity implements CloudEntity {
    public String rsItemDataUid;
    public Long productId;
    public Integer plu;
    public ItemChangeStatus printerSyncStatus;
    /**
     * Private, and read only from cursor or bundle data. It is not part of equals or hashCode.
     */
    private SyncStatus syncStatus;

    public RSItemData() {
        super();
    }

    public static ArrayList<RSItemData> findAll() {
        return queryList("tRA_SetRSItemData", "rs_item_data_id", RSItemData.class,
                "SELECT * FROM tRA_SetRSItemData", null);
    }

    /**
     * Returns the first row for the product, so at most one register record per product is seen
     * here.
     */
    public static RSItemData findByProduct(long productId) {
        return queryFirst("tRA_SetRSItemData", "rs_item_data_id", RSItemData.class,
                "SELECT * FROM tRA_SetRSItemData WHERE product_id = ?",
                new String[]{String.valueOf(productId)});
    }

    /**
     * The uid is bound as an argument. Only the first match is mapped.
     */
    @Override
    public RSItemData findByUid(String entityUid) {
        return queryFirst("tRA_SetRSItemData", "rs_item_data_id", RSItemData.class,
                "SELECT * FROM tRA_SetRSItemData WHERE rs_item_data_uid = ?",
                new String[]{entityUid});
    }

    public static ArrayList<RSItemData> findBySyncStatus(SyncStatus state) {
        return Entity.queryList("tRA_SetRSItemData", "rs_item_data_id", RSItemData.class,
                "SELECT * FROM tRA_SetRSItemData WHERE sync_status = ?",
                new String[]{FormatUtil.statusToString(state)});
    }

    @Override
    public void save() {
        // Every local save marks the row READY, which puts it in the set that
        // findBySyncStatus(READY) returns.
        setSyncStatus(SyncStatus.READY);
    }

    @Override
    public void markSent() {
        setSyncStatus(SyncStatus.SENT);
    }

    /**
     * All current fields are written along with the given status. The status text replaces
     * whatever writeFields put under sync_status. A null argument keeps the stored field value.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.statusToString(syncStatus));
        }
        saveRow("tRA_SetRSItemData", "rs_item_data_id", values);
    }

    private void readFields(ParamContainer container, boolean withId, boolean isRead) throws AppException {
        if (withId)
            entityId = container.getLong(entityId, "rs_item_data_id", false);

        rsItemDataUid = container.getString(rsItemDataUid, "rs_item_data_uid", false);
        productId = container.getLong(productId, "product_id", false);
        plu = container.getInt(plu, "plu", false);
        // getItemChangeStatus turns the stored value into the ItemChangeStatus enum.
        printerSyncStatus = container.getItemChangeStatus(printerSyncStatus, "printer_sync_status", true);
        // The status comes only from cursor or bundle loads. fromJson passes false and leaves it
        // unchanged.
        if (isRead)
            syncStatus = SyncStatus.fromCode(container.getString(null, "sync_status", false));
    }

    private ParamContainer writeFields(ParamContainer container, boolean withId, boolean isWrite) throws JSONException {
        if (withId)
            container.putValue("rs_item_data_id", entityId);
        container.putValue("rs_item_data_uid", rsItemDataUid);
        container.putValue("product_id", productId);
        container.putValue("plu", plu);
        container.putValue("printer_sync_status", printerSyncStatus);
        if (isWrite)
            container.putValue("sync_status", syncStatus);
        return container;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // Neither the local id nor sync_status is exported.
            return writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void confirmSent() {
        // Only the status column is placed in the values. The other columns are not rewritten,
        // unlike in markSent.
        ContentValues values = new ContentValues();
        values.put("sync_status", FormatUtil.statusToString(SyncStatus.SENT));
        saveRow("tRA_SetRSItemData", "rs_item_data_id", values);
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ParamContainer(json), false, false);
        } catch (AppException e) {
            // The inner message is passed as the argument of the localized load error.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // Needs the exact class and a matching base entity. The fields are then compared with
        // null-safe equals.
        if (object == null || RSItemData.class != object.getClass())
            return false;
        if (!super.equals(object))
            return false;

        RSItemData other = (RSItemData) object;
        if (rsItemDataUid != null ? !rsItemDataUid.equals(other.rsItemDataUid)
                : other.rsItemDataUid != null)
            return false;
        if (productId != null ? !productId.equals(other.productId)
                : other.productId != null)
            return false;
        if (plu != null ? !plu.equals(other.plu)
                : other.plu != null)
            return false;
        // The enum is compared with ==, which also treats two nulls as equal.
        return printerSyncStatus == other.printerSyncStatus;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (rsItemDataUid != null ? rsItemDataUid.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (plu != null ? plu.hashCode() : 0);
        // Covers the same four fields as equals.
        result = 31 * result + (printerSyncStatus != null ? printerSyncStatus.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetRSItemData", "rs_item_data_id");
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ParamContainer container = new ParamContainer(cursor);
        try {
            readFields(container, true, true);
        } catch (AppException exception) {
            // Logged and swallowed. Fields before the failing column are already replaced.
            Log.debugWithThrowable("RSItemData", exception.getMessage(), exception);
        }
    }

    @Override
    protected void putToContainer(ParamContainer container, boolean isBundle, boolean closeDb) {
        try {
            // isBundle controls whether the id is written. The sync status is always included.
            writeFields(container, isBundle, true);
        } catch (JSONException exception) {
            Log.debugWithThrowable("RSItemData", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean isBundle) {
        try {
            readFields(new ParamContainer(bundle), isBundle, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("RSItemData", exception.getMessage(), exception);
        }
    }
}
