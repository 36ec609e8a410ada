/*
 * Serves configuration values from the tRA_ComConfiguration table through a static name-to-text
 * cache that is filled on the first read and then reused. Typed getters load the cache if needed
 * and parse the stored text, with "Y" as the only true boolean. Put methods update the cache, then
 * update the row by name, inserting it when no row matches, and mark it READY for sync. clear
 * drops the cache so it reloads lazily and reload refills it at once, while
 * getConfigurationsByGroup always queries the table directly.
 */
package app.settings;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;

import eu.ralsaren.pantheonra.enums.SyncStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.util.FormatUtil;

public class ConfigController
{
    private static String TAG = "ConfigController";
    /**
     * Shared by all callers; loaded tells whether the cache holds the full table, and putInMemory
     * can add entries before that happens.
     */
    private static final Map<String, String> cache = new HashMap<>();
    private static boolean loaded = false;


    public static void clear()
    {
        // The next getter call reloads the whole table.
        Log.debug(ConfigController.TAG, "Clear");
        loaded = false;
        cache.clear();
    }

    protected static boolean getBoolean(final String name)
    {
        loadFromDatabase();
        // Only an exact "Y" is true; "N", "y", a missing name or a null value all give false.
        return "Y".equals(cache.get(name));
    }

    protected static boolean getBooleanOrDefault(final String name, final boolean defaultValue)
    {
        loadFromDatabase();
        String value = cache.get(name);

        // Falls back to the default only for a missing or null value; any stored value other than
        // "Y" gives false.
        return value != null ? "Y".equals(value) : defaultValue;
    }

    /**
     * Queries the table on each call, bypassing the cache, and returns only READY rows; a null
     * group drops the group filter so all READY rows come back.
     */
    public static HashMap<String, String> getConfigurationsByGroup(String group)
    {
        String sql = "SELECT name, text_value FROM tRA_ComConfiguration WHERE sync_status = ?";
        String[] args;
        HashMap<String, String> configurations = new HashMap<>();
        if(group != null)
        {
            sql += " AND configuration_group = ?";
            args = new String[] { FormatUtil.codeOf(SyncStatus.READY), group };
        }
        else args = new String[] { FormatUtil.codeOf(SyncStatus.READY) };

        Cursor cursor = DbSession.getDatabase().rawQuery(sql, args);


        try
        {
            for(boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext())
                configurations.put(cursor.getString(0), cursor.getString(1));
        }
        finally
        {
            cursor.close();
        }
        return configurations;
    }

    protected static Date getDate(final String name)
    {
        loadFromDatabase();
        return FormatUtil.parseConfigDateTime(cache.get(name));
    }

    protected static double getDouble(final String name, final double defaultValue)
    {
        loadFromDatabase();
        Double value = FormatUtil.parseDoubleOrNull(cache.get(name));

        return value != null ? value : defaultValue;
    }

    protected static int getInt(final String name, final int dflt)
    {
        loadFromDatabase();
        String value = cache.get(name);

        // A missing value gives dflt at once, and a value the parser turns into null gives dflt as
        // well.
        if(value == null)
            return dflt;
        Integer intValue = FormatUtil.parseConfigInteger(value);
        return intValue != null ? intValue : dflt;
    }

    protected static Long getLong(final String name)
    {
        loadFromDatabase();
        return FormatUtil.parseConfigLong(cache.get(name));
    }

    protected static String getString(final String name)
    {
        loadFromDatabase();
        return cache.get(name);
    }

    private static void loadFromDatabase()
    {
        // loaded is set only after every row is read, so a failing query leaves it false and the
        // next read tries again, adding to whatever rows were already cached.
        if(loaded)
            return;
        Cursor cursor = DbSession.getDatabase().rawQuery("SELECT name, text_value FROM tRA_ComConfiguration ORDER BY name", null);

        try
        {
            for (boolean flag = cursor.moveToFirst(); flag; flag = cursor.moveToNext())
            {
                String text_value = cursor.getString(1);
                // Names containing "password" are masked in the log only; the cache stores the
                // real value.
                if(cursor.getString(0) != null && cursor.getString(0).contains("password"))
                    text_value = "*****";
                Log.debug(TAG, cursor.getString(0) + "=" + text_value);
                cache.put(cursor.getString(0), cursor.getString(1));
            }
            loaded = true;
        }
        finally
        {
            cursor.close();
        }
    }

    public static void reload()
    {
        loaded = false;
        cache.clear();
        loadFromDatabase();
    }

    /**
     * Updates the row by name and inserts it when the update matches zero rows. An insert failure
     * is logged and not rethrown, so with useTransaction the transaction is still marked
     * successful.
     */
    private static void writeToDatabase(final String name, final String text_value, final boolean useTransaction)
    {
        if(useTransaction)
            DbSession.beginTransaction2();
        try
        {
            ContentValues values = new ContentValues();
            values.put("text_value", text_value);
            SyncStatus syncStatus = SyncStatus.READY;
            values.put("sync_status", FormatUtil.codeOf(syncStatus));
            // password values are masked in the log
            String loggedValue = name != null && name.contains("password") ? "*****" : text_value;

            if(DbSession.getDatabase().update("tRA_ComConfiguration", values, "name = ?", new String[]{ name }) == 0)
            {
                try
                {
                    Log.info(TAG, "inserting new configuration entry " + name);

                    values.put("name", name);
                    values.put("sync_status", syncStatus.getCode());
                    DbSession.getDatabase().insert("tRA_ComConfiguration", null, values);
                    Log.debug(TAG, "insert config '" + name + "' = '" + loggedValue + "'");
                }
                catch(Exception e)
                {
                    Log.error(TAG, "cannot insert new configuration entry");
                }
            }
            else
                Log.debug(TAG, "update config '" + name + "' = '" + loggedValue + "'");
            if(useTransaction)
                DbSession.markTransactionSuccessful();
        }
        finally
        {
            if(useTransaction)
                DbSession.endTransaction2();
        }
    }

    protected static void putBoolean(final String name, final boolean value, final boolean autocommit)
    {
        put(name, value ? "Y" : "N", autocommit);
    }

    protected static void putDate(final String name, final Date value, final boolean autocommit)
    {
        put(name, FormatUtil.formatConfigDateTime(value), autocommit);
    }

    protected static void putInt(final String name, final int intValue, final boolean autocommit)
    {
        // Stored as plain decimal text, e.g. -5 becomes "-5".
        put(name, "" + intValue, autocommit);
    }

    protected static void putLong(final String name, final Long longValue, final boolean autocommit)
    {
        // A null Long stores null in both the cache and the table.
        put(name, longValue == null ? null : String.valueOf(longValue), autocommit);
    }

    /**
     * Changes only the cache and does not load first. If the cache is not loaded yet, the next
     * load overwrites this entry with the table's value for the same name.
     */
    protected static void putInMemory(final String name, final String text_value)
    {
        cache.put(name, text_value);
    }

    protected static void put(final String name, final String text_value, final boolean autocommit)
    {
        loadFromDatabase();
        // Skips the write when the cached value already equals the new one; a null new value
        // always goes on to be written.
        if (getString(name) != null && getString(name).equals(text_value)) return;
        // auto commit = start new transaction
        cache.put(name, text_value);
        // The cache changes before the database write, so if the write throws, the cache keeps the
        // new value until clear or reload.
        writeToDatabase(name, text_value, autocommit);
    }
}
