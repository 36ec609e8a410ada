/*
 * Works out license status, license type and module rights from a license record that can come
 * from two places: a JSON string in app settings, or an encoded file under the Site2 base path.
 * Each loader caches its result in a static field, so once a load succeeds, later calls reuse that
 * object until saveLicense replaces both caches. getActiveLicense prefers the settings copy and
 * falls back to the file. The same class also checks the monthly invoice quota and clears database
 * tables, with the preference key deciding how many tables are cleared.
 */
package license;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.db.CursorReader;
import db.DbSession;
import app.model.Invoice2;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.Edition;
import app.enums.TableManagementOption;
import app.settings.AppSettings;
import app.util.FileUtil;

import crypto.DigestUtil;

import error.AppException;
import error.SettingsStore;
import error.Site2;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager {
    /**
     * Preference key read by deleteRestrictedTables and isDemoDeleteEnabled; both treat a missing
     * entry as true.
     */
    public static String DELETE_EVERYTHING_KEY = "demo_delete_everything";

    /**
     * Cached license copies; null means not yet loaded or the last load failed, so a failed load
     * is tried again on each call.
     */
    private static eu.ralsaren.pantheonra.cloud.types.LicenseCheck fileLicense;
    private static eu.ralsaren.pantheonra.cloud.types.LicenseCheck configLicense;

    public static boolean isNotDemo() {
        return SettingsStore.getEdition() != Edition.DEMO;
    }

    // Returns 0 when valid, 2 when expired, 3 when a license is marked invalid
    public static int getLicenseStatus() {
        // Expiry comes from the POS device record, not from the license objects; with no device it
        // stays null and the expiry check below is skipped.
        Date licenseExpiration = null;
        if (AppSettings.getPosDevice() != null)
            licenseExpiration = AppSettings.getPosDevice().licenseExpiration;

        // In the demo edition the license records are never consulted and only the device expiry
        // can change the result.
        if (SettingsStore.getEdition() != Edition.DEMO) {
            eu.ralsaren.pantheonra.cloud.types.LicenseCheck configLicense = loadConfigLicense();
            eu.ralsaren.pantheonra.cloud.types.LicenseCheck fileLicense = loadFileLicense();

            // These two mismatch checks only write log lines; they never change the returned
            // status.
            if (configLicense == null || !configLicense.equals(fileLicense))
                Log.info("Licence", "license file null or different from config");

            if (configLicense != null && compareDates(licenseExpiration, configLicense.expiration_date) != 0)
                Log.info("Licence", "expiry date in pos_device different from config");

            // The settings copy is checked before the file copy, and either one marked invalid
            // returns 3 before the expiry test, so invalid outranks expired.
            if (configLicense != null)
                if (configLicense.license_valid == false)
                    return 3;

            if (fileLicense != null)
                if (fileLicense.license_valid == false)
                    return 3;
        }
        Date currentDate = new Date();
        // Example: expiry set to yesterday makes after() true and the method returns 2; the exact
        // expiry instant itself is not after, so it still counts as valid.
        if (licenseExpiration != null) {
            if (currentDate.after(licenseExpiration))
                return 2;
        }
        return 0;
    }

    public static boolean isNotDemoEdition() {
        return SettingsStore.getEdition() != Edition.DEMO;
    }

    public static boolean isMonthlyQuotaAvailable() {
        // A null limit means no quota, so the method falls through to true.
        Integer invoiceLimit = SettingsStore.getMonthlyInvoiceLimit();
        if (invoiceLimit != null) {
            // Builds the current calendar month as a window: midnight on the first day up to one
            // millisecond before the first of the next month, e.g. on 15 March the window is 1
            // March 00:00:00.000 to 31 March 23:59:59.999.
            Calendar cm = Calendar.getInstance();
            cm.set(Calendar.HOUR_OF_DAY, 0);
            cm.set(Calendar.MINUTE, 0);
            cm.set(Calendar.SECOND, 0);
            cm.set(Calendar.MILLISECOND, 0);
            // set(year, month, day) leaves the already zeroed time fields untouched.
            cm.set(cm.get(Calendar.YEAR), cm.get(Calendar.MONTH), 1);
            Date start = cm.getTime();
            // Month + 1 in December relies on Calendar's default lenient mode, which rolls over
            // into January of the next year.
            cm.set(cm.get(Calendar.YEAR), cm.get(Calendar.MONTH) + 1, 1);
            cm.add(Calendar.MILLISECOND, -1);
            Date end = cm.getTime();
            int invoiceCount = Invoice2.countInvoices(InvoiceType.INVOICE, true, null, start, end, null);
            // Strictly less than: with a limit of 100 and 100 invoices already counted, no quota
            // is left.
            return invoiceCount < invoiceLimit;
        }
        return true;
    }

    public static int getEffectiveStatus() {
        // Having no sites gives status 1 before any license is loaded.
        if (Site2.hasNoSites())
            return 1;

        return getLicenseStatus();
    }

    public static boolean isModuleAllowed(TableManagementOption module) {
        return isModuleNameAllowed(module.getCode());
    }

    public static boolean isModuleNameAllowed(String moduleCode) {
        eu.ralsaren.pantheonra.cloud.types.LicenseCheck license = getActiveLicense();
        // Table management is allowed whenever the active license has a type other than RA, and
        // its module list is ignored; any other module code must appear in that list, and with no
        // license the answer is false.
        if (moduleCode.equals(TableManagementOption.TABLE_MANAGEMENT.getCode()))
            return license != null
                    && license.license_type != null
                    && license.license_type != app.mode.LicenseType.RA;

        if (license != null) {
            List<String> modules = license.modules;
            return modules != null && modules.contains(moduleCode);
        }
        return false;
    }

    public static boolean isNotDemoMode() {
        return SettingsStore.getEdition() != Edition.DEMO;
    }

    public static void deleteLicenseFile() {
        // Removes the file that loadFileLicense reads and saveLicense writes.
        FileUtil.deletePrivateFile(Site2.getBasePath() + "lcinfo.sup");
    }

    /**
     * Orders null after any date and treats two nulls as equal; getLicenseStatus only tests
     * whether the result is nonzero.
     */
    private static int compareDates(Date a, Date b) {
        if (a == null && b == null)
            return 0;

        if (a == null)
            return 1;

        if (b == null)
            return -1;

        return a.compareTo(b);
    }

    public static void deleteRestrictedTables() {
        // Read before any deletion; only the last three tables depend on it.
        boolean demoDeleteEverything = PantheonRAApplication.getPreferences().getBoolean(DELETE_EVERYTHING_KEY, true);

        CursorReader.deleteAll("tRA_Move_Undo");
        CursorReader.deleteAll("tRA_MoveItem");

        CursorReader.deleteAll("tRA_MoveCash");
        CursorReader.deleteAll("tRA_MoveTax");

        CursorReader.deleteAll("tRA_Move");

        CursorReader.deleteAll("tRA_CashReg");
        CursorReader.deleteAll("tRA_RefPosCounter");

        if (demoDeleteEverything) {
            CursorReader.deleteAll("tRA_SetSubj");
            CursorReader.deleteAll("tRA_SetItem");
            CursorReader.deleteAll("tRA_SetItemCateg");
        }

        // The session is closed once all deletions have been issued.
        DbSession.closeSession();
    }

    /**
     * The file copy is consulted only when the settings entry is absent or cannot be parsed.
     */
    private static eu.ralsaren.pantheonra.cloud.types.LicenseCheck getActiveLicense() {
        eu.ralsaren.pantheonra.cloud.types.LicenseCheck result;
        result = loadConfigLicense();
        if (result == null)
            result = loadFileLicense();
        return result;
    }

    private static eu.ralsaren.pantheonra.cloud.types.LicenseCheck loadConfigLicense() {
        if (configLicense != null)
            return configLicense;

        if (AppSettings.getLicenseJson() != null) {
            try {
                // Parsing and construction failures are both logged and fall through to the shared
                // debug log and a null return, leaving the cache empty.
                configLicense = new eu.ralsaren.pantheonra.cloud.types.LicenseCheck(new JSONObject(AppSettings.getLicenseJson()));
                return configLicense;
            } catch (AppException ex) {
                Log.debugWithThrowable("Licence", "error reading license from config", ex);
                ex.printStackTrace();
            } catch (JSONException ex) {
                Log.debugWithThrowable("Licence", "error parsing license from config", ex);
            }
        }

        Log.debug("Licence", "License config entry does not exist or it can't be read");
        return null;
    }

    private static eu.ralsaren.pantheonra.cloud.types.LicenseCheck loadFileLicense() {
        if (fileLicense != null)
            return fileLicense;

        // A missing file returns null without caching, so a file written later is picked up on the
        // next call.
        if (!FileUtil.fileExists(Site2.getBasePath() + "lcinfo.sup")) {
            Log.debug("Licence", "License file does not exist");
            return null;
        }

        try {
            byte[] licenseJson = FileUtil.readFilesDirBytes(Site2.getBasePath() + "lcinfo.sup");
            // The bytes are run through DigestUtil.decode before JSON parsing, which matches the
            // DigestUtil.encode step in saveLicense.
            JSONObject licenseData = new JSONObject(DigestUtil.decode(licenseJson));
            fileLicense = new eu.ralsaren.pantheonra.cloud.types.LicenseCheck(licenseData);
            return fileLicense;
        } catch (IOException ex) {
            Log.debugWithThrowable("Licence", "io error reading license from file", ex);
        } catch (JSONException ex) {
            Log.debugWithThrowable("Licence", "error parsing license from file", ex);
        } catch (AppException ex) {
            Log.debugWithThrowable("Licence", "error reading license from file", ex);
        }
        return null;
    }

    public static app.mode.LicenseType getLicenseType() {
        // With no sites there is no license type, even if a license is cached.
        if (Site2.hasNoSites())
            return null;

        eu.ralsaren.pantheonra.cloud.types.LicenseCheck license = getActiveLicense();
        if (license == null)
            return null;

        // A license without a type falls back by edition: demo maps to DEMO and standard to RA;
        // any other edition returns the null type.
        if (license.license_type == null) {
            if (SettingsStore.getEdition() == Edition.DEMO)
                return app.mode.LicenseType.DEMO;

            if (SettingsStore.getEdition() == Edition.STANDARD)
                return app.mode.LicenseType.RA;
        }

        return license.license_type;
    }

    public static boolean isDemoDeleteEnabled() {
        // Same preference and default as in deleteRestrictedTables.
        return PantheonRAApplication.getPreferences().getBoolean(DELETE_EVERYTHING_KEY, true);
    }

    public static void saveLicense(eu.ralsaren.pantheonra.cloud.types.LicenseCheck license)
            throws AppException {
        // Both caches are set first, so if a later step throws they already hold the new license.
        configLicense = license;
        fileLicense = license;
        AppSettings.setLicenseJson(license.toJson().toString(), true);
        if (AppSettings.getPosDevice() != null) {
            // Copies the expiry to the device so the expiry check in getLicenseStatus and its
            // comparison against the settings copy use the new date.
            AppSettings.getPosDevice().licenseExpiration = license.expiration_date;
            AppSettings.getPosDevice().save();
        }
        // The file stores the encoded form of the same JSON put into settings, so both sources
        // describe one license.
        FileUtil.writeBytes(Site2.getBasePath() + "lcinfo.sup",
                DigestUtil.encode(license.toJson().toString()));
    }
}
