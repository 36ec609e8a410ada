/*
 * Discovers sites by scanning app-private files whose names end in settings.json, with each prefix
 * before that suffix marking one site with its site_ref. The site list and the current site are
 * kept in static state. Paths for the database, pictures, backups, settings and signature are
 * built from the current site's prefix, so init, which also selects the first site found, must run
 * before they are used. Switching sites through init or setCurrentByRef first clears the
 * SettingsStore and ConfigController caches and closes the database session, so nothing from the
 * previous site is reused.
 */
package error;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;
import app.settings.ConfigController;
import license.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Site2 {

    private static String TAG = "Site";

    /**
     * Set when more than one site is found or when any accepted settings file sets
     * is_multisite_install.
     */
    private static boolean multisite = false;

    private static ArrayList<Site2> sites = null;
    private static Site2 current = null;

    /**
     * siteRef comes from the settings file's site_ref, and sitePrefix is the file name before
     * settings.json, which is empty for a plain settings.json.
     */
    public String siteRef;
    public String sitePrefix;

    public Site2(String prefix, String ref) {
        this.sitePrefix = prefix;
        this.siteRef = ref;
    }

    public static void init() {

        // Caches are cleared before current is reset, so later reads cannot return data of a
        // previously selected site.
        SettingsStore.clear();
        ConfigController.clear();
        DbSession.closeSession();
        current = null;

        multisite = false;

        // The list is rebuilt from scratch, and the order returned by fileList decides which site
        // becomes current.
        sites = new ArrayList<>();
        String [] files = PantheonRAApplication.getContext().fileList();
        for (String file : files) {
            Log.debug(TAG, "Existing private file " + file);
            if (file.endsWith("settings.json")) {
                // strip the "settings.json" suffix (13 characters) to get the site prefix
                String prefix = file.substring(0, file.length() - 13);
                Log.debug(TAG, "Found site prefix '" + prefix + "'");
                // readSettingsFile re-appends the suffix to the prefix, so a file named
                // shopAsettings.json is read back through prefix shopA.
                JSONObject json = SettingsStore.readSettingsFile(prefix);
                // Files without a usable site_ref are logged and skipped, so they count toward
                // neither the site list nor the multisite flag.
                if (json != null && json.has("site_ref") && !json.isNull("site_ref")) {
                    try {
                        String ref = json.getString("site_ref");
                        Log.debug(TAG, "Valid site prefix '" + prefix + "', site_ref=" + ref);
                        sites.add(new Site2(prefix, ref));
                    } catch (JSONException e) {
                        Log.error(TAG, "Cannot read site_ref value for site prefix '" + prefix + "'" + e.getMessage());
                    }
                    try {
                        // getBoolean throws when the key is missing, and the empty catch treats
                        // that as not multisite.
                        if (json.getBoolean("is_multisite_install")) {
                            multisite = true;
                            Log.info(TAG, "Found is_multisite_install flag");
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    Log.error(TAG, "Cannot load settings for site prefix '" + prefix + "' or there is a site_ref missing");
                }
            }
        }

        Log.info(TAG, "Number of detected sites: " + sites.size());
        if (sites.size() > 0) {
            // With no sites, current stays null and the path getters that go through getBasePath
            // throw.
            current = sites.get(0);
            Log.info(TAG, "Automatically selecting current site " + current);
        }

        if (sites.size() > 1) {
            multisite = true;
        }
    }

    public static String getAutoBackupPath() {
        return getBasePath() + "auto_db_backup";
    }

    /**
     * Scans linearly and returns the first match or null; init must run first, since sites starts
     * out null.
     */
    public static Site2 findByPrefix(String prefix) {
        for (Site2 site : sites) {
            if (site.sitePrefix.equals(prefix)) {
                return site;
            }
        }
        return null;
    }

    public static Site2 findByRef(String ref) {
        for (Site2 site : sites) {
            if (site.siteRef.equals(ref)) {
                return site;
            }
        }
        return null;
    }

    public static Site2 getCurrent() {
        return current;
    }

    public static String getDatabasePath() {
        return getBasePath() + "pantheonra.db";
    }

    public static ArrayList<Site2> getSites() {
        return sites;
    }

    public static String getMonitorDir() {
        // Unlike getBasePath, this falls back to a plain "monitor" directory when no site is
        // selected instead of throwing.
        if (current == null) {
            Log.warn(TAG, "Returning default monitor dir");
            return "monitor";
        }
        return current.sitePrefix + "monitor";
    }

    public static String getPicturesDir() {
        return getBasePath() + "Pictures";
    }

    public static String getBasePath() {
        if (current == null) {
            // Logs the current stack trace as warnings and then throws with a localized message.
            for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
                Log.warn(TAG, "^ " + el);
            }
            throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_no_current_site));
        }
        String basePath = current.sitePrefix;
        // A Site2 built through the public constructor can carry a null prefix, which is rejected
        // here.
        if (basePath == null) {
            Log.error(TAG, "Nedefinirani (null) site prefix");
            throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_undefined_site_prefix));
        }
        return basePath;
    }

    public static String getSettingsPath() {
        return getBasePath() + "settings.json";
    }

    public static String getSignaturePath() {
        return getBasePath() + "settings.sig";
    }

    public static JSONObject getBizCompSettings() throws JSONException {
        // Returns null rather than an empty object when the BizComp group has no entries.
        // Otherwise the object starts with site_uid set to JSON null, then copies each entry as a
        // string, so an entry named site_uid overrides it.
        HashMap<String, String> bizComp = ConfigController.getConfigurationsByGroup("BizComp");
        JSONObject bizCompJSON = null;
        for (String key : bizComp.keySet()) {
            if (bizCompJSON == null) {
                bizCompJSON = new JSONObject();
                bizCompJSON.put("site_uid", JSONObject.NULL);
            }
            bizCompJSON.put(key, bizComp.get(key));
        }
        return bizCompJSON;
    }

    public static boolean isMultisite() {
        return multisite;
    }

    public static boolean hasNoSites() {
        // Also true before init has run.
        return (sites == null || sites.size() == 0);
    }

    public static void setCurrentByRef(String siteRef) {
        // Matches on siteRef. The caches are cleared, the user is logged out and the session is
        // closed before current changes. An unknown ref only logs an error and keeps the existing
        // site.
        for (Site2 site : sites) {
            if (site.siteRef.equals(siteRef)) {
                Log.info(TAG, "On demand set current site by ref: " + siteRef);
                SettingsStore.clear();
                ConfigController.clear();
                LoginManager.logout();
                DbSession.closeSession();
                current = site;
                return;
            }
        }
        Log.error(TAG, "Cannot set current site by ref: " + siteRef);
    }

    @Override
    public String toString() {
        return "Site(siteRef='" + siteRef + '\'' +
                ", sitePrefix='" + sitePrefix + '\'' +
                ')';
    }
}
