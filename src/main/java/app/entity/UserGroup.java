package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.HashSet;

import api.JsonLoader;
import app.db.CursorReader;
import app.util.ParamContainer;
import app.util.ParamReader;
import error.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines the app entity representation of a <b>user group.</b>
 * 
 * <br><br><table border="1" cellpadding="3" cellspacing="0">
 * <tr><th align="left">This group entity can not be deleted in the client app</th></tr></table>
 * @category App Entities
 *
 */
public class UserGroup extends Entity implements CloudEntity {
	/** UID */
	public String uid;
	/** Name */
	public String name;
	/** Display name */
	public String displayName;
	/** permissions this group helds */
	private HashSet<Long> permissionIds;
	/** helper set to store permissionIds, loaded from the JSON, but not yet saved to the database */
	private HashSet<Long> pendingPermissionIds;

	/**
	 * Get the user group entity from DB, by DB Group_Id
	 * @param id DB Group_Id
	 * @return user group
	 */
	public static UserGroup findById(long id) {
		return findById(TABLE_NAME, FIELD_ID, UserGroup.class, id);
	}

	/**
	 * Get the user group entity from DB by its name
	 * @param name Name
	 * @return user group
	 */
	public static UserGroup findByName(String name) {
		return (UserGroup) queryFirst(TABLE_NAME, FIELD_ID, UserGroup.class, "SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_NAME +" = ?", new String[] { name });
	}

	public static EntityList<UserGroup> findByUserId(long userId) {
		// One row per membership of the user in tRA_SetUserGroup.
		return queryList(TABLE_NAME, FIELD_ID, UserGroup.class, 
				"SELECT b.* FROM tRA_SetUserGroup a LEFT JOIN tRA_UserGroup b ON a.group_id = b.group_id WHERE a.user_id = "+ 
						userId, null);
	}
	
	/**
	 * Get all the user groups from DB and sort by display name
	 * @return user groups
	 */
	public static EntityList<UserGroup> findAll() {
		// upper() makes the ordering ignore case.
		return queryList(TABLE_NAME, FIELD_ID, UserGroup.class, "SELECT * FROM "+ TABLE_NAME +" ORDER BY upper("+ FIELD_DISPLAY_NAME +")", null);
	}

	@Override
	public UserGroup findByUid(String uid) {
		return (UserGroup) queryFirst(TABLE_NAME, FIELD_ID, UserGroup.class, "SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_UID +" = ?", new String[] { uid });
	}

	@Override
	public JSONObject toJson() {
		// Groups are only received from the cloud, never sent.
		throw new RuntimeException("Not supported");
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			uid = JsonLoader.readString(uid, FIELD_UID, json, false);
			name = JsonLoader.readString(name, FIELD_NAME, json, false);
			displayName = JsonLoader.readString(displayName, FIELD_DISPLAY_NAME, json, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}


		// Reset on every load. An absent or JSON-null "permissions" key leaves this null, so
		// saveFromCloud keeps the stored links as they are. An empty array gives an empty set,
		// which removes every link.
		pendingPermissionIds = null;
		try {
			if(json.has("permissions") && !json.isNull("permissions")) {
				pendingPermissionIds = new HashSet<Long>();
				JSONArray permissionUids = json.getJSONArray("permissions");

				SecPermission perm = new SecPermission();
				for(int i = 0; i < permissionUids.length(); i++) {
					if(!permissionUids.isNull(i)) {
						String permissionUid = permissionUids.getString(i);
						// UIDs are resolved against the local permission table, so a permission
						// has to be stored before a group that lists it is loaded.
						Entity entity = perm.findByUid(permissionUid);

						if(entity == null) {
							// One unknown UID aborts the whole load, and none of the group's
							// permissions are taken.
							throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE_NAME, FIELD_PERMISSION_UID, permissionUid);
						}

						pendingPermissionIds.add(entity.entityId);
					} else {
						throw new AppException(R.string.error_cloud_entity_load_arg2, TABLE_NAME, "Null pravo u listi prava");
					}

				}
			}
		} catch(JSONException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg2, e, TABLE_NAME, e.getMessage());
		}
	}

	@Override
	public void save() {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		saveRow(TABLE_NAME, FIELD_ID, values);
	}

	@Override
	public void saveFromCloud() {
		// The group row is saved before its relation rows are written.
		save();
		if (pendingPermissionIds != null) {
			setPermissions(pendingPermissionIds);
		}
	}

	@Override
	public void deleteFromCloud() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void delete() {
		// The client app never deletes groups.
		throw new RuntimeException("Not supported");
	}

