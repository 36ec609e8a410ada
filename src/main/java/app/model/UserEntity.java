/*
 * Maps one user row of tRA_SetUser to an object and back, along with its group links in
 * tRA_SetUserGroup and its parent/child links in tRA_SetUserUser. writeFields and readFields share
 * one set of column keys, so the same field mapping serves database cursors, ContentValues,
 * Bundles and JSON through ContainerUtil. Groups, children and permissions load lazily into cache
 * fields that clearCaches resets. For JSON import, fromJson turns the group and child uid lists
 * into row ids. sync() then saves the row as SENT, adds or removes links until the database
 * matches those ids, and clears the caches. Usernames are stored with a site domain appended by
 * normalizeEmail, and getUsername strips that domain again for display.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import app.mode.Permission;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import db.DbSession;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * equals and hashCode cover every persisted scalar field plus the superclass state, but none of
 * the cached relations, so two objects with the same row data compare equal even if their loaded
 * groups or children differ.
 */
public class UserEntity extends SyncableEntity implements Entity2 {

    public String code;
    /**
     * Holds the normalized form with a domain, as written by setUsername. Read it through
     * getUsername or getBaseUsername to get the form without the site domain.
     */
    private String userName;
    public String userUid;

    public String domainName;
    public String displayName;
    /**
     * Holds either a value beginning with "sha1$", as produced by setPassword, or a value that
     * checkPassword compares verbatim.
     */
    private String passwordHash;
    public String oib;

    public boolean isActive;
    public Long externalUserId;
    public String usersiteUsername;
    public String email;
    /**
     * checkPin reads this with the same "sha1$" rule as the password. hasPin only tests for null,
     * so an empty string counts as a set PIN.
     */
    private String pin;
    public boolean isGdpr;
    public String operatorCode;

    /**
     * Set at construction so a fresh user always has a date. readFields may overwrite it, and save
     * fills it in again if it ended up null.
     */
    private Date createdAt;

    /**
     * Lazy caches where null means not loaded yet. getGroups and getChildren fill them,
     * setChildren replaces the children, and clearCaches resets both.
     */
    private EntityList<UserGroup> groups;
    private EntityList<UserEntity> children;

    private ArrayList<Permission> permissions;

    /**
     * Filled only by fromJson from the JSON uid lists. A null value means the JSON had no list,
     * and sync() then leaves that relation untouched.
     */
    private HashSet<Long> groupIds;
    private HashSet<Long> childIds;

    public UserEntity() {
        createdAt = new Date();
    }

    public static UserEntity findById(long id){
        return Entity.findById("tRA_SetUser", "user_id",UserEntity.class ,id);
    }

    /**
     * Normalizes before querying, so a bare name such as "ana" is looked up as "ana@" plus the
     * site reference. UPPER on both sides makes the match ignore case.
     */
    public static UserEntity findByUsername(String username) {
        if(username == null) {
            return null;
        }
        String normalized = normalizeEmail(username);
        Log.debug("User", "Normalized username '"+username+"' to '"+normalized+"'");
        return Entity.queryFirst("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser WHERE UPPER(user_name) = UPPER( ? )", new String[]{normalized});
    }

    public static String generateUid(Character type) {
       return DbQuery.nextCode("tRA_SetUser", type, 'U');
    }

    public static int countAll() {
        // The count is the size of the full row list loaded by the query, not a SQL COUNT.
        return Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser", null).size();
    }

