/*
 * Maps one user session row of tRA_LogUser to fields and back. The inherited query helpers fill
 * instances through readCursor, and writes go through writeValues; both are built on the private
 * readFields and writeFields pair. A session is open while session_end_uts is null, which
 * findLatestOpen and resetSyncStatus both rely on. toJson and fromJson reuse the pair for the
 * cloud copy but leave out log_user_id and sync_status. updateSyncStatus sets the field and
 * rewrites the row, so markSent and resetSyncStatus persist at once.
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User session log, stored in table tRA_LogUser.
 */
public class UserLog extends SyncableEntity implements CloudEntity {	
    public String  uid;				//"log_user_uid"
    public Long    userId;          //"user_id"
    public String  userName;        //"user_name"
    public Date    sessionStart;    //"session_start_uts"
    public Date    sessionEnd;      //"session_end_uts"

	public static UserLog findLatestOpen() {
		// With several open sessions, the one with the highest log_user_id is returned.
		final String sql = "SELECT * FROM tRA_LogUser WHERE session_end_uts is NULL ORDER BY log_user_id desc";
		return queryFirst("tRA_LogUser", "log_user_id", UserLog.class, sql, null);
	}

	/**
	 * bWithId adds log_user_id, and loadSyncField maps the stored sync_status text through
	 * SyncStatus.fromCode. Cursor reads pass true for both; JSON reads pass false for both.
	 */
	private void readFields(ParamContainer t, boolean bWithId, boolean loadSyncField) throws AppException {
		if (bWithId)
			entityId 		= t.getLong(  entityId, 	 "log_user_id", false);
		uid				    = t.getString(uid, 			 "log_user_uid", false);
		userId 			    = t.getLong(  userId,   	 "user_id", false);
		userName 		    = t.getString(userName,      "user_name", false);
		sessionStart        = t.getDate(  sessionStart,  "session_start_uts", false);
		sessionEnd 		    = t.getDate(  sessionEnd, 	 "session_end_uts", false);
		if (loadSyncField) {
			String sDocumentState = t.getString(null, "sync_status", false);
			syncStatus = SyncStatus.fromCode(sDocumentState);
		}
	}

	public static ArrayList<UserLog> findBySyncStatus(SyncStatus syncStatus) {
		// Binds the status in the FormatUtil.enumToString form that updateSyncStatus writes.
		final String strQry = "SELECT * FROM tRA_LogUser WHERE sync_status = ?";
		return queryList("tRA_LogUser", "log_user_id", UserLog.class, strQry, new String[]{FormatUtil.enumToString(syncStatus)});
	}			

	/**
	 * The column list must match readFields; the id and sync_status are written only when their
	 * flags are set.
	 */
	private ParamContainer writeFields(ParamContainer t, boolean bWithId, boolean bSaveSyncField) throws JSONException {
		if (bWithId)
			t.putValue("log_user_id", entityId);
		t.putValue("log_user_uid",        uid);
		t.putValue("user_id",             userId);
		t.putValue("user_name",           userName);
		t.putValue("session_start_uts",   sessionStart);
		t.putValue("session_end_uts",     sessionEnd);
		if (bSaveSyncField) {
			t.putValue("sync_status", syncStatus);
		}
		return t;
	}

	// a session that is still open stays in work
	@Override
	public void resetSyncStatus() {
		if(sessionEnd == null) {
			updateSyncStatus(SyncStatus.WORK);
		} else {
			updateSyncStatus(SyncStatus.READY);
		}
	}

	@Override
	public UserLog findByUid(String uid) {
		String strQry = "SELECT * FROM tRA_LogUser WHERE log_user_uid = ?";
		return queryFirst("tRA_LogUser", "log_user_id", UserLog.class, strQry, new String[] { uid });
	}

	public void updateSyncStatus(SyncStatus syncStatus) {
		// The field is set first so the object and the saved sync_status agree. A null clears the
		// field and leaves sync_status to whatever putToValues supplied.
		this.syncStatus = syncStatus;
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.enumToString(syncStatus));
		}
		saveRow("tRA_LogUser", "log_user_id", values);		
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			ParamContainer t = new ParamContainer(new JSONObject());
			// log_user_id and sync_status stay out of the JSON.
			writeFields(t, false, false);
			return t.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}	

	@Override
	public void fromJson(JSONObject t2) throws AppException {
		try {
			ParamContainer t = new ParamContainer(t2);
			// entityId and syncStatus are left untouched because the JSON holds neither.
			readFields(t, false, false);
		} catch (AppException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
		}	
	}

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);		
	}

	@Override
	public void delete() {
		deleteFromTable("tRA_LogUser", "log_user_id");
	}	

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires an exact class match and equal inherited state, then compares the five session
		// fields.
		if (o == null || UserLog.class != o.getClass()) return false;
		if (!super.equals(o)) return false;

		UserLog userLog = (UserLog) o;

		if (uid != null ? !uid.equals(userLog.uid) : userLog.uid != null) return false;
		if (userId != null ? !userId.equals(userLog.userId) : userLog.userId != null) return false;
		if (userName != null ? !userName.equals(userLog.userName) : userLog.userName != null) return false;
		if (sessionStart != null ? !sessionStart.equals(userLog.sessionStart) : userLog.sessionStart != null)
			return false;
		return sessionEnd != null ? sessionEnd.equals(userLog.sessionEnd) : userLog.sessionEnd == null;
	}

	@Override
	public int hashCode() {
		// Folds the same five fields that equals compares into the inherited hash, with each null
		// counting as 0.
		int result = super.hashCode();
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (sessionStart != null ? sessionStart.hashCode() : 0);
		result = 31 * result + (sessionEnd != null ? sessionEnd.hashCode() : 0);
		return result;
	}	

	@Override
	public void deleteRecord() {
		deleteRow("tRA_LogUser", "log_user_id");
	}	

	@Override
	public void readBundle(Bundle b, boolean bType) {
		ParamContainer t = new ParamContainer(b);
		try {
			// bType decides whether log_user_id is read from the bundle; sync_status is always
			// read, and failures are only logged.
			readFields(t, bType, true);
		} catch (AppException ex) {
			Log.debugWithThrowable("UserLog", ex.getMessage(), ex);
		}
	}

	@Override
	public void readCursor(Cursor c) {
		ParamContainer t = new ParamContainer(c);
		try {
			readFields(t, true, true);
		} catch (AppException ex) {
			// A failed read is only logged, so fields read before the failing column keep their
			// new values.
			Log.debugWithThrowable("UserLog", ex.getMessage(), ex);
		}
	}	

	// the sync status column is always written to the database
	@Override
	protected void writeValues(ParamContainer t, boolean bWithId, boolean bSaveSyncField) {
		try {
			writeFields(t, bWithId, true);
		} catch (JSONException e) {
			// Errors are logged, not thrown, leaving the container with the columns written before
			// the failure.
			Log.debugWithThrowable("UserLog", e.getMessage(), e);
		}
	}	

}
