/*
 * Links an invoice to a cloud uid and invoice number in tRA_RSMoveData and tracks its sync status.
 * Conversion to and from cursor, bundle and JSON goes through readFields and writeFields. save and
 * markSent rewrite the full row with READY or SENT, while confirmSent writes only the SENT status.
 * Because fromJson does not read the status, a payload saved with save() is always stored as
 * READY.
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
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class RSMoveData extends Entity implements CloudEntity {
    public String rsMoveDataUid;
    public Long invoiceId;
    public Long invoiceNumber;
    /**
     * Filled only from cursor or bundle loads. Equality and hashing ignore it.
     */
    private SyncStatus syncStatus;

    public RSMoveData() {
        super();
    }

    /**
     * Returns the first row whose invoice_id matches. The id is bound as a string argument.
     */
    public static RSMoveData findByInvoice(long invoiceId) {
        return queryFirst("tRA_RSMoveData", "rs_move_data_id", RSMoveData.class,
                "SELECT * FROM tRA_RSMoveData WHERE invoice_id = ?",
                new String[]{String.valueOf(invoiceId)});
    }

    /**
     * Uses the same text conversion of the status as setSyncStatus, so the query matches stored
     * rows.
     */
    public static ArrayList<RSMoveData> findBySyncStatus(SyncStatus state) {
        return Entity.queryList("tRA_RSMoveData", "rs_move_data_id", RSMoveData.class,
                "SELECT * FROM tRA_RSMoveData WHERE sync_status = ?",
                new String[]{FormatUtil.statusToString(state)});
    }

    @Override
    public void save() {
        setSyncStatus(SyncStatus.READY);
    }

    @Override
    public void markSent() {
        setSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void confirmSent() {
        // Only sync_status goes into the values, so the other stored columns stay as they are.
        ContentValues values = new ContentValues();
        values.put("sync_status", FormatUtil.statusToString(SyncStatus.SENT));
        saveRow("tRA_RSMoveData", "rs_move_data_id", values);
    }

    @Override
    public void delete() {
        deleteRow("tRA_RSMoveData", "rs_move_data_id");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // Exact class match is required before the base entity and the three fields are compared.
        if (object == null || RSMoveData.class != object.getClass())
            return false;

        if (!super.equals(object))
            return false;

        RSMoveData other = (RSMoveData) object;
        if (rsMoveDataUid != null ? !rsMoveDataUid.equals(other.rsMoveDataUid)
                : other.rsMoveDataUid != null)
            return false;
        if (invoiceId != null ? !invoiceId.equals(other.invoiceId)
                : other.invoiceId != null)
            return false;
        // Two null invoice numbers count as equal.
        return invoiceNumber != null ? invoiceNumber.equals(other.invoiceNumber)
                : other.invoiceNumber == null;
    }

    @Override
    public int hashCode() {
        // Built from the base hash and the same three fields as equals, so the two stay
        // consistent.
        int result = super.hashCode();
        result = 31 * result + (rsMoveDataUid != null ? rsMoveDataUid.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (invoiceNumber != null ? invoiceNumber.hashCode() : 0);
        return result;
    }

    @Override
    public RSMoveData findByUid(String entityUid) {
        return queryFirst("tRA_RSMoveData", "rs_move_data_id", RSMoveData.class,
                "SELECT * FROM tRA_RSMoveData WHERE rs_move_data_uid = ?",
                new String[]{entityUid});
    }

    /**
     * Copies every field into the values, then replaces the sync_status value with the argument.
     * The private field itself is not updated.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.statusToString(syncStatus));
        }
        saveRow("tRA_RSMoveData", "rs_move_data_id", values);
    }

    /**
     * The local id is read only when withId is set. fromJson passes false so a cloud payload
     * cannot change it.
     */
    private void readFields(ParamContainer container, boolean withId, boolean isRead) throws AppException {
        if (withId)
            entityId = container.getLong(entityId, "rs_move_data_id", false);

        rsMoveDataUid = container.getString(rsMoveDataUid, "rs_move_data_uid", false);
        invoiceId = container.getLong(invoiceId, "invoice_id", false);
        invoiceNumber = container.getLong(invoiceNumber, "invoice_number", false);
        // fromJson passes false here, so a JSON status is ignored.
        if (isRead)
            syncStatus = SyncStatus.fromCode(container.getString(null, "sync_status", false));
    }

    private ParamContainer writeFields(ParamContainer container, boolean withId, boolean isWrite) throws JSONException {

        if (withId)
            container.putValue("rs_move_data_id", entityId);

        container.putValue("rs_move_data_uid", rsMoveDataUid);
        container.putValue("invoice_id", invoiceId);
        container.putValue("invoice_number", invoiceNumber);
        // Rows and bundles include the status. toJson passes false, so the export omits it.
        if (isWrite)
            container.putValue("sync_status", syncStatus);

        return container;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // The exported JSON has the uid, invoice id and invoice number only.
            return writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ParamContainer(json), false, false);
        } catch (AppException e) {
            // Wraps the read failure again with its message for the localized error.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ParamContainer container = new ParamContainer(cursor);
        try {
            // Cursor loads read the id and the status. Errors are only logged.
            readFields(container, true, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("RSMoveData", exception.getMessage(), exception);
        }
    }

    @Override
    protected void putToContainer(ParamContainer container, boolean isBundle, boolean closeDb) {
        try {
            // A JSON error is logged, and the container keeps whatever was written before it.
            writeFields(container, isBundle, true);
        } catch (JSONException exception) {
            Log.debugWithThrowable("RSMoveData", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean isBundle) {
        try {
            // The flag decides whether the id is taken from the bundle.
            readFields(new ParamContainer(bundle), isBundle, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("RSMoveData", exception.getMessage(), exception);
        }
    }
}
