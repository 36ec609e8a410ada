/*
 * Records which user changed which partner and when, as rows of tRA_LogPartnerData that carry a
 * sync status. logPartnerChange builds an entry from a Partner and a UserEntity and saves it,
 * unless the partner has rightToForget set. Field mapping goes through readFields and writeFields,
 * with the same split as Partner: JSON leaves out the id and sync_status. save and sync rewrite
 * the row through updateSyncStatus with READY or SENT.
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
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerDataLog extends SyncableEntity implements Entity2 {

    /**
     * Private, so every query on this table goes through this class.
     */
    private static final String TABLE_NAME = "tRA_LogPartnerData";
    private static final String TABLE_ID = "log_partner_data_id";

    public String uid;

    public Long userId;

    public String userName;

    public Long partnerId;

    public String partnerName;

    /**
     * Stored under the log_uts key.
     */
    public Date logTime;

    /**
     * Both arguments must be non-null, because their fields are read directly. The entry copies
     * the partner's rowId and name and the user's rowId and base username, so it keeps the name as
     * it was at the time of the change.
     */
    public static void logPartnerChange(UserEntity changeByUser, Partner partner) {
        // Partners flagged with rightToForget are never logged.
        if (partner.rightToForget) return;
        PartnerDataLog log = new PartnerDataLog();
        log.uid = Format.getNewUid();
        log.partnerId = partner.rowId;
        log.partnerName = partner.name;
        // The current time from the default Calendar becomes the log time.
        log.logTime = Calendar.getInstance().getTime();
        log.userId = changeByUser.rowId;
        log.userName = changeByUser.getBaseUsername();
        log.saveInTransaction();
    }

    public PartnerDataLog() {
    }

    /**
     * Every key is read with the same false flag. rowId is read only when includeId is set, and
     * sync_status only for non-JSON containers.
     */
    private void readFields(ContainerUtil v, boolean includeId, boolean asJson) throws AppException {

        if (includeId) rowId = v.getLong(rowId, TABLE_ID, false);
        uid = v.getString(uid, "log_partner_data_uid", false);
        userId = v.getLong(userId, "user_id", false);
        partnerId = v.getLong(partnerId, "partner_id", false);
        logTime = v.getDate(logTime, "log_uts", false);
        userName = v.getString(userName, "user_name", false);
        partnerName = v.getString(partnerName, "partner_name", false);

        if (!asJson) syncStatus = SyncStatus.fromString(v.getString(null, "sync_status", false));
    }

    /**
     * Unlike Partner.listBySyncStatus, there is no warehouse filter, since log rows have no such
     * flag.
     */
    public static ArrayList<PartnerDataLog> listBySyncStatus(SyncStatus status) {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE sync_status = ?";
        final String[] args = new String[]{Format.sqlEnum(status)};

        return queryList(TABLE_NAME, TABLE_ID, PartnerDataLog.class, sql, args);
    }

    /**
     * Mirror of readFields; the key names must match it exactly.
     */
    private ContainerUtil writeFields(ContainerUtil v, boolean includeId, boolean asJson) throws JSONException {

        if (includeId) v.put(TABLE_ID, rowId);
        v.put("log_partner_data_uid", uid);
        v.put("user_id", userId);
        v.put("partner_id", partnerId);
        v.put("log_uts", logTime);
        v.put("user_name", userName);
        v.put("partner_name", partnerName);

        if (!asJson) v.put("sync_status", syncStatus);

        return v;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Stuff only for SyncableEntity
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public PartnerDataLog get(String uid) {
        // Finds the entry by its sync uid stored in log_partner_data_uid.
        String where = "SELECT * FROM " + TABLE_NAME + " WHERE log_partner_data_uid = ?";
        String[] args = new String[]{uid};
        return Entity.queryFirst(TABLE_NAME, TABLE_ID, PartnerDataLog.class, where, args);
    }

    /**
     * Serializes the entry, overrides sync_status when a status is given, and upserts the full row
     * by log_partner_data_id.
     */
    public void updateSyncStatus(SyncStatus status) {
        syncStatus = status;   // keep the field in step with the stored status
        ContentValues c = new ContentValues();

        toContainer(c, false);

        if (status != null) {
            c.remove("syncStatus");
            c.put("sync_status", Format.sqlEnum(status));
        }

        upsertRow(TABLE_NAME, TABLE_ID, c);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            JSONObject json = new JSONObject();
            ContainerUtil v = new ContainerUtil(json);
            return writeFields(v, false, true).getJsonObject();

        } catch (JSONException e) {
            throw new AppException(R.string.err_writing_json, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, true);

        } catch (AppException e) {
            throw new AppException(R.string.err_reading_json, e, e.getMessage());
        }
    }

    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Standard Stuff
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        // Compares base-class state and then all six log fields; hashCode uses the same six, so
        // equal entries hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PartnerDataLog that = (PartnerDataLog) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (userName != null ? !userName.equals(that.userName) : that.userName != null)
            return false;
        if (partnerId != null ? !partnerId.equals(that.partnerId) : that.partnerId != null)
            return false;
        if (partnerName != null ? !partnerName.equals(that.partnerName) : that.partnerName != null)
            return false;
        return logTime != null ? logTime.equals(that.logTime) : that.logTime == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (partnerName != null ? partnerName.hashCode() : 0);
        result = 31 * result + (logTime != null ? logTime.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow(TABLE_NAME, TABLE_ID);
    }

    @Override
    public void loadFromBundle(Bundle b, boolean idOnly) {
        try {
            // idOnly only decides whether rowId is read; read errors are logged under the
            // PartnerDataLog tag and swallowed.
            readFields(new ContainerUtil(b), idOnly, false);
        } catch (AppException e) {
            Log.debugWithThrowable("PartnerDataLog", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil v = new ContainerUtil(c);
        try {
            readFields(v, true, false);
        } catch (AppException e) {
            Log.debugWithThrowable("PartnerDataLog", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil v, boolean includeId, boolean containerIsJson) {
        try {
            // containerIsJson is ignored, so sync_status is always written.
            writeFields(v, includeId, false);
        } catch (JSONException e) {
            Log.debugWithThrowable("PartnerDataLog", e.getMessage(), e);
        }
    }

    @Override
    public void delete2() {
        deleteRecord(TABLE_NAME, TABLE_ID);
    }

    @Override
    public void save() {
        // Marks the entry READY and writes it; logPartnerChange entries reach the table through
        // saveInTransaction instead.
        updateSyncStatus(SyncStatus.READY);
    }
}
