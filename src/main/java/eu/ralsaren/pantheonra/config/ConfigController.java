/*
 * Keeps configuration name/value pairs from the tRA_ComConfiguration table in a static in-memory
 * map, which every getter fills lazily through load() on first use. Typed getters and setters
 * store every value as text: booleans as "Y"/"N", and numbers and dates through Format
 * conversions. Setters update the map and then write to the table only when the value changed,
 * marking the row READY for sync. clear() and reload() drop the cache, while getConfigForSync()
 * bypasses the cache and reads the table directly.
 */
package eu.ralsaren.pantheonra.config;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration entries
 */
public class ConfigController {

    private static String LOG = "ConfigController";
    /**
     * Shared by all callers and may hold null values, because setString can store null.
     */
    private static final Map<String, String> mConfig = new HashMap<String, String>();
    /**
     * Set to true only after load() has read every row; while it is false, the next access queries
     * the table again.
     */
    private static boolean loaded = false;

    /**
     * Returns null both for a name with no row and for a row whose text value is null.
     */
    protected static String getString(String name) {
        load();
        return mConfig.get(name);
    }

    protected static void setString(String name, String value, boolean commit) {
        load();
        // Leaves both the map and the table untouched when the value is unchanged; for a new name
        // or a stored null, the value is written even if it is itself null.
        if (getString(name) ==null || !(getString(name).equals(value))) {
            mConfig.put(name, value);
            save(name, value, commit);
        }
    }

    /**
     * Only the exact text "Y" counts as true; "N", any other text and a missing name all give
     * false.
     */
    protected static boolean getBoolean(String name) {
        load();
        return "Y".equals(mConfig.get(name));
    }

    /**
     * The default applies only when the name is missing or its value is null; a stored "N" or
     * "yes" gives false.
     */
    protected static boolean getBoolean(String name, boolean dflt) {
        load();
        String value = mConfig.get(name);
        return value != null ? "Y".equals(value) : dflt;
    }

    protected static void setBoolean(String name, boolean value, boolean commit) {
        setString(name, value ? "Y" : "N", commit);
    }

    protected static Integer getInteger(String name) {
        load();
        return Format.configInteger(mConfig.get(name));
    }

    /**
     * Falls back to the default both for a missing name and when Format.configInteger returns null
     * for the stored text.
     */
    protected static int getInteger(String name, int defaultValue) {
        load();
        String stringValue = mConfig.get(name);
        if (stringValue == null) {
            return defaultValue;
        } else {
            Integer value = Format.configInteger(stringValue);
            return value != null ? value : defaultValue;
        }
    }

    protected static void setInteger(String name, int value, boolean commit) {
        setString(name, "" + value, commit);
    }

    protected static Long getLong(String name) {
        load();
        return Format.configLong(mConfig.get(name));
    }

    protected static Long getLong(String name, Long defaultValue) {
        load();
        Long value = Format.configLong(mConfig.get(name));
        return value != null ? value : defaultValue;
    }

    /**
     * A null value is passed on, so setString may store null for this name.
     */
    protected static void setLong(String name, Long value, boolean commit) {
        setString(name, value == null ? null : String.valueOf(value), commit);
    }

    protected static Double getDouble(String name) {
        load();
        return Format.configDouble(mConfig.get(name));
    }

    protected static double getDouble(String name, double defaultValue) {
        load();
        Double value = Format.configDouble(mConfig.get(name));
        return value != null ? value : defaultValue;
    }

    protected static void setDouble(String name, double value, boolean commit) {
        String string = Format.configDouble(value);
        setString(name, string, commit);
    }

    protected static Date getDate(String name) {
        load();
        return Format.configDate(mConfig.get(name));
    }

    protected static void setDate(String name, Date date, boolean commit) {
        String dateString = Format.configDate(date);
        setString(name, dateString, commit);
    }

    protected static Date getDateTime(String name) {
        load();
        return Format.configDateTime(mConfig.get(name));
    }

    protected static void setDateTime(String name, Date date, boolean commit) {
        String dateTimeString = Format.configDateTime(date);
        setString(name, dateTimeString, commit);
    }


    /**
     * Unlike reload(), this does not query the table; the next getter triggers load().
     */
    public static void clear() {
        Log.debug(LOG, "Clear");
        loaded = false;
        mConfig.clear();
    }


