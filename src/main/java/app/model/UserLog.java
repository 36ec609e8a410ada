/*
 * Records user sessions as rows of tRA_LogUser, keyed by log_user_id, and converts them between
 * cursor rows, bundles and JSON. Every write goes through updateSyncStatus, which upserts the full
 * row: save picks WORK or READY from the session's state, and sync marks the row SENT. readFields
 * and writeFields hold the one column mapping shared by the cursor, bundle, JSON and container
 * paths.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user session, stored as a row of tRA_LogUser. sessionEnd stays null while the session is
 * open, and findOpen and save both test that null.
 */
public class UserLog extends SyncableEntity implements Entity2 {
    /**
     * Stored as log_user_uid and used by get as the lookup key.
     */
    public String uid;
    public Long userId;
    public String userName;
    /**
     * Session times are stored in session_start_uts and session_end_uts.
     */
    public Date sessionStart;
    public Date sessionEnd;

    public UserLog() {
    }

    /**
     * If several sessions have no end time, the one with the highest log_user_id is returned.
     */
    public static UserLog findOpen() {
        String query =
                "SELECT * " +
                        "FROM tRA_LogUser " +
                        "WHERE session_end_uts is NULL " +
                        "ORDER BY log_user_id desc";
        return Entity.queryFirst("tRA_LogUser", "log_user_id", UserLog.class, query, null);
    }

    /**
     * Matches the status in the same Format.sqlEnum form that updateSyncStatus writes.
     */
    public static ArrayList<UserLog> findBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM tRA_LogUser WHERE sync_status = ?";
        String param = Format.sqlEnum(syncStatus);
        return Entity.queryList("tRA_LogUser", "log_user_id", UserLog.class, query, param);
    }

    /**
     * The argument is matched against log_user_uid, not the numeric row id.
     */
    @Override
    public UserLog get(String refId) {
        return Entity.queryFirst("tRA_LogUser", "log_user_id", UserLog.class,
                "SELECT * FROM tRA_LogUser WHERE log_user_uid = ?", refId);
    }

    /**
     * For example, a session with sessionEnd null is stored as WORK; once sessionEnd is set, the
     * next save stores READY.
     */
    @Override
    public void save() {
        if (sessionEnd == null)
            updateSyncStatus(SyncStatus.WORK);
        else
            updateSyncStatus(SyncStatus.READY);
    }

    /**
     * Sets this.syncStatus before building the container, so the in-memory status matches what is
     * written. Passing null also clears the in-memory status.
     */
    public void updateSyncStatus(SyncStatus newSyncStatus) {
        this.syncStatus = newSyncStatus;
        ContentValues cv = new ContentValues();
        toContainer(cv, false);
        if (newSyncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_LogUser", "log_user_id", cv);
    }

    /**
     * Errors are logged under the UserLog tag and not thrown, so a failed read can leave the
     * fields partly updated.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            readFields(new ContainerUtil(bundle), includeId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("UserLog", ex.getMessage(), ex);
        }
    }

    /**
     * Writes sync_status whatever entitySync says; a JSONException is logged and swallowed.
     */
    @Override
    protected void putToContainer(ContainerUtil out, boolean includeId, boolean entitySync) {
        try {
            writeFields(out, includeId, true);
        } catch (JSONException ex) {
            Log.debugWithThrowable("UserLog", ex.getMessage(), ex);
        }
    }

    /**
     * Cursor rows always carry log_user_id, which is read into rowId.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil acc = new ContainerUtil(cursor);
        try {
            readFields(acc, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("UserLog", ex.getMessage(), ex);
        }
    }

    /**
     * Reads the fields in a fixed order. sync_status is read only when fromEntity and is parsed
     * with SyncStatus.fromString.
     */
    private void readFields(ContainerUtil in,
                            boolean includeId, boolean fromEntity) throws AppException {
        if (includeId) {
            rowId = in.getLong(rowId, "log_user_id", false);
        }
        uid = in.getString(uid, "log_user_uid", false);
        userId = in.getLong(userId, "user_id", false);
        userName = in.getString(userName, "user_name", false);
        sessionStart = in.getDate(sessionStart, "session_start_uts", false);
        sessionEnd = in.getDate(sessionEnd, "session_end_uts", false);
        if (fromEntity) {
            syncStatus = SyncStatus.fromString(in.getString(null, "sync_status", false));
        }
    }

    /**
     * Writes the same keys readFields reads, so the two must change together.
     */
    private ContainerUtil writeFields(ContainerUtil out, boolean includeId, boolean entity) throws JSONException {
        if (includeId)
            out.put("log_user_id", rowId);
        out.put("log_user_uid", uid);
        out.put("user_id", userId);
        out.put("user_name", userName);
        out.put("session_start_uts", sessionStart);
        out.put("session_end_uts", sessionEnd);
        if (entity) {
            out.put("sync_status", syncStatus);
        }
        return out;
    }

    /**
     * Leaves out log_user_id and sync_status; a JSONException becomes an AppException with
     * error_json_write.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil acc = new ContainerUtil(new JSONObject());
            writeFields(acc, false, false);
            return acc.getJsonObject();
        } catch (JSONException ex) {
            throw new AppException(R.string.error_json_write, ex);
        }
    }

    /**
     * Reads the same fields toJson writes and wraps any AppException with error_json_load_arg.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_json_load_arg, ex, ex.getMessage());
        }
    }

    /**
     * Marks the row SENT, which also sets the in-memory status through updateSyncStatus.
     */
    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_LogUser", "log_user_id");
    }


    @Override
    public void delete() {
        deleteRow("tRA_LogUser", "log_user_id");
    }


    /**
     * Compares superclass state plus uid, userId, userName and both session times; hashCode uses
     * the same fields.
     */
    @Override
    public boolean equals(Object obj) {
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
