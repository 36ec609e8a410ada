/*
 * Finds the sites installed in the app's private files and tracks which one is current. detect()
 * keeps each file ending in settings.json whose settings carry a site_ref and selects the first
 * one found as current. It marks the install as multi-site when more than one site is found or
 * when one of them sets is_multisite_install. The current site's prefix is put in front of every
 * per-site file name. Re-detecting or switching site clears the Settings and ConfigController
 * caches and closes the DB session, so nothing is read from the previous site.
 */
package eu.ralsaren.pantheonra;

import app.config.ConfigController;
import app.mode.SessionManager;
import db.DbSession;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Site {
	private static String LOGTAG = "Site";

	public static final String PANTHEONRA_DB = "pantheonra.db";
	public static final String SETTINGS_JSON = "settings.json";
	public static final String SETTINGS_SIG = "settings.sig";
	public static final String PICTURES_DIR = "Pictures";
	public static final String MONITOR_DIR = "monitor";
	public static final String AUTO_DB_BACKUP_DIR = "auto_db_backup";

	// Multi-site handling
	private static Site sCurrentSite = null;
	/**
	 * null until detect() or clear() runs; needsRegistration treats null the same as an empty
	 * list.
	 */
	private static ArrayList<Site> sDetectedSites = null;
	private static boolean sIsMultiSite = false;

	public String sitePrefix;
	public String siteRef;

	public Site(String sitePrefix, String siteRef) {
		this.sitePrefix = sitePrefix;
		this.siteRef = siteRef;
	}

	@Override
	public String toString() {
		return "Site(siteRef='" + siteRef + "', sitePrefix='" + sitePrefix + "')";
	}

	/**
	 * The caches are cleared first so that no lookup made during or after the scan sees the
	 * previous site's settings or database.
	 */
	public static void detect() {
		Settings.clear();
		ConfigController.clear();
		DbSession.closeSession();
		sCurrentSite = null;
		sIsMultiSite = false;
		sDetectedSites = new ArrayList<>();

		String[] privateNames = PantheonRAApplication.getContext().fileList();
		for (String name : privateNames) {
			Log.debug(LOGTAG, "Existing private file "+name);
			if (name.endsWith(SETTINGS_JSON)) {
				// Prefix example: "shop1_settings.json" gives "shop1_", and a plain
				// "settings.json" gives the empty prefix.
				String sitePrefix = name.substring(0, name.length()-SETTINGS_JSON.length());
				Log.debug(LOGTAG, "Found site prefix '" + sitePrefix + "'");
				JSONObject settings = Settings.loadJsonSettings(sitePrefix);
				if (settings == null ||
						!settings.has("site_ref") || settings.isNull("site_ref")) {
					Log.error(LOGTAG, "Cannot load settings for site prefix '" + sitePrefix + "' or there is a site_ref missing");
					continue;
				}
				try {
					String siteRef = settings.getString("site_ref");
					Log.debug(LOGTAG, "Valid site prefix '" + sitePrefix + "', site_ref=" + siteRef);
					sDetectedSites.add(new Site(sitePrefix, siteRef));
				} catch (JSONException e) {
					Log.error(LOGTAG, "Cannot read site_ref value for site prefix '" + sitePrefix + "'" + e.getMessage());
				}
				// getBoolean throws when the key is absent, and the empty catch then leaves
				// sIsMultiSite unchanged, so a missing flag means not set.
				try {
					if (settings.getBoolean("is_multisite_install")) {
						sIsMultiSite = true;
						Log.info(LOGTAG, "Found is_multisite_install flag");
					}
				} catch (JSONException e) {
					// do nothing
				}
			}
		}
		Log.info(LOGTAG, "Number of detected sites: " + sDetectedSites.size());

		// "First" follows the order returned by fileList().
		if (sDetectedSites.size() > 0) {
			sCurrentSite = sDetectedSites.get(0);
			Log.info(LOGTAG, "Automatically selecting current site " + sCurrentSite);
		}

		// Two or more valid settings files make the install multi-site even without the flag.
		if (sDetectedSites.size() > 1) {
			sIsMultiSite = true;
		}
	}

	public static boolean isMultiSite() {
		return sIsMultiSite;
	}

	public static boolean needsRegistration() {
		return sDetectedSites == null || sDetectedSites.size() == 0;
	}

	public static boolean isRegistered() {
		return !needsRegistration();
	}

	/**
	 * Demo licence (settings.json "license_type"); automatic backups are skipped for it.
	 */
	public static boolean isDemo() {
		// Reads license_type from the current site's settings, so it only means something after a
		// site is selected.
		return getCurrent() != null && Settings.getLicenseType() == LicenceTypeOld.DEMO;
	}

	/**
	 * No registered site: nothing to check against the cloud.
	 */
	public static boolean isOfflineMode() {
		return needsRegistration();
	}

	/**
	 * No current site: background fiscal reports have nothing to report.
	 */
	public static boolean isDisabled() {
		return getCurrent() == null;
	}

	/**
	 * Forgets the detected sites and cached settings (after the site's files were deleted); the
	 * next getPrefix() or detect() scans the private files again.
	 */
	public static void clear() {
		Settings.clear();
		ConfigController.clear();
		sCurrentSite = null;
		sDetectedSites = new ArrayList<>();
		sIsMultiSite = false;
	}

	public static Site getCurrent() {
		return sCurrentSite;
	}

	/**
	 * Exact, case-sensitive match; when site refs repeat, the first detected site wins.
	 */
	public static Site getBySiteRef(String siteRef) {
		for (Site site : sDetectedSites) {
			if (site.siteRef.equals(siteRef)) {
				return site;
			}
		}
		return null;
	}

	public static Site getBySitePrefix(String sitePrefix) {
		for (Site site : sDetectedSites) {
			if (site.sitePrefix.equals(sitePrefix)) {
				return site;
			}
		}
		return null;
	}

	/**
	 * With no current site and nothing detected, such as after clear(), this runs detect() once.
	 * If there is still no current site, it logs the stack and throws, so every file-name getter
	 * below fails the same way.
	 */
	public static String getPrefix() {
		if (sCurrentSite == null) {
			if (sDetectedSites == null || sDetectedSites.size() == 0) {
				Site.detect();
			}

			if (sCurrentSite == null) {
				for (StackTraceElement el: Thread.currentThread().getStackTrace()) {
					Log.warn(LOGTAG, "^ " + el);
				}
				throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_no_current_site));
			}
		}
		if (sCurrentSite.sitePrefix == null) {
			Log.error(LOGTAG, "Nedefinirani (null) site prefix");
			throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_undefined_site_prefix));
		}
		return sCurrentSite.sitePrefix;
	}

	public static ArrayList<Site> getDetectedSites() {
		return sDetectedSites;
	}

	public static int numberOfSites() {
		return sDetectedSites.size();
	}

	/**
	 * Also clears the login state, since a login belongs to the old site; an unknown ref only logs
	 * and keeps the current site.
	 */
	public static void setCurrentBySiteRef(String siteRef) {
		for (Site site : sDetectedSites) {
			if (site.siteRef.equals(siteRef)) {
				Log.info(LOGTAG, "On demand set current site by ref: " + siteRef);
				Settings.clear();
				ConfigController.clear();
				SessionManager.clearLoginState();
				DbSession.closeSession();
				sCurrentSite = site;
				return;
			}
		}
		Log.error(LOGTAG, "Cannot set current site by ref: " + siteRef);
	}

	public static String getSettingsFilename() {
		return getPrefix() + SETTINGS_JSON;
	}

	public static String getSettingsSignatureFilename() {
		return getPrefix() + SETTINGS_SIG;
	}

	public static String getDatabaseFilename() {
		return getPrefix() + PANTHEONRA_DB;
	}

	public static String getPicturesDirname() {
		return getPrefix() + PICTURES_DIR;
	}

	public static String getAutoDbBackupDirname() {
		return getPrefix() + AUTO_DB_BACKUP_DIR;
	}

	/**
	 * Deliberately avoids getPrefix, so it neither triggers detection nor throws; with no site it
	 * falls back to the unprefixed "monitor".
	 */
	public static String getMonitorDirname() {
		if (sCurrentSite == null) {
			Log.warn(LOGTAG, "Returning default monitor dir");
			return MONITOR_DIR;
		}
		return sCurrentSite.sitePrefix + MONITOR_DIR;
	}

	// Returns null when there is no BizComp configuration to sync
	public static JSONObject getSiteForSync() throws JSONException {
		// The object is created on the first key, so an empty BizComp group returns null. With
		// keys present, site_uid starts as JSON null, and a group key named site_uid would replace
		// it.
		JSONObject result = null;
		HashMap<String, String> config = ConfigController.loadGroup("BizComp");
		for (String key : config.keySet()) {
			if (result == null) {
				result = new JSONObject();
				result.put("site_uid", JSONObject.NULL);
			}
			result.put(key, config.get(key));
		}
		return result;
	}
}
