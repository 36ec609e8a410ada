/*
 * Stores a log row in tRA_LogPartnerData for each createLog call; the row ties a user and a
 * partner together by id and name, with a timestamp. No row is written for a partner whose
 * rightToForget flag is set. Rows move between fields, database rows, Bundles and cloud JSON
 * through the private readFields and writeFields pair. The sync state travels only in the local
 * forms. update stores READY, markSent stores SENT, and listBySyncStatus fetches the rows in a
 * given state.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogPartnerData extends SyncableEntity implements CloudEntity {

    public String uid;
    public Long userId;
    public String userName;
    public Long partnerId;
    public String partnerName;
    public Date logTime;

    /**
     * Returns without writing anything when partner.rightToForget is set, so such partners never
     * appear in this log. The names are copied next to the ids, so each row keeps the names as
     * they were when it was logged. Both arguments must be non-null, because their fields are read
     * directly.
     */
    public static void createLog(User user, PartnerEntity partner) {
        if (partner.rightToForget) {
            return;
        }
        LogPartnerData logPartnerData = new LogPartnerData();
        logPartnerData.uid = FormatUtil.newUuid();
        logPartnerData.partnerId = partner.id;
        logPartnerData.partnerName = partner.name;
        // Calendar.getInstance().getTime() yields the current moment.
        logPartnerData.logTime = Calendar.getInstance().getTime();
        logPartnerData.userId = user.id;
        logPartnerData.userName = user.getUserNameWithoutDomain();
        logPartnerData.save();
    }

    /**
     * sync_status is read only when shortFlag is set. fromBundle and fromCursor set it and
     * fromJson does not, so incoming cloud JSON never changes the local sync state. The stored
     * code string is turned back into the enum by SyncStatus.fromCode.
     */
    private void readFields(ParamContainer p, boolean withId, boolean shortFlag) throws AppException {
        if (withId) id = p.getLong(id, "log_partner_data_id", false);
        uid = p.getString(uid, "log_partner_data_uid", false);
        userId = p.getLong(userId, "user_id", false);
        partnerId = p.getLong(partnerId, "partner_id", false);
        logTime = p.getDate(logTime, "log_uts", false);
        userName = p.getString(userName, "user_name", false);
        partnerName = p.getString(partnerName, "partner_name", false);
        if (shortFlag) syncStatus = SyncStatus.fromCode(p.getString(null, "sync_status", false));
    }

    public static ArrayList<LogPartnerData> listBySyncStatus(SyncStatus syncStatus) {
        // The status becomes its code through FormatUtil.enumToCode, the same conversion
        // saveWithStatus uses when storing, so the bound value matches the stored codes.
        return Entity.queryList("tRA_LogPartnerData", "log_partner_data_id", LogPartnerData.class,
                "SELECT * FROM tRA_LogPartnerData WHERE sync_status = ?",
                new String[]{FormatUtil.enumToCode(syncStatus)});
    }

    /**
     * The sync status is written only with shortFlag. toJson passes false, so JSON leaves it out;
     * fillValues passes true for local writes.
     */
    private ParamContainer writeFields(ParamContainer c, boolean withId, boolean shortFlag) throws JSONException {
        if (withId) c.putValue("log_partner_data_id", id);
        c.putValue("log_partner_data_uid", uid);
        c.putValue("user_id", userId);
        c.putValue("partner_id", partnerId);
        c.putValue("log_uts", logTime);
        c.putValue("user_name", userName);
        c.putValue("partner_name", partnerName);
        if (shortFlag) c.putValue("sync_status", syncStatus);
        return c;
    }

    @Override
    public void update() {
        // Every update stores READY, so an edited row is returned by listBySyncStatus(READY).
        saveWithStatus(SyncStatus.READY);
    }

    @Override
    public LogPartnerData findByUid(String argUid) {
        return Entity.queryFirst("tRA_LogPartnerData", "log_partner_data_id", LogPartnerData.class,
                "SELECT * FROM tRA_LogPartnerData WHERE log_partner_data_uid = ?",
                new String[]{argUid});
    }

    public void saveWithStatus(SyncStatus syncStatus) {
        // The field is assigned first so that the in-memory object matches the status about to be
        // stored.
        this.syncStatus = syncStatus;
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        // With a non-null status, any syncStatus key is dropped and sync_status is set to the enum
        // code. A null status adds no status value.
        if (syncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", FormatUtil.enumToCode(syncStatus));
        }
        saveRow("tRA_LogPartnerData", "log_partner_data_id", cv);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer c = writeFields(new ParamContainer(new JSONObject()), false, false);
            // The JSON holds uid, both ids, both names and log_uts, without the local id or the
            // sync status.
            return c.getJson();
        } catch (JSONException je) {
            throw new AppException(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ParamContainer p = new ParamContainer(json);
            readFields(p, false, false);
        } catch (AppException e) {
            // Rewraps the read error with the cloud-load message and keeps the original message as
            // its argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        // Stores SENT, so the row no longer turns up in listBySyncStatus(READY).
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteEntity("tRA_LogPartnerData", "log_partner_data_id");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Requires the exact class and equal superclass state, then compares the six data fields,
        // where null equals only null.
        if (!super.equals(obj)) return false;
        LogPartnerData other = (LogPartnerData) obj;
        if (uid == null) {
            if (other.uid != null) return false;
        } else if (!uid.equals(other.uid)) return false;
        if (userId == null) {
            if (other.userId != null) return false;
        } else if (!userId.equals(other.userId)) return false;
        if (userName == null) {
            if (other.userName != null) return false;
        } else if (!userName.equals(other.userName)) return false;
        if (partnerId == null) {
            if (other.partnerId != null) return false;
        } else if (!partnerId.equals(other.partnerId)) return false;
        if (partnerName == null) {
            if (other.partnerName != null) return false;
        } else if (!partnerName.equals(other.partnerName)) return false;
        if (logTime == null) {
            if (other.logTime != null) return false;
        } else if (!logTime.equals(other.logTime)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the same six fields as equals, in the same order, on top of super.hashCode, so
        // equal objects hash alike.
        int result = super.hashCode();
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + ((partnerId == null) ? 0 : partnerId.hashCode());
        result = prime * result + ((partnerName == null) ? 0 : partnerName.hashCode());
        result = prime * result + ((logTime == null) ? 0 : logTime.hashCode());
        return result;
    }

    @Override
    public void refresh() {
        refreshEntity("tRA_LogPartnerData", "log_partner_data_id");
    }

    @Override
    public void fromBundle(Bundle bundle, boolean withId) {
        try {
            readFields(new ParamContainer(bundle), withId, true);
        } catch (AppException e) {
            // Errors are only logged; keys read before the failure stay assigned on the object.
            Log.debugWithThrowable("PartnerDataLog", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor c) {
        ParamContainer p = new ParamContainer(c);
        try {
            // Cursor rows carry the id, so withId is true and, through shortFlag, the sync status
            // is read as well.
            readFields(p, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("PartnerDataLog", e.getMessage(), e);
        }
    }

    @Override
    protected void fillValues(ParamContainer out, boolean withId, boolean withStatus) {
        try {
            // shortFlag is always true here, so local values include sync_status.
            writeFields(out, withId, true);
        } catch (JSONException je) {
            Log.debugWithThrowable("PartnerDataLog", je.getMessage(), je);
        }
    }

}
