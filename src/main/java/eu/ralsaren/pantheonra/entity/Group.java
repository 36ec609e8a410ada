/*
 * Maps a row of the user-group table to an entity with a uid, a name and a display name, which can
 * be loaded from a cursor, a bundle or JSON and is written back through the base class save
 * helpers. Loading from JSON also turns the "permissions" array of permission uids into local
 * permission ids, which are held until saveJson stores the group and then syncs the
 * group–permission relation rows. getPermissionIds caches the stored permission ids on first use,
 * and savePermissionRelations compares a wanted set against that cache, adding missing rows and
 * removing extra ones. Building outbound JSON, markSent and delete throw.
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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends Entity implements IJsonifiable {
    public static final String TABLE = "tRA_UserGroup";
    public static final String ID = "group_id";

    public static final String PERM_REL_TABLE = "tRA_SecGroupPermission";

    public String group_uid;
	public String group_name;
	public String display_name;
    /**
     * Cache of the permission ids linked to this group; it stays null until getPermissionIds first
     * fills it.
     */
    private HashSet<Long> permissionIds;
    /**
     * Permission ids from the last loadFromJson. Null means the JSON had no usable "permissions"
     * key, so saveJson leaves the relations alone; an empty set instead removes every relation.
     */
    private HashSet<Long> jsonPermissionIds;

    /**
     * Empty constructor.
     */
	public Group() { }

    public static Group get(long id) {
        return _get(TABLE, ID, Group.class, id);
    }

    @Override
    public Group get(String uid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE " + "group_uid" + " = ?";
        String[] arg = new String[] {uid};
        return (Group) _queryFirst(TABLE, ID, Group.class, sql, arg);
    }

    @Override
	public void loadFromCursor(Cursor c) {
		// The id is read straight from the cursor, while the text columns go through
		// DbUtil.getString.
		id = c.getLong(c.getColumnIndex(Group.ID));
	    group_uid 		= DbUtil.getString(c, "group_uid");
		group_name		= DbUtil.getString(c, "group_name");
		display_name	= DbUtil.getString(c, "display_name");
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        // ContainerUtil.put can throw JSONException; it is logged and swallowed here, so a failure
        // can leave the container only partly filled.
        try {
            if (includeId) {
                values.put(Group.ID, id);
            }

            values.put("group_uid", group_uid);
            values.put("group_name",	group_name);
            values.put("display_name",	display_name);
        } catch (JSONException e) {
            Log.errorWithThrowable("Entity", e.getMessage(), e);
        }
	}

	@Override
	public void loadFromBundle(Bundle values, boolean includeId) {
		BundleUtil b = new BundleUtil(values);

		if (includeId) {
			id = b.getLong(Group.ID);
		}

        group_uid	    = b.getString("group_uid");
		group_name      = b.getString("group_name");
		display_name	= b.getString("display_name");
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            group_uid = JsonLoader.getItem(group_uid, "group_uid", json, false);
            group_name = JsonLoader.getItem(group_name, "group_name", json, false);
            display_name = JsonLoader.getItem(display_name, "display_name", json, false);
        } catch (PantheonError e) {
            // Any field error is wrapped in a cloud-load error that carries the original message.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

        // Reset first so that a set from an earlier load is not reused by saveJson when this JSON
        // has no permissions.
        jsonPermissionIds = null;
        try {
            if (json.has("permissions") && !json.isNull("permissions")) {
                jsonPermissionIds = new HashSet<Long>();

                JSONArray jsonPermissionUids = json.getJSONArray("permissions");
                // Permission.get(uid) is an instance method, so a throwaway instance is needed to
                // call it.
                Permission dummy = new Permission();
                for (int i = 0; i < jsonPermissionUids.length(); i++) {
                    // A null entry aborts the whole load rather than being skipped.
                    if (jsonPermissionUids.isNull(i)) {
                        throw new PantheonError(R.string.error_cloud_entity_load_arg2, TABLE, "Null pravo u listi prava");
                    }
                    String permUid = jsonPermissionUids.getString(i);

                    // Each uid is resolved against the local permission table; an unknown uid
                    // aborts the load with an error naming the column and the uid. Duplicate uids
                    // collapse into one id in the set.
                    Permission permission = dummy.get(permUid);
                    if (permission == null) {
                        throw new PantheonError(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "permission_uid", permUid);
                    }
                    jsonPermissionIds.add(permission.id);
                }
            }
        } catch (JSONException e) {
            // For example, a "permissions" value that is not an array makes getJSONArray throw,
            // and that is reported as a load error for this table.
            throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
        }
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		throw new RuntimeException("Not supported");
	}

    @Override
	public void markSent() {
		throw new RuntimeException("Not supported");
	}

    @Override
    public void saveJson() {
        // The group row is saved before the relation sync runs.
        save();
        if (jsonPermissionIds != null) {
            savePermissionRelations(jsonPermissionIds);
        }
    }

	@Override
	public void save() {
        ContentValues values = new ContentValues();
		putContentValues(values, false);
        _save(TABLE, ID, values);
    }


	@Override
	public void delete() {
		throw new RuntimeException("Not supported");
	}

    public static EntityList<Group> query() {
        String sql    = "SELECT * FROM " + TABLE ;
        return (EntityList<Group>) _queryAll(TABLE, ID, Group.class, sql, null);
    }

    public static Group queryByName(String group_name) {
        String sql = "SELECT * FROM " + TABLE + " WHERE " + "group_name" + " = ?";
        String[] arg = new String[]{group_name};
        return (Group) _queryFirst(TABLE, ID, Group.class, sql, arg);
    }

    public static EntityList<Group> queryOrderByDisplayName() {
        // upper() makes the sort ignore case, so "alpha" and "Alpha" sort together ahead of
        // "beta".
        String sql    = "SELECT * FROM " + TABLE + " ORDER BY upper(display_name)";
        return (EntityList<Group>) _queryAll(TABLE, ID, Group.class, sql, null);
    }

    public static EntityList<Group> queryByUserId(long userId) {
        // Starts from the membership table with a LEFT JOIN, so a membership row with no matching
        // group yields a row of nulls from b.*.
        String sql    = "SELECT b.* FROM tRA_SetUserGroup a LEFT JOIN " + TABLE + " b ON a.group_id = b.group_id " +
                "WHERE a.user_id = " + userId;
        return (EntityList<Group>) _queryAll(TABLE, ID, Group.class, sql, null);
    }

    /**
     * Get associated permissions.
     * @return Set of permission ids.
     */
    public HashSet<Long> getPermissionIds() {
        // Built only once. A group with no id caches an empty set, and this method does not
        // refresh the cache later.
        if (permissionIds == null) {
            permissionIds = new HashSet<Long>();
            if (id != null) {
                ArrayList<Permission> permList = Permission.queryByGroupId(id);
                for (Permission perm : permList) {
                    permissionIds.add(perm.id);
                }
            }
        }

        // Returns a copy so that callers cannot change the cache.
        return new HashSet<Long>(permissionIds);
    }

    /**
     * Save relations to permissions.
     * @param permIds Permission id's for permission relations.
     */
    public void savePermissionRelations(HashSet<Long> permIds) {
        // Fills the cache, because the loops below read the permissionIds field directly.
        getPermissionIds();
        // Worked example: a cache of {1,2} and permIds of {2,3} save a relation for 3, delete the
        // one for 1, and leave the cache as {2,3}.
        for (Long permId : permIds) {
            if (!permissionIds.contains(permId)) {
                saveRelation(permId);
            }
        }

        for (Long permId : permissionIds) {
            if (!permIds.contains(permId)) {
                deleteRelation(permId);
            }
        }

        // The cache now mirrors the relation rows without another query.
        permissionIds.clear();
        permissionIds.addAll(permIds);
    }

    /**
     * Save relation to one permission.
     * @param permissionId Permission id.
     */
    @Override
    public void saveRelation(Long permissionId) {
        // Writes a single row in tRA_SecGroupPermission that links this group's group_id to the
        // permission_id.
        _saveRelation(PERM_REL_TABLE, "tRA_SecPermission", "group_id", "permission_id", permissionId);
    }

    /**
     * Delete relation to one permission.
     * @param permissionId Permission id.
     */
    @Override
    public void deleteRelation(Long permissionId) {
        _deleteRelation(PERM_REL_TABLE, "tRA_SecPermission", "group_id", "permission_id", permissionId);
    }

	@Override
	public String toString() {
		// May return null when group_name has not been set.
		return group_name;
	}

	@Override
	public int hashCode() {
		// Combines the base hash with the same three fields that equals compares.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((display_name == null) ? 0 : display_name.hashCode());
		result = prime * result + ((group_name == null) ? 0 : group_name.hashCode());
		result = prime * result + ((group_uid == null) ? 0 : group_uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
		// Groups are equal only when the base class finds them equal and display_name, group_name
		// and group_uid all match; a null field equals only another null.
		if (!super.equals(obj)) {
            return false;
        }
		if (!(obj instanceof Group)) {
            return false;
        }
		Group other = (Group) obj;
		if (display_name == null) {
            if (other.display_name != null) {
                return false;
            }
        } else if (!display_name.equals(other.display_name)) {
            return false;
        }
		if (group_name == null) {
            if (other.group_name != null) {
                return false;
            }
        } else if (!group_name.equals(other.group_name)) {
            return false;
        }
		if (group_uid == null) {
            if (other.group_uid != null) {
                return false;
            }
        } else if (!group_uid.equals(other.group_uid)) {
            return false;
        }
		return true;
	}

}
