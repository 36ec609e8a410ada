/*
 * Keeps login sessions in tRA_SecSession, one row per user, keyed by user_id, which also serves as
 * entityId. getCurrent treats the table as holding a single session and returns null when it has
 * no rows or more than one. getExpiryDate adds the configured maximum duration to the start time.
 * saveRow is overridden to use SQLite replace, so saving a session for a user id that already has
 * a row replaces that row. clearSessions empties both the table and the DbSession entity cache
 * inside one transaction.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.db.CursorReader;
import app.db.DbSession;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ParamReader;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Security session stored per user
 */
public class SecSessionEntity extends Entity {
	public Date sessionStartUts;
	public Date sessionEndUts;

	public SecSessionEntity() {
	}

	/**
	 * Deletes all sessions
	 */
	private static void deleteAllSessions() {
		// First drops each listed row from the entity cache, then removes all rows with a single
		// delete that has no where clause.
		DbSession db = DbSession.getSession();
		ArrayList<SecSessionEntity> list = SecSessionEntity.findAll();
		// Delete cached entities
		for (SecSessionEntity session : list) {
			db.removeEntity("tRA_SecSession", session.entityId);
			Log.debug("Entity", "delete tRA_SecSession: " + session.entityId);
		}
		// Delete all entities
		int count = db.openDatabase().delete("tRA_SecSession", null, null);
		// A deleted count that differs from the listed count throws. Inside clearSessions, this
		// throw skips setSuccessful, so the transaction ends without being marked successful.
		if (count != list.size()) {
			throw new RuntimeException("Cannot empty table tRA_SecSession");
		}
	}

	/**
	 * Deletes all sessions in one transaction
	 */
	public static void clearSessions() {
		// Begin transaction
		DbSession.beginTransaction();
		try {
			// endTransaction runs in finally, so the transaction is closed even when
			// deleteAllSessions throws.
			deleteAllSessions();
			// Commit transaction
			DbSession.setSuccessful();
		} finally {
			// End transaction
			DbSession.endTransaction();
		}
	}

	// Entity interface =============================================================================

	@Override
	protected void putValues(ParamContainer valueContainer, boolean loadId, boolean loadSyncStatus) {
		try {
			// user_id is the only key, and it is written only with loadId. save always passes
			// true.
			if (loadId) {
				valueContainer.putValue("user_id", this.entityId);
			}
			valueContainer.putValue("session_start_uts", FormatUtil.formatSqlDate(this.sessionStartUts));
			valueContainer.putValue("session_end_uts", FormatUtil.formatSqlDate(this.sessionEndUts));
		} catch (JSONException e) {
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void fromBundle(Bundle bundle, boolean loadId) {
		ParamReader valueContainer = new ParamReader(bundle);
		// Read parameters
		if (loadId) {
			this.entityId = valueContainer.getLong("user_id");
		}
		this.sessionStartUts = FormatUtil.parseSqlDate(valueContainer.getString("session_start_uts"));
		this.sessionEndUts = FormatUtil.parseSqlDate(valueContainer.getString("session_end_uts"));
	}

	@Override
	public void fromCursor(Cursor cursor) {
		// Rows from a cursor always carry user_id, which becomes entityId.
		this.entityId = cursor.getLong(cursor.getColumnIndex("user_id"));
		this.sessionStartUts = CursorReader.getDate(cursor, "session_start_uts");
		this.sessionEndUts = CursorReader.getDate(cursor, "session_end_uts");
	}

	// Local methods ================================================================================

	public static ArrayList<SecSessionEntity> findAll() {
		return queryList("tRA_SecSession", "user_id", SecSessionEntity.class,
																									 "SELECT * FROM tRA_SecSession", null);
	}

	public static SecSessionEntity getCurrent() {
		ArrayList<SecSessionEntity> list = findAll();
		// Returns a session only when the table holds exactly one row. Zero rows or two rows both
		// give null.
		return (list == null || list.size() != 1 ? null : list.get(0));
	}

	@Override
	public void save() {
		ContentValues values = new ContentValues();
		// Unlike the cloud entities, the id is included (true), because user_id must be set by the
		// caller before saving.
		putToValues(values, true);
		saveRow("tRA_SecSession", "user_id", values);
	}

	@Override
	void saveRow(String tableName, String primaryKeyName, ContentValues values) {
		DbSession db = DbSession.getSession();
		// Precondition: a session without a user id cannot be stored.
		if (entityId == null) {
			throw new RuntimeException("Cannot update " + SecSessionEntity.class.getName());
		}
		Log.debug("Entity", "insert " + tableName + ": " + values);
		// replace inserts the row or overwrites the row with the same user_id, and returns -1 on
		// failure. On success, the entity is cached under the returned id.
		long id = db.openDatabase().replace(tableName, null, values);
		if (id == -1) {
			throw new RuntimeException("Cannot create " + SecSessionEntity.class.getName());
		} else {
			db.putEntity(tableName, id, this);
		}
	}

	public Date getExpiryDate() {
		Integer expiryInMinutes = AppSettings.getMaxSessionDuration();
		// Without a start time there is no expiry, and no arithmetic is done.
		if (sessionStartUts == null) {
			return null;
		}
		// Converts minutes to milliseconds. For example, 30 minutes gives 30*60*1000 = 1,800,000
		// ms after sessionStartUts.
		long duration = expiryInMinutes * 60 * 1000;
		return new Date(sessionStartUts.getTime() + duration);
	}

	@Override
	public void delete() {
		deleteRow("tRA_SecSession", "user_id");
	}

	@Override
	public String toString() {
		// Shows only the user id and the end time.
		return "user_id=" + entityId + ", session_end_uts=" + sessionEndUts;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!super.equals(object))
			return false;
		// Uses instanceof, so a subclass instance can compare equal when both times match.
		if (!(object instanceof SecSessionEntity))
			return false;
		SecSessionEntity other = (SecSessionEntity) object;
		if (sessionEndUts == null) {
			if (other.sessionEndUts != null)
				return false;
		} else if (!sessionEndUts.equals(other.sessionEndUts))
			return false;
		if (sessionStartUts == null) {
			if (other.sessionStartUts != null)
				return false;
		} else if (!sessionStartUts.equals(other.sessionStartUts))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same two times that equals compares, with null counting as 0.
		int result = super.hashCode();
		result = prime * result + ((sessionEndUts == null) ? 0 : sessionEndUts.hashCode());
		result = prime * result + ((sessionStartUts == null) ? 0 : sessionStartUts.hashCode());
		return result;
	}
}
