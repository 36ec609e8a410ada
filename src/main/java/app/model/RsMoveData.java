/*
 * Persists rows of tRA_RSMoveData, each tying a uid to an invoice id and an invoice number, plus a
 * private sync status. The private readFields and writeFields pair holds every column name, and
 * two flags decide whether the id and the sync status take part. save and sync both route through
 * setSyncStatus, writing READY and SENT respectively, while lookups go by invoice id, by sync
 * status or by uid.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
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

public class RsMoveData extends Entity implements Entity2 {
    public String rsMoveDataUid;
    public Long invoiceId;
    public Long invoiceNumber;
    /**
     * Read and written only when the all flag is set, so JSON neither carries nor changes it.
     */
    private SyncStatus syncStatus;

    /**
     * Loads the id only when readId is set and the sync status only when all is set, converting
     * its stored text with SyncStatus.fromString.
     */
    private void readFields(ContainerUtil va, boolean readId, boolean all) throws AppException {
        if (readId) {
            this.rowId = va.getLong(this.rowId, "rs_move_data_id", false);
        }

        this.rsMoveDataUid = va.getString(this.rsMoveDataUid, "rs_move_data_uid", false);
        this.invoiceId = va.getLong(this.invoiceId, "invoice_id", false);
        this.invoiceNumber = va.getLong(this.invoiceNumber, "invoice_number", false);

        if (all) {
            String statStr = va.getString(null, "sync_status", false);
            this.syncStatus = SyncStatus.fromString(statStr);
        }

    }

    /**
     * Returns the first row for the invoice id, which is bound as its decimal string.
     */
    public static RsMoveData findByInvoiceId(long invoiceId) {
        String[] params = new String[]{String.valueOf(invoiceId)};
        return Entity.queryFirst("tRA_RSMoveData", "rs_move_data_id", RsMoveData.class, "SELECT * FROM tRA_RSMoveData WHERE invoice_id = ?", params);
    }

    /**
     * Binds the status in the same Format.sqlEnum form that setSyncStatus stores, so a status
     * written there is matched here.
     */
    public static ArrayList<RsMoveData> findBySyncStatus(SyncStatus syncStatus) {
        String[] params = new String[]{Format.sqlEnum(syncStatus)};
        return Entity.queryList("tRA_RSMoveData", "rs_move_data_id", RsMoveData.class, "SELECT * FROM tRA_RSMoveData WHERE sync_status = ?", params);
    }

    /**
     * Mirror of readFields under the same keys; it fills and returns the container it was handed.
     */
    private ContainerUtil writeFields(ContainerUtil va, boolean writeId, boolean all) throws JSONException {
        if (writeId) {
            va.put("rs_move_data_id", this.rowId);
        }

        va.put("rs_move_data_uid", this.rsMoveDataUid);
        va.put("invoice_id", this.invoiceId);
        va.put("invoice_number", this.invoiceNumber);

        if (all) {
            va.put("sync_status", this.syncStatus);
        }

        return va;
    }

    /**
     * Looks up by rs_move_data_uid; the receiver's fields are not used.
     */
    @Override
    public RsMoveData get(String uid) {
        String[] where = new String[]{uid};
        return Entity.queryFirst("tRA_RSMoveData", "rs_move_data_id", RsMoveData.class, "SELECT * FROM tRA_RSMoveData WHERE rs_move_data_uid = ?", where);
    }

    /**
     * Rebuilds the values from the fields and, for a non-null status, puts its SQL form under
     * sync_status in place of any value already there; with null the row is upserted exactly as
     * toContainer built it.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        this.toContainer(values, false);

        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }

        this.upsertRow("tRA_RSMoveData", "rs_move_data_id", values);
    }

    /**
     * The JSON output has only the uid, invoice id and invoice number, since both flags passed to
     * writeFields are false.
     */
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

    /**
     * Only the business fields are read, so rowId and syncStatus keep their values. Errors come
     * back as ex_json with the original message as the argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil va = new ContainerUtil(json);
            this.readFields(va, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.ex_json, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Writes all current fields with status SENT.
     */
    @Override
    public void sync() {
        this.setSyncStatus(SyncStatus.SENT);
    }

    /**
     * Removes nothing: the values given to upsertRow contain only sync_status, set to SENT.
     */
    @Override
    public void delete2() {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", Format.sqlEnum(SyncStatus.SENT));
        this.upsertRow("tRA_RSMoveData", "rs_move_data_id", cv);
    }

    /**
     * Exact class match and super.equals come first, then a null-safe comparison of uid, invoiceId
     * and invoiceNumber; syncStatus is ignored, as it is in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                RsMoveData that = (RsMoveData) o;
                if (this.rsMoveDataUid != null) {
                    if (!this.rsMoveDataUid.equals(that.rsMoveDataUid)) {
                        return false;
                    }
                } else if (that.rsMoveDataUid != null) {
                    return false;
                }

                if (this.invoiceId != null) {
                    if (!this.invoiceId.equals(that.invoiceId)) {
                        return false;
                    }
                } else if (that.invoiceId != null) {
                    return false;
                }

                if (this.invoiceNumber != null) {
                    if (!this.invoiceNumber.equals(that.invoiceNumber)) {
                        return false;
                    }
                } else if (that.invoiceNumber != null) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the same three fields as equals with 31; if all three are null the result is
     * super.hashCode() times 29791, that is 31 cubed.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.rsMoveDataUid != null ? this.rsMoveDataUid.hashCode() : 0);
        result = 31 * result + (this.invoiceId != null ? this.invoiceId.hashCode() : 0);
        result = 31 * result + (this.invoiceNumber != null ? this.invoiceNumber.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        // Removes the row from tRA_RSMoveData, matched on rs_move_data_id.
        this.deleteRow("tRA_RSMoveData", "rs_move_data_id");
    }

    /**
     * Logs read errors under the RSMoveData tag instead of throwing; fields set before the failure
     * remain set.
     */
    @Override
    public void loadFromBundle(Bundle src, boolean includeId) {
        try {
            ContainerUtil vs = new ContainerUtil(src);
            this.readFields(vs, includeId, true);
        } catch (AppException e) {
            Log.errorWithThrowable("RSMoveData", e.getMessage(), e);
        }

    }

    @Override
    public void loadFromCursor(Cursor src) {
        ContainerUtil vs = new ContainerUtil(src);

        try {
            // Cursor loads always take the id and the sync status.
            this.readFields(vs, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("RSMoveData", e.getMessage(), e);
        }

    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean all, boolean sent) {
        try {
            // all is passed as writeId, while the sync status is always included.
            values = this.writeFields(values, all, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("RSMoveData", e.getMessage(), e);
        }

    }

    @Override
    public void save() {
        // Every save leaves the row READY, including one that sync had marked SENT.
        this.setSyncStatus(SyncStatus.READY);
    }
}