	@Override
	protected void putToContainer(ParamContainer container, boolean toApp, boolean toFtp) {
		try {
			if(toApp) {
				// The local id is written only when the target is the app.
				container.putValue(FIELD_ID, entityId);
			}

			container.putValue(FIELD_UID, uid);
			container.putValue(FIELD_NAME, name);
			container.putValue(FIELD_DISPLAY_NAME, displayName);
		} catch (JSONException e) {
			Log.debugWithThrowable("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean toApp) {
		ParamReader reader = new ParamReader(bundle);
		if(toApp) { 
			entityId = reader.getLong(FIELD_ID);
		}

		uid = reader.getString(FIELD_UID);
		name = reader.getString(FIELD_NAME);
		displayName = reader.getString(FIELD_DISPLAY_NAME);
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		entityId = cursor.getLong(cursor.getColumnIndex(FIELD_ID));
		uid = CursorReader.getString(cursor, FIELD_UID);
		name = CursorReader.getString(cursor, FIELD_NAME);
		displayName = CursorReader.getString(cursor, FIELD_DISPLAY_NAME);
	}

	/**
	 * Insert one row in the many-to-many connection table, between
	 *  permissions and user group
	 * @param ssPermissionId Id of the permission
	 */
	@Override
	public void saveRelation(Long ssPermissionId) {
		insertRelation("tRA_SecGroupPermission", "tRA_SecPermission", FIELD_ID, FIELD_PERMISSION_ID, ssPermissionId);
	}

	/**
	 * Delete one row in the many-to-many connection table, between
	 *  permissions and user group
	 * @param ssPermissionId Id of the permission
	 */
	@Override
	public void deleteRelation(Long ssPermissionId) {
		deleteRelationRow("tRA_SecGroupPermission", "tRA_SecPermission", FIELD_ID, FIELD_PERMISSION_ID, ssPermissionId);
	}

	/**
	 * Get all the permissions of this user group from DB
	 * @return list of permissions of the user group
	 */
	public HashSet<Long> getPermissions() {
		// Lazy and cached. Later changes in the database are not picked up. An unsaved group (null
		// entityId) gets an empty set. The caller gets a copy of the cache.
		if (permissionIds == null) {
			permissionIds = new HashSet<Long>();
			if (entityId != null) {
				for(SecPermission perm : SecPermission.findPermissionsByGroup(entityId)) {
					permissionIds.add(perm.entityId);
				}
			}
		}

		return new HashSet<Long>(permissionIds);
	}

	/**
	 * Set new permissions for this user group
	 * @param permissionIds Permissions of this user group
	 */
	public void setPermissions(HashSet<Long> permissionIds) {
		// Loads the current links before comparing. Without this call this.permissionIds could
		// still be null. With current {1,2} and new {2,3}, 3 is inserted, 1 is deleted and the
		// cache becomes {2,3}.
		getPermissions();

		for (Long permId : permissionIds) {
			if (!this.permissionIds.contains(permId)) {
				saveRelation(permId);
			}
		}

		for (Long permId : this.permissionIds) {
			if (!permissionIds.contains(permId)) {
				deleteRelation(permId);
			}
		}

		// The cache is refilled from the argument.
		this.permissionIds.clear();
		this.permissionIds.addAll(permissionIds);
	}

	/** Field name STRING */
	private static final String FIELD_NAME = "group_name";
	private static final String FIELD_DISPLAY_NAME = "display_name";
	private static final String FIELD_PERMISSION_UID = "permission_uid";
	private static final String FIELD_PERMISSION_ID = "permission_id";
	/** Field UID STRING */
	private static final String FIELD_UID = "group_uid";
	/** Table name TABLE */
	private static final String TABLE_NAME = "tRA_UserGroup";
	/** Field id LONG integer */
	private static final String FIELD_ID = "group_id";

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Permissions are not part of equality. hashCode uses the same three fields.
		if (!super.equals(obj)) {
			return false;
		}

		if (!(obj instanceof UserGroup)) {
			return false;
		}

		UserGroup other = (UserGroup) obj;

		if (displayName == null) {
			if (other.displayName != null) {
				return false;
			}
		} else if (!displayName.equals(other.displayName)) {
			return false;
		}

		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}

		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();

		result = 31 * result + (displayName == null ? 0 : displayName.hashCode());
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (uid == null ? 0 : uid.hashCode());

		return result;
	}

	@Override
	public String toString() {
		// May return null when no name is loaded.
		return name;
	}
}