    /**
     * The map is emptied first, so names deleted from the table do not stay cached.
     */
    public static void reload() {
        loaded = false;
        mConfig.clear();
        load();

    }


    /**
     * Returns at once if the cache is already loaded; otherwise it puts every row into the map in
     * name order, so a later row with the same name overwrites an earlier one.
     */
    private static void load() {
        if (loaded) return;
        String sql = "SELECT name, text_value FROM tRA_ComConfiguration ORDER BY name";
        Cursor c = DbSession.getDb().rawQuery(sql, null);
        try {
            for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
                String debugValue = c.getString(1);
                // Names containing "password" have their value logged as asterisks; the map still
                // receives the real value.
                if (c.getString(0)!= null && c.getString(0).contains("password")) debugValue = "*****";
                Log.debug(LOG, c.getString(0) + "=" + debugValue);
                mConfig.put(c.getString(0), c.getString(1));
            }
            // Reached only if the loop finishes; if reading a row throws, loaded stays false and
            // the rows already put remain in the map.
            loaded = true;
        } finally {
            c.close();
        }
    }

    /**
     * Tries an update by name first and inserts a new row only when the update changed zero rows.
     * With commit true, the write runs in its own DbSession begin/success/end bracket, and
     * success() is skipped if an exception escapes. With commit false, no transaction is begun or
     * ended here.
     */
    private static void save(String name, String value, boolean commit) {
        if (commit) DbSession.begin();
        try {
            ContentValues values = new ContentValues();
            values.put("text_value", value);
            values.put("sync_status", Format.sqlEnum(SyncStatus.READY));
            // password values are masked in the log
            String debugValue = value;
            if (name != null && name.contains("password")) debugValue = "*****";
            if (DbSession.getDb().update("tRA_ComConfiguration", values, "name = ?", new String[]{name}) == 0) {
                // Not Found
                try {
                    Log.info(LOG, "inserting new configuration entry " + name);
                    values.put("name", name);
                    values.put("sync_status", SyncStatus.READY.getCode());
                    DbSession.getDb().insert("tRA_ComConfiguration", null, values);
                    Log.debug(LOG, "insert config '" + name + "' = '" + debugValue + "'");
                } catch (Exception e) {
                    // A failed insert is only logged: the map already holds the new value, and the
                    // caller is not told.
                    Log.error(LOG, "cannot insert new configuration entry");
                }
            } else
                Log.debug(LOG, "update config '" + name + "' = '" + debugValue + "'");
            if (commit) DbSession.success();
        } finally {
            if (commit) DbSession.end();
        }
    }

    /**
     * Deletes only names that are present in the map after load(), so a name missing from the
     * cache is never deleted from the table. The map entry is removed before the database delete,
     * so it stays removed even if the delete throws.
     */
    protected static void deleteConfig(String name, boolean commit) {
        load();
        if (mConfig.containsKey(name)) {
            mConfig.remove(name);
            if (commit) DbSession.begin();
            try {
                int n = DbSession.getDb().delete("tRA_ComConfiguration", "name = ?", new String[]{name});
                if (n > 0)
                    Log.debug(LOG, "delete config '" + name + "'");
                if (commit) DbSession.success();
            } finally {
                if (commit) DbSession.end();
            }
        }
    }

    /**
     * Reads READY rows straight from the table without touching the cache; a null group returns
     * rows from every group. For example, the group "Sync" appends AND configuration_group = ?
     * with "Sync" bound as the second argument.
     */
    public static HashMap<String, String> getConfigForSync(String configurationGroup) {
        HashMap<String, String> result = new HashMap<>();
        String sql = "SELECT name, text_value FROM tRA_ComConfiguration WHERE sync_status = ?";
        Cursor c;
        if (configurationGroup != null) {
            sql += " AND configuration_group = ?";
            c = DbSession.getDb().rawQuery(sql, new String[]{
                    Format.sqlEnum(SyncStatus.READY),
                    configurationGroup});

        } else {
            c = DbSession.getDb().rawQuery(sql, new String[]{
                    Format.sqlEnum(SyncStatus.READY)});
        }
        try {
            for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
                result.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Changes only the cached value, with no load() and no database write; ConfigEntity.save calls
     * this after it writes the row itself. If the cache is not yet loaded, the next load() still
     * reads every row and replaces this entry with the stored value.
     */
    protected static void setOneCacheValue(String name, String value) {
        mConfig.put(name, value);
    }

}
