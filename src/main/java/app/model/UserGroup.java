/*
 * Represents a user group stored in tRA_UserGroup, together with its permission links in
 * tRA_SecGroupPermission. fromJson updates the name fields and resolves permission uids into row
 * ids, which it holds as a pending set. sync() then saves the row and, when a pending set exists,
 * applies it through setPermissionIds. setPermissionIds compares the requested ids with a cache
 * that getPermissionIds loads on first use, and it inserts or deletes only the links that differ.
 * Deletion and toJson throw RuntimeException.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ValueSource;
import db.CursorValues;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup extends Entity implements Entity2 {

    public String uid;
    public String name;
    public String displayName;

    /**
     * Cache of linked permission row ids. It stays null until getPermissionIds first loads it, and
     * after that only setPermissionIds changes it.
     */
    private HashSet<Long> permissionIds;
    /**
     * Permission ids parsed by fromJson and applied by sync(); null means the JSON carried no
     * permission list, so the links are left alone.
     */
    private HashSet<Long> pendingPermissionIds;

    @Override
    public UserGroup get(String uid) {
        String sql = "SELECT * FROM tRA_UserGroup WHERE group_uid = ?";
        return Entity.<UserGroup>queryFirst("tRA_UserGroup", "group_id", UserGroup.class, sql, new String[]{uid});
    }

    public static UserGroup findById(long groupId) {
        return Entity.<UserGroup>findById("tRA_UserGroup", "group_id", UserGroup.class, groupId);
    }

    public static UserGroup findByName(String name) {
        String sql = "SELECT * FROM tRA_UserGroup WHERE group_name = ?";
        return Entity.<UserGroup>queryFirst("tRA_UserGroup", "group_id", UserGroup.class, sql, new String[]{name});
    }

    public static EntityList<UserGroup> findByUserId(long userId) {
        // Finds the groups linked to one user through tRA_SetUserGroup. The long userId is
        // concatenated into the SQL, not bound.
        String sql = "SELECT b.* FROM tRA_SetUserGroup a LEFT JOIN tRA_UserGroup b ON a.group_id = b.group_id WHERE a.user_id = " + userId;
        return Entity.<UserGroup>queryList("tRA_UserGroup", "group_id", UserGroup.class, sql, null);
    }

    public static EntityList<UserGroup> findAll() {
        // upper() makes the order ignore letter case, so "alpha" sorts before "Beta".
        String sql = "SELECT * FROM tRA_UserGroup ORDER BY upper(display_name)";
        return Entity.<UserGroup>queryList("tRA_UserGroup", "group_id", UserGroup.class, sql, null);
    }

    /**
     * The set is loaded once and then cached. A group without a rowId gets an empty set. The
     * returned set is a copy of the cached one.
     */
    public HashSet<Long> getPermissionIds() {
        // A group whose rowId is null caches an empty set, and that set stays cached even if the
        // group is saved later.
        if(permissionIds == null) {
            permissionIds = new HashSet<>();

            if(rowId != null) {
                ArrayList<Permission> permissions = Permission.findByGroupId(rowId);
                for (Permission p: permissions) {
                    permissionIds.add(p.rowId);
                }
            }
        }
        return new HashSet<>(permissionIds);
    }

    /**
     * Makes the stored links equal the given set. For example, with {1, 2} cached and {2, 3}
     * requested, it inserts link 3, deletes link 1 and leaves {2, 3} cached. The caller's set is
     * copied into the cache, not kept.
     */
    public void setPermissionIds(HashSet<Long> permissionIds) {
        // Loads the cache if it is still null, because the loops below read the field directly.
        getPermissionIds();
        for (Long pId: permissionIds) {
            if(!this.permissionIds.contains(pId)) {
                saveRelation2(pId);
            }
        }

        for (Long pId2: this.permissionIds) {
            if(!permissionIds.contains(pId2)) {
                deleteRelation2(pId2);
            }
        }
        this.permissionIds.clear();
        this.permissionIds.addAll(permissionIds);
    }

    @Override
    public void save() {
        ContentValues values = new ContentValues();
        toContainer(values, false);

        upsertRow("tRA_UserGroup", "group_id", values);
    }

    @Override
    public void saveRelation2(Long permissionId) {
        insertRelationBetween("tRA_SecGroupPermission", "tRA_SecPermission", "group_id", "permission_id", permissionId);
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
    public void deleteRelation2(Long permissionId) {
        deleteRelationBetween("tRA_SecGroupPermission", "tRA_SecPermission", "group_id", "permission_id", permissionId);
    }

    @Override
    public void loadFromBundle(Bundle b, boolean useRowId) {
        ValueSource vs = new ValueSource(b);
        if(useRowId) {
            this.rowId = vs.getLong("group_id");
        }
        this.uid = vs.getString("group_uid");
        this.name = vs.getString("group_name");
        this.displayName = vs.getString("display_name");
    }

    @Override
    public void loadFromCursor(Cursor c) {
        rowId = c.getLong(c.getColumnIndex("group_id"));
        uid = CursorValues.readString(c, "group_uid");
        name = CursorValues.readString(c, "group_name");
        displayName = CursorValues.readString(c, "display_name");
    }

    @Override
    protected void putToContainer(ContainerUtil container, boolean useRowId, boolean useSyncStatus) {
        try {
            if(useRowId) {
                container.put("group_id", this.rowId);
            }
            container.put("group_uid", this.uid);
            container.put("group_name", this.name);
            container.put("display_name", this.displayName);

        } catch (JSONException e) {
            Log.debugWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject toJson() {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            uid = JsonHelper.optString(uid, "group_uid", json, false);
            name = JsonHelper.optString(name, "group_name", json, false);
            displayName = JsonHelper.optString(displayName, "display_name", json, false);

        } catch (AppException e) {
            throw new AppException(R.string.error_handling_json_object, e, e.getMessage());
        }

        // Reset before parsing. A missing or null "permissions" key leaves this null, so sync()
        // keeps the current links. An empty array gives an empty set, so sync() removes every
        // link.
        pendingPermissionIds = null;
        try {
            if(json.has("permissions") && !json.isNull("permissions")) {
                pendingPermissionIds = new HashSet<Long>();
                JSONArray values = json.getJSONArray("permissions");
                // One blank Permission serves as the receiver for get(uid) on every entry.
                Permission row = new Permission();
                for (int j=0; j<values.length(); j++) {
                    // A null entry, or a uid with no stored permission, aborts the import; the set
                    // then holds the ids resolved before that point.
                    if(values.isNull(j)) {
                        throw new AppException(R.string.error_sync_import_failed, "tRA_UserGroup", "Null pravo u listi prava");
                    }
                    String permissionUid = values.getString(j);
                    Permission fk = row.get(permissionUid);
                    if(fk == null) {
                        throw new AppException(R.string.error_sync_json_missing_permissions, "tRA_UserGroup", "permission_uid", permissionUid);
                    }
                    pendingPermissionIds.add(fk.rowId);
                }
            }

        } catch (JSONException e) {
            throw new AppException(R.string.error_sync_import_failed, e, "tRA_UserGroup", e.getMessage());
        }
    }

    @Override
    public void sync() {
        save();
        if(pendingPermissionIds != null) {
            setPermissionIds(pendingPermissionIds);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (!(o instanceof UserGroup)) return false;

        UserGroup group = (UserGroup) o;

        if (displayName == null) {
            if (group.displayName != null)
                return false;
        } else if (!displayName.equals(group.displayName))
            return false;
        if (name == null) {
            if (group.name != null)
                return false;
        } else if (!name.equals(group.name))
            return false;
        if (uid == null) {
            if (group.uid != null)
                return false;
        } else if (!uid.equals(group.uid))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = 31 * result + ((name == null) ? 0 : name.hashCode());
        result = 31 * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Returns the name alone, which may be null.
        return this.name;
    }
}
