package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.api.JsonHelper;
import error.AppException;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ValueSource;
import db.CursorValues;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datenbanktabelle tRA_Move_Undo: protokollierte Änderungen an Rechnungen.
 */
public class MoveUndoEntity extends SyncableEntity implements Entity2 {

	/**
	 * ID des changierten Rechnugn
	 */
	public Long invoiceId;
	
	/**
	 * Name des Feldes
	 */
	public String changeParameter;
	
	/**
	 * Alter Wert des Feldes
	 */
	public String oldValue;
	
	/**
	 * Neuer Wert des Feldes
	 */
	public String newValue;
	
	/**
	 * UID der Änderung
	 */
	public String changeUid;
	
	/**
	 * Timestamp der Änderung
	 */
	public Date changeUts;
	
	/**
	 * ID des Benutzers
	 */
	public Long userId;
	
	/**
	 * Name des Benutzers
	 */
	public String userName;
	
	/**
	 * Sync-Version des Datensatzes
	 */
	private Date versionUts;

	/**
	 * Konstruktor, der eine Änderung für die gegebene Rechnung anlegt
	 * und sie mit bestimmten Daten füllt
	 */
	public MoveUndoEntity( 
			Long invoiceId, 
			String changeParameter,
			String oldValue,
			String newValue) {
		
		// Each instance records one field change: a fresh uid from StringUtils.generateUid() and
		// the creation time are assigned here, so two changes with equal field values still have
		// different uids.
		this.invoiceId = invoiceId;
		this.changeParameter = changeParameter;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.changeUid = Format.getNewUid();
		this.changeUts = new Date();
		
		// Daten des aktuellen Benutzers
		this.userId = SessionManager.getCurrentUser().rowId;
		this.userName = SessionManager.getCurrentUser().displayName;

	} // constructor

	/**
	 * Default-Konstruktor ist erforderlich, um dieses Datenbankobjekt zu erstellen
	 */
	public MoveUndoEntity() {
	
	} // constructor

	/**
	 * Findet gibt eine lsite aller Undos zurück, die einen bestimmten SYNC-Status besitzen
	 * 
	 * @param status	SYNC-Status
	 * @return			Liste aller Undo mit angegebene Status
	 */
	public static ArrayList<MoveUndoEntity> findBySyncStatus(SyncStatus status) {

		// The status is converted with the same helper that save() uses to write sync_status, so
		// the parameter matches the stored text.
		String sql = "SELECT * FROM tRA_Move_Undo" + 
					" WHERE sync_status = ?";
		
		String[] selectionArgs = {Format.sqlEnum(status)};
	
		// The table name and key column let queryList map each row to a MoveUndoEntity by
		// invoice_change_id.
		return queryList("tRA_Move_Undo", "invoice_change_id", MoveUndoEntity.class, sql, selectionArgs);
	
	} // findBySyncStatus

	/**
	 * Findet und returnt ein Undo mit einer bestimmten UID.
	 * 
	 * @param changeUid		UID der gesuchten Änderung
	 */
	@Override
	public MoveUndoEntity get(String changeUid) {

		// Looks up by invoice_change_uid, the same key that toJson sends, not by the local row id;
		// only the first matching row is returned.
		String sql = "SELECT * FROM tRA_Move_Undo" + 
				" WHERE invoice_change_uid = ?";
		String[] selectionArgs = {changeUid};

		return queryFirst("tRA_Move_Undo", "invoice_change_id", MoveUndoEntity.class, sql, selectionArgs);

	} // get

	/**
	 * Speichert das Undo und setzt den angegebenen SYNC-Status (oder behält den aktuellen
	 * Status bei, wenn bei syncStatus === null)
	 * 
	 * @param syncStatus	Neuer SYNC-Status
	 */
	public void save(SyncStatus syncStatus) {

		// Stamped on every save, so each save produces a new version time even if no other field
		// changed.
		this.versionUts = new Date();

		ContentValues syncValues = new ContentValues();
		// If syncStatus is null, the sync_status already in the container is stored unchanged.
		toContainer(syncValues, false);

		// Setze den neuen SYNC-Status, wenn wir kein null erhalten haben
		if (syncStatus != null) {
			// Wichtig: entferne zuvor syncStatus
			syncValues.remove("syncStatus");
			// ContentValues.put replaces any earlier value under the same key, so the new status
			// wins.
			syncValues.put("sync_status", Format.sqlEnum(syncStatus));
		}

		upsertRow("tRA_Move_Undo", "invoice_change_id", syncValues);

	} // save

