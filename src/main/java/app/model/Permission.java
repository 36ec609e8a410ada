/*
 * Holds permissions read from the tRA_SecPermission table and from JSON, with a uid used for
 * lookups. Data only flows in: fromJson and loadFromCursor fill the fields and save upserts them,
 * while toJson, delete and delete2 throw. findByGroupId reaches permissions through the
 * tRA_SecGroupPermission link table and returns the joined permission columns.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.R;
import app.util.ValueSource;
import db.CursorValues;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Permission extends Entity  implements Entity2 {
	public String permissionUid;
	public String permissionName;
	public String description;

	/*
	 * Database access
	 */
	public static ArrayList<Permission> findByGroupId(Long groupId) {
		// The group id is joined into the SQL as text; a null id becomes the word null, and a
		// comparison with NULL matches no row.
		String sql = "SELECT b.* FROM tRA_SecGroupPermission a LEFT JOIN tRA_SecPermission"
				+ " b ON a.permission_id = b.permission_id WHERE a.group_id = " + String.valueOf( groupId);
		return Entity.queryList("tRA_SecPermission", "permission_id", Permission.class, sql, null);
	}

	/*
	 * Transferable
	 */
	@Override
	public JSONObject toJson() {
		throw new RuntimeException("Not supported");
	}


	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Each optString receives the field's current value with its key; any failure is
			// rethrown as the load error carrying the cause's message.
			permissionUid = JsonHelper.optString(permissionUid, "permission_uid", json, false);
			permissionName = JsonHelper.optString(permissionName, "permission_name", json, false);
			description = JsonHelper.optString(description, "description", json, false);
		}
		catch (AppException e) {
			throw new AppException(R.string.error_json_load_arg, e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void sync() {
		// This class has no sync status, so syncing is a plain save.
		save();
	}

	/*
	 * Persistable
	 */
	@Override
	public Permission get(String mode) {
		String sql = "SELECT * FROM tRA_SecPermission WHERE permission_uid = ?";
		return Entity.queryFirst("tRA_SecPermission", "permission_id", Permission.class, sql,
				new String[] { mode });
	}

	@Override
	public void save() {
		ContentValues container = new ContentValues();
		// Only the uid, name and description, plus the id when requested, are written by this
		// class's putToContainer before upsertRow stores the row.
		this.toContainer(container, false);
		upsertRow("tRA_SecPermission", "permission_id", container);
	}

	@Override
	public void delete2() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void delete() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!super.equals(o))
			return false;
		if (!(o instanceof Permission))
			return false;
		Permission other = (Permission) o;
		if (description == null) {
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (permissionName == null) {
			if (other.permissionName != null)
				return false;
		}
		else if (!permissionName.equals(other.permissionName))
			return false;
		if (permissionUid == null) {
			if (other.permissionUid != null)
				return false;
		}
		else if (!permissionUid.equals(other.permissionUid))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the same three fields that equals compares.
		result = prime * result + (description == null ? 0 : description.hashCode());
		result = prime * result + (permissionName == null ? 0 : permissionName.hashCode());
		result = prime * result + (permissionUid == null ? 0 : permissionUid.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Returns null when no name was loaded.
		return permissionName;
	}

	@Override
	protected void putToContainer(ContainerUtil editor, boolean readId, boolean readSyncStatus) {
		try {
			if (readId)
				editor.put("permission_id", rowId);
			editor.put("permission_uid", permissionUid);
			editor.put("permission_name", permissionName);
			editor.put("description", description);
		}
		catch (JSONException e) {
			Log.debugWithThrowable("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean readId) {
		ValueSource source = new ValueSource(bundle);
		// The bundle path reads the id only when readId is set.
		if (readId)
			rowId = source.getLong("permission_id");
		permissionUid = source.getString("permission_uid");
		permissionName = source.getString("permission_name");
		description = source.getString("description");
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		// The cursor path always reads the id, unlike the bundle path.
		rowId = cursor.getLong(cursor.getColumnIndex("permission_id"));
		permissionUid = CursorValues.readString(cursor, "permission_uid");
		permissionName = CursorValues.readString(cursor, "permission_name");
		description = CursorValues.readString(cursor, "description");
	}
}
