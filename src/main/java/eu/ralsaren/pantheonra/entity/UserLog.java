/*
 * Maps a user session log row in tRA_LogUser to an object and converts it to and from cursors,
 * bundles and JSON for sync. Every conversion goes through loadData and saveData over
 * ContainerUtil, with flags that decide whether the row id and sync status are included. Database
 * containers always carry the status, while JSON carries neither id nor status. The sync status is
 * chosen on save from whether the session is still open. getOpenLog finds the newest session that
 * has no end time.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLog extends SyncableEntity implements IJsonifiable {
	public static final String TABLE = "tRA_LogUser";
	public static final String ID = "log_user_id";
	public static final String UID = "log_user_uid";
	public String user_log_uid;

	public Long user_id;
	public Date session_start_uts;
	public Date session_end_uts;
	public String user_name;

	public static final String LOG = "UserLog";


	public UserLog() {

	}

	/**
	 * Copies the uid, user and session fields, but not the row id or the sync status.
	 */
	public UserLog(UserLog ulog) {
		this.user_log_uid = ulog.user_log_uid;
		this.user_id = ulog.user_id;
		this.session_start_uts= ulog.session_start_uts;
		this.session_end_uts = ulog. session_end_uts;
		this.user_name = ulog.user_name;
	}

	public static UserLog get(long id) {
		return _get(TABLE, ID, UserLog.class, id);
	}

	public static ArrayList<UserLog> queryAll() {
		String sql = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ";
		return _queryAll(TABLE, ID, UserLog.class, sql, null);
	}

	public static ArrayList<UserLog> queryBySyncStatus(SyncStatus status) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[] {
				Format.sqlEnum(status)
		};
		return _queryAll(TABLE, ID, UserLog.class, sql, arg);
	}

	public static UserLog getOpenLog() {
		// A null end time marks an open session. Rows are ordered by id descending and the first
		// is taken, so the newest open session wins.
		String sql = "SELECT * FROM " + TABLE + " WHERE session_end_uts is NULL ORDER BY " + ID + " desc";
		return _queryFirst(TABLE, ID, UserLog.class, sql, null);
	}

	public SyncStatus status() {
		return super.sync_status;
	}

	private void loadData(ContainerUtil cu, boolean includeId, boolean includeStatus) throws PantheonError {
		if (includeId) {
			id = cu.getLong(super.id, "log_user_id", false);
		}
		user_log_uid = cu.getString(user_log_uid, "log_user_uid", false);
		user_id = cu.getLong(user_id, "user_id", false);
		user_name = cu.getString(user_name, "user_name", false);
		session_start_uts = cu.getDate(session_start_uts, "session_start_uts", false);
		session_end_uts = cu.getDate(session_end_uts, "session_end_uts", false);
		if (includeStatus) {
			sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
		}
	}

	private ContainerUtil saveData(ContainerUtil cu, boolean includeId, boolean includeStatus) throws JSONException {
		if (includeId) {
			cu.put("log_user_id", id);
		}
		cu.put("log_user_uid", user_log_uid);
		cu.put("user_id", user_id);
		cu.put("user_name", user_name);
		cu.put("session_start_uts", session_start_uts);
		cu.put("session_end_uts", session_end_uts);
		if (includeStatus) {
			cu.put("sync_status", sync_status);
		}
		return cu;
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean detail) {
		try {
			// Containers for the database always include the sync status; the detail flag is not
			// used here.
			saveData(values, includeId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject jo) throws PantheonError {
		try {
			// JSON carries neither id nor sync status, so those fields keep their current values.
			loadData(new ContainerUtil(jo), false, false);
		} catch (PantheonError pe) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// Exports without id and status, matching what loadFromJson reads back.
			cu = saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public UserLog get(String uid) {
		String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
		String[] arg = new String[] { uid };
		return _queryFirst(TABLE, ID, UserLog.class, sql, arg);
	}

	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
	}

	@Override
	public void save() {
		// an open session stays in work until it is closed
		if (session_end_uts == null) {
			save(SyncStatus.WORK);
		} else {
			save(SyncStatus.READY);
		}
	}

	public void save(SyncStatus sss) {
		// The field is set as well as the stored column, so status() returns the status just
		// saved.
		super.sync_status = sss;
		ContentValues cv = new ContentValues();
		this.putContentValues(cv, false);
		if (sss != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", Format.sqlEnum(sss));
		}
		_save(TABLE, ID, cv);
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}


	@Override
	public void loadFromCursor(Cursor c) {
		ContainerUtil cu = new ContainerUtil(c);
		try {
			loadData(cu, true, true);
		} catch (PantheonError pe) {
			// Load errors are logged and not thrown, so a bad row gives an object filled only up
			// to the failing field.
			Log.errorWithThrowable(LOG, pe.getMessage(), pe);
		}
	}

	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		try {
			loadData(new ContainerUtil(values), includeId, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable(LOG, pe.getMessage(), pe);
		}
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) return true;
		// Comparing exact classes means an instance of a subclass is never equal to a UserLog.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		UserLog userLog = (UserLog) o;

		if (user_log_uid != null ? !user_log_uid.equals(userLog.user_log_uid) : userLog.user_log_uid != null)
			return false;
		if (user_id != null ? !user_id.equals(userLog.user_id) : userLog.user_id != null) return false;
		if (user_name != null ? !user_name.equals(userLog.user_name)
				: userLog.user_name != null) return false;
		if (session_start_uts != null ? !session_start_uts.equals(userLog.session_start_uts)
				: userLog.session_start_uts != null) return false;
		return session_end_uts != null ? session_end_uts.equals(userLog.session_end_uts) : userLog.session_end_uts == null;

	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, on top of the superclass hash.
		int result = super.hashCode();
		result = 31 * result + (user_log_uid != null ? user_log_uid.hashCode() : 0);
		result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
		result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
		result = 31 * result + (session_start_uts != null ? session_start_uts.hashCode() : 0);
		result = 31 * result + (session_end_uts != null ? session_end_uts.hashCode() : 0);
		return result;
	}
}