	/**
	 * Gibt das Undo als JSON-Objekt zurück (um zum Server zu synchronisieren).
	 */
	@Override
	public JSONObject toJson() throws AppException {

		JSONObject json = new JSONObject();

		try {
			
			// org.json drops a key when it is put with a Java null, so JSONObject.NULL keeps every
			// key present with an explicit null.
			json.put("invoice_change_uid", (changeUid == null) ? JSONObject.NULL : changeUid);
			json.put("invoice_id", (invoiceId == null) ? JSONObject.NULL : invoiceId);
			// changeUts is passed without a null check, unlike the other fields; its formatting is
			// left to formatDateForJson.
			json.put("change_uts", Format.jsonDateTime(changeUts));
			json.put("change_parameter", (changeParameter == null) ? JSONObject.NULL : changeParameter);
			json.put("old_value", (oldValue == null) ? JSONObject.NULL : oldValue);
			json.put("new_value", (newValue == null) ? JSONObject.NULL : newValue);
			json.put("user_id", (userId == null) ? JSONObject.NULL : userId);
			json.put("user_name", (userName == null) ? JSONObject.NULL : userName);

			return json;

		} catch (JSONException e) {
			// The JSONException is wrapped, so callers only handle AppException.
			throw new AppException(R.string.error_json_write, e);
		}

	} // toJson

	/**
	 * Befüllt dieses Undo mit Daten aus dem JSON
	 */
	@Override
	public void fromJson(JSONObject json) throws AppException {

		try {
		
			// Each call takes the current field value as its first argument, so fromJson fills an
			// existing instance; old_value is the only call with the last flag set to true.
			changeUid = JsonHelper.optString(changeUid, "invoice_change_uid", json, false);
			invoiceId = JsonHelper.optLong(invoiceId, "invoice_id", json, false);
			changeUts = JsonHelper.optDate(changeUts, "change_uts", json, false);
			changeParameter = JsonHelper.optString(changeParameter, "change_parameter", json, false);
			oldValue = JsonHelper.optString(oldValue, "old_value", json, true);
			newValue = JsonHelper.optString(newValue, "new_value", json, false);
			userId = JsonHelper.optLong(userId, "user_id", json, false);
			userName = JsonHelper.optString(userName, "user_name", json, false);
						
		} catch (AppException e) {
			
			// Es tritt eine Parse-Exception auf, also werfen wir sie weiter und 
			// fügen einige Informationen über die fehlgeschlagene Instanz hinzu.
			throw new AppException(R.string.error_json_load_arg, e, e.getMessage());
			
		}

	} // fromJson

	/**
	 * Synchronisiert dieses Entity (nach dem erfolgreichen Senden zum Server)
	 */
	@Override
	public void sync() {

		// Marks the change as SENT by saving it, which also stamps a new versionUts.
		save(SyncStatus.SENT);

	} // sync

	/**
	 * Löscht das Undo aus der Datenbank
	 */
	@Override
	public void delete2() {

		deleteRecord("tRA_Move_Undo", "invoice_change_id");

	} // delete

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		// The base-class state must match first; the fields below are then compared one by one.
		if (!super.equals(obj))
			return false;

		if (getClass() != obj.getClass())
			return false;

		MoveUndoEntity other = (MoveUndoEntity) obj;

		// Every field is compared null-safely, so two nulls count as equal; versionUts is not
		// compared, so re-saving a change does not affect equality.
		if (changeParameter == null) {
			
			if (other.changeParameter != null)
				return false;
			
		} else if (!changeParameter.equals(other.changeParameter))
			return false;
		
		if (changeUts == null) {
			
			if (other.changeUts != null)
				return false;
			
		} else if (!changeUts.equals(other.changeUts))
			return false;
		
		if (changeUid == null) {
			
			if (other.changeUid != null)
				return false;
			
		} else if (!changeUid.equals(other.changeUid))
			return false;

		if (invoiceId == null) {
			
			if (other.invoiceId != null)
				return false;
			
		} else if (!invoiceId.equals(other.invoiceId))
			return false;
		
		if (newValue == null) {
			
			if (other.newValue != null)
				return false;
			
		} else if (!newValue.equals(other.newValue))
			return false;
		
		if (oldValue == null) {
			
			if (other.oldValue != null)
				return false;
			
		} else if (!oldValue.equals(other.oldValue))
			return false;
		
