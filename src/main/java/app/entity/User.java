/*
 * Represents an application user stored in the tRA_SetUser table and moves it between database
 * rows, Android bundles and JSON used for cloud sync. Static finders run SQL through Entity and
 * DbQuery, and loadFields and writeFields map columns to fields using one key set, so JSON from
 * toJson can be read back by fromJson. Group, child and permission lists are loaded lazily and
 * cached until clearCaches. fromJson resolves relation UIDs into id sets; save6 then writes the
 * row and reconciles the relation tables against those sets. Passwords and PINs are checked
 * through DigestUtil when stored with a hash prefix.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import app.crypto.DigestUtil;
import db.DbQuery;
import app.db.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;

import error.AppException;
import eu.ralsaren.pantheonra.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends SyncableEntity implements Entity2 {
	private static final String TAG = "User";
	private static final String TABLE = "tRA_SetUser";
	private static final String ID_FIELD = "user_id";

	/**
	 * Lazy caches filled on first access by getChildren, getGroups and getPermissions; they stay
	 * stale until clearCaches sets them back to null.
	 */
	private EntityList<User> children;
	private EntityList<UserGroup> groups;
	private ArrayList<SecurityOperation> permissions;

	/**
	 * Set only by fromJson. Null means the JSON carried no relation and existing rows must be left
	 * alone; a non-null set, even an empty one, is the full target list that save6 applies.
	 */
	private HashSet<Long> groupIds; // used in fromJson
	private HashSet<Long> childIds; // used in fromJson

	public String code;
	/**
	 * Kept private so setUserName can normalize it, but loadFields writes it directly, so values
	 * loaded from a cursor, bundle or JSON are stored exactly as given.
	 */
	private String userName;
	public String userUid;
	public String domainName;
	public String displayName;
	/**
	 * Holds either a value produced by setPassword through the hasher or a raw value loaded from
	 * storage; checkPassword handles both forms.
	 */
	private String password;
	public String oib;
	public boolean isActive;
	public Long anUserId;
	public String usersiteUsername;
	public String email;
	private String pin;
	private Date createdAt;

	public boolean isGdpr;
	public String operatorCode;

	/**
	 * Sets createdAt to the construction time, so a new user has a creation date before save runs.
	 */
	public User() {
		createdAt = new Date();
	}
	
	public static User findById(long id) {
		return Entity.findById(TABLE, ID_FIELD, User.class, id);
	}
	
	/**
	 * Normalizes first, so "ivo" and "ivo@<site ref>" find the same row; UPPER on both sides makes
	 * the match case-insensitive, and only the first matching row is returned.
	 */
	public static User findByUserName(String userName) {
		if (userName == null)
			return null;

        String userNameNormalized = normalizeUserName(userName);
        Log.debug(TAG, "Normalized username '" + userName + "' to '" + userNameNormalized + "'");
		final String sql = "SELECT * FROM tRA_SetUser WHERE UPPER(user_name) = UPPER( ? )";
        return Entity.queryFirst(TABLE, ID_FIELD, User.class, sql, new String[]{userNameNormalized});
	}

	public static String toSyncCode(Character docType) {
		return DbQuery.nextCode(TABLE, docType, 'U');
	}

    /**
     * Counts by loading every row as a User and taking the list size, so the cost grows with the
     * table.
     */
    public static int count() {
        final String sql = "SELECT * FROM tRA_SetUser";
        return Entity.queryList(TABLE, ID_FIELD, User.class,sql,null).size();
    }

	/**
	 * ParamContainer hides whether the source is a cursor, bundle or JSON object, and each getter
	 * is given the current field value. The id is read only when loadId is set, and the sync
	 * status only when loadSyncStatus is set; fromJson passes false for both, so cloud data
	 * changes neither.
	 */
	private void loadFields(ParamContainer container, boolean loadId, boolean loadSyncStatus)
			throws AppException {
        if (loadId) {
            entityId = container.getLong(entityId, "user_id", false);
        }
		this.userUid = container.getString(this.userUid, "user_uid", false);
		this.code = container.getString(this.code, "code", true);
		this.userName = container.getString(this.userName, "user_name", true);
		this.domainName = container.getString(this.domainName, "domain_name", true);
		this.displayName = container.getString(this.displayName, "display_name", true);		
		this.password = container.getString(this.password, "password", true);
		this.oib = container.getString(this.oib, "oib", true);
		this.email = container.getString(this.email, "email", true);
		this.usersiteUsername = container.getString(this.usersiteUsername, "usersite_username", true);
		this.anUserId = container.getLong(this.anUserId, "anUserId", true);
		this.pin = container.getString(this.pin, "pin", true);
		this.isActive = container.getBoolean(this.isActive, "is_active");
		this.createdAt = container.getDate(this.createdAt, "created_at", true);

		this.isGdpr = container.getBoolean(this.isGdpr, "is_gdpr");
		this.operatorCode = container.getString(this.operatorCode, "operator_code", true);

		if (loadSyncStatus) {
			final String syncCodeStr = container.getString(null, "sync_status", false);
			this.syncStatus = SyncStatus.fromCode(syncCodeStr);
		}
	}

	// Prebaci username u kanonsku formu bez razmaka i @domena.uu
	public static String normalizeUserName(String username) {
		if (username == null)
			return null;

		username = username.replace(" ", "");
		int atIndex = username.indexOf("@");
		
		if (atIndex >= 0) {
			String domain = username.substring(atIndex + 1);
			if (domain.equalsIgnoreCase(Settings.getSiteRef()))
				return username;
			
			if (domain.indexOf(".") > 1  && domain.indexOf(".") < domain.length() - 2) 
				return username;
			
			username = username.substring(0, atIndex) +  "@" + Settings.getSiteRef();
		}
		else
			username = username.trim() +  "@" + Settings.getSiteRef();
		
		return username;
	}

	public static EntityList<User> findAll() {
		final String sql = "SELECT * FROM tRA_SetUser";
        return Entity.queryList(TABLE, ID_FIELD, User.class,sql,null);
    }

	public static EntityList<User>  findAvailableParents(Long userId) {
		// A null id means there is no user to exclude, so only the rule about users already listed
		// as a parent applies.
		if (userId != null) {
			// Ne može biti svoj roditelj || Ne može biti roditelj onome tko je već dijete u još jednoj relaciji
			final String sql =
					"SELECT * " +
							"  FROM tRA_SetUser" +
							" WHERE user_id <> ? " +
							"   AND user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)";
            return Entity.queryList(TABLE, ID_FIELD, User.class,sql, new String[]{userId.toString()});
		} else {
			final String sql =
                    "SELECT * " +
                            "  FROM tRA_SetUser" +
                            " WHERE user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)";
            return Entity.queryList(TABLE, ID_FIELD, User.class,sql,null);
		}
	}

	public static EntityList<User> findByGroupName(String groupName) {
		final String sql =
				"SELECT u.* " +
						"FROM tRA_SetUser u" +
						" INNER JOIN tRA_SetUserGroup ug ON u.user_id = ug.user_id" +
						" INNER JOIN tRA_UserGroup g ON ug.group_id = g.group_id" +
						" WHERE g.group_name = ?";
		return Entity.queryList(TABLE, ID_FIELD, User.class,sql, new String[]{ groupName });
	}

	public static ArrayList<User> findBySyncStatus(SyncStatus status)
	{
		String q = "SELECT * FROM tRA_SetUser WHERE sync_status = ?";

		 // The enum is converted with the same code conversion that save writes into sync_status,
		 // so values compare equal in SQL.
		 return Entity.queryList(TABLE, ID_FIELD, User.class,q, new String[] { FormatUtil.toDocumentCode(status) });
	}

    public static EntityList<User>  findChildren(Long parentUserId) {
        final String sql = "SELECT u.* " +
                "FROM tRA_SetUser u " +
                "JOIN tRA_SetUserUser x " +
                "ON u.user_id = x.child_user_id " +
                "WHERE x.parent_user_id = ? ";

        // parentUserId must not be null because toString is called on it; callers such as
        // getChildren check entityId first.
        return Entity.queryList(TABLE, ID_FIELD, User.class,sql, new String[]{parentUserId.toString()});
    }

	// Broj korisnika sa istim OIB-om
	public static long countByOib(String oib, Long userId) {
		if (userId == null) {
			// Without an id every user with the OIB is counted. With an id that user is left out,
			// so editing a user does not count the user's own row. A null query result counts as
			// zero.
			Long lCnt = DbQuery.queryLong("SELECT COUNT(*) FROM tRA_SetUser WHERE oib = ? ", new String[]{ oib });
			return lCnt != null ? lCnt : (long)0;
		} else {
			Long lCnt = DbQuery.queryLong("SELECT COUNT(*) FROM tRA_SetUser WHERE oib = ? AND user_id != ?", new String[]{oib, "" + userId});
			return lCnt != null ? lCnt : (long)0;
		}
	}

	public static long countParents(Long childId) {
		// Counts relation rows where this user is the child, meaning how many parents it has;
		// childId must not be null.
		Long lCnt = DbQuery.queryLong("SELECT COUNT(*) FROM tRA_SetUserUser x WHERE x.child_user_id = ? ", new String[]{ childId.toString() });
		return lCnt != null ? lCnt : (long)0;
	}
	
	public static EntityList<User> search(String query) {
		// One LIKE clause covers the three columns, and an empty clause leaves the query
		// unfiltered.
		String whereClause = DbQuery.buildLikeClause(query, "user_name", "code", "display_name");
		String[] args = DbQuery.splitToLikePatterns(query);
		String sql = "SELECT * FROM tRA_SetUser";
		if (!TextUtils.isEmpty(whereClause))
                sql += " WHERE " + whereClause;

        if (args != null) {
			// args is joined with two more copies of itself, in line with the three columns handed
			// to buildLikeClause.
			args = FormatUtil.concatArrays(args, new String[][]{args, args});
		}

		sql += " order by user_name";

		return Entity.queryList(TABLE, ID_FIELD, User.class,sql, args);
	}

    // Sam korisnik ako nema djece, te njegova aktivna djeca; u oba slučaja samo s OIB-om
    public static EntityList<User>  findVisibleTo(Long userId)
    {
        // Returns the user itself only when it has no child rows and has an OIB, plus any active
        // child with an OIB. A parent with children therefore sees only those children. The same
        // id is bound to all three placeholders.
        String q = "SELECT * FROM tRA_SetUser WHERE (user_id = ?" +
                " AND NOT EXISTS (SELECT user_id FROM tRA_SetUserUser WHERE parent_user_id = ?) " +
                " AND oib IS NOT NULL ) " +
                " OR (user_id IN (SELECT child_user_id FROM tRA_SetUserUser WHERE parent_user_id = ?)" +
                " AND is_active = 'Y'" +
                " AND oib IS NOT NULL ) ";
        return Entity.queryList(TABLE, ID_FIELD, User.class,q, new String[] {userId.toString(),userId.toString(),userId.toString() });

    }
	
    /**
     * Uses the same keys that loadFields reads. toJson passes false for both flags, so cloud JSON
     * carries no local id or sync status.
     */
    private ParamContainer writeFields(ParamContainer container, boolean saveId, boolean saveSyncStatus) throws JSONException {
        if (saveId) {
            container.putValue("user_id", entityId);
        }
        container.putValue("user_uid", userUid);
		container.putValue("code", code);
		container.putValue("user_name", userName);
		container.putValue("domain_name", domainName);
		container.putValue("display_name", displayName);
		container.putValue("oib", oib);
		container.putValue("password", password);
		container.putValue("email", email);
		container.putValue("anUserId", anUserId);
		container.putValue("usersite_username", usersiteUsername);
		container.putValue("pin", pin);
		container.putValue("is_active", isActive);
		container.putValue("created_at", createdAt);
		
		container.putValue("is_gdpr", isGdpr);
		container.putValue("operator_code", operatorCode);

		if (saveSyncStatus)
            container.putValue("sync_status", syncStatus);

		return container;
	}

	public static String stripDomain(String userName) {
		if (userName != null) {
			int atIndex = userName.indexOf("@");
			if (atIndex >= 0) {
				String domain = userName.substring(atIndex + 1);
				if (domain.equalsIgnoreCase(Settings.getSiteRef()))
					userName = userName.substring(0, atIndex);
			}
		}

		return userName;		
	}

	// Spremi korisnika kao 'spreman'
	@Override
	public void save7() {
		save(SyncStatus.READY);	
	}

	@Override
	public void addGroup(Long groupId) {
		insertRelation("tRA_SetUserGroup", "tRA_UserGroup", "user_id", "group_id", groupId);
	}

	@Override
	public int hashCode() {
		int superHash = super.hashCode();
		// Combines the superclass hash with every data field in the same 31-multiplier chain,
		// matching the fields equals compares. The cached relation lists are left out.
		int result = 31 * superHash + (userUid != null ? userUid.hashCode() : 0);
		result = 31 * result + (code != null ? code.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (domainName != null ? domainName.hashCode() : 0);
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);		
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (oib != null ? oib.hashCode() : 0);
		result = 31 * result + (isActive  ? 1 : 0);
		result = 31 * result + (anUserId  != null ? anUserId.hashCode() : 0);
		result = 31 * result + (usersiteUsername  != null ? usersiteUsername.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (pin != null ? pin.hashCode() : 0);
		result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
		result = 31 * result + (isGdpr ? 1 : 0);
		result = 31 * result + (operatorCode != null ? operatorCode.hashCode() : 0);

		return result;
	}

	public boolean isLeaf() {
		// True for an unsaved user or one with no relation row naming it as a child, meaning it
		// has no parent.
		return entityId == null || countParents(entityId) == 0;
	}

	public void clearCaches() {
		// Dropping the caches makes the next getGroups, getChildren and getPermissions call read
		// the database again. It also clears the relation id sets, so save6 will no longer apply
		// them.
		groups = null;
		children = null;
		permissions = null;

		groupIds = null;
		childIds = null;
	}

	// Spremi sve osim relacija (grupe, child users)
	public void save(SyncStatus syncStatus) {
		// Fills createdAt if it was cleared, since the copy constructor and the default
		// constructor are not the only ways fields get set.
		if (createdAt == null)
			createdAt = new Date();

		ContentValues values = new ContentValues();
		// The column values come from putToValues in the superclass, and the key "syncStatus" is
		// removed if present. The given status is then stored under "sync_status" as its code; a
		// null status leaves the column as putToValues wrote it.
		putToValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toDocumentCode(syncStatus));
		}

		saveRow(TABLE, ID_FIELD, values);
	}

	// Ukloni child
	public void removeChild(Long childUserId) {
		deleteRelationRow("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", childUserId);
	}

	@Override
	public User findByUid(String uid) {
        final String sql = "SELECT * FROM tRA_SetUser WHERE user_uid = ?";
        return Entity.queryFirst(TABLE, ID_FIELD, User.class, sql,new String[]{uid});
	}

	// Child users. Not loaded by default => empty list, until loaded from DB
	public EntityList<User> getChildren() {
		// An unsaved user gets an empty list instead of a query. That empty list is cached too, so
		// after the user is saved, clearCaches is needed before children can be loaded.
		if (children == null) {
			if (entityId == null) {
				children = new EntityList<User>();
			} else {
				children = User.findChildren(entityId);
			}
		}

		return children;
	}

	// ID-jevi djece korisnika
	public HashSet<Long> getChildIds() {
		// Builds a fresh set on each call from getChildren; the local variable shadows the
		// childIds field, which this method neither reads nor changes.
		HashSet<Long> childIds = new HashSet<Long>();

		if (entityId == null)
			return childIds;

		EntityList<User> children = getChildren();

		for (User child : children)
			childIds.add(child.entityId);

		return childIds;
	}

	public HashSet<Long> getGroupIds() {
		// Like getChildIds, it returns a new set of ids taken from getGroups and leaves the
		// groupIds field set by fromJson untouched.
		HashSet<Long> groupIds = new HashSet<Long>();

		if (entityId == null)
			return groupIds;
		else {
			EntityList<UserGroup> groups = getGroups();
			for (UserGroup group : groups)
				groupIds.add(group.entityId);
		}

		return groupIds;
	}

	// Grupe kojima korisnik pripada. Not loaded by default => empty list, until loaded from DB
	public EntityList<UserGroup> getGroups() {
		// Caches the result with the same rules as getChildren, including the cached empty list
		// for an unsaved user.
		if (groups == null) {
			if (entityId == null) {
				groups = new EntityList<UserGroup>();
			} else {
				 groups = UserGroup.findByUserId(entityId);
			}
		}

		return groups;
	}

	// Get collection of user permissions
	public ArrayList<SecurityOperation> getPermissions() {
		// Built once and cached until clearCaches. An admin gets the fixed list of twenty
		// operations below without any query. Other users get the permission names linked through
		// their groups.
		if (permissions == null) {
			Log.debug(TAG, "Load permissions");

			permissions = new ArrayList<SecurityOperation>();

			// Admin je super user
			if (isAdmin()) {
				permissions.add(SecurityOperation.CANCEL_INVOICE);
				permissions.add(SecurityOperation.CASH_REGISTER);
				permissions.add(SecurityOperation.CONFIGURATION);
				permissions.add(SecurityOperation.INCOMING_INVOICE);
				permissions.add(SecurityOperation.INVOICE);
				permissions.add(SecurityOperation.JOURNAL_CLOSE);
				permissions.add(SecurityOperation.JOURNAL_OPEN);
				permissions.add(SecurityOperation.MEASURE);
				permissions.add(SecurityOperation.PARTNER);
				permissions.add(SecurityOperation.PAYMENT_TYPE);
				permissions.add(SecurityOperation.PRODUCT);
				permissions.add(SecurityOperation.PRODUCT_CATEGORY);
				permissions.add(SecurityOperation.PRODUCT_GROUP);
				permissions.add(SecurityOperation.RESTORE_BACKUP);
				permissions.add(SecurityOperation.TAX);
				permissions.add(SecurityOperation.TAX_GROUP);
				permissions.add(SecurityOperation.USER);
				permissions.add(SecurityOperation.ZONE);
				permissions.add(SecurityOperation.ORDER);
				permissions.add(SecurityOperation.ORDER_CREATE);
			} else {
				// Add group permissions from DB
                final String sql =
                        "  SELECT p.permission_name" +
                                "   FROM tRA_SetUserGroup ug" +
                                "   JOIN tRA_SecGroupPermission gp ON gp.group_id = ug.group_id" +
                                "   JOIN tRA_SecPermission p ON p.permission_id = gp.permission_id" +
                                "  WHERE ug.user_id = " + this.entityId;

				Cursor cursor = DbSession.getDatabase().rawQuery(sql, null);

				try {
					// Each name is mapped to the SecurityOperation constant with the same name. A
					// name with no matching constant is logged as an error and skipped, so one bad
					// row does not stop the rest loading.
					for (boolean hasMore = cursor.moveToFirst(); hasMore; hasMore = cursor.moveToNext()) {
						String operationCode = cursor.getString(0);
						SecurityOperation operation = null;
						try {
							operation = SecurityOperation.valueOf(operationCode); // throws IllegalArgumentException
						} catch (Exception e) {
							//Ignore
						}

						if (operation != null) {
							permissions.add(operation);
							Log.debug(TAG, this.userName + " has permission: " + operationCode);
						}
						else {
							Log.error(TAG, this.userName + " unknown permission: " + operationCode);
						}
					}
				} finally {
					// Closing in finally releases the cursor even if logging or enum lookup
					// throws.
					cursor.close();
				}
			}
		}

		return permissions;
	}

	// Pokušaj izvaditi ime bez domene ako postoji lokalna domena
	public String getUserName() {
        return stripDomain(userName);
	}

	public String getUserNameWithoutDomain() {
		// Same rule as stripDomain: only the site's own domain is removed and any other domain is
		// kept.
		if (userName == null)
			return null;

		int atIndex = userName.indexOf("@");
		if (atIndex >= 0) {
			String domain = userName.substring(atIndex + 1);
			if (domain.equalsIgnoreCase(Settings.getSiteRef()))
				return userName.substring(0, atIndex);
		}

		return userName;
	}

	public boolean hasPin() {
		// Only null counts as no PIN, while hasPassword also treats an empty or blank value as
		// missing.
		return pin != null;
	}

	public boolean hasPassword() {
		return !FormatUtil.isBlank(password);
	}

	public boolean hasPermission(SecurityOperation securityOperation) {
		// Calling getPermissions loads and caches the list on first use.
		for (SecurityOperation operation : getPermissions()) {
			if (operation.equals(securityOperation))
				return true;
		}

		return false;
	}

	public boolean isAdmin() {
		if (userName == null) return false;
		// Only the part before the first "@" is compared, exactly and case-sensitively:
		// "admin@anything" is an admin, "Admin" is not.
		String login = userName.split("\\@")[0];
		return login.equals("admin");
	}

	// Objekt u JSON formatu, relacije kao UID-ovi
	@Override
	public JSONObject toJson() throws AppException {
		try {
			// Relations are written as UIDs and not local ids so the receiver can resolve them in
			// its own database. Reading them through getGroups and getChildren may query the
			// database.
			JSONObject jo = writeFields(new ParamContainer(new JSONObject()), false, false).getJson();

			JSONArray groupsJson = new JSONArray();
			for (UserGroup group : getGroups())
				groupsJson.put(group.uid);
			jo.put("groups", groupsJson);

			JSONArray childrenJson = new JSONArray();
			for (User child : getChildren())
				childrenJson.put(child.userUid);
			jo.put("children", childrenJson);

			return jo;
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_save, ex);
		}
	}

	// Update objekta WS podacima (JSON)
	@Override
	public void fromJson(JSONObject jo) throws AppException {
		// Caches are cleared first, so relation ids and permissions from the previous state cannot
		// leak into the new one.
		clearCaches();

		try {
			// Field loading errors are wrapped so the message keeps the original text as an
			// argument.
			loadFields(new ParamContainer(jo), false, false);
		} catch (AppException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
		}

		// Postupno se uèitavaju relacije
		// Reset na null znaèi: relacija nije uèitana iz JSON-a, ne dira se postojeæa relacija u aplikaciji (ni null)
		this.groupIds = null;
		try {
			if (jo.has("groups") && !jo.isNull("groups")) {
				// A present but empty array gives an empty set, which save6 treats as remove every
				// group.
				this.groupIds = new HashSet<Long>(); // Poziv iz fromJson za relacije

				JSONArray ja = jo.getJSONArray("groups");

				UserGroup egroup = new UserGroup(); // za pronalaženje po uid

				for (int i = 0; i < ja.length(); i++) {
					if (ja.isNull(i))
						throw new AppException(R.string.error_cloud_entity_load_arg2, TABLE, "Null grupa u listi grupa");

					String groupUid = ja.getString(i);
					// A throwaway UserGroup instance is used only to call its UID lookup.
					Entity groupFound = egroup.findByUid(groupUid);
					if (groupFound == null)
						throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "group_uid", groupUid);

					this.groupIds.add(groupFound.entityId);
				}
			}
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg2, ex, TABLE, ex.getMessage());
		}

		this.childIds = null;
		try {
			if (jo.has("children") && !jo.isNull("children")) {
				// Same rules as the group block: a missing or null key leaves childIds null, and
				// an empty array means remove every child.
				this.childIds = new HashSet<Long>(); // Poziv iz fromJson za relacije

				JSONArray ja = jo.getJSONArray("children");

				User userFound = new User(); // za pronalaženje po uid

				for (int i = 0; i < ja.length(); i++) {
					if (ja.isNull(i))
						throw new AppException(R.string.error_cloud_entity_load_arg2, TABLE, "Null korisnik u listi djece");

					String childUid = ja.getString(i);
					// Each child UID must already exist locally as a user; otherwise loading stops
					// with the offending UID in the error.
					Entity childFound = userFound.findByUid(childUid);
					if (childFound == null)
						throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "user_uid", childUid);

					this.childIds.add(childFound.entityId);
				}
			}
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg2, ex, TABLE, ex.getMessage());
		}
	}

	// Spremi korisnika kao 'poslan'
	@Override
	public void save6() {
		// The row is written before relations are reconciled. syncGroupIds and syncChildIds read
		// the current relations through entityId and would see none without a saved id.
		save(SyncStatus.SENT);
		
		// Sinkroniziraj relacije u memoriji sa bazom
		if (this.groupIds != null)
			syncGroupIds(this.groupIds);
		
		if (this.childIds != null)
			syncChildIds(this.childIds);
		
		// Clearing after the sync stops a later save6 from applying the same id sets again and
		// makes the next getter reload fresh relations.
		clearCaches(); // sprijeèava dalje sinkroniziranje kroz sync* metode	
	}

	@Override
	public void delete10() {
		deleteRecord(TABLE, ID_FIELD);
	}

	@Override
	public void purge() {
		purgeRecord(TABLE, ID_FIELD);
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact User class, so a subclass instance is never equal. The superclass
		// check comes before any field check.
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (User.class != o.getClass())
			return false;

		if (!super.equals(o))
			return false;

		User user = (User)o;

		if (this.isActive != user.isActive)
			return false;

		if (this.userUid != null ? !this.userUid.equals(user.userUid) : user.userUid != null)
			return false;

		if (this.code != null ? !this.code.equals(user.code) : user.code != null)
			return false;

		if (this.userName != null ? !this.userName.equals(user.userName) : user.userName != null)
			return false;

		if (this.domainName != null ? !this.domainName.equals(user.domainName) : user.domainName != null)
			return false;

		if (this.displayName != null ? !this.displayName.equals(user.displayName) : user.displayName != null)
			return false;

		if (this.password != null ? !this.password.equals(user.password) : user.password != null)
			return false;

		if (this.oib != null ? !this.oib.equals(user.oib) : user.oib != null)
			return false;

		if (this.anUserId != null ? !this.anUserId.equals(user.anUserId) : user.anUserId != null)
			return false;

		if (this.usersiteUsername != null ? !this.usersiteUsername.equals(user.usersiteUsername) : user.usersiteUsername != null)
			return false;

		if (this.email != null ? !this.email.equals(user.email) : user.email != null)
			return false;

		if (this.pin != null ? !this.pin.equals(user.pin) : user.pin != null)
			return false;

		if (this.isGdpr != user.isGdpr)
			return false;

		if (this.operatorCode != null ? !this.operatorCode.equals(user.operatorCode) : user.operatorCode != null)
			return false;

		// Two null dates are equal, and one null date against a set date is not.
		if (this.createdAt != null && user.createdAt != null)
			return this.createdAt.equals(user.createdAt);
		else
			return this.createdAt == null && user.createdAt == null;
	}

	public void syncGroups() {
		EntityList<UserGroup> oldGroups = getGroups();
		// Compares the cached group list with a fresh database read. Groups cached but not in the
		// database are inserted, and groups in the database but not cached are deleted. contains
		// relies on UserGroup equality.
		ArrayList<UserGroup> newGroups = UserGroup.findByUserId(entityId);

		int groupLoopCount = 0;
		// Insert groups
		for (UserGroup group : this.groups) {
			groupLoopCount++;
			// Each loop stops with a RuntimeException after 1000 entries, so an oversized list
			// aborts the sync partway.
			if (groupLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!newGroups.contains(group))
				saveRelationInTransaction(group.entityId);
		}

		groupLoopCount = 0;
		// Remove groups
		for (UserGroup group : newGroups) {
			groupLoopCount++;
			if (groupLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!oldGroups.contains(group))
				deleteRelationInTransaction(group.entityId);
		}
	}

	// Poredi bazu sa skupom idova iz ove instance, nastoji apdejtirati bazu
	public void syncGroupIds(HashSet<Long> newGroupIds)
	{
		// Set difference in both directions: with old {1, 2} and new {2, 3}, group 3 is added and
		// group 1 removed, while 2 is untouched. Old ids come from getGroupIds, so they may
		// reflect a cached list.
		HashSet<Long> oldGroupIds = getGroupIds();

		int groupLoopCount = 0;
		// Dodaj nove grupe
		for (Long newGroup : newGroupIds) {
			groupLoopCount++;
			if (groupLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!oldGroupIds.contains(newGroup))
				addGroup(newGroup);
		}

		groupLoopCount = 0;
		// Obriši grupe koje nisu više u listi novih
		for (Long oldGroup : oldGroupIds) {
			groupLoopCount++;
			if (groupLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!newGroupIds.contains(oldGroup))
				removeGroup(oldGroup);
		}
	}

	public void syncChildren() {
		EntityList<User> oldChildren = getChildren();
		// Cached children act as the target state and the fresh database read as the current
		// state; contains depends on User.equals, which compares every field.
		ArrayList<User> newChildren = User.findChildren(entityId);

		// All inserts and deletes share one transaction. setSuccessful is reached only when both
		// loops finish, so an exception, including the 1000-entry guard, leaves the transaction
		// unmarked when endTransaction2 runs in finally.
		DbSession.beginTransaction2();

		try {
			int childLoopCount = 0;
			// Insert children
			for (User child : oldChildren) {
				childLoopCount++;
				if (childLoopCount > 1000)
					throw new RuntimeException("Zakaj tako puno?");

				if (!newChildren.contains(child))
					addChild(child.entityId);
			}

			childLoopCount = 0;
			// Remove children
			for (User child : newChildren) {
				childLoopCount++;
				if (childLoopCount > 1000)
					throw new RuntimeException("Zakaj tako puno?");

				if (!oldChildren.contains(child))
					removeChild(child.entityId);
			}
			DbSession.setSuccessful();
		} finally {
			DbSession.endTransaction2();
		}
	}

	// Poredi bazu sa skupom idova iz ove instance, nastoji apdejtirati bazu
	public void syncChildIds(HashSet<Long> newChildIds)
	{
		// Works like syncGroupIds on the parent-child relation table, with this user always as the
		// parent; unlike syncChildren, it opens no transaction of its own.
		HashSet<Long> oldChildIds = getChildIds();

		// Dodaj novu djecu
		int sectionLoopCount = 0;
		for (Long newChild : newChildIds) {
			sectionLoopCount++;
			if (sectionLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!oldChildIds.contains(newChild))
				addChild(newChild);
		}

		// Obriši djecu koja nisu više u listi novih
		sectionLoopCount = 0;
		for (Long oldChild : oldChildIds) {
			sectionLoopCount++;
			if (sectionLoopCount > 1000)
				throw new RuntimeException("Zakaj tako puno?");

			if (!newChildIds.contains(oldChild))
				removeChild(oldChild);
		}
	}

	public void addChild(Long childUserId) {
		// This user is always the parent side of the row, and the child id goes into
		// child_user_id.
		insertRelation("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", childUserId);
	}

	public void setChildren(EntityList<User> children) {
		// Replaces the cached list without touching the database; syncChildren then writes the
		// difference.
		this.children = children;
	}

	public void setPassword(String password) {
		// A fresh UID is passed with each call, so setting the same password twice stores
		// different strings. checkPassword verifies through the hasher, not by comparing stored
		// values.
		this.password = new DigestUtil.PasswordHasher().hash(password, FormatUtil.newUid());
	}

	@Override
	public void removeGroup(Long groupId) {
		deleteRelationRow("tRA_SetUserGroup", "tRA_UserGroup", "user_id", "group_id", groupId);
	}

	public void setPin(String pin) {
		// Stored as given, so checkPin falls back to plain comparison unless the value already
		// carries the hash prefix.
		this.pin = pin;
	}

	public void setUserName(String userName) {
		// Every name set here is normalized, so a later findByUserName with the same input matches
		// it.
		this.userName = normalizeUserName(userName);
	}

	@Override
	public String toString() {
		if (userName == null || userName.trim().isEmpty()) {
			// A blank name falls back to a string resource, so lists never show an empty label.
			return PantheonRAApplication.getContext().getResources().getString(R.string.title_user_list);
		} else {
			return getUserName();
		}
	}

	@Override
	public void loadFromBundle2(Bundle bundle, boolean loadId) {
		try {
			// Loading errors are logged and not thrown, so the user may be left partly loaded from
			// the bundle.
			loadFields(new ParamContainer(bundle), loadId, true);
		} catch (AppException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}

	public boolean checkPassword(String password) {
		// Null on either side always fails. A stored value with the "sha1$" prefix is verified by
		// the hasher, and any other stored value must match the input exactly.
		if (this.password != null && password != null) {
			// Pravilna hash shema kao prefiks
			if (this.password.startsWith("sha1$")) {
				return new DigestUtil.PasswordHasher().verify(password, this.password);                
			} else {
				return this.password.equals(password);
			}
		}
		return false;
	}

	@Override
	public void loadFromCursor2(Cursor cursor) {
		// Cursor rows always load both the id and the sync status, and load errors are logged, not
		// raised.
		ParamContainer container = new ParamContainer(cursor);
		try {
			loadFields(container, true, true);
		} catch (AppException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}

	public boolean checkPin(String pin) {
		// Same rules as checkPassword, applied to the PIN.
		if (this.pin != null && pin != null) {
			// Pravilna hash shema kao prefiks
			if (this.pin.startsWith("sha1$")) {
				return new DigestUtil.PasswordHasher().verify(pin, this.pin);
			} else {
				return this.pin.equals(pin);
			}
		}
		return false;
	}

	@Override
	protected void putToContainer2(ParamContainer container, boolean saveId, boolean updateTable) {
		try {
			// The sync status is always written here, and JSON errors are only logged, so the
			// container may be missing some values.
			writeFields(container, saveId, true);
		} catch (JSONException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}

	// Copy konstruktor
	public User(User anotherUser) {
		// Copies the data fields but no id, sync status or cached relations, and takes a new
		// createdAt. The copy therefore saves as a separate row and does not equal its source.
		this.code =		   anotherUser.code;
		this.userName =	   anotherUser.userName;
		this.userUid =	   anotherUser.userUid;
		this.domainName =  anotherUser.domainName;
		this.displayName = anotherUser.displayName;		
		this.password = 	anotherUser.password;
		this.oib = 		    anotherUser.oib;
		this.isActive = 	anotherUser.isActive;
		this.anUserId =     anotherUser.anUserId;
		this.usersiteUsername = anotherUser.usersiteUsername;
		this.email = 		anotherUser.email;
		this.pin = anotherUser.pin;
		this.createdAt =	new Date();
		
		this.isGdpr = anotherUser.isGdpr;
		this.operatorCode = anotherUser.operatorCode;		
	}
}
