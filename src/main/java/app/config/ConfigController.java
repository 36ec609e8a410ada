/*
 * Keeps the name-to-text_value pairs of tRA_ComConfiguration in a static cache shared by all
 * callers. Each typed getter calls ensureLoaded first, which reads the whole table once. Each
 * setter turns its value into text and goes through setString, which writes only when the cached
 * text differs. persist then updates the row or, when none matched, inserts it. A true transaction
 * flag makes a write open and end its own DbSession transaction.
 */
package app.config;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import db.DbSession;


import eu.ralsaren.pantheonra.util.Format;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConfigController {

	private static String logTag = "ConfigController";
	private static final Map<String, String> cache = new HashMap<>();
	/**
	 * Set true only after ensureLoaded finishes its loop, so a failed query is retried on the next
	 * read.
	 */
	private static boolean loaded = false;

	public static void clear() {
		Log.debug(ConfigController.logTag, "Clear");
		ConfigController.loaded = false;
		ConfigController.cache.clear();
	}

	/**
	 * Acts only when the name is already cached; a row missing from the cache stays in the table.
	 */
	protected static void deleteConfig(String name, boolean transaction) {

		ConfigController.ensureLoaded();
		if (ConfigController.cache.containsKey(name)) {
			ConfigController.cache.remove(name);

			if (transaction)
				DbSession.beginTransaction2();
			try {
				if (DbSession.getDatabase().delete("tRA_ComConfiguration", "name = ?",
						new String[] { name }) > 0)
					Log.debug(ConfigController.logTag, "delete config '" + name + "'");

				if (transaction)
					DbSession.markTransactionSuccessful();
			} finally {

				// Ending in finally closes the transaction even when delete throws, and in that
				// case it was never marked successful.
				if (transaction)
					DbSession.endTransaction2();
			}
		}
	}

	/**
	 * Only an exact "Y" is true; a missing key, "N" or "y" all give false.
	 */
	protected static boolean getFlag(String key) {
		ensureLoaded();
		return "Y".equals(cache.get(key));
	}

	/**
	 * Unlike getFlag, a missing key yields defaultValue, while any present value other than "Y"
	 * still gives false.
	 */
	protected static boolean getFlagOrDefault(String key, boolean defaultValue) {
		ensureLoaded();
		if (cache.get(key) != null) {
			return "Y".equals(cache.get(key));
		} else {
			return defaultValue;
		}
	}

	/**
	 * Reads the table directly and bypasses the cache. Only READY rows are returned, and a null
	 * group means all groups.
	 */
	public static HashMap<String, String> loadGroup(String group) {
		HashMap<String, String> config = new HashMap<String, String>();

		Cursor c;
		if (group != null) {
			c = DbSession.getDatabase().rawQuery(
					"SELECT name, text_value FROM tRA_ComConfiguration WHERE sync_status = ?" + " AND configuration_group = ?", new String[] { Format.sqlEnum(SyncStatus.READY), group });
		} else {
			c = DbSession.getDatabase().rawQuery(
					"SELECT name, text_value FROM tRA_ComConfiguration WHERE sync_status = ?",
					new String[] { Format.sqlEnum(SyncStatus.READY) });
		}

		try {
			for (boolean hasCurrent = c.moveToFirst(); hasCurrent; hasCurrent = c.moveToNext()) {

				config.put(c.getString(0), c.getString(1));

			}
		} finally {
			c.close();
		}

		return config;
	}

	protected static Date getDate(String key) {
		ensureLoaded();
		return Format.configDate(cache.get(key));
	}

	protected static double getDouble(String key, double defaultValue) {
		ensureLoaded();
		String text = cache.get(key);
		Double value = Format.configDouble(text);
		return value != null ? value : defaultValue;
	}

	protected static int getInt(String key, int defaultValue) {
		ensureLoaded();
		String text = cache.get(key);
		// A missing key returns the default before any parsing.
		if (text == null)
			return defaultValue;
		Integer value = Format.configInteger(text);
		return value != null ? value : defaultValue;
	}

	protected static Long getLong(String key) {
		ensureLoaded();
		String text = cache.get(key);
		return Format.parseLong(text);
	}

	protected static String getString(String key) {
		ensureLoaded();
		return cache.get(key);
	}

	private static void ensureLoaded() {
		if (loaded)
			return;

		// Rows are put over existing entries without clearing; reload clears the cache before
		// calling this.
		Cursor c = DbSession.getDatabase().rawQuery(
				"SELECT name, text_value FROM tRA_ComConfiguration ORDER BY name", null);

		try {
			for (boolean hasCurrent = c.moveToFirst(); hasCurrent; hasCurrent = c.moveToNext()) {
				// Holds the text to log, not the key. Values of names containing "password" are
				// masked, while the cache below still gets the raw value.
				String key = c.getString(1);
				if (c.getString(0) != null && c.getString(0).contains("password")) {
					key = "*****";
				}
				Log.debug(logTag, c.getString(0) + "=" + key);
				cache.put(c.getString(0), c.getString(1));
			}

			loaded = true;
		} finally {
			c.close();
		}
	}

	/**
	 * Clearing first matters because ensureLoaded only puts rows over existing entries, so deleted
	 * rows would otherwise linger.
	 */
	public static void reload() {
		loaded = false;
		cache.clear();
		ConfigController.ensureLoaded();
	}

	/**
	 * Tries an update first. Zero affected rows means no row exists yet, so the name is added and
	 * the row inserted.
	 */
	private static void persist(String key, String value, boolean transaction) {
		// passwords are not written to the log in plain text
		String loggedValue = key != null && key.contains("password") ? "*****" : value;

		if (transaction)
			DbSession.beginTransaction2();
		try {
			ContentValues values = new ContentValues();
			values.put("text_value", value);
			// Every write resets sync_status to READY, the status loadGroup selects on.
			values.put("sync_status", Format.sqlEnum(SyncStatus.READY));

			if (DbSession.getDatabase().update("tRA_ComConfiguration", values, "name = ?",
					new String[] { key }) == 0) {
				try {
					Log.info(ConfigController.logTag, "inserting new configuration entry " + key);
					values.put("name", key);
					values.put("sync_status", Format.sqlEnum(SyncStatus.READY));
					DbSession.getDatabase().insert("tRA_ComConfiguration", null, values);
					Log.debug(logTag, "insert config '" + key + "' = '" + loggedValue + "'");
				} catch (Exception e) {
					Log.error(logTag, "cannot insert new configuration entry");
				}
			} else {
				Log.debug(logTag, "update config '" + key + "' = '" + loggedValue + "'");
			}

			if (transaction)
				DbSession.markTransactionSuccessful();
		} finally {
			if (transaction) {
				DbSession.endTransaction2();
			}
		}
	}

	protected static void setBoolean(String key, boolean value, boolean transaction) {
		ConfigController.setString(key, value ? "Y" : "N", transaction);
	}

	protected static void setDate(String key, Date value, boolean transaction) {
		ConfigController.setString(key, Format.configDate(value), transaction);
	}

	protected static void setInt(String key, int value, boolean transaction) {
		ConfigController.setString(key, "" + value, transaction);
	}

	protected static void setLong(String key, Long value, boolean transaction) {
		ConfigController.setString(key, value == null ? null : value.toString(), transaction);
	}

	/**
	 * Updates only the cache, with no load and no write; ConfigEntity.save calls it after writing
	 * the row itself.
	 */
	protected static void setCached(String key, String value) {
		cache.put(key, value);
	}

	protected static void setString(String key, String value, boolean transaction) {
		ensureLoaded();
		// Skips the database when the cached text equals the value, e.g. cached "5" followed by
		// setInt 5. A null value over a cached one is still written.
		if (ConfigController.getString(key) == null
				|| !ConfigController.getString(key).equals(value)) {
			cache.put(key, value);
			persist(key, value, transaction);
		}
	}

}