    @Override
    protected void putToContainer(ContainerUtil value, boolean fullRecord, boolean isForSync) {
        try {
            writeFields(value, fullRecord, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * The keys match those in readFields, which lets a value written here be read back there.
     * externalUserId travels under the key "anUserId". The id and the sync status are optional so
     * that toJson can leave them out.
     */
    private ContainerUtil writeFields(ContainerUtil jo, boolean idRequired, boolean withSyncField) throws JSONException {
        if(idRequired) {
            jo.put("user_id", rowId);
        }

        jo.put("user_uid", userUid);

        jo.put("code", code);
        jo.put("user_name", userName);
        jo.put("domain_name", domainName);
        jo.put("display_name", displayName);
        jo.put("oib", oib);
        jo.put("password", passwordHash);
        jo.put("email", email);
        jo.put("anUserId", externalUserId);
        jo.put("usersite_username", usersiteUsername);
        jo.put("pin", pin);
        jo.put("is_active", isActive);
        jo.put("created_at", createdAt);
        jo.put("is_gdpr", isGdpr);
        jo.put("operator_code", operatorCode);
        if (withSyncField) {
            jo.put("sync_status", syncStatus);
        }

        return jo;
    }

    /**
     * Each getter receives the current field value as its first argument. sync_status is read as a
     * raw string with a null default and then converted through SyncStatus.fromCode.
     */
    private void readFields(ContainerUtil ja, boolean readId, boolean readSyncField) throws AppException {
        if (readId) {
            rowId = ja.getLong(rowId, "user_id", false);
        }

        userUid = ja.getString(userUid, "user_uid", false);
        code = ja.getString(code, "code", true);
        userName = ja.getString(userName, "user_name", true);
        domainName = ja.getString(domainName, "domain_name", true);
        displayName = ja.getString(displayName, "display_name", true);
        passwordHash = ja.getString(passwordHash, "password", true);
        oib = ja.getString(oib, "oib", true);
        email = ja.getString(email, "email", true);
        usersiteUsername = ja.getString(usersiteUsername, "usersite_username", true);
        externalUserId = ja.getLong(externalUserId, "anUserId", true);
        pin = ja.getString(pin, "pin", true);
        isActive = ja.getBoolean(isActive, "is_active");
        createdAt = ja.getDate(createdAt, "created_at", true);
        isGdpr = ja.getBoolean(isGdpr, "is_gdpr");
        operatorCode = ja.getString(operatorCode, "operator_code", true);
        if(readSyncField) {
            syncStatus = SyncStatus.fromCode(ja.getString(null, "sync_status", false));
        }
    }


    public static String normalizeEmail(String email) {
        if(email == null) {
            return null;
        }
        // Every space is removed. The later trim only strips other leading or trailing whitespace.
        email = email.replace(" ", "");
        int atIndex = email.indexOf("@");
        if(atIndex >= 0) {
            String domain = email.substring(atIndex + 1);
            // A domain that already equals the site reference (case ignored) is kept unchanged.
            if (domain.equalsIgnoreCase(Settings.getSiteRef())) {
                return email;
            }
            // The domain is kept when its first dot is past index 1 and before the last two
            // characters. For "mail.com" the dot is at 4, and 4 > 1 and 4 < 8 - 2 = 6, so it is
            // kept. For "ab.c" the dot is at 2, and 2 < 4 - 2 fails, so the domain is replaced.
            if (domain.indexOf(".") > 1 && domain.indexOf(".") < domain.length() - 2) {
                return email;
            }
            // Any other domain is dropped and replaced by the site reference, keeping the local
            // part.
            return email.substring(0, atIndex) + "@" + Settings.getSiteRef();
        }
        // With no '@', the site reference is appended. For example, "ana" becomes "ana@" plus the
        // site reference.
        return email.trim() + "@" + Settings.getSiteRef();
    }

    public static EntityList<UserEntity> findAll() {
       return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser", null);
    }

    /**
     * Returns users that never appear as parent_user_id in tRA_SetUserUser. When loggedId is
     * given, that user is excluded too.
     */
    public static EntityList<UserEntity> findNonChildUsers(Long loggedId) {
        if(loggedId != null) {
            return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * " +
                  "FROM tRA_SetUser " +
                  "WHERE user_id <> ? " +
                  "AND user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)", new String[]{loggedId.toString()});
        } else {
            return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * " +
                    "FROM tRA_SetUser " +
                    "WHERE user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)", null);
        }
    }

    public static EntityList<UserEntity> findByGroupName(String groupName) {
        return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT u.* " +
                "FROM tRA_SetUser u " +
                "INNER JOIN tRA_SetUserGroup ug ON u.user_id = ug.user_id " +
                "INNER JOIN tRA_UserGroup g ON ug.group_id = g.group_id " +
                "WHERE g.group_name = ?", new String[]{groupName});
    }

