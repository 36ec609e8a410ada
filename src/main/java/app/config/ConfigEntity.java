/*
 * Maps one tRA_ComConfiguration row, identified by name, to and from JSON, ContentValues and
 * cursors through the readFields/writeFields pair. JSON omits the id and the sync status, while
 * cursor reads take every column. save looks the name up, then updates or inserts, and finally
 * pushes the text value into ConfigController's cache so cached getters see it. sync and
 * findBySyncStatus both skip the reserved names.
 */
package app.config;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import db.DbSession;

import app.model.Entity2;


import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import error.AppException;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tRA_ComConfiguration row, keyed by name, mapped to JSON and ContentValues through
 * ContainerUtil.
 */
public class ConfigEntity implements Entity2 {

	/**
	 * Names that sync never marks SENT and findBySyncStatus never returns.
	 */
	private static final HashSet<String> reservedNames = new HashSet<String>();
	static {
		ConfigEntity.reservedNames.add("next_generation");
		ConfigEntity.reservedNames.add("last_sync_text");
		ConfigEntity.reservedNames.add("server_time");
	}

	/**
	 * Filled only from a cursor; save never writes it.
	 */
	public Long configurationId;
	private SyncStatus syncStatus;
	public String name;
	public String textValue;
	public String description;
	public String group;

