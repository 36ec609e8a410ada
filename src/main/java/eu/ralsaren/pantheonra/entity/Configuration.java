/*
 * Maps named text settings between a SQLite table, Android cursors and bundles, and cloud JSON,
 * and tracks each row's sync status for upload. Rows load from a cursor, bundle or JSON object
 * into the public fields, and are written back through putToContainer, putToJson or the _save
 * helper. The save overloads decide which sync status is stored: local saves mark a row READY,
 * JSON-loaded saves mark it SENT. Static queries select rows by device, name, group, sync status
 * or word search, and markAllSent resets the status of the whole table at once.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration extends SyncableEntity implements IJsonifiable {

    public final static String TABLE = "tRA_ComConfiguration";
    /**
     * ROWID is SQLite's built-in row key; every lookup, save and delete in this class uses it as
     * the id column.
     */
    public final static String ID = "ROWID";

    public static Configuration get(long id) {
        return _get(TABLE, ID, Configuration.class, id);
    }

    /**
     * Looks up by device_uid rather than id; when several rows share the device, only the first
     * row returned is used.
     */
    @Override
    public Configuration get(String uid) {
        return _queryFirst(TABLE, ID, Configuration.class, "SELECT * FROM " + TABLE + " WHERE device_uid = ?",
                new String[]{uid});
    }

    public String configuration_group;
    public String description;
    public String device_uid;
    public String name;
    public String text_value;

    /**
     * The id comes straight from the ROWID column, while the other columns are read through
     * DbUtil; the stored sync code is turned back into a SyncStatus.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        id = c.getLong(c.getColumnIndex(ID));
        device_uid = DbUtil.getString(c, "device_uid");
        configuration_group = DbUtil.getString(c, "configuration_group");
        name = DbUtil.getString(c, "name");
        description = DbUtil.getString(c, "description");
        text_value = DbUtil.getString(c, "text_value");
        sync_status = SyncStatus.fromCode(DbUtil.getString(c, "sync_status"));
    }

    /**
     * Any PantheonError from a single field is rewrapped as a cloud load error that carries the
     * inner message, so callers see one error type for the whole object.
     */
    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            name = JsonLoader.getItem(name, "name", json, false);
            device_uid = JsonLoader.getItem(device_uid, "device_uid", json, false);
            configuration_group = JsonLoader.getItem(configuration_group, "configuration_group", json, false);
            description = JsonLoader.getItem(description, "description", json, false);
            text_value = JsonLoader.getItem(text_value, "text_value", json, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    /**
     * Null fields are written as JSONObject.NULL because org.json drops a key whose value is plain
     * null; this way every key is present in the output.
     */
    @Override
    public JSONObject putToJson() throws PantheonError {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name == null ? JSONObject.NULL : name);
            json.put("device_uid", device_uid == null ? JSONObject.NULL : device_uid);
            json.put("configuration_group", configuration_group == null ? JSONObject.NULL : configuration_group);
            json.put("description", description == null ? JSONObject.NULL : description);
            json.put("text_value", text_value == null ? JSONObject.NULL : text_value);

        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
        return json;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * Passing null keeps whatever sync status putContentValues wrote; otherwise the explicit put
     * under sync_status replaces any value already stored under that key.
     */
    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    /**
     * Rows taken from JSON are stored as SENT, so queryBySyncStatus(READY) does not pick them up
     * again.
     */
    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public static ArrayList<Configuration> query() {
        return _queryAll(TABLE, ID, Configuration.class, "SELECT * FROM " + TABLE, null);
    }

    public static ArrayList<Configuration> queryBySyncStatus(SyncStatus syncStatus) {
        return _queryAll(TABLE, ID, Configuration.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?",
                new String[]{Format.sqlEnum(syncStatus)});
    }

    /**
     * Splits q on single spaces and requires every word to start a word in name. For example, "foo
     * bar" gives arguments "% foo%" and "% bar%" and the clause WHERE ((' ' || name like ?) and ('
     * ' || name like ?)). Prepending a space lets a match at the very start of name count.
     * Consecutive spaces yield an empty token "% %", which every row matches. A null or empty q
     * returns all rows ordered by name.
     */
    public static ArrayList<Configuration> querySearch(String q) {
        String sql = "SELECT * FROM " + TABLE;
        String[] arg = null;

        if (q != null && !q.isEmpty()) {
            arg = q.split(" ");
            StringBuilder s = new StringBuilder();
            String oper = "";
            for (int i = 0; i < arg.length; i++) {
                s.append(oper).append("(' ' || name like ?)");
                // The first condition has no prefix; " and " is only inserted before the second
                // and later conditions.
                if (oper.equals(""))
                    oper = " and ";
                arg[i] = "% " + arg[i] + "%";
            }
            sql += " WHERE (" + s.append(") ").toString();
        }
        sql += " order by name";
        return _queryAll(TABLE, ID, Configuration.class, sql, arg);
    }

    /**
     * Exact match on name; only the first matching row is returned.
     */
    public static Configuration getByConfigName(String configName) {
        return _queryFirst(TABLE, ID, Configuration.class,
                "SELECT * FROM " + TABLE + " where name = ?", new String[]{configName});
    }


    /**
     * A null syncStatus drops the status filter, so all rows in the group are returned.
     */
    public static EntityList<Configuration> getByConfigGroup(String configGroup, SyncStatus syncStatus) {
        if (syncStatus == null )
            return _queryAll(TABLE, ID, Configuration.class,
                    "SELECT * FROM " + TABLE + " where configuration_group = ?", new String[]{configGroup});
        else
            return _queryAll(TABLE, ID, Configuration.class,
                    "SELECT * FROM " + TABLE + " where configuration_group = ? and sync_status = ?", new String[]{configGroup, Format.sqlEnum(syncStatus)});
    }

    /**
     * Updates every row in the table to SENT in one statement, whatever its id or current status.
     */
    public static void markAllSent() {
        DbSession dbSession = DbSession.getSession();
        dbSession.soloDb().execSQL("UPDATE tRA_ComConfiguration SET sync_status = ?",
                new String[]{Format.sqlEnum(SyncStatus.SENT)});
    }

    /**
     * ROWID is added only when withId is set; forSync is not consulted, so sync_status is always
     * written. A JSONException is logged and swallowed, which can leave the container only partly
     * filled.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean withId, boolean forSync) {
        try {
            if (withId)
                values.put("ROWID", id);
            values.put("name", name);
            values.put("device_uid", device_uid);
            values.put("configuration_group", configuration_group);
            values.put("description", description);
            values.put("text_value", text_value);
            values.put("sync_status", Format.sqlEnum(sync_status));
        } catch (JSONException e1) {
            Log.errorWithThrowable("SyncableEntity", e1.getMessage(), e1);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean withId) {
        BundleUtil b = new BundleUtil(values);
        if (withId)
            id = b.getLong("ROWID");
        name = b.getString("name");
        device_uid = b.getString("device_uid");
        configuration_group = b.getString("configuration_group");
        description = b.getString("description");
        text_value = b.getString("text_value");
        sync_status = SyncStatus.fromCode(b.getString("sync_status"));
    }

    /**
     * Returns the group, not the name; this is null when the row has no group.
     */
    @Override
    public String toString() {
        return configuration_group;
    }

    /**
     * Mixes the superclass hash with all five text fields using the usual multiplier 31, so it
     * stays consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((configuration_group == null) ? 0 : configuration_group.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((device_uid == null) ? 0 : device_uid.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((text_value == null) ? 0 : text_value.hashCode());
        return result;
    }

    /**
     * super.equals runs before the type check; after that, all five fields must match, and two
     * nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Configuration))
            return false;
        Configuration other = (Configuration) obj;
        if (configuration_group == null) {
            if (other.configuration_group != null)
                return false;
        } else if (!configuration_group.equals(other.configuration_group))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (device_uid == null) {
            if (other.device_uid != null)
                return false;
        } else if (!device_uid.equals(other.device_uid))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (text_value == null) {
            if (other.text_value != null)
                return false;
        } else if (!text_value.equals(other.text_value))
            return false;
        return true;
    }
}
