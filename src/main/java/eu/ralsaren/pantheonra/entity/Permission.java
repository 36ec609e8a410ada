/*
 * Holds security permissions read from a local table, with a uid, a name and a description, and no
 * sync status because the class extends Entity directly. Rows come in from a cursor, a Bundle or
 * JSON and are stored locally by save, which saveJson also uses. putToJson, markSent and delete
 * each throw RuntimeException, so permissions flow only into this table and are never sent out or
 * removed through this class. queryByGroupId lists the permissions linked to one group through the
 * group-permission join table.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Permission extends Entity implements IJsonifiable {

	public static final String TABLE = "tRA_SecPermission";
	
	public static final String ID = "permission_id";
	
	public String permission_uid;
	public String permission_name;
	public String description;
	
	
	public static Permission get(long id) {
		return _get(Permission.TABLE, Permission.ID, Permission.class, id);
	}
	
	/**
	 * Returns the first row with the given permission_uid. It reads nothing from this instance.
	 */
	public Permission get(String uid) {
		return (Permission) _queryFirst(Permission.TABLE, Permission.ID, Permission.class, "SELECT * FROM " + Permission.TABLE + " WHERE permission_uid = ?", new String[] {uid});
	}
	
	@Override
	public void loadFromCursor(Cursor c) {
		// The id is read straight from the cursor column, and the text fields go through
		// DbUtil.getString.
		this.id = c.getLong(c.getColumnIndex(Permission.ID));
		
		this.permission_uid = DbUtil.getString(c, "permission_uid");
		this.permission_name = DbUtil.getString(c, "permission_name");
		this.description = DbUtil.getString(c, "description");
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
		// A JSONException is logged, not thrown, so the container may be left partly filled.
		try {
			if (includeId) {
				values.put(Permission.ID, this.id);
			}

			values.put("permission_uid", this.permission_uid);
			values.put("permission_name", this.permission_name);
			values.put("description", this.description);
			
		} catch (JSONException e) {
			Log.errorWithThrowable(Entity.class.getSimpleName(), e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		BundleUtil b = new BundleUtil(values);
		
		if (includeId) {
			this.id = b.getLong(Permission.ID);
		}

		this.permission_uid = b.getString("permission_uid");
		this.permission_name = b.getString("permission_name");
		this.description = b.getString("description");
	}
	
	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			this.permission_uid = JsonLoader.getItem(this.permission_uid, "permission_uid", json, false);
			this.permission_name = JsonLoader.getItem(this.permission_name, "permission_name", json, false);
			this.description = JsonLoader.getItem(this.description, "description", json, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() throws PantheonError {
		// Permissions are never serialized back to JSON, so callers must not call this.
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void markSent() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void saveJson() {
		// Same as save, because there is no sync status to stamp.
		this.save();
	}

	@Override
	public void save() {
		ContentValues values = new ContentValues();
		this.putContentValues(values, false);
		
		_save(Permission.TABLE, Permission.ID, values);
	}
	
	@Override
	public void delete() {
		throw new RuntimeException("Not supported");
	}

	public static ArrayList<Permission> queryByGroupId (Long groupId) {
		// groupId is written into the SQL text instead of being bound. A null groupId gives "=
		// null", which no row satisfies. Because of the LEFT JOIN, a link row with no matching
		// permission yields a row whose permission columns are all null.
		return _queryAll(Permission.TABLE, Permission.ID, Permission.class, "SELECT b.* FROM tRA_SecGroupPermission a LEFT JOIN " + Permission.TABLE + " b ON a.permission_id = b." + Permission.ID + " WHERE a.group_id = " + groupId, null);
	}

	@Override
	public String toString() {
		// Returns null when permission_name is null.
		return this.permission_name;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Uses the same three fields as equals, added on top of the base hash.
		int result = super.hashCode();
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((permission_name == null) ? 0 : permission_name.hashCode());
		result = prime * result + ((permission_uid == null) ? 0 : permission_uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Permission))
			return false;
		Permission other = (Permission) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (permission_name == null) {
			if (other.permission_name != null)
				return false;
		} else if (!permission_name.equals(other.permission_name))
			return false;
		if (permission_uid == null) {
			if (other.permission_uid != null)
				return false;
		} else if (!permission_uid.equals(other.permission_uid))
			return false;
		return true;
	}
	

}