		if (userName == null) {
			
			if (other.userName != null)
				return false;
			
		} else if (!userName.equals(other.userName))
			return false;
		
		if (userId == null) {
			
			if (other.userId != null)
				return false;
			
		} else if (!userId.equals(other.userId))
			return false;
		
		return true;

	} // equals

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		// This uses the same fields as equals, which keeps the hashCode contract: result = 31 *
		// result + fieldHash for each field, with 0 for null.
		int result = super.hashCode();

		result = prime * result + ((this.changeParameter == null) ? 0 : this.changeParameter.hashCode());
		result = prime * result + ((this.changeUts == null) ? 0 : this.changeUts.hashCode());
		result = prime * result + ((this.changeUid == null) ? 0 : this.changeUid.hashCode());
		result = prime * result + ((this.invoiceId == null) ? 0 : this.invoiceId.hashCode());
		result = prime * result + ((this.newValue == null) ? 0 : this.newValue.hashCode());
		result = prime * result + ((this.oldValue == null) ? 0 : this.oldValue.hashCode());
		result = prime * result + ((this.userName == null) ? 0 : this.userName.hashCode());
		result = prime * result + ((this.userId == null) ? 0 : this.userId.hashCode());
		
		return result;

	} // hashCode

	/**
	 * Löscht das Undo aus der Datenbank
	 */
	@Override
	public void delete() {

		deleteRow("tRA_Move_Undo", "invoice_change_id");

	} // purge

	@Override
	public void loadFromBundle(Bundle bundle, boolean withId) {

		ValueSource source = new ValueSource(bundle);
		
		if (withId) {
			// Without withId, rowId keeps its current value.
			rowId = source.getLong("invoice_change_id");
		}
		
		changeUid = source.getString("invoice_change_uid");
		invoiceId = source.getLong("invoice_id");
		// Dates travel as strings in the bundle and are parsed back to Date here.
		changeUts = Format.sqlDate(source.getString("change_uts"));
		changeParameter = source.getString("change_parameter");
		oldValue = source.getString("old_value");
		newValue = source.getString("new_value");
		userId = source.getLong("user_id");
		userName = source.getString("user_name");
		versionUts = Format.sqlDate(source.getString("version_uts"));
		syncStatus = SyncStatus.fromString(source.getString("sync_status"));

	} // fromBundle

	@Override
	public void loadFromCursor(Cursor c) {
		
		// The id column must be in the result set; the SELECT * queries above provide it.
		this.rowId = c.getLong(c.getColumnIndex("invoice_change_id"));
		this.changeUid = CursorValues.readString(c, "invoice_change_uid");
		// readLongOrNull keeps a SQL NULL as null rather than 0 for the two Long columns.
		this.invoiceId = CursorValues.readLongOrNull(c, "invoice_id");
		this.changeUts = CursorValues.readDate(c, "change_uts");
		this.changeParameter = CursorValues.readString(c, "change_parameter");
		this.oldValue = CursorValues.readString(c, "old_value");
		this.newValue = CursorValues.readString(c, "new_value");
		this.userId = CursorValues.readLongOrNull(c, "user_id");
		this.userName = CursorValues.readString(c, "user_name");
		this.versionUts = CursorValues.readDate(c, "version_uts");
		this.syncStatus = SyncStatus.fromString(CursorValues.readString(c, "sync_status"));

	} // fromCursor
	
	
	@Override
	protected void putToContainer(
			ContainerUtil values, boolean withId, boolean includeSyncStatus) {

		try {
		
			if (withId) {
				values.put("invoice_change_id", rowId);
			}
		
			values.put("invoice_change_uid", changeUid);
			values.put("invoice_id", invoiceId);
			// Dates are stored as strings via dateToString; fromCursor reads them back with
			// readDate.
			values.put("change_uts", Format.sqlDate(changeUts));
			values.put("change_parameter", changeParameter);
			values.put("old_value", oldValue);	
			values.put("new_value", newValue);	
			values.put("user_id", userId);
			values.put("user_name", userName);
			values.put("sync_status", Format.sqlEnum(syncStatus));
			values.put("version_uts", Format.sqlDate(versionUts));
		
		} catch (JSONException e) {
			// A JSONException is only logged, so the container may be left partly filled.
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	
	} // writeFields2

	@Override
	public void save() {
		
		// save() stamps versionUts again right away, so the stored version is the later of the two
		// times.
		versionUts = new Date();
		save(SyncStatus.READY);
	}


}
