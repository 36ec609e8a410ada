/*
 * Represents an application user as a syncable row of tRA_SetUser. The row is filled from a
 * Cursor, Bundle or cloud JSON through the shared loadData/saveData pair and written back through
 * the SyncableEntity helpers. Groups, child users and permissions are loaded lazily into cached
 * fields that clearCache resets. The cloud path must run in order: loadFromJson resolves the group
 * and child uids into local ids, then saveJson writes the row and brings both relation tables in
 * line with those ids. Static queries cover parent/child links, cash-register users, OIB counts
 * and search, and the username helpers add or strip the configured site reference.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_SetUser";
    public static final String ID = "user_id";
    public static final String UID = "user_uid";
    /**
     * Join tables: GROUP_REL_TABLE links ID to group_id, and USER_REL_TABLE links parent_user_id
     * to child_user_id, with this user always on the parent side.
     */
    public static final String GROUP_REL_TABLE = "tRA_SetUserGroup";
    public static final String USER_REL_TABLE = "tRA_SetUserUser";
    public static final String USERNAME = "user_name";
    private Date created_at;
    public String user_uid;
    public String code;
    private String user_name;
    public String domain_name;
    public String display_name;
    /**
     * Holds a "sha1$"-prefixed hash after setPassword, but values loaded from a cursor, bundle or
     * JSON are stored exactly as received; verifyPassword handles both forms.
     */
    private String password;
    public String oib;
    public boolean is_active;
    public Long anUserId;
    public String usersite_username;
    public String email;
    private String pin;
    public boolean is_gdpr;
    public String operator_code;

    /**
     * Lazy caches where null means not loaded yet; getGroups and getChildren fill them and
     * clearCache resets them.
     */
    private EntityList<Group> groups;
    private EntityList<User> children;
    /**
     * Ids resolved from the uids in the last loadFromJson, kept until saveJson applies them. Null
     * means the JSON had no such key (or it was JSON null), so saveJson leaves that relation table
     * untouched.
     */
    private HashSet<Long> jsonGroupIds, jsonChildrenIds;
    private ArrayList<Permission> mPermissions;

    /**
     * Only created_at is set here; id stays unset until the row is saved or loaded, which makes
     * getGroups, getChildren and the id sets return empty results.
     */
    public User() {
        this.created_at = new Date();
    }

    /**
     * Copies every persisted field except the inherited id and sync status, and copies none of the
     * caches. created_at is set to the current time instead of being copied, so the copy usually
     * fails equals against its source.
     */
    public User(User u) {
        this.code = u.code;
        this.user_name = u.user_name;
        this.user_uid = u.user_uid;
        this.domain_name = u.domain_name;
        this.display_name = u.display_name;
        this.password = u.password;
        this.oib = u.oib;
        this.is_active = u.is_active;
        this.anUserId = u.anUserId;
        this.usersite_username = u.usersite_username;
        this.email = u.email;
        this.pin = u.pin;
        this.created_at = new Date();
        this.is_gdpr = u.is_gdpr;
        this.operator_code = u.operator_code;
    }

    public static User get(long id) {
        return _get(TABLE, ID, User.class, id);
    }

    /**
     * Counts by loading every row into a list and taking its size, so the cost grows with the
     * table.
     */
    public static int getNumberOfUsers(){
        String query = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, User.class, query, null).size();
    }

    /**
     * Instance lookup by uid, used through throwaway instances in loadFromJson. That caller treats
     * a null result as an unknown uid.
     */
    @Override
    public User get(String uid) {
        String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] arg = { uid };
        return (User) _queryFirst(TABLE, ID, User.class, query, arg);
    }

    /**
     * Shared reader for all three load paths. Each getter receives the field's current value
     * together with its key. The id is read only when asked for, and sync_status only when sync is
     * true, where it is decoded from its stored code by SyncStatus.fromCode. The JSON path passes
     * false for both, so cloud data never overwrites the local id or sync status.
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        if (id) {
            this.id = cu.getLong(this.id, ID, false);
        }
        this.user_uid = cu.getString(this.user_uid, UID, false);
        this.code = cu.getString(this.code, "code", true);
        this.user_name = cu.getString(this.user_name, USERNAME, true);
        this.domain_name = cu.getString(this.domain_name, "domain_name", true);
        this.display_name = cu.getString(this.display_name, "display_name", true);
        this.password = cu.getString(this.password, "password", true);
        this.oib = cu.getString(this.oib, "oib", true);
        this.email = cu.getString(this.email, "email", true);
        this.usersite_username = cu.getString(this.usersite_username, "usersite_username", true);
        this.anUserId = cu.getLong(this.anUserId, "anUserId", true);
        this.pin = cu.getString(this.pin, "pin", true);
        this.is_active = cu.getBoolean(this.is_active, "is_active");
        this.created_at = cu.getDate(this.created_at, "created_at", true);
        this.is_gdpr = cu.getBoolean(is_gdpr, "is_gdpr");
        this.operator_code = cu.getString(this.operator_code, "operator_code", true);

        if (sync) {
            // This local variable shadows the code field, which was already assigned above.
            String code = cu.getString(null, "sync_status", false);
            this.sync_status = SyncStatus.fromCode(code);
        }
    }

    /**
     * Writes the same keys that loadData reads, so both lists must change together or a round trip
     * through a container drops the field.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id) {
            cu.put(ID, this.id);
        }
        cu.put(UID, this.user_uid);
        cu.put("code", this.code);
        cu.put(USERNAME, this.user_name);
        cu.put("domain_name", this.domain_name);
        cu.put("display_name", this.display_name);
        cu.put("oib", this.oib);
        cu.put("password", this.password);
        cu.put("email", this.email);
        cu.put("anUserId", this.anUserId);
        cu.put("usersite_username", this.usersite_username);
        cu.put("pin", this.pin);
        cu.put("is_active", this.is_active);
        cu.put("created_at", this.created_at);
        cu.put("is_gdpr", this.is_gdpr);
        cu.put("operator_code", this.operator_code);

        if (sync) {
            cu.put("sync_status", this.sync_status);
        }

        return cu;
    }

    /**
     * Always writes sync_status and never writes relations, whatever includeRelations says. A
     * JSONException is only logged, which can leave values half filled.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Load errors are logged, not thrown, so a bad bundle leaves this user partly loaded with no
     * signal to the caller.
     */
    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            loadData(new ContainerUtil(values), includeId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    /**
     * clearCache runs first so caches and relation ids from an earlier load cannot leak into this
     * one. Field errors are rethrown wrapped in a cloud-load PantheonError.
     */
    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        clearCache();
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

        // An absent or null "groups" key leaves this set null. A present but empty array gives an
        // empty set, and saveJson then removes every group link of this user.
        jsonGroupIds = null;
        try {
            if (json.has("groups") && !json.isNull("groups")) {
                jsonGroupIds = new HashSet<>();
                JSONArray jsonGroupUids = json.getJSONArray("groups");
                // Used only for its instance get(uid) lookup.
                Group dummy = new Group();

                for (int i = 0; i < jsonGroupUids.length(); i++) {
                    if (jsonGroupUids.isNull(i)) {
                        throw new PantheonError(R.string.error_cloud_entity_load_arg2, TABLE, "Null grupa u listi grupa");
                    }

                    String groupUid = jsonGroupUids.getString(i);
                    // Each referenced group must already exist locally, or the load fails below.
                    // Groups therefore have to be stored before the users that reference them.
                    Group group = dummy.get(groupUid);

                    if (group == null) {
                        throw new PantheonError(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "group_uid", groupUid);
                    }

                    jsonGroupIds.add(group.id);
                }
            }
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
        }

        // Same rules as the groups: null means leave child links alone, and an empty array means
        // remove them all. Every child uid must already match a stored user.
        jsonChildrenIds = null;
        try {
            if (json.has("children") && !json.isNull("children")) {
                jsonChildrenIds = new HashSet<>();
                JSONArray jsonUserUids = json.getJSONArray("children");
                User dummy = new User();

                for (int i = 0; i < jsonUserUids.length(); i++) {
                    if (jsonUserUids.isNull(i)) {
                        throw new PantheonError(R.string.error_cloud_entity_load_arg2, TABLE, "Null korisnik u listi djece");
                    }

                    String userUid = jsonUserUids.getString(i);
                    User user = dummy.get(userUid);

                    if (user == null) {
                        throw new PantheonError(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "user_uid", userUid);
                    }

                    jsonChildrenIds.add(user.id);
                }
            }
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            JSONObject json = saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();

            JSONArray jsGroups = new JSONArray();
            for (Group group : getGroups()) {
                jsGroups.put(group.group_uid);
            }
            json.put("groups", jsGroups);

            JSONArray jsChildren = new JSONArray();
            for (User child : getChildren()) {
                jsChildren.put(child.user_uid);
            }
            json.put("children", jsChildren);

            return json;
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    /**
     * Cursor rows carry both the id and sync_status, so both are loaded. Errors are only logged.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("SyncableEntity", pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * Local saves are marked READY, while saveJson uses SENT for data received from the cloud.
     */
    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * Fills a missing created_at and builds the column values without the id. A non-null status
     * overwrites any sync_status already in the values, and any "syncStatus" key is removed so it
     * is not written too. With a null status, whatever putContentValues produced is saved
     * unchanged.
     */
    public void save(SyncStatus syncStatus) {
        if (this.created_at == null) {
            this.created_at = new Date();
        }

        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }

        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        // The row is written before the relations because the relation sync reads this.id;
        // getGroupIds and getChildrenIds return empty sets while the id is null.
        save(SyncStatus.SENT);

        if (jsonGroupIds != null) {
            saveGroupRelations(jsonGroupIds);
        }

        if (jsonChildrenIds != null) {
            saveChildrenRelations(jsonChildrenIds);
        }

        // Clearing afterwards drops the stale relation caches and the pending ids, so a second
        // saveJson without a new loadFromJson leaves relations alone.
        clearCache();
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public static EntityList<User> query() {
        String query = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, User.class, query, null);
    }

    public static EntityList<User> queryByGroupName(String groupName) {
        // Joins through the user-group table to tRA_UserGroup and matches the group name exactly
        // as bound.
        String query = "SELECT u.* FROM tRA_SetUser u " +
                "INNER JOIN " + GROUP_REL_TABLE + " ug ON u." + ID + " = ug." + ID + " " +
                "INNER JOIN tRA_UserGroup g ON ug.group_id = g.group_id " +
                "WHERE g.group_name = ?";
        String[] args = { groupName };
        return _queryAll(TABLE, ID, User.class, query, args);
    }

    @Override
    public String toString() {
        // A null or blank username shows the user-list title resource; any other name shows
        // without a matching site suffix.
        if (user_name == null || user_name.trim().isEmpty())
            return PantheonRAApplication.getContext().getResources().getString(R.string.title_user_list);
        return getSimpleUserName();
    }

    public void clearCache() {
        this.groups = null;
        this.children = null;
        this.mPermissions = null;
        this.jsonGroupIds = null;
        this.jsonChildrenIds = null;
    }

    /**
     * A linear scan over the lazily loaded list, compared with equals.
     */
    public boolean hasPermission(Permission permission) {
        ArrayList<Permission> permissions = getPermissions();
        for (Permission p: permissions) {
            if (p.equals(permission))
                return true;
        }

        return false;
    }

    /**
     * A user without an id caches an empty list. That list stays cached even after the user is
     * saved, until clearCache runs.
     */
    public EntityList<Group> getGroups() {
        if (groups == null) {
            if (id == null) {
                groups = new EntityList<>();
            } else {
                groups = Group.queryByUserId(id);
            }
        }

        return groups;
    }

    public EntityList<User> getChildren() {
        if (children == null) {
            if (id == null) {
                children = new EntityList<>();
            } else {
                children = queryChildren(id);
            }
        }

        return children;
    }

    public void setChildren(EntityList<User> children) {
        this.children = children;
    }

    /**
     * A user can become a parent only if it is unsaved or is nobody's child. It can become a child
     * only if it is saved and has no children. When callers check both, the parent/child hierarchy
     * stays one level deep.
     */
    public boolean canBeParent() {
        return (id == null) || (queryParentCount(id) == 0);
    }

    public boolean canBeChild() {
        return (id != null) && (queryChildrenCount(id) == 0);
    }

    /**
     * A fixed set of permissions, granted to admin accounts without any group lookup. Calling this
     * on a filled list would add the entries again.
     */
    private void addDefaultPermissions(){
        if(mPermissions == null) {
            mPermissions = new ArrayList<>();
        }
        mPermissions.add(Permission.CANCEL_INVOICE);
        mPermissions.add(Permission.CASH_REGISTER);
        mPermissions.add(Permission.CONFIGURATION);
        mPermissions.add(Permission.INCOMING_INVOICE);
        mPermissions.add(Permission.INVOICE);
        mPermissions.add(Permission.JOURNAL_CLOSE);
        mPermissions.add(Permission.JOURNAL_OPEN);
        mPermissions.add(Permission.MEASURE);
        mPermissions.add(Permission.PARTNER);
        mPermissions.add(Permission.PAYMENT_TYPE);
        mPermissions.add(Permission.PRODUCT);
        mPermissions.add(Permission.PRODUCT_CATEGORY);
        mPermissions.add(Permission.PRODUCT_GROUP);
        mPermissions.add(Permission.RESTORE_BACKUP);
        mPermissions.add(Permission.TAX);
        mPermissions.add(Permission.TAX_GROUP);
        mPermissions.add(Permission.USER);
        mPermissions.add(Permission.ZONE);
        mPermissions.add(Permission.ORDER);
        mPermissions.add(Permission.ORDER_CREATE);

    }

    /**
     * Loads once and then serves from the cache until clearCache. Admin and super-admin names get
     * the default set. A user without an id gets an empty list. Everyone else gets the union of
     * the permissions of all their groups through two joins. A permission granted by two groups
     * appears twice, which hasPermission tolerates.
     */
    public ArrayList<Permission> getPermissions() {
        if (mPermissions == null) {
            Log.debug("User", "Load permissions");
            mPermissions = new ArrayList<>();

            if (isAdmin() || isSuperAdmin()) {
                addDefaultPermissions();
                return mPermissions;
            }

            if (id == null) {
                Log.warn("User", "User id is null, returning empty permissions list");
                return mPermissions;
            }


            String sql =
                    "SELECT p.permission_name " +
                            "  FROM " + User.GROUP_REL_TABLE + " ug " +
                            "  JOIN tRA_SecGroupPermission gp ON gp.group_id = ug.group_id " +
                            "  JOIN tRA_SecPermission p ON p.permission_id = gp.permission_id " +
                            " WHERE ug." + User.ID + " = " + id;

            Cursor c = DbSession.getDb().rawQuery(sql, null);
            if (c != null) {
                try {
                    boolean hasRows = c.moveToFirst();
                    while (hasRows) {
                        String permissionName = c.getString(0);

                        Permission perm = null;
                        try {
                            // valueOf throws on names the Permission enum lacks; such rows are
                            // logged and skipped instead of failing the whole load.
                            perm = Permission.valueOf(permissionName);
                        } catch (Exception ignored) {}

                        if (perm != null && mPermissions != null) {
                            mPermissions.add(perm);
                            Log.debug("User", user_name + " has permission: " + permissionName);
                        } else {
                            Log.error("User", user_name + " unknown permission: " + permissionName);
                        }

                        hasRows = c.moveToNext();
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }

        if (mPermissions == null) {
            mPermissions = new ArrayList<>();
        }
        return mPermissions;
    }

    /**
     * getGroups is called for its side effect of filling the groups field, which the loop then
     * reads directly.
     */
    public HashSet<Long> getGroupIds() {
        HashSet<Long> groupIds = new HashSet<>();

        if (id != null) {
            getGroups();

            for (Group group : groups) {
                groupIds.add(group.id);
            }
        }

        return groupIds;
    }

    public HashSet<Long> getChildrenIds() {
        HashSet<Long> childrenIds = new HashSet<>();

        if (id != null) {
            getChildren();

            for (User user : children) {
                childrenIds.add(user.id);
            }
        }

        return childrenIds;
    }

    /**
     * Reconciles the stored links with the target set. Example: stored {1,2} and target {2,3} call
     * saveRelation(3) and then deleteRelation(1). Going past 1000 entries in either set throws a
     * RuntimeException. The stored set is a snapshot taken at the start and is not refreshed
     * afterwards.
     */
    public void saveGroupRelations(HashSet<Long> grIds) {
        HashSet<Long> groupIds = getGroupIds();

        int i = 0;
        for (Long grId : grIds) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!groupIds.contains(grId)) {
                saveRelation(grId);
            }
        }

        i = 0;
        for (Long grId : groupIds) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!grIds.contains(grId)) {
                deleteRelation(grId);
            }
        }
    }

    /**
     * Compares the cached in-memory group list, which the caller may have edited, with a fresh
     * database query, using Group equality. Missing links are added and extra ones removed, each
     * committed on its own. The same 1000-entry limit applies.
     */
    public void saveGroupRelationsAndCommit() {
        getGroups();
        EntityList<Group> oldGroupList = Group.queryByUserId(id);

        int i = 0;
        for (Group group : groups) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!oldGroupList.contains(group)) {
                saveRelationAndCommit(group.id);
            }
        }

        i = 0;
        for (Group group : oldGroupList) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!groups.contains(group)) {
                deleteRelationAndCommit(group.id);
            }
        }
    }

    /**
     * The same add-missing, delete-extra diff as saveGroupRelations, applied to the child-user
     * links.
     */
    public void saveChildrenRelations(HashSet<Long> usrIds) {
        HashSet<Long> childrenIds = getChildrenIds();

        int i = 0;
        for (Long usrId : usrIds) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!childrenIds.contains(usrId)) {
                saveUserRelation(usrId);
            }
        }

        i = 0;
        for (Long usrId : childrenIds) {
            i++;
            if (i > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if (!usrIds.contains(usrId)) {
                deleteUserRelation(usrId);
            }
        }
    }

    /**
     * Requires a saved user, because queryChildren calls toString on the id. Both diff loops run
     * inside one DbSession block, where success() is reached only if neither loop throws and end()
     * always runs. Children are matched with User.equals.
     */
    public void saveChildrenRelationsAndCommit() {
        getChildren();
        EntityList<User> oldChildrenList = queryChildren(id);

        DbSession.begin();
        try {
            int i = 0;
            for (User user : children) {
                i++;
                if (i > 1000) {
                    throw new RuntimeException("Zakaj tako puno?");
                }
                if (! oldChildrenList.contains(user)) {
                    saveUserRelation(user.id);
                }
            }

            i = 0;
            for (User user : oldChildrenList) {
                i++;
                if (i > 1000) {
                    throw new RuntimeException("Zakaj tako puno?");
                }
                if (! this.children.contains(user)) {
                    deleteUserRelation(user.id);
                }
            }

            DbSession.success();
        } finally {
            DbSession.end();
        }
    }

    /**
     * Group links are written with this user's id under ID and the group id under group_id,
     * checked against tRA_UserGroup.
     */
    @Override
    public void saveRelation(Long groupId) {
        _saveRelation(GROUP_REL_TABLE, "tRA_UserGroup", ID, "group_id", groupId);
    }

    @Override
    public void deleteRelation(Long groupId) {
        _deleteRelation(GROUP_REL_TABLE, "tRA_UserGroup", ID, "group_id", groupId);
    }

    /**
     * User links always place this user in parent_user_id and the argument in child_user_id.
     */
    public void saveUserRelation(Long childUserId) {
        _saveRelation(USER_REL_TABLE, TABLE, "parent_user_id", "child_user_id", childUserId);
    }

    public void deleteUserRelation(Long childUserId) {
        _deleteRelation(USER_REL_TABLE, TABLE, "parent_user_id", "child_user_id", childUserId);
    }

    /* Password */

    public boolean hasPassword() {
        return !Format.isEmpty(password);
    }

    /**
     * Each call passes a newly generated uid to the hasher together with the clear text.
     */
    public void setPassword(String clearPassword) {
        CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
        this.password = hasher.encode(clearPassword, Format.getNewUid());
    }

    /**
     * Returns false when either value is null. A "sha1$" prefix marks a hash that the hasher
     * checks; any other stored value is compared with the input as a plain string.
     */
    public boolean verifyPassword(String clearPassword) {
        if (password == null || clearPassword == null) {
            return false;
        }

        if (password.startsWith("sha1$")) {
            CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
            return hasher.verify(clearPassword, password);
        } else {
            return password.equals(clearPassword);
        }
    }

    /* Cash register PIN */

    public void setPin(String clearPin) {
        CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
        this.pin = hasher.encode(clearPin, Format.getNewUid());
    }

    /**
     * Stores the value verbatim, for PINs that are already hashed, so no second hashing is
     * applied.
     */
    public void setPinHashed(String hashedPin) {
        this.pin = hashedPin;
    }

    public boolean verifyPin(String clearPin) {
        if (pin == null || clearPin == null) {
            return false;
        }

        if (pin.startsWith("sha1$")) {
            CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
            return hasher.verify(clearPin, pin);
        } else {
            return pin.equals(clearPin);
        }
    }

    /**
     * Only null counts as no PIN; an empty string counts as set.
     */
    public boolean hasPIN() {
        return (this.pin != null);
    }

    /* Username */

    public String getUserName() {
        // Strips the suffix only when it matches the site reference, compared case-insensitively.
        // Example with site reference SITE: "cashier1@site" returns "cashier1", while
        // "cashier1@other" is returned whole.
        if (user_name == null) {
            return null;
        }

        int index = user_name.indexOf("@");
        if (index >= 0) {
            String after = user_name.substring(index + 1);
            if (after.equalsIgnoreCase(Settings.getSiteRef())) {
                return user_name.substring(0, index);
            }
        }

        return user_name;
    }

    public String getSimpleUserName() {
        return simplifyUserName(user_name);
    }

    /**
     * Stored in normalized form, so lookups through getByUsernameNormalized can find the user
     * again.
     */
    public void setUserName(String userName) {
        this.user_name = normalizeUserName(userName);
    }

    // Removes spaces and appends the site reference unless the name already carries it or a full domain.
    public static String normalizeUserName(String userName) {
        if (userName == null) {
            return null;
        }

        String s = userName.replace(" ", "");
        int index = s.indexOf("@");
        if (index >= 0) {
            String after = s.substring(index + 1);
            if (after.equalsIgnoreCase(Settings.getSiteRef())) {
                return s;
            }
            if (after.indexOf(".") > 1 && after.indexOf(".") < after.length() - 2) {
                return s;
            }
            return s.substring(0, index) + "@" + Settings.getSiteRef();
        }

        // Spaces were already removed above, so "jo hn" becomes "john@SITE".
        return s.trim() + "@" + Settings.getSiteRef();
    }

    /**
     * The inverse of normalizeUserName for local names. Names in a foreign domain come back
     * unchanged.
     */
    public static String simplifyUserName(String normalizedUserName) {
        if (normalizedUserName == null) {
            return normalizedUserName;
        }

        int index = normalizedUserName.indexOf("@");
        if (index >= 0) {
            String after = normalizedUserName.substring(index + 1);
            if (after.equalsIgnoreCase(Settings.getSiteRef())) {
                return normalizedUserName.substring(0, index);
            }
        }

        return normalizedUserName;
    }

    /**
     * Normalizes first and then compares the full name case-insensitively through UPPER on both
     * sides, so "Cashier1" finds "cashier1@SITE".
     */
    public static User getByUsernameNormalized(String userName) {
        if (userName == null) {
            return null;
        }

        String fullUsername = normalizeUserName(userName);
        Log.debug("User", "Normalized username '" + userName + "' to '" + fullUsername + "'");

        String query = "SELECT * FROM " + TABLE + " WHERE UPPER(user_name) = UPPER( ? )";
        String[] args = { fullUsername };
        return (User) _queryFirst(TABLE, ID, User.class, query, args);
    }

    /**
     * The parent id must be non-null, because it is bound through toString.
     */
    public static EntityList<User> queryChildren(Long parentUserId) {
        String query =
                "SELECT u.* FROM tRA_SetUser u " +
                        "JOIN tRA_SetUserUser x ON u.user_id = x.child_user_id " +
                        "WHERE x.parent_user_id = ? ";
        String[] args = { parentUserId.toString() };
        return _queryAll(TABLE, ID, User.class, query, args);
    }

    /**
     * A null COUNT result is treated as 0.
     */
    public static long queryChildrenCount(Long parentUserId) {
        String query =
                "SELECT COUNT(*) FROM " + USER_REL_TABLE + " x " +
                        "WHERE x.parent_user_id = ? ";
        String[] args = { parentUserId.toString() };
        Long count = DbQuery.queryLong(query, args);
        return count == null ? 0 : count;
    }

    public static EntityList<User> queryParents(Long childUserId) {
        String query =
                "SELECT u.* FROM tRA_SetUser u " +
                        "JOIN tRA_SetUserUser x ON u.user_id = x.parent_user_id " +
                        "WHERE x.child_user_id = ? ";
        String[] args = { childUserId.toString() };
        return _queryAll(TABLE, ID, User.class, query, args);
    }

    public static long queryParentCount(Long childUserId) {
        String query =
                "SELECT COUNT(*) FROM " + USER_REL_TABLE + " x " +
                        "WHERE x.child_user_id = ? ";
        String[] args = { childUserId.toString() };
        Long count = DbQuery.queryLong(query, args);
        return count == null ? 0 : count;
    }

    /**
     * Returns either the logged-in user alone, if it has an OIB and no children, or its active
     * children that have an OIB, with active stored as 'Y'. A parent user is therefore never
     * offered itself. The same id is bound to all three placeholders.
     */
    public static EntityList<User> queryUserForCashRegister(Long logedInUserId) {
        String query =
                "SELECT * FROM " + TABLE + " " +
                        "WHERE (user_id = ? AND NOT EXISTS (SELECT " + ID + " FROM " + USER_REL_TABLE + " WHERE parent_user_id = ?) " +
                        " AND oib IS NOT NULL ) " +
                        " OR (user_id IN (SELECT child_user_id FROM "+User.USER_REL_TABLE+" WHERE parent_user_id = ?) AND is_active = 'Y' AND oib IS NOT NULL ) ";

        String[] args = { logedInUserId.toString(), logedInUserId.toString(), logedInUserId.toString() };
        return _queryAll(User.TABLE, ID, User.class, query, args);
    }


    /**
     * Counts users sharing an OIB. Passing the edited user's id keeps that user from counting
     * itself, while null counts every match.
     */
    public static long queryOibCount(String oib, Long ignoreUserId) {
        if(ignoreUserId == null) {
            String query = "SELECT COUNT(*) FROM " + TABLE + " WHERE oib = ? ";
            String[] args = {oib};
            Long count = DbQuery.queryLong(query, args);
            return count != null ? count : 0;
        } else {
            String query = "SELECT COUNT(*) FROM " + TABLE + " WHERE oib = ? AND user_id != ?" ;
            String[] args = {oib, "" + ignoreUserId};
            Long count = DbQuery.queryLong(query, args);
            return count != null ? count : 0;
        }
    }

    /**
     * Offers every user that is not a parent of anyone, excluding the given user when the id is
     * set. Users already linked as someone's child are not filtered out here.
     */
    public static EntityList<User> queryAvailableAsChildren(Long userId) {
        if (userId != null) {
            String query =
                    "SELECT * " +
                            "  FROM " + TABLE +
                            " WHERE user_id <> ? " +
                            "   AND user_id NOT IN (SELECT parent_user_id FROM " + USER_REL_TABLE + ")";

            String[] args = { userId.toString() };
            return _queryAll(TABLE, ID, User.class, query, args);
        } else {
            String query =
                    "SELECT * " +
                            "  FROM " + TABLE +
                            " WHERE user_id NOT IN (SELECT parent_user_id FROM " + USER_REL_TABLE + ")";

            return _queryAll(TABLE, ID, User.class, query, null);
        }
    }

    public static ArrayList<User> queryBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] arg = { Format.sqlEnum(syncStatus) };
        return _queryAll(TABLE, ID, User.class, query, arg);
    }

    /**
     * The search arguments are concatenated three times, once for each of the three searched
     * columns. Results are sorted by the stored full username.
     */
    public static EntityList<User> querySearch(String q) {
        String query = "SELECT * FROM " + TABLE;

        String wherePart = DbQuery.getSearchPart(q, USERNAME, "code", "display_name");
        String[] arg = DbQuery.getArguments(q);
        if (!TextUtils.isEmpty(wherePart)) {
            query += " WHERE " + wherePart;
        }

        if(arg != null) {
            arg = Format.concatAll(arg, arg, arg);
        }

        return _queryAll(TABLE, ID, User.class, query + " order by " + USERNAME, arg);
    }

    /**
     * Delegates to DbQuery with 'U' as the second character argument.
     */
    public static String getNextCode(Character c) {
        return DbQuery.getNextCode(TABLE, c, 'U');
    }

    /**
     * Compares only the text before the first "@", case-sensitively. Example: "admin@SITE" is
     * admin, but "Admin@SITE" and "administrator" are not. isSuperAdmin does the same check
     * against "ad".
     */
    public boolean isAdmin(){
        return this.user_name != null && this.user_name.split("\\@")[0].equals("admin");
    }
    public boolean isSuperAdmin(){
        return this.user_name != null && this.user_name.split("\\@")[0].equals("ad");
    }

    /**
     * Compares every persisted field plus the inherited state and ignores all caches. Because
     * created_at takes part, two loads of the same row are equal, but a copy-constructed user
     * usually is not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        User user = (User) o;

        if (is_active != user.is_active) return false;
        if (user_uid != null ? !user_uid.equals(user.user_uid) : user.user_uid != null)
            return false;
        if (code != null ? !code.equals(user.code) : user.code != null) return false;
        if (user_name != null ? !user_name.equals(user.user_name) : user.user_name != null)
            return false;
        if (domain_name != null ? !domain_name.equals(user.domain_name) : user.domain_name != null)
            return false;
        if (display_name != null ? !display_name.equals(user.display_name) : user.display_name != null)
            return false;
        if (password != null ? !password.equals(user.password) : user.password != null)
            return false;
        if (oib != null ? !oib.equals(user.oib) : user.oib != null)
            return false;
        if (anUserId != null ? !anUserId.equals(user.anUserId) : user.anUserId != null)
            return false;
        if (usersite_username != null ? !usersite_username.equals(user.usersite_username) : user.usersite_username != null)
            return false;
        if (email != null ? !email.equals(user.email) : user.email != null)
            return false;
        if (pin != null ? !pin.equals(user.pin) : user.pin != null)
            return false;
        if (is_gdpr != user.is_gdpr) return false;
        if (operator_code != null ? !operator_code.equals(user.operator_code) : user.operator_code != null)
            return false;
        return created_at != null ? created_at.equals(user.created_at) : user.created_at == null;

    }

    /**
     * Mixes the same fields as equals with the multiplier 31, keeping equal users on equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + (this.user_uid != null ? this.user_uid.hashCode() : 0);
        hash = 31 * hash + (code != null ? code.hashCode() : 0);
        hash = 31 * hash + (user_name != null ? user_name.hashCode() : 0);
        hash = 31 * hash + (domain_name != null ? domain_name.hashCode() : 0);
        hash = 31 * hash + (display_name != null ? display_name.hashCode() : 0);
        hash = 31 * hash + (password != null ? password.hashCode() : 0);
        hash = 31 * hash + (oib != null ? oib.hashCode() : 0);
        hash = 31 * hash + (is_active ? 1 : 0);
        hash = 31 * hash + (anUserId != null ? anUserId.hashCode() : 0);
        hash = 31 * hash + (usersite_username != null ? usersite_username.hashCode() : 0);
        hash = 31 * hash + (email != null ? email.hashCode() : 0);
        hash = 31 * hash + (pin != null ? pin.hashCode() : 0);
        hash = 31 * hash + (created_at != null ? created_at.hashCode() : 0);
        hash = 31 * hash + (is_gdpr ? 1 : 0);
        hash = 31 * hash + (operator_code != null ? operator_code.hashCode() : 0);
        return hash;
    }
}
