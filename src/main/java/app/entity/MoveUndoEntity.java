/*
 * Records a single field change on an invoice in tRA_Move_Undo: the parameter name, the old and
 * new values, the time and the user. The four-argument constructor fills in a new uid, the current
 * time and the current user. save stamps versionUts and stores the row as READY, and markSent
 * later rewrites it as SENT. Mapping is written out for each source: putValues and fromBundle
 * share the snake_case keys and store dates as SQL date strings, fromCursor reads through
 * CursorReader, and toJson and fromJson carry only the change fields, without the id, sync status
 * or versionUts.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.db.CursorReader;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ParamReader;
import api.JsonLoader;
import error.AppException;
import license.LoginManager;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveUndoEntity extends BaseEntity implements CloudEntity {
	public String invoiceChangeUid;
	public Long invoiceId;
	public Date changeUts;
	public String changeParameter;
	public String oldValue;
	public String newValue;
	public Long userId;
	public String userName;

	// Version UTS
	private Date versionUts;

	public MoveUndoEntity() {
	}

	/**
	 * Creates an undo record for a change of the given invoice, made by the current user
	 */
	public MoveUndoEntity(Long invoiceId, String changeParameter, String oldValue, String newValue) {
		this.invoiceId = invoiceId;
		this.changeParameter = changeParameter;
		this.oldValue = oldValue;
		this.newValue = newValue;
		// Each change gets a fresh uid for findByUid to match. changeUts is the creation time,
		// which stays fixed, whereas versionUts changes on every save.
		this.invoiceChangeUid = FormatUtil.newUid();
		this.changeUts = new Date();
		// The current user's id and name are copied in at creation, so the record keeps the author
		// even if another user logs in later.
		this.userId = LoginManager.getOrRestoreUser().entityId;
		this.userName = LoginManager.getOrRestoreUser().name;
	}

	// Entity interface =============================================================================

	@Override
	protected void putValues(ParamContainer container, boolean loadId, boolean loadSyncStatus) {
		// Writes every column, with the id only when loadId is set. Dates become SQL date strings
		// through formatSqlDate, and the status becomes its code through toCode.
		try {
			if (loadId) {
				container.putValue("invoice_change_id", this.entityId);
			}
			container.putValue("invoice_change_uid", this.invoiceChangeUid);
			container.putValue("invoice_id", this.invoiceId);
			container.putValue("change_uts", FormatUtil.formatSqlDate(this.changeUts));
			container.putValue("change_parameter", this.changeParameter);
			container.putValue("old_value", this.oldValue);
			container.putValue("new_value", this.newValue);
			container.putValue("user_id", this.userId);
			container.putValue("user_name", this.userName);
			container.putValue("sync_status", FormatUtil.toCode(this.syncStatus));
			// saveWithStatus sets versionUts just before it builds the values, so the stored
			// version_uts is the time of that save.
			container.putValue("version_uts", FormatUtil.formatSqlDate(this.versionUts));
		} catch (JSONException e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void fromBundle(Bundle bundle, boolean loadId) {
		// Reads the same keys that putValues writes and parses the date strings back with
		// parseSqlDate, so a Bundle filled from putValues restores the same fields.
		ParamReader container = new ParamReader(bundle);
		if (loadId) {
			this.entityId = container.getLong("invoice_change_id");
		}
		this.invoiceChangeUid = container.getString("invoice_change_uid");
		this.invoiceId = container.getLong("invoice_id");
		this.changeUts = FormatUtil.parseSqlDate(container.getString("change_uts"));
		this.changeParameter = container.getString("change_parameter");
		this.oldValue = container.getString("old_value");
		this.newValue = container.getString("new_value");
		this.userId = container.getLong("user_id");
		this.userName = container.getString("user_name");
		this.versionUts = FormatUtil.parseSqlDate(container.getString("version_uts"));
		this.syncStatus = SyncStatus.fromCode(container.getString("sync_status"));
	}

	@Override
	public void fromCursor(Cursor cursor) {
		// The id is always loaded, read with cursor.getLong, while every other column goes through
		// CursorReader.
		this.entityId = cursor.getLong(cursor.getColumnIndex("invoice_change_id"));
		this.invoiceChangeUid = CursorReader.getString(cursor, "invoice_change_uid");
		this.invoiceId = CursorReader.getLong(cursor, "invoice_id");
		this.changeUts = CursorReader.getDate(cursor, "change_uts");
		this.changeParameter = CursorReader.getString(cursor, "change_parameter");
		this.oldValue = CursorReader.getString(cursor, "old_value");
		this.newValue = CursorReader.getString(cursor, "new_value");
		this.userId = CursorReader.getLong(cursor, "user_id");
		this.userName = CursorReader.getString(cursor, "user_name");
		this.versionUts = CursorReader.getDate(cursor, "version_uts");
		this.syncStatus = SyncStatus.fromCode(CursorReader.getString(cursor, "sync_status"));
	}

	@Override
	public void delete() {
		deleteRow("tRA_Move_Undo", "invoice_change_id");
	}

	// CloudEntity implementation ===================================================================

	@Override
	public void save() {
		// Stores the row as READY, so findBySyncStatus(READY) returns it until markSent rewrites
		// it as SENT.
		this.versionUts = new Date();
		saveWithStatus(SyncStatus.READY);
	}

	public void saveWithStatus(SyncStatus syncStatus) {
		// Every save, markSent included, first stamps versionUts with the current time, so the
		// row's version_uts records its last write.
		this.versionUts = new Date();
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (syncStatus != null) {
			// Any "syncStatus" key is dropped, and the toCode string replaces the sync_status that
			// putValues wrote from the field.
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toCode(syncStatus));
		}
		saveRow("tRA_Move_Undo", "invoice_change_id", values);
	}

	@Override
	public MoveUndoEntity findByUid(String uid) {
		// Runs on an instance but returns a separate object loaded from the first row with that
		// uid.
		return queryFirst("tRA_Move_Undo", "invoice_change_id", MoveUndoEntity.class,
																			 "SELECT * FROM tRA_Move_Undo WHERE invoice_change_uid = ?", new String[]{uid});
	}

	/**
	 * Vraci vsechny zaznamy s udanym stavem synchronizace
	 */
	public static ArrayList<MoveUndoEntity> findBySyncStatus(SyncStatus syncStatus) {
		// Matches the toCode string that saveWithStatus stores.
		return queryList("tRA_Move_Undo", "invoice_change_id", MoveUndoEntity.class,
										  "SELECT * FROM tRA_Move_Undo WHERE sync_status = ?", new String[]{FormatUtil.toCode(syncStatus)});
	}

	@Override
	public void markSent() {
		saveWithStatus(SyncStatus.SENT);
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_Move_Undo", "invoice_change_id");
	}

	@Override
	public JSONObject toJson() throws AppException {
		// Builds the JSON by hand. Null fields are stored as JSONObject.NULL so each key is still
		// present, and changeUts goes through toJsonDateTime.
		JSONObject json = new JSONObject();
		try {
			json.put("invoice_change_uid", invoiceChangeUid == null ? JSONObject.NULL : invoiceChangeUid);
			json.put("invoice_id", invoiceId == null ? JSONObject.NULL : invoiceId);
			json.put("change_uts", FormatUtil.toJsonDateTime(changeUts));
			json.put("change_parameter", changeParameter == null ? JSONObject.NULL : changeParameter);
			json.put("old_value", oldValue == null ? JSONObject.NULL : oldValue);
			json.put("new_value", newValue == null ? JSONObject.NULL : newValue);
			json.put("user_id", userId == null ? JSONObject.NULL : userId);
			json.put("user_name", userName == null ? JSONObject.NULL : userName);
			return json;
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Each reader gets the current value as its fallback. old_value is the only field read
			// with the last flag set to true.
			this.invoiceChangeUid = JsonLoader.readString(invoiceChangeUid, "invoice_change_uid", json, false);
			this.invoiceId = JsonLoader.readLong(invoiceId, "invoice_id", json, false);
			this.changeUts = JsonLoader.readDate(changeUts, "change_uts", json, false);
			this.changeParameter = JsonLoader.readString(changeParameter, "change_parameter", json, false);
			this.oldValue = JsonLoader.readString(oldValue, "old_value", json, true);
			this.newValue = JsonLoader.readString(newValue, "new_value", json, false);
			this.userId = JsonLoader.readLong(userId, "user_id", json, false);
			this.userName = JsonLoader.readString(userName, "user_name", json, false);
		} catch (AppException e) {
			// Wraps the reader's error and passes its message as the format argument of the load
			// message.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		// Here the BaseEntity check runs before the class check, and then eight change fields are
		// compared, with two nulls counting as equal. versionUts is not compared in this method.
		if (!super.equals(object))
			return false;
		if (MoveUndoEntity.class != object.getClass())
			return false;
		MoveUndoEntity other = (MoveUndoEntity) object;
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
		if (invoiceChangeUid == null) {
			if (other.invoiceChangeUid != null)
				return false;
		} else if (!invoiceChangeUid.equals(other.invoiceChangeUid))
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
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, in a fixed order. With a base hash of
		// 0 and every field null, each step gives 31*0+0, so the result stays 0.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((changeParameter == null) ? 0 : changeParameter.hashCode());
		result = prime * result + ((changeUts == null) ? 0 : changeUts.hashCode());
		result = prime * result + ((invoiceChangeUid == null) ? 0 : invoiceChangeUid.hashCode());
		result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
		result = prime * result + ((newValue == null) ? 0 : newValue.hashCode());
		result = prime * result + ((oldValue == null) ? 0 : oldValue.hashCode());
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}
}