    public static ArrayList<UserEntity> findBySyncStatus(SyncStatus syncStatus) {
        // The status is encoded with Format.sqlEnum, the same encoding save(SyncStatus) writes, so
        // the stored values match.
        return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser WHERE sync_status = ?", new String[]{Format.sqlEnum(syncStatus)});
    }

    /**
     * parentId must not be null, since it is converted with toString for the bind argument.
     */
    public static EntityList<UserEntity> findChildren(Long parentId) {
        return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT u.* " +
                "FROM tRA_SetUser u " +
                "JOIN tRA_SetUserUser x ON u.user_id = x.child_user_id " +
                "WHERE x.parent_user_id = ? ", new String[]{parentId.toString()});
    }


    /**
     * Passing the user's own id excludes that row, so a user who keeps their own OIB does not
     * count as a duplicate. A null query result counts as 0.
     */
    public static long countByOib(String oib, Long userId) {
        if(userId == null) {
            Long count = DbQuery.queryLong("SELECT COUNT(*) " +
                    "FROM tRA_SetUser " +
                    "WHERE oib = ? ", new String[]{oib});
            return (count!=null) ? count.longValue() : 0;
        } else {
            Long count = DbQuery.queryLong("SELECT COUNT(*) " +
                    "FROM tRA_SetUser " +
                    "WHERE oib = ? " +
                    "AND user_id != ?", new String[]{oib, userId+""});
            return (count!=null) ? count.longValue() : 0;
        }
    }

    /**
     * Counts the links where this id is the child. isRoot treats zero parents as root.
     */
    public static long countParents(Long childId) {
        Long count = DbQuery.queryLong("SELECT COUNT(*) " +
                "FROM tRA_SetUserUser x " +
                "WHERE x.child_user_id = ? ", new String[]{childId.toString()});

        return (count!=null) ? count.longValue() : 0;
    }

    public static String stripDomain(String username) {
        if(username != null) {
            int index = username.indexOf("@");
            if(index >= 0) {
                String domain = username.substring(index+1);
                if(domain.equalsIgnoreCase(Settings.getSiteRef())) {
                    username = username.substring(0, index);
                }
            }
        }
        return username;
    }


    @Override
    public String toString() {
       // A null or blank stored name shows the localized unknown-user text instead of an empty
       // label.
       if(userName == null || userName.trim().isEmpty() ) {
           return PantheonRAApplication.getContext().getResources().getString(R.string.unknown_user);
       }
        return getUsername();
    }

    public static EntityList<UserEntity> search(String queryStr) {

        String clause = DbQuery.buildLikeClause(queryStr, "user_name", "code", "display_name");
        String[] terms = DbQuery.splitToLikePatterns(queryStr);
        String sql = "SELECT * FROM tRA_SetUser";

        if (!TextUtils.isEmpty(clause)) {
            sql = sql + " WHERE " + clause;
        }
        // jedan skup uzoraka za svaki od tri stupca
        if (terms != null) {
            // The original terms plus two copies give the three pattern sets the LIKE clause
            // binds, one set for each searched column.
            String[][] likes =  new String[][]{terms, terms};
            terms= Format.concatAll(terms, likes);
        }
        // When the query has no terms, terms stays null and the query runs with no bind arguments.
        return Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, sql + " order by user_name" , terms);
    }

    public static EntityList<UserEntity> findVisibleUsers(Long loggedUserId) {
        /*
          1 - korisnik vidi i uređuje samo sebe (root), pod uvjetima:
          Korisnik nema definiranu vezu s nekim višim korisnikom (nije posuđen od roota)
          Korisnik mora imati definiran OIB
          2 - korisnik vidi samo svoje aktivne podkorisnike (korisnike, koje je posudio od nekog višeg korisnika)
          pod uvjetima:
          Korisnik je aktivan
          Korisnik mora imati definiran OIB
        */
        return  Entity.queryList("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser " +
                "WHERE (user_id = ? AND NOT EXISTS (SELECT user_id FROM tRA_SetUserUser WHERE parent_user_id = ?) " +
                " AND oib IS " +
                "NOT NULL ) " +
                " OR (user_id IN (SELECT child_user_id FROM tRA_SetUserUser WHERE parent_user_id = ?) " +
                "AND is_active = 'Y' " +
                "AND oib IS NOT NULL ) ", new String[]{loggedUserId.toString(), loggedUserId.toString(), loggedUserId.toString()});
    }

    /**
     * Applies the same site-domain stripping as stripDomain to this user's own stored name.
     */
    public String getBaseUsername() {
        if(userName == null) {
            return null;
        }
        int index = userName.indexOf("@");
        if(index >= 0) {
            String domain = userName.substring(index+1);
            if(domain.equalsIgnoreCase(Settings.getSiteRef())) {
                return userName.substring(0, index);
            }
        }
        return userName;
    }


    public boolean hasPin() {
        return pin != null;
    }

    public boolean hasPassword() {
        // Unlike hasPin, an empty hash counts as no password, because Format.isEmpty is used.
        return !Format.isEmpty(passwordHash);
    }


    /**
     * Ima li korisnik zadanu dozvolu.
     * */
    public boolean hasPermission(Permission permission) {

        // Calling getPermissions triggers the lazy load on first use. Matching uses
        // Permission.equals.
        for(Permission p : getPermissions()) {
            if(p.equals(permission)) {
                return true;
            }
        }
        return false;
    }

  /**
   * The result is cached in permissions until clearCaches runs. Admin and "ad" users get the fixed
   * list without a query. An unsaved non-admin user caches an empty list, so later calls stay
   * empty even after saving, until the caches are cleared.
   */
  public ArrayList<Permission> getPermissions() {

        if (permissions == null) {
            Log.debug("User", "Load permissions");
            permissions = new ArrayList();
            if(isAdmin() || isAdUser()) {
                addAdminPermissions();
            } else if(rowId == null) {
                Log.warn("User", "User id is null, returning empty permissions list");
                return permissions;
            } else {

                // The query follows user to groups, groups to permission ids, and ids to names, so
                // a permission granted by several groups appears once per group.
                String sql = "  SELECT p.permission_name " +
                        "  FROM tRA_SetUserGroup ug " +
                        "  JOIN tRA_SecGroupPermission gp ON gp.group_id = ug.group_id " +
                        "  JOIN tRA_SecPermission p ON p.permission_id = gp.permission_id " +
                        " WHERE ug.user_id = " +
                        rowId;

                Cursor cursor = DbSession.getDatabase().rawQuery(sql, null);
                try {
                    if (cursor != null) {
                        for (boolean success = cursor.moveToFirst(); success; success = cursor.moveToNext()) {

                            String dozvola = cursor.getString(0);
                            Permission permission = null;
                            try {
                                // Permission.valueOf throws for any name not in the enum. The
                                // catch leaves permission null, so that name is logged as unknown
                                // and skipped.
                                permission = Permission.valueOf(dozvola);
                            }catch (Exception e) {
                                // nepoznata dozvola, zapisuje se ispod
                            }
                            if( permission != null && permissions != null) {
                                permissions.add(permission);
                                Log.debug("User", userName + " has permission: " + dozvola);
                            } else {
                                Log.error("User", userName + " unknown permission: " + dozvola);
                            }
                        }
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // Guards the return so callers always get a list, never null.
        if(permissions == null) {
            permissions = new ArrayList<>();
        }
        return permissions;
    }

    /**
     * Appends 20 fixed permissions without checking for duplicates. getPermissions calls it only
     * right after creating an empty list, so each one appears once.
     */
    private void addAdminPermissions() {

        if (permissions == null) {
            permissions = new ArrayList<>();
        }

        permissions.add(Permission.CANCEL_INVOICE);
        permissions.add(Permission.CASH_REGISTER);
        permissions.add(Permission.CONFIGURATION);
        permissions.add(Permission.INCOMING_INVOICE);
        permissions.add(Permission.INVOICE);
        permissions.add(Permission.JOURNAL_CLOSE);
        permissions.add(Permission.JOURNAL_OPEN);
        permissions.add(Permission.MEASURE);
        permissions.add(Permission.PARTNER);
        permissions.add(Permission.PAYMENT_TYPE);
        permissions.add(Permission.PRODUCT);
        permissions.add(Permission.PRODUCT_CATEGORY);
        permissions.add(Permission.PRODUCT_GROUP);
        permissions.add(Permission.RESTORE_BACKUP);
        permissions.add(Permission.TAX);
        permissions.add(Permission.TAX_GROUP);
        permissions.add(Permission.USER);
        permissions.add(Permission.ZONE);
        permissions.add(Permission.ORDER);
        permissions.add(Permission.ORDER_CREATE);
    }

    /**
     * Reads the cached children, so after setChildren this reflects the in-memory list rather than
     * the database. An unsaved user (rowId null) gives an empty set.
     */
    public HashSet<Long> childUserIds() {
        HashSet<Long> set = new HashSet<>();

        if (rowId != null) {
            getChildren();
            for (UserEntity p : children) {
                set.add(p.rowId);
            }
        }
        return set;
    }

    /**
     * Works like childUserIds, but over the lazily loaded group cache.
     */
    public HashSet<Long> groupIds() {
        HashSet<Long> set = new HashSet<>();

        if (rowId != null) {
            getGroups();
            for (UserGroup p : groups) {
                set.add(p.rowId);
            }
        }
        return set;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void unlinkChild(Long childId) {

        // This user is the parent_user_id side and childId is the child_user_id side of the link.
        deleteRelationBetween("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", childId);
    }

    public void linkChild(Long childId) {

        insertRelationBetween("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", childId);
    }

    @Override
    public void saveRelation2(Long groupId) {

        // Links this user to a group through tRA_SetUserGroup. syncGroupIds calls it for each id
        // that is not linked yet.
        insertRelationBetween("tRA_SetUserGroup","tRA_UserGroup","user_id", "group_id", groupId);
    }

    @Override
    public void deleteRelation2(Long groupId) {

        deleteRelationBetween("tRA_SetUserGroup","tRA_UserGroup","user_id", "group_id", groupId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a UserEntity.
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        UserEntity that = (UserEntity) o;

        if (isActive != that.isActive) return false;
        if (userUid != null ? !userUid.equals(that.userUid) : that.userUid != null) return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        if (userName != null ? !userName.equals(that.userName) : that.userName != null)
            return false;
        if (domainName != null ? !domainName.equals(that.domainName) : that.domainName != null)
            return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (passwordHash != null ? !passwordHash.equals(that.passwordHash) : that.passwordHash != null)
            return false;
        if (oib != null ? !oib.equals(that.oib) : that.oib != null) return false;
        if (externalUserId != null ? !externalUserId.equals(that.externalUserId) : that.externalUserId != null)
            return false;
        if (usersiteUsername != null ? !usersiteUsername.equals(that.usersiteUsername) : that.usersiteUsername != null)
            return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (pin != null ? !pin.equals(that.pin) : that.pin != null) return false;
        if(isGdpr != that.isGdpr) return false;
        if (operatorCode != null ? !operatorCode.equals(that.operatorCode) : that.operatorCode != null)
            return false;


        // createdAt takes part in equality, so a copy made with the copy constructor, which gets a
        // new date, usually does not equal its source.
        return !(createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null);
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals with the usual multiply-by-31 chain, which keeps
        // equal objects with equal hashes.
        int result = super.hashCode();
        result = 31 * result + (userUid != null ? userUid.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (domainName != null ? domainName.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (passwordHash != null ? passwordHash.hashCode() : 0);
        result = 31 * result + (oib != null ? oib.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (externalUserId != null ? externalUserId.hashCode() : 0);
        result = 31 * result + (usersiteUsername != null ? usersiteUsername.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + ( isGdpr ? 1 : 0 );
        result = 31 * result + ( operatorCode ==null ? 0: operatorCode.hashCode());

        return result;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil ja = new ContainerUtil(cursor);
        try {
            // A cursor row carries both the id and the sync status, so both are read. Read errors
            // are logged and the fields already read stay set.
            readFields(ja, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean isForSync) {
        try {
            // The id is read only when isForSync is true, while the sync status is always read.
            readFields(new ContainerUtil(bundle), isForSync, true);
        } catch (AppException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }


    @Override
    public JSONObject toJson() throws AppException {
        try{
            // The JSON leaves out user_id and sync_status. Relations are exported by uid: groups
            // as UserGroup.uid and children as userUid.
            JSONObject inner = writeFields(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
            JSONArray groups = new JSONArray();
            JSONArray children = new JSONArray();

            for(UserGroup group : getGroups()) {
               groups.put(group.uid);
            }

            inner.put("groups", groups);

            for(UserEntity user : getChildren()) {
                children.put(user.userUid);
            }
            inner.put("children", children);
            return inner;
        } catch (JSONException e){
            throw new AppException(R.string.json_write_problem, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {

        // Dropping the caches first prevents relations loaded before the import from mixing with
        // the imported state.
        clearCaches();

        try {
            ContainerUtil ja = new ContainerUtil(json);
            // The id is not read from JSON, so rowId keeps whatever value the object already had.
            readFields(ja, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.json_read_problem, e, e.getMessage());
        }

        groupIds = null;
        try {
           if(json.has("groups") && !json.isNull("groups")) {
               groupIds = new HashSet<>();
               JSONArray groups = json.getJSONArray("groups");
               // This instance serves only as a lookup helper: get(uid) resolves each uid to its
               // stored group.
               UserGroup group = new UserGroup();

               for(int i = 0; i < groups.length(); i++) {
                   if(groups.isNull(i)) {
                       // A null entry or an unknown uid rejects the whole import. Any group ids
                       // collected before that point are left in groupIds.
                       throw new AppException(R.string.json_reject_invalid_field, "tRA_SetUser", "Null grupa u listi grupa");
                   }
                   String uid = groups.getString(i);
                   Entity entity = group.get(uid);
                   if(entity == null) {
                       throw new AppException(R.string.json_reject_missing_reference, "tRA_SetUser", "group_uid", uid);
                   }
                   groupIds.add(entity.rowId);
               }
           }
        } catch (JSONException e) {
            throw new AppException(R.string.json_reject_invalid_field, e, "tRA_SetUser", e.getMessage());
        }

        childIds = null;
        try {
            if(json.has("children") && !json.isNull("children")) {
                childIds = new HashSet<>();
                JSONArray children = json.getJSONArray("children");
                // Like the group helper above, this instance is used only through get(uid) to
                // resolve child uids to stored users.
                UserEntity user = new UserEntity();

                for(int i = 0; i < children.length(); i++) {
                    if(children.isNull(i)) {
                        throw new AppException(R.string.json_reject_invalid_field, "tRA_SetUser", "Null korisnik u listi djece");
                    }
                    String uid = children.getString(i);
                    Entity entity = user.get(uid);
                    if(entity == null) {
                        throw new AppException(R.string.json_reject_missing_reference, "tRA_SetUser", "user_uid", uid);
                    }
                    childIds.add(entity.rowId);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.json_reject_invalid_field, e, "tRA_SetUser", e.getMessage());
        }
    }

    /**
     * Call this after relations change in the database, so the next getters reload them instead of
     * returning stale lists.
     */
    public void clearCaches() {
        groups = null;
        children = null;
        permissions = null;
        groupIds = null;
        childIds = null;
    }

    @Override
    public void sync() {

        // Saving first writes the row. groupIds() and childUserIds() then load the current links
        // by rowId and compare them with the imported ids.
        save(SyncStatus.SENT);
        if(groupIds != null) {
            syncGroupIds(groupIds);
        }
        if(childIds != null) {
            syncChildIds(childIds);
        }
        // Clears the caches last because the diff filled the groups and children caches with their
        // state from before sync.
        clearCaches();
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetUser", "user_id");
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    public boolean isRoot() {
        // An unsaved user, or one with no parent link, counts as root.
        return rowId == null  || countParents(rowId) == 0;
    }

    @Override
    public UserEntity get(String uid) {
        // Lookup by uid, which fromJson uses through helper instances to resolve references.
        return Entity.queryFirst("tRA_SetUser", "user_id", UserEntity.class, "SELECT * FROM tRA_SetUser WHERE user_uid = ?", new String[]{uid});
    }


    public boolean checkPin(String pin) {

        if(this.pin ==  null || pin == null) {
            return false;
        }

        // A stored value with the "sha1$" prefix is checked through the hasher's verify. Any other
        // stored value must equal the given PIN exactly. A null on either side always fails.
        if(this.pin.startsWith("sha1$")) {
            return new eu.ralsaren.pantheonra.util.crypto.CryptoUtils.SHA1PasswordHasher().verify( pin, this.pin);
        } else {
            return this.pin.equals(pin);
        }
    }

    public boolean checkPassword(String password) {

        if(this.passwordHash ==  null || password == null) {
            return false;
        }

        // Follows the same rule as checkPin: a "sha1$" prefix means a hasher verify, otherwise the
        // check is exact string equality.
        if(this.passwordHash.startsWith("sha1$")) {
            return new eu.ralsaren.pantheonra.util.crypto.CryptoUtils.SHA1PasswordHasher().verify( password, this.passwordHash);
        } else {
            return this.passwordHash.equals(password);
        }
    }

    /**
     * Copies the scalar fields only. rowId, the sync status and the caches keep their defaults, so
     * saving the copy targets no existing row. createdAt is set to now.
     */
    public UserEntity(UserEntity user) {

            code = user.code;
            userName = user.userName;
            userUid = user.userUid;
            domainName = user.domainName;
            displayName = user.displayName;
            passwordHash = user.passwordHash;
            oib = user.oib;
            isActive = user.isActive;
            externalUserId = user.externalUserId;
            usersiteUsername = user.usersiteUsername;
            email = user.email;
            pin = user.pin;
            createdAt = new Date();
            isGdpr = user.isGdpr;
            operatorCode = user.operatorCode;
        }

        public boolean isAdmin(){
        // Compares the part before the first '@', exactly and with case. "admin@x" matches, while
        // "Admin" and "administrator" do not.
        return userName != null && userName.split("\\@")[0].equals("admin");
        }

        public boolean isAdUser(){
        return userName != null && userName.split("\\@")[0].equals("ad");
        }

    public void save(SyncStatus status) {
        if (createdAt == null) {
            createdAt = new Date();
        }
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if(status != null) {
            // The container's "syncStatus" key is swapped for a "sync_status" column with the
            // explicit status. With a null status, the container's values are saved as they are.
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_SetUser", "user_id", values);
    }

    public  void syncChildIds(HashSet<Long> ids) {

        // Adds links for ids missing from the current set, then removes current links absent from
        // ids. Each loop throws once it passes 1000 entries, after any links already changed in
        // that loop.
        int brojac = 0;
        HashSet<Long> ids2 = childUserIds();

        for(Long id : ids) {
            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!ids2.contains(id)) {
                linkChild(id);
            }
        }
        brojac = 0;

        for(Long id : ids2) {

            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!ids.contains(id)) {
                unlinkChild(id);
            }
        }
    }

    public  void syncChildren() {

        // Loads the cache first so children is non-null. Matching with contains relies on equals,
        // so a cached child whose fields differ from its database copy is treated as a different
        // user.
        getChildren();
        EntityList<UserEntity> db = findChildren(rowId);

        // All link changes are grouped in one transaction. An exception skips
        // markTransactionSuccessful, so endTransaction2 runs without that mark.
        DbSession.beginTransaction2();
        try {

            int brojac = 0;
            for(UserEntity user: children) {
                brojac++;
                if(brojac > 1000) {
                    throw new RuntimeException("Zakaj tako puno?");
                }
                if(!db.contains(user)) {
                    linkChild(user.rowId);
                }
            }
            brojac = 0;

            for(UserEntity user: db) {

                brojac++;
                if(brojac > 1000) {
                    throw new RuntimeException("Zakaj tako puno?");
                }
                if(!children.contains(user)) {
                    unlinkChild(user.rowId);
                }
            }
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Uses the same two-pass diff and 1000-entry limit as syncChildIds, applied to group links
     * through saveRelation2 and deleteRelation2.
     */
    public  void syncGroupIds(HashSet<Long> ids) {

        int brojac = 0;
        HashSet<Long> ids2 = groupIds();

        for(Long id : ids) {
            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!ids2.contains(id)) {
                saveRelation2(id);
            }
        }
        brojac = 0;

        for(Long id : ids2) {

            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!ids.contains(id)) {
                deleteRelation2(id);
            }
        }
    }

    public  void syncGroups() {

        // Compares the cached groups with the database groups using equals. Each added or removed
        // link goes through its own InTransaction call, not through one shared transaction.
        getGroups();
        EntityList<UserGroup> db = UserGroup.findByUserId(rowId);


        int brojac = 0;
        for(UserGroup group: groups) {
            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!db.contains(group)) {
                saveRelationInTransaction(group.rowId);
            }
        }
        brojac = 0;

        for(UserGroup group: db) {

            brojac++;
            if(brojac > 1000) {
                throw new RuntimeException("Zakaj tako puno?");
            }
            if(!groups.contains(group)) {
                deleteRelationInTransaction(group.rowId);
            }
        }
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetUser", "user_id");
    }

    public EntityList<UserGroup> getGroups() {

        // Loads the groups once. An unsaved user caches an empty list, which stays cached after a
        // later save until clearCaches runs.
        if (groups == null) {
            if (rowId == null) {
                groups = new EntityList<>();
            } else {
                groups = UserGroup.findByUserId(rowId);
            }

        }
        return groups;
    }

    public EntityList<UserEntity> getChildren() {

        if (children == null) {
            if (rowId == null) {
                children = new EntityList<>();
            } else {
                children = findChildren(rowId);
            }

        }
        return children;
    }

    public void setChildren(EntityList<UserEntity> children) {
        // Replaces the cache without touching the database. syncChildren writes this list to the
        // links.
        this.children = children;
    }

    public void setPassword(String password) {
        // Always stores the "sha1$" hasher form, encoded with a newly generated uid as the second
        // argument. checkPassword recognizes this form by its prefix.
        this.passwordHash = new eu.ralsaren.pantheonra.util.crypto.CryptoUtils.SHA1PasswordHasher().encode(password, Format.getNewUid());
    }

    public void setUsername(String username) {
        // The username passes through normalizeEmail, so a value without a valid domain is stored
        // with the site reference appended.
        userName = normalizeEmail(username);
    }

    public String getUsername() {
        return stripDomain(userName);
    }
}
