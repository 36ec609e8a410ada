/*
 * Persists rows of tRA_SetRSItemData, each holding a uid, a product id, a PLU and a printer sync
 * status, plus a private sync status. Static finders and get(uid) load rows through
 * Entity.queryList and queryFirst, filtering by product id, by sync status or by uid. save stamps
 * the row READY and sync stamps it SENT, both through setSyncStatus, which rebuilds the row values
 * from the fields and then overrides sync_status. The JSON form carries only the business fields,
 * leaving out the row id and the sync status.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RsItemData extends Entity implements Entity2 {
    public String rsItemDataUid;
    public Long productId;
    public Integer plu;
    public PrinterSyncStatus printerSyncStatus;
    /**
     * Touched only when the all flag is set, so a JSON round trip neither reads nor writes it.
     */
    private SyncStatus syncStatus;

    public RsItemData() {
    }

    /**
     * sync_status is read only for bundle and cursor loads, where all is true; its stored text is
     * turned into the enum by SyncStatus.fromString.
     */
    private void readFields(ContainerUtil va, boolean readId, boolean all) throws AppException {
        if (readId) {
            this.rowId = va.getLong(this.rowId, "rs_item_data_id", false);
        }

        this.rsItemDataUid = va.getString(this.rsItemDataUid, "rs_item_data_uid", false);
        this.productId = va.getLong(this.productId, "product_id", false);
        this.plu = va.getInteger(this.plu, "plu", false);
        this.printerSyncStatus = va.getPrinterSyncStatus(this.printerSyncStatus, "printer_sync_status", true);

        if (all) {
            String statStr = va.getString(null, "sync_status", false);
            this.syncStatus = SyncStatus.fromString(statStr);
        }

    }

    /**
     * Every row of the table, with no filter or ordering.
     */
    public static ArrayList<RsItemData> getAll() {
        return Entity.queryList("tRA_SetRSItemData", "rs_item_data_id", RsItemData.class, "SELECT * FROM tRA_SetRSItemData", null);
    }

    /**
     * The product id is bound as a string parameter; when several rows share it, only the first
     * one the query returns is used.
     */
    public static RsItemData findByProductId(long productId) {
        String[] params = new String[]{String.valueOf(productId)};
        return Entity.queryFirst("tRA_SetRSItemData", "rs_item_data_id", RsItemData.class, "SELECT * FROM tRA_SetRSItemData WHERE product_id = ?", params);
    }

    /**
     * The enum is converted by Format.sqlEnum, the same conversion setSyncStatus uses when
     * writing, so a row saved with READY is found by findBySyncStatus(READY).
     */
    public static ArrayList<RsItemData> findBySyncStatus(SyncStatus syncStatus) {
        String[] params = new String[]{Format.sqlEnum(syncStatus)};
        return Entity.queryList("tRA_SetRSItemData", "rs_item_data_id", RsItemData.class, "SELECT * FROM tRA_SetRSItemData WHERE sync_status = ?", params);
    }

    /**
     * Business fields are always written; the id only when writeId is set and the sync status only
     * when all is set.
     */
    private ContainerUtil writeFields(ContainerUtil va, boolean writeId, boolean all) throws JSONException {
        if (writeId) {
            va.put("rs_item_data_id", this.rowId);
        }

        va.put("rs_item_data_uid", this.rsItemDataUid);
        va.put("product_id", this.productId);
        va.put("plu", this.plu);
        va.put("printer_sync_status", this.printerSyncStatus);

        if (all) {
            va.put("sync_status", this.syncStatus);
        }

        return va;
    }

    /**
     * Looks up by the external uid instead of the row id; the receiver's own fields play no part
     * in the result.
     */
    @Override
    public RsItemData get(String uid) {
        String[] where = new String[]{uid};
        return Entity.queryFirst("tRA_SetRSItemData", "rs_item_data_id", RsItemData.class, "SELECT * FROM tRA_SetRSItemData WHERE rs_item_data_uid = ?", where);
    }

    /**
     * Builds the row from the current fields, then puts the SQL form of the given status under
     * sync_status, replacing any value already held for that key in the ContentValues. With a null
     * status no status is set here and the row is upserted with only what toContainer produced.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        this.toContainer(values, false);

        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }

        this.upsertRow("tRA_SetRSItemData", "rs_item_data_id", values);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil va = new ContainerUtil(new JSONObject());
            va = this.writeFields(va, false, false);
            return va.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.ex_db, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil va = new ContainerUtil(json);
            this.readFields(va, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.ex_json, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void sync() {
        // Marks the row SENT, writing all current fields together with the new status.
        this.setSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", Format.sqlEnum(SyncStatus.SENT));
        this.upsertRow("tRA_SetRSItemData", "rs_item_data_id", cv);
    }

    /**
     * Requires the exact same class, then super.equals, then compares uid, productId and plu
     * null-safely and printerSyncStatus by identity, which is enough for enum constants.
     * syncStatus is not compared, so two records that differ only in sync state are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                RsItemData that = (RsItemData) o;
                if (this.rsItemDataUid != null) {
                    if (!this.rsItemDataUid.equals(that.rsItemDataUid)) {
                        return false;
                    }
                } else if (that.rsItemDataUid != null) {
                    return false;
                }

                if (this.productId != null) {
                    if (!this.productId.equals(that.productId)) {
                        return false;
                    }
                } else if (that.productId != null) {
                    return false;
                }

                if (this.plu != null) {
                    if (!this.plu.equals(that.plu)) {
                        return false;
                    }
                } else if (that.plu != null) {
                    return false;
                }

                return this.printerSyncStatus == that.printerSyncStatus;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the same fields as equals, folding each in with the 31 multiplier; with all four fields
     * null the result is super.hashCode() times 923521, that is 31 to the fourth power.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.rsItemDataUid != null ? this.rsItemDataUid.hashCode() : 0);
        result = 31 * result + (this.productId != null ? this.productId.hashCode() : 0);
        result = 31 * result + (this.plu != null ? this.plu.hashCode() : 0);
        result = 31 * result + (this.printerSyncStatus != null ? this.printerSyncStatus.hashCode() : 0);
        return result;
    }

    /**
     * Removes the row from tRA_SetRSItemData, matched on rs_item_data_id.
     */
    @Override
    public void delete() {
        this.deleteRow("tRA_SetRSItemData", "rs_item_data_id");
    }

    /**
     * Failures are logged under the RSItemData tag, not thrown, so fields read before the failing
     * one keep their new values.
     */
    @Override
    public void loadFromBundle(Bundle src, boolean includeId) {
        try {
            ContainerUtil vs = new ContainerUtil(src);
            this.readFields(vs, includeId, true);
        } catch (AppException e) {
            Log.errorWithThrowable("RSItemData", e.getMessage(), e);
        }

    }

    @Override
    public void loadFromCursor(Cursor src) {
        ContainerUtil vs = new ContainerUtil(src);

        try {
            // Cursor rows are always read with the id and the sync status.
            this.readFields(vs, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("RSItemData", e.getMessage(), e);
        }

    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean all, boolean sent) {
        try {
            // The all flag doubles as writeId, while the sync status is always written here
            // because writeFields receives true for all.
            values = this.writeFields(values, all, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("RSItemData", e.getMessage(), e);
        }

    }

    @Override
    public void save() {
        // Saving always resets the status to READY, so a row that sync marked SENT returns to
        // READY on its next save.
        this.setSyncStatus(SyncStatus.READY);
    }
}