	@Override
	public JSONObject toJson() throws AppException {
		try {
			ContainerUtil container = new ContainerUtil(new JSONObject());
			writeFields(container, false, false);
			return container.getJsonObject();
		} catch (JSONException e) {
			throw new AppException(R.string.appExc_cannotCreateJson, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			ContainerUtil filler = new ContainerUtil(json);
			readFields(filler, false, false);
		} catch (AppException e) {
			throw new AppException(R.string.appExc_cannotParseJson, e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Writes every field plus SENT through updateSyncStatus but, unlike markSent, leaves the
	 * syncStatus field as it was.
	 */
	@Override
	public void sync() {
		if (!ConfigEntity.reservedNames.contains(name)) {
			updateSyncStatus(SyncStatus.SENT);
		}
	}

	/**
	 * Only sync_status and name reach the row. The field changes after save, so a failed save
	 * leaves it untouched.
	 */
	public void markSent() {
		ContentValues values = new ContentValues();
		values.put("sync_status", Format.sqlEnum(SyncStatus.SENT));
		save(values);
		syncStatus = SyncStatus.SENT;
	}

	/**
	 * Removes this setting's row (and its cached value).
	 */
	@Override
	public void delete2() {
		// Deletes in its own transaction, and only when ConfigController's cache holds this name.
		ConfigController.deleteConfig(name, true);
	}

	@Override
	public ConfigEntity get(String name) {
		String whereClause = "SELECT * FROM tRA_ComConfiguration WHERE name = ?";
		return this.queryOne(whereClause, new String[] { name });
	}

	public void fillFromCursor(Cursor cursor) {
		ContainerUtil filler = new ContainerUtil(cursor);
		try {
			readFields(filler, true, true);
		} catch (AppException e) {
			Log.errorWithThrowable("ConfigEntity", e.getMessage(), e);
		}
	}

	/**
	 * With a non-null status, that status replaces the sync_status written by fromValues; with
	 * null, the entity's own status is saved.
	 */
	public void updateSyncStatus(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		fromValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}

		save(values);

	}

	/**
	 * readId and readAll gate the id and the sync status, which only cursor reads request.
	 */
	private void readFields(ContainerUtil filler, boolean readId, boolean readAll) throws AppException {

		if (readId)
			this.configurationId = filler.getLong(this.configurationId, "configuration_id", false);

		this.name = filler.getString(this.name, "name", false);
		this.group = filler.getString(this.group, "configuration_group", true);
		this.description = filler.getString(this.description, "description", true);
		this.textValue = filler.getString(this.textValue, "text_value", true);

		if (readAll) {
			this.syncStatus = SyncStatus.fromCode(filler.getString(null, "sync_status", false));
		}
	}

	/**
	 * Writes this entity's fields into values, including the sync status. A JSONException is only
	 * logged, so values may be left partly filled.
	 */
	private void fromValues(ContentValues values, boolean fillId) {

		ContainerUtil filler = new ContainerUtil(values);
		try {
			writeFields(filler, fillId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("ConfigEntity", e.getMessage(), e);
		}
	}

	/**
	 * Uses the column names as keys for both JSON and ContentValues, matching readFields so either
	 * output can be read back.
	 */
	private ContainerUtil writeFields(ContainerUtil a, boolean id, boolean fillAll) throws JSONException {

		if (id)
			a.put("configuration_id", this.configurationId);

		a.put("name", this.name);
		a.put("configuration_group", this.group);
		a.put("description", this.description);
		a.put("text_value", this.textValue);
		if (fillAll)
			a.put("sync_status", this.syncStatus);

		return a;
	}

	private void save(ContentValues values) {
		// Forcing name in makes an insert carry the key and lets markSent's two-column values
		// still identify the row.
		values.put("name", this.name);

		DbSession session = DbSession.getSession();

		// passwords are not written to the log in plain text
		String loggedValues = this.name != null && this.name.contains("password") ? "*****" : String.valueOf(values);

		Cursor c = null;
		try {
			c = session.openDatabase()
					.query("tRA_ComConfiguration", new String[] { "name" }, "name=?",
							new String[] { this.name }, null, null, null);
			if (c.moveToFirst()) {

				Log.debug("ConfigEntity", "update ConfigEntity: " + loggedValues);
				// Any count other than exactly one updated row aborts with RuntimeException.
				if (session.openDatabase().update("tRA_ComConfiguration", values, "name=?",
						new String[] { this.name }) != 1)
					throw new RuntimeException("Cannot update " + this.getClass().getName());

			} else {

				Log.debug("ConfigEntity", "insert ConfigEntity: " + loggedValues);
				if (session.openDatabase().insertOrThrow("tRA_ComConfiguration", null, values) == -1)
					throw new RuntimeException("Cannot create " + this.getClass().getName());

			}
			// Caches this.textValue even when values held no text_value, as with markSent.
			ConfigController.setCached(this.name, this.textValue);

		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Takes a full SQL statement, not only a where clause, and builds one entity per row.
	 */
	private static ArrayList<ConfigEntity> queryList(String whereClause, String[] args) {

		ArrayList<ConfigEntity> list = new ArrayList<ConfigEntity>();

		Cursor c = DbSession.getSession().openDatabase().rawQuery(whereClause, args);
		try {
			for (boolean hasCurrent = c.moveToFirst(); hasCurrent; hasCurrent = c.moveToNext()) {
				ConfigEntity entity = new ConfigEntity();
				entity.fillFromCursor(c);
				list.add(entity);
			}
		} finally {
			c.close();
		}

		return list;
	}

	/**
	 * Reserved names are quoted straight into the SQL, e.g. name not in ('server_time',...), in
	 * HashSet order, and only the status is bound. The explicit null test keeps rows with no
	 * group, which <> alone would drop.
	 */
	public static ArrayList<ConfigEntity> findBySyncStatus(SyncStatus syncStatus) {
		String sql = "SELECT * FROM tRA_ComConfiguration WHERE sync_status = ? AND (configuration_group <> 'Sync' OR configuration_group is null) "
				+ " AND name not in (";
		String[] array = ConfigEntity.reservedNames.toArray(new String[ConfigEntity.reservedNames
				.size()]);

		for (int i = 0; i < array.length; i++) {
			array[i] = "'" + array[i] + "'";
		}
		sql += TextUtils.join(",", array);
		sql += ")";

		return queryList(sql, new String[] { Format.sqlEnum(syncStatus) });
	}

	/**
	 * Reads the first row only; further matches are ignored.
	 */
	private ConfigEntity queryOne(String whereClause, String[] args) {

		ConfigEntity entity = null;
		Cursor c = DbSession.getSession().openDatabase().rawQuery(whereClause, args);
		try {
			if (c.moveToFirst()) {
				entity = new ConfigEntity();
				entity.fillFromCursor(c);

			}
		} finally {
			c.close();
		}

		return entity;
	}
}
