/*
 * Reads the current site's settings.json from app-private storage once, caches the parsed
 * JSONObject and exposes typed getters for individual keys. The private key is likewise loaded
 * lazily from the "api_key" string. File paths come from Site2, so a current site must be selected
 * before the first read. clear must be called when the site changes so both caches are rebuilt.
 * The boolean, integer and string getters turn missing keys, JSON nulls and read or parse failures
 * into false, null or 0 rather than exceptions.
 */
package error;

import app.enums.LicenseType;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.util.crypto.PrivateKeyReaderUtil;

import java.io.InputStream;
import java.security.PrivateKey;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

    private static String TAG = "Settings";

    /**
     * Null means not yet loaded or cleared; a failed load leaves it null, so the next call tries
     * again.
     */
    private static JSONObject settings = null;

    private static PrivateKey privateKey = null;

    public static void clear() {
        Log.debug(TAG, "Clear");
        settings = null;
        privateKey = null;
    }

    public static PrivateKey getPrivateKey() throws AppException {
        // A null result from the loader is not cached, so the load is repeated on the next call.
        if (privateKey == null) {
            privateKey = PrivateKeyReaderUtil.load(SettingsStore.getString("api_key"));
        }
        return privateKey;
    }

    private static boolean getBoolean(String key) {
        JSONObject settings = getSettings();
        // Absent keys and JSON null are treated alike, and a value getBoolean cannot coerce is
        // caught and also gives false.
        if (settings == null || !settings.has(key) || settings.isNull(key)) {
            return false;
        }
        try {
            return settings.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getDeviceCode() {
        return getString("device_code");
    }

    public static Integer getDeviceNumber() {
        return getInt("device_number");
    }

    public static String getDeviceUid() {
        return getString("device_uid");
    }

    public static String getIdentifier() {
        return getString("identifier");
    }

    private static Integer getInt(String key) {
        JSONObject settings = getSettings();
        if (settings == null || !settings.has(key) || settings.isNull(key)) {
            return null;
        }
        try {
            return settings.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject getSettings() {
        if (settings != null) {
            return settings;
        }
        try {
            // The bytes are decoded with the platform default charset. Any failure, including
            // Site2 having no current site, returns null without caching.
            byte[] bytes = readSettingsBytes();
            String content = new String(bytes);
            return (settings = new JSONObject(content));
        } catch(Exception e) {
            return null;
        }
    }

    public static Integer getLicenseInvoiceMonthlyCount() {
        return getInt("license_invoice_monthly_count");
    }

    public static LicenseType getLicenseType() {
        String settingValue = getString("license_type");
        return LicenseType.fromCode(settingValue);
    }

    public static long getSiteId() {
        Integer siteId = getInt("site_id");
        // A missing site_id maps to 0, and the Integer is widened to long.
        return (siteId != null) ? siteId : 0;
    }

    public static String getSiteRef() {
        return getString("site_ref");
    }

    private static String getString(String key) {
        JSONObject settings = getSettings();
        if (settings == null || !settings.has(key) || settings.isNull(key)) {
            return null;
        }
        try {
            return settings.getString(key);
        } catch (JSONException e) {
            Log.errorWithThrowable(TAG, "Could not read json settings.", e);
            return null;
        }
    }

    public static boolean isDebug() {
        return getBoolean("is_debug");
    }

    public static boolean isLicenseCloud() {
        return getBoolean("license_cloud");
    }

    public static boolean isMasterDevice() {
        return getBoolean("is_master_device");
    }

    /**
     * Unlike getSettings, this reads a given prefix's file without caching, so Site2 can inspect
     * every site before one is current.
     */
    public static JSONObject readSettingsFile(String prefix) {
        try {
            String path = prefix + "settings.json";
            byte[] bytes = readFile(path);
            if (bytes == null) {
                Log.debug(TAG, "cannot open settings " + path);
                return null;
            }
            String s = new String(bytes);
            return new JSONObject(s);
        } catch (Exception e) {
            Log.debug(TAG, "cannot open settings " + prefix + "settings.json");
            return null;
        }
    }

    public static byte[] readFile(String path) {
        try {
            InputStream in = PantheonRAApplication.getContext().openFileInput(path);
            try {
                // Uses available() as the file length and fills the buffer in a single read. A
                // missing file or any I/O error returns null.
                int size = in.available();
                byte[] content = new byte[size];
                in.read(content);
                in.close();
                return content;
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] readSettingsBytes() {
        // Resolves through Site2's current site, whose absence makes getBasePath throw
        // RuntimeException here, outside readFile's catch.
        return readFile(Site2.getSettingsPath());
    }

    public static byte[] readSignatureBytes() {
        return readFile(Site2.getSignaturePath());
    }

}
