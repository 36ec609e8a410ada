/*
 * Reads per-site settings from a JSON file in the app's private storage and holds some in-memory
 * device-state flags. The current site's settings file, named through Site, is parsed lazily on
 * the first typed lookup and cached in a static field, as is the private key built from "api_key".
 * clear() drops both caches so the next lookup reads the files again. The typed getters return
 * null, 0 or false for absent, JSON-null or unreadable keys instead of throwing.
 */
package eu.ralsaren.pantheonra;

import error.AppException;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.crypto.PrivateKeyReaderUtil;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	private static String LOGTAG = "Settings";
	/**
	 * Parsed settings of the current site; null when not yet loaded or when loading failed, in
	 * which case each lookup tries again.
	 */
	private static JSONObject settings = null;
	/**
	 * Built from the "api_key" setting on first use and kept until clear().
	 */
	private static PrivateKey privateApiKey = null;

	public static void clear() {
		Log.debug(LOGTAG, "Clear");
		settings = null;
		privateApiKey = null;
	}

	public static boolean isDebug() {
		return getBoolean("is_debug");
	}

	public static long getSiteId() {
		// A missing or unreadable site_id gives 0 rather than null.
		Integer i = Settings.getInteger("site_id");
		return i != null ? i.longValue() : 0;
	}

	public static String getSiteRef() {
		return getString("site_ref");
	}

	public static String getIdentifier() {
		return getString("identifier");
	}

	/**
	 * If PrivateKeyReaderUtil.load throws or returns null, nothing is cached and the next call
	 * tries to load again.
	 */
	public static PrivateKey getApiKey() throws AppException {
		if (privateApiKey == null) {
			String keyText = Settings.getString("api_key");
			privateApiKey = PrivateKeyReaderUtil.load(keyText);
		}
		return privateApiKey;
	}
	public static String getDeviceUid() {
		return getString("device_uid");
	}

	public static String getDeviceCode() {
		return getString("device_code");
	}

	public static Integer getDeviceNumber() {
		return getInteger("device_number");
	}

	public static boolean isMasterDevice() {
		return getBoolean("is_master_device");
	}

	public static LicenceTypeOld getLicenseType() {
		return LicenceTypeOld.fromCode(getString("license_type"));
	}

	public static Integer getLicenseInvoiceMonthlyCount() {
		return getInteger("license_invoice_monthly_count");
	}

	public static boolean isInCloud() {
		return getBoolean("license_cloud");
	}

	public static  Date getExpiryDate() {
		return getDate("expiry_date");
	}

	// Runtime device state, kept in memory only (not in settings.json). Everything counts as
	// available until a caller reports otherwise.
	private static boolean scaleConnected = true;
	private static boolean deviceConnected = true;
	private static boolean printerAvailable = true;
	private static boolean printingEnabled = true;
	private static boolean active = true;

	public static boolean isScaleConnected() {
		return scaleConnected;
	}

	public static void setScaleConnected(boolean connected) {
		scaleConnected = connected;
	}

	public static boolean isDeviceConnected() {
		return deviceConnected;
	}

	public static void setDeviceConnected(boolean connected) {
		deviceConnected = connected;
	}

	public static boolean isPrinterAvailable() {
		return printerAvailable;
	}

	public static void setPrinterAvailable(boolean available) {
		printerAvailable = available;
	}

	public static boolean isPrintingEnabled() {
		return printingEnabled;
	}

	public static void setPrintingEnabled(boolean enabled) {
		printingEnabled = enabled;
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	/**
	 * The has/isNull check makes both an absent key and a JSON null return null; the catch covers
	 * a value that cannot be read as the requested type. getDate, getInteger and getBoolean follow
	 * the same pattern.
	 */
	private static String getString(String key) {
		JSONObject settings = getJsonSettings();
		if (settings != null && settings.has(key) && !settings.isNull(key)) {
			try {
				return settings.getString(key);
			} catch (JSONException e) {
				Log.errorWithThrowable(LOGTAG, "Could not read json settings.", e);
				return null;
			}
		}
		return null;
	}

	private static Date getDate(String key) {
		JSONObject settings = getJsonSettings();
		if (settings != null && settings.has(key) && !settings.isNull(key)) {
			try {
				return Format.licenseDate(settings.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	private static Integer getInteger(String key) {
		JSONObject settings = getJsonSettings();
		if (settings != null && settings.has(key) && !settings.isNull(key)) {
			try {
				return settings.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Absent, null or non-boolean values all read as false, so flags such as is_debug are off by
	 * default.
	 */
	private static boolean getBoolean(String key) {
		JSONObject settings = getJsonSettings();
		if (settings != null && settings.has(key) && !settings.isNull(key)) {
			try {
				return settings.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads one site's file without touching the cache, so Site.detect can inspect every
	 * candidate; prefix "shop1_" reads "shop1_settings.json". A missing file or a JSON parse error
	 * both give null.
	 */
	public static JSONObject loadJsonSettings(String sitePrefix) {
		try {
			byte[] buffer = read(sitePrefix + Site.SETTINGS_JSON);
			if (buffer == null) {
				Log.debug(LOGTAG, "cannot open settings " + sitePrefix + Site.SETTINGS_JSON);
				return null;
			}
			String fileString = new String(buffer);
			return new JSONObject(fileString);
		} catch (Exception e) {
			Log.debug(LOGTAG, "cannot open settings " + sitePrefix + Site.SETTINGS_JSON);
		}
		return null;
	}

	/**
	 * Site.getSettingsFilename throws when no site can be selected, and a missing file makes read
	 * return null, so new String then throws; the catch turns both into null without caching.
	 */
	private static JSONObject getJsonSettings() {
		if (settings != null) {
			return settings;
		}
		try {
			byte[] buffer = Settings.readCurrentSettings();
			String fileString = new String(buffer);
			settings = new JSONObject(fileString);
		} catch (Exception e) {
			return null;
		}
		return settings;
	}

	public static byte[] readCurrentSettings() {
		return read(Site.getSettingsFilename());
	}

	public static byte[] readCurrentSignature() {
		return read(Site.getSettingsSignatureFilename());
	}

	/**
	 * Opens the name in the app's private files directory, sizes the buffer from available() and
	 * reads it in one call; any exception, including a missing file, gives null.
	 */
	public static byte[] read(String filename) {
		try {
			byte[] buffer;
			InputStream input = PantheonRAApplication.getContext().openFileInput(filename);
			try {
				int size = input.available();
				buffer = new byte[size];
				input.read(buffer);
				input.close();
			} finally {
				input.close();
			}
			return buffer;

		} catch (Exception e) {
			return null;
		}
	}
}
