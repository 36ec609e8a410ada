/*
 * Represents one row of tRA_ComConfiguration and moves it between the database, ContentValues and
 * JSON through ParamContainer, with readFields and writeFields as the single column map.
 * loadAllByStatus finds the rows waiting for sync, which are sent as JSON without the id and sync
 * status and then marked SENT by confirmSent or markSent. Both go through save, which updates the
 * row by name or inserts it, then puts the entity's value into ConfigController's cache so later
 * reads see it.
 */
package app.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;

import app.model.Entity2;

import eu.ralsaren.pantheonra.enums.SyncStatus;

import app.util.FormatUtil;
import app.util.ParamContainer;

import error.AppException;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigEntity implements Entity2 {
    public Long id;
    public String name;
    public String group;
    public String description;
    public String value;
    private SyncStatus syncStatus;
    /**
     * Names that loadAllByStatus never returns and confirmSent skips; the static block fills the
     * set.
     */
    private static final HashSet<String> excludedKeys;

    /**
     * mapCodeValue adds configuration_id and mapSyncState adds sync_status; cursor reads use both
     * flags and JSON reads use neither.
     */
    private void readFields(ParamContainer params, boolean mapCodeValue, boolean mapSyncState) throws AppException {
        if (mapCodeValue) {
            this.id = params.getLong(this.id, "configuration_id",  false);
        }
        this.name = params.getString(this.name, "name",  false);
        this.group = params.getString(this.group, "configuration_group",  true);
        this.description = params.getString(this.description, "description",  true);
        this.value = params.getString(this.value, "text_value",  true);
        if (mapSyncState) {
            this.syncStatus = SyncStatus.fromCode(params.getString(null, "sync_status",  false));
        }
    }

    /**
     * Writes every column including sync_status, with includeId controlling configuration_id; a
     * JSONException is logged, and values then holds only what was put before the failure.
     */
    private void fillValues(ContentValues values, boolean includeId) {
        ParamContainer params = new ParamContainer(values);
        try {
            this.writeFields(params, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("ConfigEntity", e.getMessage(), e);
        }
    }

    private static ArrayList<ConfigEntity> queryList(String sql, String[] whereArgs) {
        ArrayList<ConfigEntity> list = new ArrayList();
        Cursor cursor = DbSession.getSession().getDatabase().rawQuery(sql, whereArgs);

        try {
            for(boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext()) {
                ConfigEntity item = new ConfigEntity();
                item.readCursor(cursor);
                list.add(item);
            }

            return list;
        } finally {
            cursor.close();
        }
    }

    public static ArrayList<ConfigEntity> loadAllByStatus(SyncStatus syncStatus)
    {
        // The explicit null test keeps rows with no group, because configuration_group <> 'Sync'
        // is not true for null in SQL.
        String sql = "SELECT * FROM tRA_ComConfiguration WHERE sync_status = ? AND (configuration_group <> 'Sync' OR configuration_group is null) ";

        sql += " AND name not in (";
        String[] names = excludedKeys.toArray(new String[excludedKeys.size()]);
        for(int i = 0; i < names.length; i++) {
            // The excluded names are constants quoted as SQL literals, giving name not in
            // ('next_generation','last_sync_text','server_time') in set iteration order.
            names[i] = "'" + names[i] + "'";
        }
        sql += TextUtils.join(",", names);
        sql += ")";

        return queryList(sql, new String[]{ FormatUtil.codeOf(syncStatus) });
    }

    /**
     * Reads only the first matching row and returns null when no row matches.
     */
    private ConfigEntity queryFirst(String sql, String[] whereArgs) {
        Cursor cursor = DbSession.getSession().getDatabase().rawQuery(sql, whereArgs);

        ConfigEntity item;
        try
        {
            if (!cursor.moveToFirst())
                item = null;
            else {
                item = new ConfigEntity();
                item.readCursor(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return item;
    }

    private void save(ContentValues values) {
        values.put("name", this.name);
        DbSession session = DbSession.getSession();

        Cursor cursor = null;
        try {
            // Looks up the row by name to choose between update and insert.
            cursor = session.getDatabase().query("tRA_ComConfiguration", new String[]{"name"}, "name=?", new String[]{this.name}, null, null, null);
            if (cursor.moveToFirst()) {
                Log.debug("ConfigEntity", "update ConfigEntity: " + values);
                // The update must touch exactly one row; zero rows or several rows with this name
                // raise a RuntimeException.
                if (session.getDatabase().update("tRA_ComConfiguration", values, "name=?", new String[]{this.name}) != 1) {
                    throw new RuntimeException("Cannot update " + ConfigEntity.class.getName());
                }
            } else {
                Log.debug("ConfigEntity", "insert ConfigEntity: " + values);
                if (session.getDatabase().insertOrThrow("tRA_ComConfiguration", null, values) == -1L) {
                    throw new RuntimeException("Cannot create " + ConfigEntity.class.getName());
                }
            }

            // Refreshes the cache with this entity's value even when values carried only the sync
            // status, as in markSent.
            ConfigController.putInMemory(this.name, this.value);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    private ParamContainer writeFields(ParamContainer params, boolean mapCodeValue, boolean mapSyncState) throws JSONException {
        if (mapCodeValue) {
            params.putValue("configuration_id", this.id);
        }
        params.putValue("name", this.name);
        params.putValue("configuration_group", this.group);
        params.putValue("description", this.description);
        params.putValue("text_value", this.value);
        if (mapSyncState) {
            params.putValue("sync_status", this.syncStatus);
        }

        return params;
    }

    /**
     * Sends no configuration_id and no sync_status; a JSON failure surfaces as AppException with
     * the cloud save message.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            return this.writeFields(new ParamContainer(new JSONObject()),  false,  false).getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws AppException {
        try {
            this.readFields(new ParamContainer(jsonObject),  false,  false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Excluded names keep their status; every other row is rewritten in full with status SENT.
     */
    @Override
    public void confirmSent()
    {
        if(!excludedKeys.contains(name))
            updateSyncStatus(SyncStatus.SENT);
    }

    /**
     * Writes only name and sync_status, so a name missing from the table is inserted with no
     * value, group or description. This entity's syncStatus is updated only after the save
     * succeeds.
     */
    @Override
    public void markSent() {
        ContentValues values = new ContentValues();
        SyncStatus syncStatus = SyncStatus.SENT;
        values.put("sync_status", FormatUtil.codeOf(syncStatus));
        this.save(values);
        this.syncStatus = syncStatus;
    }

    /**
     * Ignores this instance's fields and returns a new entity for the name, or null.
     */
    @Override
    public ConfigEntity findByUid(String name) {
        return this.queryFirst("SELECT * FROM tRA_ComConfiguration WHERE name = ?", new String[]{name});
    }

    /**
     * Maps the id and sync status as well; a read error is logged and leaves the entity partly
     * filled.
     */
    public void readCursor(Cursor cursor)
    {
        ParamContainer params = new ParamContainer(cursor);
        try {
            this.readFields(params, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("ConfigEntity", e.getMessage(), e);
        }
    }

    /**
     * Builds values from all fields except configuration_id, then overrides sync_status with
     * newStatus; a null newStatus keeps the entity's current status. The entity's own syncStatus
     * field is left as it was.
     */
    public void updateSyncStatus(SyncStatus newStatus)
    {
        ContentValues values = new ContentValues();
        this.fillValues(values, false);
        if (newStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.codeOf(newStatus));
        }

        this.save(values);
    }

    static
    {
        (excludedKeys = new HashSet()).add("next_generation");
        excludedKeys.add("last_sync_text");
        excludedKeys.add("server_time");
    }
}
