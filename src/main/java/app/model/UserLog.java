package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.enums.SyncStatus;
import error.AppException;
import app.util.StringUtils;
import app.util.ValueAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user session, stored as a row of tRA_LogUser. sessionEnd stays null while the session is
 * open, and findOpen and markReady both test that null.
 */
public class UserLog extends SyncableEntity implements Entity2 {
    public String uid;
    public Long userId;
    public String userName;
    public Date sessionStart;
    public Date sessionEnd;

    public UserLog() {
    }

    public static UserLog findOpen() {
        // If several sessions are open, the one with the highest log_user_id wins. The result is
        // null when no session is open.
        String query =
                "SELECT * " +
                        "FROM tRA_LogUser " +
                        "WHERE session_end_uts is NULL " +
                        "ORDER BY log_user_id desc";
        return Entity.queryFirst("tRA_LogUser", "log_user_id", UserLog.class, query, null);
    }

    public static ArrayList<UserLog> findBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM tRA_LogUser WHERE sync_status = ?";
        String param = StringUtils.syncStatusToString(syncStatus);
        return Entity.queryList("tRA_LogUser", "log_user_id", UserLog.class, query, param);
    }

    @Override
    public UserLog get(String refId) {
        return Entity.queryFirst("tRA_LogUser", "log_user_id", UserLog.class,
                "SELECT * FROM tRA_LogUser WHERE log_user_uid = ?", refId);
    }

    @Override
    public void markReady() {
        // An open session is kept at WORK and only a closed one becomes READY, so a session cannot
        // be marked READY before its end time is known.
        if (sessionEnd == null)
            updateSyncStatus(SyncStatus.WORK);
        else
            updateSyncStatus(SyncStatus.READY);
    }

    public void updateSyncStatus(SyncStatus newSyncStatus) {
        // The field is set first so that this object matches the row written below.
        this.syncStatus = newSyncStatus;
        ContentValues cv = new ContentValues();
        toContainer(cv, false);
        // A null status keeps the value toContainer put into cv.
        if (newSyncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", StringUtils.syncStatusToString(newSyncStatus));
        }
        upsertRow("tRA_LogUser", "log_user_id", cv);
    }

    @Override
    public void fromBundle(Bundle bundle, boolean includeId) {
        try {
            // A read failure is only logged, and the fields read before it stay changed.
            readFields(new ValueAccessor(bundle), includeId, true);
        } catch (AppException ex) {
            Log.d("UserLog", ex.getMessage(), ex);
        }
    }

    @Override
    protected void writeTo(ValueAccessor out, boolean includeId, boolean entitySync) {
        try {
            writeFields(out, includeId, true);
        } catch (JSONException ex) {
            Log.d("UserLog", ex.getMessage(), ex);
        }
    }

    @Override
    public void fromCursor(Cursor cursor) {
        ValueAccessor acc = new ValueAccessor(cursor);
        try {
            readFields(acc, true, true);
        } catch (AppException ex) {
            Log.d("UserLog", ex.getMessage(), ex);
        }
    }

    /**
     * When includeId is false, rowId is left untouched. When fromEntity is false, syncStatus is
     * left untouched, as on the JSON path.
     */
    private void readFields(ValueAccessor in,
                            boolean includeId, boolean fromEntity) throws AppException {
        if (includeId) {
            rowId = in.readLong(rowId, "log_user_id", false);
        }
        uid = in.readString(uid, "log_user_uid", false);
        userId = in.readLong(userId, "user_id", false);
        userName = in.readString(userName, "user_name", false);
        sessionStart = in.readDate(sessionStart, "session_start_uts", false);
        sessionEnd = in.readDate(sessionEnd, "session_end_uts", false);
        if (fromEntity) {
            syncStatus = SyncStatus.fromValue(in.readString(null, "sync_status", false));
        }
    }

    private ValueAccessor writeFields(ValueAccessor out, boolean includeId, boolean entity) throws JSONException {
        if (includeId)
            out.writeValue("log_user_id", rowId);
        out.writeValue("log_user_uid", uid);
        out.writeValue("user_id", userId);
        out.writeValue("user_name", userName);
        out.writeValue("session_start_uts", sessionStart);
        out.writeValue("session_end_uts", sessionEnd);
        if (entity) {
            out.writeValue("sync_status", syncStatus);
        }
        return out;
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // The JSON form omits the row id and sync_status.
            ValueAccessor acc = new ValueAccessor(new JSONObject());
            writeFields(acc, false, false);
            return acc.toJson();
        } catch (JSONException ex) {
            throw new AppException(2131820888, ex);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ValueAccessor(json), false, false);
        } catch (AppException ex) {
            throw new AppException(2131820880, ex, ex.getMessage());
        }
    }

    @Override
    public void sync() {
        // Only the local status changes, to SENT.
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_LogUser", "log_user_id");
    }


    @Override
    public void deleteLocal() {
        deleteRow("tRA_LogUser", "log_user_id");
    }


    @Override
    public boolean equals(Object obj) {
        // equals and hashCode cover the same five fields plus super. Keep them in step.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        UserLog other = (UserLog) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        if (userName == null) {
            if (other.userName != null)
                return false;
        } else if (!userName.equals(other.userName))
            return false;
        if (sessionStart == null) {
            if (other.sessionStart != null)
                return false;
        } else if (!sessionStart.equals(other.sessionStart))
            return false;
        if (sessionEnd == null) {
            if (other.sessionEnd != null)
                return false;
        } else if (!sessionEnd.equals(other.sessionEnd))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + ((sessionStart == null) ? 0 : sessionStart.hashCode());
        result = prime * result + ((sessionEnd == null) ? 0 : sessionEnd.hashCode());
        return result;
    }

}
