/*
 * Static accessors for the cash register's settings. Nearly every getter and setter maps one fixed
 * key onto ConfigController. Enums are stored as codes through getCode and read back with
 * fromCode, and stored row ids are turned into entities with findById. The country is the
 * exception: it is read from the application's shared preferences, and it drives the derived
 * checks. These checks cover the billing configuration type, whether fiscalization is required,
 * license validity per country, visibility of the paragon and VKR options, and the server base URL
 * behind the API and download addresses. Most setters forward an async flag to ConfigController,
 * but a few ignore it or always pass true. The only state kept in the class is in static date
 * fields fixed at class load; every other value is read from storage again on each call.
 */
package app.config;

import app.enums.OperatorSettings;
import app.enums.R1R2Option;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import eu.ralsaren.pantheonra.enums.FiscalCounterType;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.StornoType;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.ScaleModel;

import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.view.support.HelpProductionFactory;

import app.mode.LicenseManager;
import app.mode.LicenseType;
import app.mode.SessionManager;

import app.model.CompanyUnit;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.PosDeviceEnu;

import app.money.BillingException;
import app.money.NumberCounter;

import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Has no instances, and no getter caches a result. A setter's effect shows on the next matching
 * getter call once ConfigController or the preferences hold the new value.
 */
public class AppSettings {

    /**
     * Fixed instant read only by isFiscalAvailable. For Croatia, fiscal features count as
     * available only while the device clock reads earlier than this value.
     */
    private static final Date buildDate = new Date(1498860000582L);
    private static final Date fiscalStartDate;

    static {
        Calendar cal = Calendar.getInstance();
        cal.set(2016, 0, 2, 0, 0, 0);
        fiscalStartDate = cal.getTime();
    }

    /**
     * These five methods return constants and read no settings, so anything gated on them always
     * gets the same answer.
     */
    public static boolean isNeverEnabled() {
        return false;
    }

    public static boolean isAlwaysEnabled() {
        return true;
    }

    public static boolean isDisabledForAll() {
        return false;
    }

    public static boolean isAlwaysAvailable() {
        return true;
    }

    public static boolean isNeverAvailable() {
        return false;
    }

    public static Country getCountry() {
        // Unlike most settings here, this one is read from the application's shared preferences
        // under "country" rather than through ConfigController. Null means no country was ever
        // chosen, and many checks below compare against that.
        String country = PantheonRAApplication.getPreferences().getString("country", null);
        if (country == null) {
            return null;
        }
        // older installs stored lowercase codes
        if ("hr".equals(country)) {
            country = "HR";
        } else if ("sl".equals(country)) {
            country = "SI";
        }
        return Country.fromCode(country);
    }

    /**
     * Writes straight to shared preferences with apply(), so the async argument has no effect
     * here. country must be non-null because getCode is called on it; getCountry reads the same
     * key back.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setCountry(Country country, boolean async) {
        PantheonRAApplication.getPreferences().edit().putString("country", country.getCode()).apply();
    }

    /**
     * Chooses the billing configuration in a fixed order. Serbia, or Kosovo without the B2B
     * override, gives PANTHEON_RS; Kosovo with the override gives PANTHEON_B2B; Montenegro gives
     * PANTHEON_ME. Only other countries, or no country, consult the stored "mathematics_type".
     * Example: Kosovo with fiskal_b2b_override set fails the first test, which needs the override
     * off, and takes the second. Each comparison reads the country from preferences again.
     */
    public static BillingConfigurationType getMathematicsType() {
        if (Country.SERBIA == AppSettings.getCountry() || (Country.KOSOVO == AppSettings.getCountry() && !AppSettings.isFiskalB2bOverride())) {
            return BillingConfigurationType.PANTHEON_RS;
        } else if (Country.KOSOVO == AppSettings.getCountry() && AppSettings.isFiskalB2bOverride()) {
            return BillingConfigurationType.PANTHEON_B2B;
        } else if (Country.MONTENEGRO == AppSettings.getCountry()) {
            return BillingConfigurationType.PANTHEON_ME;
        } else {
            // TextUtils.isEmpty treats both null and "" as absent, so a cleared value also yields
            // PANTHEON instead of reaching fromCode.
            return TextUtils.isEmpty(ConfigController.getString("mathematics_type")) ? BillingConfigurationType.PANTHEON : BillingConfigurationType.fromCode(ConfigController.getString("mathematics_type"));
        }
    }

    /**
     * mathematicsType must be non-null, since its code is taken without a check. The stored value
     * only matters for countries outside the fixed branches of getMathematicsType.
     */
    public static void setMathematicsType(BillingConfigurationType mathematicsType, boolean async) {
        ConfigController.setString("mathematics_type", mathematicsType.getCode(), async);
    }

    /**
     * Enum settings like this one are stored as their code string. The setters below write null
     * for a null enum, and the getter passes whatever is stored, null included, to fromCode.
     */
    public static PrinterModel getPrinterModel() {
        return PrinterModel.fromCode(ConfigController.getString("printer_model"));
    }

    public static void setPrinterModel(PrinterModel printerModel, boolean async) {
        ConfigController.setString("printer_model", printerModel == null ? null : printerModel.getCode(), async);
    }

    public static PrinterType getPrinterType() {
        return PrinterType.fromCode(ConfigController.getString("printer_type"));
    }

    public static void setPrinterType(PrinterType printerType, boolean async) {
        ConfigController.setString("printer_type", printerType == null ? null : printerType.getCode(), async);
    }

    public static Thumbnails getThumbnails() {
        return Thumbnails.fromCode(ConfigController.getString("thumbnails"));
    }

    public static void setThumbnails(Thumbnails thumbnails, boolean async) {
        ConfigController.setString("thumbnails", thumbnails == null ? null : thumbnails.getCode(), async);
    }

    public static String getPrinterAddress() {
        return ConfigController.getString("printer_address");
    }

    public static void setPrinterAddress(String printerAddress, boolean async) {
        ConfigController.setString("printer_address", printerAddress, async);
    }

    public static boolean isPrinterCutter() {
        return ConfigController.getFlag("printer_cutter");
    }

    public static void setPrinterCutter(boolean printerCutter, boolean async) {
        ConfigController.setBoolean("printer_cutter", printerCutter, async);
    }

    /**
     * Numeric settings pass a default as the second argument to ConfigController; for the paper
     * feed it is 0.
     */
    public static int getPrinterFeed() {
        return ConfigController.getInt("printer_feed", 0);
    }

    public static void setPrinterFeed(int printerFeed, boolean async) {
        ConfigController.setInt("printer_feed", printerFeed, async);
    }

    /**
     * The result is a boxed Long. The entity getters further down check such values for null
     * before using them, and unboxing a null here would throw.
     */
    public static Long getPrinterPort() {
        return ConfigController.getLong("printer_port");
    }

    public static void setPrinterPort(Long printerPort, boolean async) {
        ConfigController.setLong("printer_port", printerPort, async);
    }

    /**
     * The double print flag and its wait time are separate keys, and the wait time defaults to 0
     * when nothing is stored.
     */
    public static boolean isPrinterDoublePrint() {
        return ConfigController.getFlag("printer_double_print");
    }

    public static void setPrinterDoublePrint(boolean printerDoublePrint, boolean async) {
        ConfigController.setBoolean("printer_double_print", printerDoublePrint, async);
    }

    public static int getPrinterDoublePrintWaitTime() {
        return ConfigController.getInt("printer_double_print_wait_time", 0);
    }

    public static void setPrinterDoublePrintWaitTime(int printerDoublePrintWaitTime, boolean async) {
        ConfigController.setInt("printer_double_print_wait_time", printerDoublePrintWaitTime, async);
    }

    /**
     * Unlike most printer flags, the drawer flag defaults to true, so it counts as on until it is
     * switched off.
     */
    public static boolean isPrinterDrawerYn() {
        return ConfigController.getFlagOrDefault("printer_drawer_yn", true);
    }

    public static void setPrinterDrawerYn(boolean printerDrawerYn, boolean async) {
        ConfigController.setBoolean("printer_drawer_yn", printerDrawerYn, async);
    }

    public static boolean isPrinterSaveYn() {
        return ConfigController.getFlag("printer_save_yn");
    }

    public static void setPrinterSaveYn(boolean printerSaveYn, boolean async) {
        ConfigController.setBoolean("printer_save_yn", printerSaveYn, async);
    }

    /**
     * A stored non-empty path wins. Otherwise a default path is built under the app's external
     * files directory and returned without creating the folder, unlike getFiskalLogSavePath, which
     * creates its folder. The default is computed on each call and never written back.
     */
    public static String getPrinterSavePath() {
        String savePath = ConfigController.getString("printer_save_path");
        if (!Format.isEmpty(savePath)) {
            return savePath;
        }
        String s = null;
        // Any exception while building the default path is swallowed, and the method then returns
        // null, so callers must handle a null path.
        try {
            File homeDirectory = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), "MobilnaBlagajna/Print");
            s = homeDirectory.getAbsolutePath();
        } catch (Exception e) {
        }
        return s;
    }

    public static void setPrinterSavePath(String printerSavePath, boolean async) {
        ConfigController.setString("printer_save_path", printerSavePath, async);
    }

    public static PrinterInterface getPrinterInterfaceType() {
        return PrinterInterface.fromCode(ConfigController.getString("printer_interface_type"));
    }

    public static void setPrinterInterfaceType(PrinterInterface printerInterfaceType, boolean async) {
        ConfigController.setString("printer_interface_type", printerInterfaceType == null ? null : printerInterfaceType.getCode(), async);
    }

    public static String getPrinterUsbAddress() {
        return ConfigController.getString("printer_usb_address");
    }

    public static void setPrinterUsbAddress(String printerUsbAddress, boolean async) {
        ConfigController.setString("printer_usb_address", printerUsbAddress, async);
    }

    public static boolean isPrinterHrSlova() {
        return ConfigController.getFlag("printer_hr_slova");
    }

    public static void setPrinterHrSlova(boolean printerHrSlova, boolean async) {
        ConfigController.setBoolean("printer_hr_slova", printerHrSlova, async);
    }

    /**
     * False is passed explicitly as the default, so a fresh install reports no extra details.
     */
    public static boolean isPrinterMoreDetailsYn() {
        return ConfigController.getFlagOrDefault("printer_more_details_yn", false);
    }

    public static void setPrinterMoreDetailsYn(boolean printerMoreDetailsYn, boolean async) {
        ConfigController.setBoolean("printer_more_details_yn", printerMoreDetailsYn, async);
    }

    public static boolean isPrinterShowInvoiceDiscountItems() {
        return ConfigController.getFlag("printer_show_invoice_discount_items");
    }

    public static String getPrinterBillHeader() {
        return ConfigController.getString("printer_bill_header");
    }

    public static void setPrinterBillHeader(String printerBillHeader, boolean async) {
        ConfigController.setString("printer_bill_header", printerBillHeader, async);
    }

    public static String getPrinterBillFooter() {
        return ConfigController.getString("printer_bill_footer");
    }

    public static void setPrinterBillFooter(String printerBillFooter, boolean async) {
        ConfigController.setString("printer_bill_footer", printerBillFooter, async);
    }

    public static boolean isPrinterBillLogoCentered() {
        return ConfigController.getFlag("printer_bill_logo_centered");
    }

    public static void setPrinterBillLogoCentered(Boolean printerBillLogoCentered, boolean async) {
        ConfigController.setBoolean("printer_bill_logo_centered", printerBillLogoCentered, async);
    }

    public static String getPrinterBillLogoPictureUid() {
        return ConfigController.getString("printer_bill_logo_picture_uid");
    }

    public static void setPrinterBillLogoPictureUid(String printerBillLogoPictureUid, boolean async) {
        ConfigController.setString("printer_bill_logo_picture_uid", printerBillLogoPictureUid, async);
    }

    public static int getFiscalPrinterModelId() {
        return ConfigController.getInt("printer_fiscal_printer_model_id", 0);
    }

    public static void setFiscalPrinterModelId(int fiscalPrinterModelId, boolean async) {
        ConfigController.setInt("printer_fiscal_printer_model_id", fiscalPrinterModelId, async);
    }

    /**
     * Defaults to false, so sync counts as on until it is switched off. The switch-off moment and
     * the elapsed time are kept under their own keys, and none of these accessors updates the
     * others.
     */
    public static boolean isSyncTurnOff() {
        return ConfigController.getFlagOrDefault("is_sync_turn_off", false);
    }

    public static void setSyncTurnOff(boolean isTurnOffSync, boolean async) {
        ConfigController.setBoolean("is_sync_turn_off", isTurnOffSync, async);
    }

    public static String getTimeOffTurnOffSync() {
        return ConfigController.getString("time_off_turn_off_sync");
    }

    /**
     * The async argument is ignored, and the write always passes true. The value is stored as
     * dd.MM.yyyy'T'HH:mm:ss text, the form the cash register parses it back from.
     */
    public static void setTimeOffTurnOffSync(Date timeOffTurnOffSync, boolean async) {
        ConfigController.setString("time_off_turn_off_sync", Format.fiskalDateTime(timeOffTurnOffSync), true);
    }

    /**
     * This setter, like setServerTime, the backup timestamp setters and the backup period setters,
     * has no async parameter and always writes with async true.
     */
    public static Long getTimeElapsedSinceSyncWasTurnedOff() {
        return ConfigController.getLong("time_elapsed_since_sync_was_turned_off");
    }

    public static void setTimeElapsedSinceSyncWasTurnedOff(Long timeElapsedSinceSyncWasTurnedOff) {
        ConfigController.setLong("time_elapsed_since_sync_was_turned_off", timeElapsedSinceSyncWasTurnedOff, true);
    }

    /**
     * Returns a constant; no stored setting changes the default document type.
     */
    public static StornoType getDefaultDocumentType() {
        return StornoType.NEW_DOCUMENT;
    }


    /**
     * Needs a country, because switching on a null enum throws NullPointerException; isCroatia
     * guards against this, but this method does not. Every listed country requires full license
     * access. Serbia and Kosovo are also excused when the B2B override is on, and any other
     * country never requires fiscalization. Example: Serbia with full access and the override set
     * returns false.
     */
    public static boolean isFiscalizationRequired() {
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return LicenseManager.hasFullAccess();
            case SLOVENIA:
                return LicenseManager.hasFullAccess();
            case SERBIA:
                return LicenseManager.hasFullAccess() && !AppSettings.isFiskalB2bOverride();
            case KOSOVO:
                return LicenseManager.hasFullAccess() && !AppSettings.isFiskalB2bOverride();
            case MONTENEGRO:
                return LicenseManager.hasFullAccess();
            default:
                return false;
        }
    }

    /**
     * Uses plain comparisons, so a null country gives false. Each comparison reads the preference
     * again.
     */
    public static boolean isSloveniaOrMontenegro() {
        return AppSettings.getCountry() == Country.SLOVENIA || AppSettings.getCountry() == Country.MONTENEGRO;
    }

    /**
     * Like isFiscalizationRequired, this throws on a null country. Kosovo has no case, so it falls
     * to default and returns false even with full access. That in turn makes isFiskalVeto,
     * isFiskalBackgroundAuto and isFiscalAvailable false there.
     */
    public static boolean isLicenseValidForCountry() {
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return LicenseManager.hasFullAccess();
            case SLOVENIA:
                return LicenseManager.hasFullAccess();
            case SERBIA:
                return LicenseManager.hasFullAccess();
            case MONTENEGRO:
                return LicenseManager.hasFullAccess();
            default:
                return false;
        }
    }

    public static R1R2Option getCompanyR1r2() {
        return R1R2Option.fromCode(ConfigController.getString("company_r1r2"));
    }

    public static void setCompanyR1r2(R1R2Option companyR1r2, boolean async) {
        ConfigController.setString("company_r1r2", companyR1r2 == null ? null : companyR1r2.getCode(), async);
    }

    public static String getCompanyName() {
        return ConfigController.getString("company_name");
    }

    public static void setCompanyName(String companyName, boolean async) {
        ConfigController.setString("company_name", companyName, async);
    }

    public static String getCompanyTown() {
        return ConfigController.getString("company_town");
    }

    public static void setCompanyTown(String companyTown, boolean async) {
        ConfigController.setString("company_town", companyTown, async);
    }

    public static boolean isCompanyVat() {
        return ConfigController.getFlag("company_vat");
    }

    public static void setCompanyVat(boolean companyVat, boolean async) {
        ConfigController.setBoolean("company_vat", companyVat, async);
    }

    public static String getCompanyOib() {
        return ConfigController.getString("company_oib");
    }

    public static void setCompanyOib(String companyOib, boolean async) {
        ConfigController.setString("company_oib", companyOib, async);
    }

    /**
     * Resolves the stored row id through CompanyUnit.findById on every call. When no id is stored
     * it returns null without a lookup.
     */
    public static CompanyUnit getCompanyUnit() {
        Long defUnit = ConfigController.getLong("company_unit_id");
        if (defUnit != null) {
            return CompanyUnit.findById(defUnit);
        } else {
            return null;
        }
    }

    /**
     * Stores only rowId, so companyUnit must be non-null. getCompanyUnit and getCompanyUnitId read
     * the same key.
     */
    public static void setCompanyUnitId(CompanyUnit companyUnit, boolean async) {
        ConfigController.setLong("company_unit_id", companyUnit.rowId, async);
    }

    /**
     * Serbia and Kosovo count as ready with no printer type or company unit configured. Other
     * countries need both a printer type and a company unit. When fiscalization is required, the
     * unit must also have isActive set. The company unit is looked up again for each
     * getCompanyUnit call.
     */
    public static boolean isReadyToFiscalize() {
        // Order matters: the Serbia and Kosovo tests come first, so those countries need nothing
        // else. isFiscalizationRequired is reached only after both lookups return non-null. With
        // no country set, that call switches on null and throws NullPointerException.
        return getCountry() == Country.SERBIA || getCountry() == Country.KOSOVO || (getPrinterType() != null && getCompanyUnit() != null && (!isFiscalizationRequired() || getCompanyUnit().isActive));
    }

    /**
     * Croatia needs both a valid license and a device clock earlier than buildDate; every other
     * country needs only the license check. With no country stored, the else branch reaches the
     * switch in isLicenseValidForCountry and throws.
     */
    public static boolean isFiscalAvailable() {
        if (AppSettings.getCountry() == Country.CROATIA) {
            return isLicenseValidForCountry() && buildDate.after(new Date());
        } else {
            return isLicenseValidForCountry();
        }
    }

    /**
     * The stored flag counts only when the license is valid for the country. The flag is read
     * first, so with it off the license switch is never evaluated and a null country does not
     * throw.
     */
    public static boolean isFiskalVeto() {
        return ConfigController.getFlag("fiskal_veto") && isLicenseValidForCountry();
    }

    public static void setFiskalVeto(boolean fiskalVeto, boolean async) {
        ConfigController.setBoolean("fiskal_veto", fiskalVeto, async);
    }

    /**
     * Gated the same way as isFiskalVeto: the stored flag first, then the license check for the
     * country.
     */
    public static boolean isFiskalBackgroundAuto() {
        return ConfigController.getFlag("fiskal_background_auto") && isLicenseValidForCountry();
    }

    public static void setFiskalBackgroundAuto(boolean fiskalBackgroundAuto, boolean async) {
        ConfigController.setBoolean("fiskal_background_auto", fiskalBackgroundAuto, async);
    }

    public static void setFiskalActive(boolean fiskalActive, boolean async) {
        ConfigController.setBoolean("fiskal_active", fiskalActive, async);
    }

    /**
     * Returns the path that setFiskalKeystore stores under "fiskal_keystore", even though the
     * method names differ.
     */
    public static String getkeyStorePath() {
        return ConfigController.getString("fiskal_keystore");
    }

    public static void setFiskalKeystore(String fiskalKeystore, boolean async) {
        ConfigController.setString("fiskal_keystore", fiskalKeystore, async);
    }

    public static String getFiskalPassword() {
        return ConfigController.getString("fiskal_password");
    }

    public static void setFiskalPassword(String fiskalPassword, boolean async) {
        ConfigController.setString("fiskal_password", fiskalPassword, async);
    }

    /**
     * Dates go through ConfigController.getDate and setDate, so they are stored in whatever form
     * those use. setTimeOffTurnOffSync, by contrast, stores formatted text.
     */
    public static Date getFiskalReportDatetime() {
        return ConfigController.getDate("fiskal_report_datetime");
    }

    public static void setFiskalReportDatetime(Date fiskalReportDatetime, boolean async) {
        ConfigController.setDate("fiskal_report_datetime", fiskalReportDatetime, async);
    }

    /**
     * Uses the same fallback as getPrinterSavePath with a different subfolder. Here mkdirs is
     * called when the folder is absent, and its result is not used before the path is returned.
     * Exceptions are swallowed and yield null.
     */
    public static String getFiskalLogSavePath() {
        String deviceSavePath = ConfigController.getString("fiskal_log_save_path");
        if (!Format.isEmpty(deviceSavePath)) {
            return deviceSavePath;
        }
        String s = null;
        try {
            File homeDirectory = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), "MobilnaBlagajna/Fiskal_Log");
            if (!homeDirectory.exists()) {
                homeDirectory.mkdirs();
            }
            s = homeDirectory.getAbsolutePath();
        } catch (Exception e) {
        }
        return s;
    }

    public static void setFiskalLogSavePath(String fiskalLogSavePath, boolean async) {
        ConfigController.setString("fiskal_log_save_path", fiskalLogSavePath, async);
    }

    public static boolean isFiskalLogSaveYn() {
        return ConfigController.getFlag("fiskal_log_save_yn");
    }

    public static void setFiskalLogSaveYn(boolean fiskalLogSaveYn, boolean async) {
        ConfigController.setBoolean("fiskal_log_save_yn", fiskalLogSaveYn, async);
    }

    /**
     * The key is spelled "fiscal_training" while the method names say Fiskal; the getter and the
     * setter use the same key, so they agree.
     */
    public static boolean isFiskalTraining() {
        return ConfigController.getFlagOrDefault("fiscal_training", false);
    }

    public static void setFiskalTraining(boolean fiskalTraining, boolean async) {
        ConfigController.setBoolean("fiscal_training", fiskalTraining, async);
    }

    /**
     * Counter settings are kept per tax id by appending the id to the key, so taxId 3 reads
     * "fiscal_counter_type_3". Whenever fromCode yields null, YEARLY is returned instead.
     */
    public static FiscalCounterType getFiscalCounterType(int taxId) {
        FiscalCounterType counterType = FiscalCounterType.fromCode(ConfigController.getString("fiscal_counter_type_" + taxId));
        return counterType == null ? FiscalCounterType.YEARLY : counterType;
    }

    public static void setFiscalCounterType(int taxId, FiscalCounterType counterType, boolean async) {
        ConfigController.setString("fiscal_counter_type_" + taxId, counterType == null ? null : counterType.getCode(), async);
    }

    /**
     * Follows the same per-tax-id scheme: taxId 3 reads "fiscal_counter_start_3". The result is a
     * boxed Long.
     */
    public static Long getFiscalCounterStart(int taxId) {
        return ConfigController.getLong("fiscal_counter_start_" + taxId);
    }

    public static void setFiscalCounterStart(int taxId, Long counterStart, boolean async) {
        ConfigController.setLong("fiscal_counter_start_" + taxId, counterStart, async);
    }

    /**
     * Deletes both keys for one tax id with the same async flag, so the type and start are reset
     * together; other tax ids are untouched.
     */
    public static void clearFiscalCounters(int taxId, boolean async) {
        ConfigController.deleteConfig("fiscal_counter_type_" + taxId, async);
        ConfigController.deleteConfig("fiscal_counter_start_" + taxId, async);
    }

    /**
     * When an address is stored, it is read a second time and returned. Otherwise a default is
     * seeded through setFiskalUrlServerIfAbsent with async true, and this call still returns null;
     * only later calls can see the seeded value.
     */
    public static String getFiskalUrlServer() {
        if (ConfigController.getString("fiskal_url_server") != null) {
            return ConfigController.getString("fiskal_url_server");
        } else {
            setFiskalUrlServerIfAbsent("https://203.0.113.10/fs-v1",true);
        }
        return null;
    }

    /**
     * With no country, and for every country but Croatia, the second constant is returned; Croatia
     * gets its own value. The null check must come first because the switch would throw on null.
     */
    public static String getDefaultOib() {
        if (getCountry() == null) {
            return "87965399";
        }
        switch (getCountry()) {
            case CROATIA:
                return "27335921579";
            case SLOVENIA:
            default:
                return "87965399";
        }
    }

    /**
     * Writes only when the key has no value, so an address that is already stored is kept.
     * getFiskalUrlServer relies on this to seed its default.
     */
    public static void setFiskalUrlServerIfAbsent(String fiskalUrlServer, boolean async) {
        if (ConfigController.getString("fiskal_url_server") == null) {
            ConfigController.setString("fiskal_url_server", fiskalUrlServer, async);
        }
    }

    /**
     * Fixed version string that getVersionedApiUrl inserts after "/api/".
     */
    public static String getApiVersion() {
        return "1.1";
    }

    /**
     * Example: getApiUrl("sync") gives the base from getServerUrl followed by "/api/sync", and
     * getVersionedApiUrl("sync") gives the base followed by "/api/1.1/sync". A path starting with
     * "/" would produce a double slash, because nothing trims it.
     */
    public static String getApiUrl(String path) {
        return getServerUrl() + "/api/" + path;
    }

    public static String getVersionedApiUrl(String path) {
        String version = getApiVersion();
        return getServerUrl() + "/api/" + version + "/" + path;
    }

    /**
     * The int is appended as is: version 42 gives the base followed by
     * "/dl/PantheonRAPlay_42.apk".
     */
    public static String getApkDownloadUrl(int version) {
        return getServerUrl() + "/dl/PantheonRAPlay_" + version + ".apk";
    }

    private static String getServerUrl() {
        // The preference "server_url", when set, replaces the per-country cloud address (e.g. a
        // local test server); without it the per-country defaults below apply.
        String serverUrl = PantheonRAApplication.getPreferences().getString("server_url", null);
        if (!TextUtils.isEmpty(serverUrl)) {
            // Exactly one trailing slash is dropped, so the "/api/" and "/dl/" suffixes join
            // cleanly. A value ending in two slashes keeps one of them.
            return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        }
        // With no country set, the default host is used; the switch below would throw on null.
        if (getCountry() == null) {
            return getDefaultServerUrl();
        }
        // Slovenia and any country without a case share the default host, while Croatia, Serbia,
        // Kosovo and Montenegro each get their own.
        switch (getCountry()) {
            case CROATIA:
                return "https://hr.cashreg.example";
            case SLOVENIA:
                return getDefaultServerUrl();
            case SERBIA:
                return "https://www.cashreg.example";
            case KOSOVO:
                return "https://ks.cashreg.example";
            case MONTENEGRO:
                return "https://me.cashreg.example";
            default:
                return getDefaultServerUrl();
        }
    }

    private static String getDefaultServerUrl() {
        // the provider is read but every provider uses the same host
        OperatorSettings.Operator currentProvider = OperatorSettings.defaultOperator;
        OperatorSettings.Operator telekomProvider = OperatorSettings.Operator.TELEKOM_SLOVENIA;
        return "https://www.cashreg.example";
    }

    /**
     * These four Rs-suffixed settings are plain strings stored as given, and their getters pass no
     * default.
     */
    public static String getFiskalInvoiceUrlRs() {
        return ConfigController.getString("fiscal_invoice_url_rs");
    }

    public static void setFiskalInvoiceUrlRs(String fiskalInvoiceUrlRs, boolean async) {
        ConfigController.setString("fiscal_invoice_url_rs", fiskalInvoiceUrlRs, async);
    }

    public static String getFiskalTaxUrlRs() {
        return ConfigController.getString("fiscal_tax_url_rs");
    }

    public static void setFiskalTaxUrlRs(String fiskalTaxUrlRs, boolean async) {
        ConfigController.setString("fiscal_tax_url_rs", fiskalTaxUrlRs, async);
    }

    public static String getFiskalPingUrlRs() {
        return ConfigController.getString("fiscal_ping_url_rs");
    }

    public static void setFiskalPingUrlRs(String fiskalPingUrlRs, boolean async) {
        ConfigController.setString("fiscal_ping_url_rs", fiskalPingUrlRs, async);
    }

    public static String getFiskalPacRs() {
        return ConfigController.getString("fiscal_pac_rs");
    }

    public static void setFiskalPacRs(String fiskalPacRs, boolean async) {
        ConfigController.setString("fiscal_pac_rs", fiskalPacRs, async);
    }

    /**
     * Named getFiscalTimeout but stored under "fiskal_timeout", the same key setFiskalTimeout
     * writes. The default passed is 10.
     */
    public static int getFiscalTimeout() {
        return ConfigController.getInt("fiskal_timeout", 10);
    }

    public static void setFiskalTimeout(int fiskalTimeout, boolean async) {
        ConfigController.setInt("fiskal_timeout", fiskalTimeout, async);
    }

    public static Date getServerTime() {
        return ConfigController.getDate("server_time");
    }

    public static void setServerTime(Date serverTime) {
        ConfigController.setDate("server_time", serverTime, true);
    }

    public static Date getLastTaxRateSyncRs() {
        return ConfigController.getDate("last_tax_rate_sync_rs");
    }

    public static void setLastTaxRateSyncRs(Date lastTaxRateSyncRs, boolean async) {
        ConfigController.setDate("last_tax_rate_sync_rs", lastTaxRateSyncRs, async);
    }

    public static Date getFiskalBackgroundAutoTime() {
        return ConfigController.getDate("fiskal_background_auto_time");
    }

    public static void setFiskalBackgroundAutoTime(Date fiskalBackgroundAutoTime, boolean async) {
        ConfigController.setDate("fiskal_background_auto_time", fiskalBackgroundAutoTime, async);
    }

    public static boolean isVatNotificationSwitch() {
        return ConfigController.getFlag("vat_notification_switch");
    }

    public static void setVatNotificationSwitch(boolean vatNotificationSwitch, boolean async) {
        ConfigController.setBoolean("vat_notification_switch", vatNotificationSwitch, async);
    }

    /**
     * Uses a plain comparison, so a null country gives false rather than an exception.
     */
    public static boolean isKosovo() {
        return AppSettings.getCountry() == Country.KOSOVO;
    }

    /**
     * The null check must come first, because a switch on a null enum throws NullPointerException.
     * Only CROATIA returns true; the other listed cases, and any country not listed, end at false.
     */
    public static boolean isCroatia() {
        if (getCountry() == null) {
            return false;
        }
        switch (getCountry()) {
            case CROATIA:
                return true;
            case SERBIA:
                return false;
            case KOSOVO:
                return false;
            case SLOVENIA:
                return false;
            case MONTENEGRO:
                return false;
        }
        return false;
    }

    /**
     * Defaults to true, so software scanning is on until switched off; composed scanning below
     * defaults to false.
     */
    public static boolean isSoftwareBarcodeScan() {
        return ConfigController.getFlagOrDefault("is_software_barcode_scan", true);
    }

    public static void setSoftwareBarcodeScan(boolean softwareBarcodeScan, boolean async) {
        ConfigController.setBoolean("is_software_barcode_scan", softwareBarcodeScan, async);
    }

    public static boolean isComposedBarcodeScan() {
        return ConfigController.getFlagOrDefault("is_composed_barcode_scan", false);
    }

    public static void setComposedBarCodeScan(boolean composedBarcodeScan, boolean async) {
        ConfigController.setBoolean("is_composed_barcode_scan", composedBarcodeScan, async);
    }

    /**
     * A free-form string stored and returned as given; this class does not parse it.
     */
    public static String getComposedBarCodeSettings() {
        return ConfigController.getString("composed_bar_code_settings");
    }

    public static void setComposedBarCodeSettings(String composedBarcodeSettings, boolean async) {
        ConfigController.setString("composed_bar_code_settings", composedBarcodeSettings, async);
    }

    /**
     * Shown only for Croatia or Montenegro when fiscalization is required, and then the stored
     * flag, defaulting to true, decides. Everywhere else the result is false whatever
     * setParagonVisible stored. The country test runs first, so a null country returns false
     * without reaching the throwing switch.
     */
    public static boolean isParagonVisible() {
        if ((getCountry() == Country.CROATIA || getCountry() == Country.MONTENEGRO) && isFiscalizationRequired()) {
            return ConfigController.getFlagOrDefault("is_paragon_visible", true);
        } else {
            return false;
        }
    }

    public static void setParagonVisible(boolean paragonVisible, boolean async) {
        ConfigController.setBoolean("is_paragon_visible", paragonVisible, async);
    }

    /**
     * Shown only for Slovenia with a valid license, and then the stored flag decides, defaulting
     * to true. The country test comes first, so a null country gives false without reaching the
     * license switch.
     */
    public static boolean isVkrVisible() {
        if (getCountry() == Country.SLOVENIA && isLicenseValidForCountry()) {
            return ConfigController.getFlagOrDefault("is_vkr_visible", true);
        } else {
            return false;
        }
    }


    public static void setVkrVisible(boolean vkrVisible, boolean async) {
        ConfigController.setBoolean("is_vkr_visible", vkrVisible, async);
    }

    /**
     * These valu_ keys hold strings stored and returned as given, password values included, with
     * no default and no validation here.
     */
    public static String getValuClientCertPath() {
        return ConfigController.getString("valu_client_cert_path");
    }

    public static void setValuClientCertPath(String valuClientCertPath, boolean async) {
        ConfigController.setString("valu_client_cert_path", valuClientCertPath, async);
    }

    public static String getValuInitialPass() {
        return ConfigController.getString("valu_initial_pass");
    }

    public static void setValuInitialPass(String valuInitialPass, boolean async) {
        ConfigController.setString("valu_initial_pass", valuInitialPass, async);
    }

    public static String getValuTid() {
        return ConfigController.getString("valu_tid");
    }

    public static void setValuTid(String valuTid, boolean async) {
        ConfigController.setString("valu_tid", valuTid, async);
    }

    public static String getValuPaymentType() {
        return ConfigController.getString("valu_payment_type");
    }

    public static void setValuPaymentType(String valuPaymentType, boolean async) {
        ConfigController.setString("valu_payment_type", valuPaymentType, async);
    }

    public static String getValuPass() {
        return ConfigController.getString("valu_pass");
    }

    public static void setValuPass(String valuPass, boolean async) {
        ConfigController.setString("valu_pass", valuPass, async);
    }

    public static String getVetInsurancePaymentType() {
        return ConfigController.getString("vet_insurance_payment_type");
    }

    public static void setVetInsurancePaymentType(String vetInsurancePaymentType, boolean async) {
        ConfigController.setString("vet_insurance_payment_type", vetInsurancePaymentType, async);
    }

    public static boolean isVetInsuranceUse() {
        return ConfigController.getFlag("vet_insurance_use");
    }

    public static void setVetInsuranceUse(boolean vetInsuranceUse, boolean async) {
        ConfigController.setBoolean("vet_insurance_use", vetInsuranceUse, async);
    }

    /**
     * The PIN flags for login and bill closing use camel-case keys, unlike most keys here; each
     * getter and setter pair shares its key.
     */
    public static boolean isPinLogin() {
        return ConfigController.getFlag("pinLogin");
    }

    public static void setPinLogin(boolean pinLogin, boolean async) {
        ConfigController.setBoolean("pinLogin", pinLogin, async);
    }

    public static boolean isPinBillClose() {
        return ConfigController.getFlag("pinBillClose");
    }

    public static void setPinBillClose(boolean pinBillClose, boolean async) {
        ConfigController.setBoolean("pinBillClose", pinBillClose, async);
    }

    /**
     * The same condition that sends Kosovo to PANTHEON_RS in getMathematicsType.
     */
    public static boolean isKosovoNonB2b() {
        return AppSettings.getCountry() == Country.KOSOVO && !AppSettings.isFiskalB2bOverride();
    }

    public static boolean isFiskalOverProxy() {
        return ConfigController.getFlag("fiskal_over_proxy");
    }

    /**
     * The terminal port is stored and returned as a String, unlike the printer port, which is a
     * Long.
     */
    public static String getPosTerminalIp() {
        return ConfigController.getString("pos_terminal_ip");
    }

    public static void setPosTerminalIp(String posTerminalIp, boolean async) {
        ConfigController.setString("pos_terminal_ip", posTerminalIp, async);
    }

    public static String getPosTerminalPort() {
        return ConfigController.getString("pos_terminal_port");
    }

    public static void setPosTerminalPort(String posTerminalPort, boolean async) {
        ConfigController.setString("pos_terminal_port", posTerminalPort, async);
    }

    /**
     * Backup periods for mobile data and Wi-Fi are independent boxed Longs, and their setters
     * always write with async true.
     */
    public static Long getPeriodForAutoBackupMd() {
        return ConfigController.getLong("period_for_auto_backup_md");
    }

    public static void setPeriodForAutoBackupMd(Long periodForAutoBackupMs) {
        ConfigController.setLong("period_for_auto_backup_md", periodForAutoBackupMs, true);
    }

    public static Long getPeriodForAutoBackupWiFi() {
        return ConfigController.getLong("period_for_auto_backup_wi_fi");
    }

    public static void setPeriodForAutoBackupWiFi(Long periodForAutoBackupMs) {
        ConfigController.setLong("period_for_auto_backup_wi_fi", periodForAutoBackupMs, true);
    }

    /**
     * Read-only here; 100 is the default passed when nothing is stored.
     */
    public static int getMaxSessionDuration() {
        return ConfigController.getInt("max_session_duration", 100);
    }

    public static boolean isUseTables() {
        return ConfigController.getFlagOrDefault("use_tables", false);
    }

    public static void setUseTables(boolean useTables, boolean async) {
        ConfigController.setBoolean("use_tables", useTables, async);
    }

    public static String getLastSelectedCategoryUid() {
        return ConfigController.getString("last_selected_category_uid");
    }

    public static void setLastSelectedCategoryUid(String lastSelectedCategoryUid, boolean async) {
        ConfigController.setString("last_selected_category_uid", lastSelectedCategoryUid, async);
    }

    /**
     * Read-only here, defaulting to false.
     */
    public static boolean isCommissionSales() {
        return ConfigController.getFlagOrDefault("commission_sales", false);
    }

    public static ScaleModel getScaleModel() {
        return ScaleModel.fromCode(ConfigController.getString("scale_model"));
    }

    public static void setScaleModel(ScaleModel scaleModel, boolean async) {
        ConfigController.setString("scale_model", scaleModel == null ? null : scaleModel.getCode(), async);
    }

    public static String getScaleAddress() {
        return ConfigController.getString("scale_address");
    }

    public static void setScaleAddress(String scaleAddress, boolean async) {
        ConfigController.setString("scale_address", scaleAddress, async);
    }


    public static String getCompanyAddress() {
        return ConfigController.getString("company_address");
    }

    public static void setCompanyAddress(String companyAddress, boolean async) {
        ConfigController.setString("company_address", companyAddress, async);
    }

    public static String getCompanyEmail() {
        return ConfigController.getString("company_email");
    }

    public static void setCompanyEmail(String companyEmail, boolean async) {
        ConfigController.setString("company_email", companyEmail, async);
    }

    public static String getCompanyCountry() {
        return ConfigController.getString("company_country");
    }

    public static void setCompanyCountry(String companyCountry, boolean async) {
        ConfigController.setString("company_country", companyCountry, async);
    }

    /**
     * Defaults to 2 when nothing is stored.
     */
    public static int getDecimalSetting() {
        return ConfigController.getInt("decimal_setting", 2);
    }

    public static void setDecimalSetting(int decimalSetting, boolean async) {
        ConfigController.setInt("decimal_setting", decimalSetting, async);
    }

    public static String getCompanyBankAccount() {
        return ConfigController.getString("company_bank_account");
    }

    public static void setCompanyBankAccount(String companyBankAccount, boolean async) {
        ConfigController.setString("company_bank_account", companyBankAccount, async);
    }



    /**
     * Defaults to false, and setShowMostFrequent below writes the same key.
     */
    public static boolean isShowMostFrequent() {
        return ConfigController.getFlagOrDefault("show_most_frequent", false);
    }
    public static String getCompanyMb(){
        return ConfigController.getString("company_mb");
    }
    public static void setCompanyMb(String companyMb, boolean async) {
        ConfigController.setString("company_mb", companyMb, async);
    }

    public static void setShowMostFrequent(boolean showMostFrequent, boolean async) {
        ConfigController.setBoolean("show_most_frequent", showMostFrequent, async);
    }

    public static boolean isAutoCashRegClose() {
        return ConfigController.getFlag("auto_cash_reg_close");
    }

    public static void setAutoCashRegClose(boolean autoCashRegClose, boolean async) {
        ConfigController.setBoolean("auto_cash_reg_close", autoCashRegClose, async);
    }

    /**
     * Stored row ids of the company unit, POS device and ENU device (null when none was saved), for
     * callers that load their own entity class of these tables.
     */
    public static Long getCompanyUnitId() {
        return ConfigController.getLong("company_unit_id");
    }

    public static Long getPosDeviceId() {
        return ConfigController.getLong("pos_device_id");
    }

    public static Long getEnuDeviceId() {
        return ConfigController.getLong("enu_device_id");
    }

    /**
     * Uses the same lookup pattern as getCompanyUnit, on the "pos_device_id" key that
     * getPosDeviceId also reads.
     */
    public static PosDevice getPosDevice() {
        Long defPosDev = ConfigController.getLong("pos_device_id");
        if (defPosDev != null) {
            return PosDevice.findById(defPosDev);
        } else {
            return null;
        }
    }

    /**
     * posDevice must be non-null, because rowId is read from it directly.
     */
    public static void setPosDevice(PosDevice posDevice, boolean async) {
        ConfigController.setLong("pos_device_id", posDevice.rowId, async);
    }

    public static boolean isForcePaymentType() {
        return ConfigController.getFlagOrDefault("force_payment_type", false);
    }

    /**
     * A null stored value means no selection was ever saved, and every payment type from findAll
     * is returned. Otherwise the stored uids are resolved one by one, and uids that no longer
     * resolve are dropped. Example: "a,b," splits to ["a","b"], because String.split discards
     * trailing empty strings.
     */
    public static ArrayList<PaymentType> getActivePaymentTypes() {
        ArrayList<PaymentType> activePaymentTypes = new ArrayList<PaymentType>();
        String s = ConfigController.getString("active_payment_types");
        if (s == null) {
            return PaymentType.findAll();
        }
        // The regex "\\," matches a literal comma; escaping it changes nothing for split.
        String[] split = s.split("\\,");
        for (String uid : split) {
            // A fresh PaymentType is created only to call get on it; a null result skips that uid.
            PaymentType activePaymentType = new PaymentType().get(uid);
            if (activePaymentType != null) {
                activePaymentTypes.add(activePaymentType);
            }
        }
        return activePaymentTypes;
    }

    /**
     * Each uid is followed by a comma, so types a and b are stored as "a,b,". An empty list stores
     * "" rather than null. getActivePaymentTypes treats that as a saved selection, not as all
     * types, and looks up the single empty uid that "".split yields. activePaymentTypes must be
     * non-null.
     */
    public static void setActivePaymentTypes(List<PaymentType> activePaymentTypes, boolean async) {
        String uids = "";
        for (PaymentType activePaymentType : activePaymentTypes) {
            uids = uids + activePaymentType.paymentTypeUid + ",";
        }
        ConfigController.setString("active_payment_types", uids, async);

    }

    /**
     * Uses the same lookup pattern for the ENU device. setEnuDevice needs a non-null device for
     * the same reason as setPosDevice.
     */
    public static PosDeviceEnu getEnuDevice() {
        Long defPosDev = ConfigController.getLong("enu_device_id");
        if (defPosDev != null) {
            return PosDeviceEnu.findById(defPosDev);
        } else {
            return null;
        }
    }

    public static void setEnuDevice(PosDeviceEnu posDeviceEnu, boolean async) {
        ConfigController.setLong("enu_device_id", posDeviceEnu.rowId, async);
    }

    public static String getLicenseSerialNumber() {
        return ConfigController.getString("license_serial_number");
    }

    public static void setLicenseSerialNumber(String licenseSerialNumber, boolean async) {
        ConfigController.setString("license_serial_number", licenseSerialNumber, async);
    }

    /**
     * Defaults to true, so the storno note is on until switched off.
     */
    public static boolean isStornoNote() {
        return ConfigController.getFlagOrDefault("storno_note", true);
    }

    public static void setStornoNote(boolean stornoNote, boolean async) {
        ConfigController.setBoolean("storno_note", stornoNote, async);
    }

    public static boolean isUseUniqueOib() {
        return ConfigController.getFlagOrDefault("use_unique_oib", false);
    }

    public static void setUseUniqueOib(boolean useUniqueOib, boolean async) {
        ConfigController.setBoolean("use_unique_oib", useUniqueOib, async);
    }

    public static boolean isWarehouseIndicateLow() {
        return ConfigController.getFlag("warehouse_indicate_low");
    }

    public static void setWarehouseIndicateLow(boolean warehouseIndicateLow, boolean async) {
        ConfigController.setBoolean("warehouse_indicate_low", warehouseIndicateLow, async);
    }

    public static boolean isWarehouseBlockNegative() {
        return ConfigController.getFlag("warehouse_block_negative");
    }

    public static void setWarehouseBlockNegative(boolean warehouseBlockNegative, boolean async) {
        ConfigController.setBoolean("warehouse_block_negative", warehouseBlockNegative, async);
    }

    public static String getLicenseJson() {
        return ConfigController.getString("license_json");
    }

    public static void setLicenseJson(String licenseJson, boolean async) {
        ConfigController.setString("license_json", licenseJson, async);
    }

    /**
     * Defaults to true, so consolidation is on until switched off.
     */
    public static boolean isConsolidatePosition() {
        return ConfigController.getFlagOrDefault("consolidate_position", true);
    }

    public static void setConsolidatePosition(boolean consolidatePosition, boolean async) {
        ConfigController.setBoolean("consolidate_position", consolidatePosition, async);
    }

    public static String getNextGeneration() {
        return ConfigController.getString("next_generation");
    }

    public static void setNextGeneration(String nextGeneration, boolean async) {
        ConfigController.setString("next_generation", nextGeneration, async);
    }

    /**
     * Read-only here; 0.03 is the default passed when nothing is stored.
     */
    public static double getRecalculationTolerance() {
        return ConfigController.getDouble("recalculation_tolerance", 0.03);
    }

    public static boolean isAllowZeroPrice() {
        return ConfigController.getFlagOrDefault("allowZeroPrice", false);
    }

    public static void setAllowZeroPrice(boolean allowZeroPrice, boolean async) {
        ConfigController.setBoolean("allowZeroPrice", allowZeroPrice, async);
    }

    public static boolean isAllowNegativeQty() {
        return ConfigController.getFlag("allowNegativeQty");
    }

    public static void setAllowNegativeQty(boolean allowNegativeQty, boolean async) {
        ConfigController.setBoolean("allowNegativeQty", allowNegativeQty, async);
    }

    /**
     * Defaults to 0 when nothing is stored.
     */
    public static int getPinLoginRetries() {
        return ConfigController.getInt("pin_login_retries", 0);
    }

    public static void setPinLoginRetries(int pinLoginRetries, boolean async) {
        ConfigController.setInt("pin_login_retries", pinLoginRetries, async);
    }

    public static boolean isInputPriceWithoutTax() {
        return ConfigController.getFlagOrDefault("input_price_without_tax", false);
    }

    public static void setInputPriceWithoutTax(boolean inputPriceWithoutTax, boolean async) {
        ConfigController.setBoolean("input_price_without_tax", inputPriceWithoutTax, async);
    }

    public static String getNextLicenseGeneration() {
        return ConfigController.getString("next_license_generation");
    }

    /**
     * Falls back to the calendar year at the time of the call, so with nothing stored the result
     * changes when the year turns.
     */
    public static int getBusinessYear() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        return ConfigController.getInt("business_year", currentYear);
    }

    public static void setBusinessYear(int businessYear, boolean async) {
        ConfigController.setInt("business_year", businessYear, async);
    }

    /**
     * A year after the current calendar year is rejected before any lookup. Otherwise the year is
     * valid only when NumberCounter reports counters for it, and a BillingException counts as
     * invalid instead of propagating. Example: the current year plus one returns false at once.
     */
    public static boolean isYearValid(int year) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (year > currentYear) {
            return false;
        }
        try {
            return NumberCounter.hasCounters(year);
        } catch (BillingException e) {
            return false;
        }
    }

    public static void setLastSyncText(String lastSyncText, boolean async) {
        ConfigController.setString("last_sync_text", lastSyncText, async);
    }

    public static String getLastSyncText() {
        return ConfigController.getString("last_sync_text");
    }

    /**
     * Returns a boxed Boolean built from getFlag, unlike the other flag getters here, which return
     * boolean.
     */
    public static Boolean isPrintNonFiscalText() {
        return ConfigController.getFlag("print_non_fiscal_text");
    }

    public static void setPrintNonFiscalText(boolean printNonFiscalText, boolean async) {
        ConfigController.setBoolean("print_non_fiscal_text", printNonFiscalText, async);
    }

    public static String getNonFiscalText() {
        return ConfigController.getString("non_fiscal_text");
    }

    public static void setNonFiscalText(String nonFiscalText, boolean async) {
        ConfigController.setString("non_fiscal_text", nonFiscalText, async);
    }

    /**
     * Only RC and DEMO licenses can enable internal documents. The default passed for an unset key
     * depends on the license: true for DEMO, false for RC. Example: an RC license with nothing
     * stored gives false, and a DEMO license with nothing stored gives true. Any other license
     * type gives false without reading the setting.
     */
    public static boolean isInternalDocumentEnabled() {
        return (LicenseManager.getLicenseType() == LicenseType.RC || LicenseManager.getLicenseType() == LicenseType.DEMO) && ConfigController.getFlagOrDefault("internal_document_enabled", LicenseManager.getLicenseType() == LicenseType.DEMO);
    }

    public static void setInternalDocumentEnabled(boolean internalDocumentEnabled, boolean async) {
        ConfigController.setBoolean("internal_document_enabled", internalDocumentEnabled, async);
    }

    /**
     * The cloud, email and USB backup timestamps are separate keys, and each setter always writes
     * with async true.
     */
    public static void setCloudBackupTimestamp(Date cloudBackupTimestamp) {
        ConfigController.setDate("cloud_backup_timestamp", cloudBackupTimestamp, true);
    }

    public static Date getCloudBackupTimestamp() {
        return ConfigController.getDate("cloud_backup_timestamp");
    }

    public static void setEmailBackupTimestamp(Date emailBackupTimestamp) {
        ConfigController.setDate("email_backup_timestamp", emailBackupTimestamp, true);
    }

    public static Date getEmailBackupTimestamp() {
        return ConfigController.getDate("email_backup_timestamp");
    }

    public static void setUsbBackupTimestamp(Date usbBackupTimestamp) {
        ConfigController.setDate("usb_backup_timestamp", usbBackupTimestamp, true);
    }

    public static Date getUsbBackupTimestamp() {
        return ConfigController.getDate("usb_backup_timestamp");
    }
    /**
     * The moneta_ keys hold login JSON, password, PIN and payment type as plain strings, stored
     * and returned as given with no default.
     */
    public static String getMonetaLoginJson() {
        return ConfigController.getString("moneta_login_json");
    }
    public static void setMonetaLoginJson(String json, boolean async) {
        ConfigController.setString("moneta_login_json", json, async);
    }
    public static String getMonetaPass(){
        return  ConfigController.getString("moneta_pass");
    }
    /**
     * The terminal use flag is separate from the terminal address and port, which are kept under
     * pos_terminal_ip and pos_terminal_port.
     */
    public static boolean isPosTerminalUse(){
        return ConfigController.getFlag("pos_terminal_use");
    }
public static void setMonetaPass(String pass,boolean async){
    ConfigController.setString("moneta_pass", pass, async);
}
    public static void setPosTerminalUse(boolean use,boolean async){
        ConfigController.setBoolean("pos_terminal_use", use, async);
    }
    public static String getMonetaPin(){
        return ConfigController.getString("moneta_pin");
    }
public static void setMonetaPin(String pin,boolean async){
    ConfigController.setString("moneta_pin", pin, async);
}
    public static String getMonetaPaymentType(){
        return ConfigController.getString("moneta_payment_type");
    }
public static void setMonetaPaymentType(String paymentType,boolean async){
    ConfigController.setString("moneta_payment_type", paymentType, async);
}
    /**
     * The pay_wiser_ keys are plain strings stored and returned as given, with no default passed.
     */
    public static String getPayWiserUserName(){
        return ConfigController.getString("pay_wiser_user_name");}
public static String getPayWiserPassword(){
    return ConfigController.getString("pay_wiser_password");}
public static String getPayWiserApiKey(){   return ConfigController.getString("pay_wiser_api_key");}
    public static void setPayWiserUserName(String userName, boolean async){
        ConfigController.setString("pay_wiser_user_name", userName, async);
    }
    public static void setPayWiserPassword(String password, boolean async){
        ConfigController.setString("pay_wiser_password", password, async);
    }
    public static void setPayWiserApiKey(String apiKey, boolean async){
        ConfigController.setString("pay_wiser_api_key", apiKey, async);
    }
    public static void setPayWiserPaymentType(String paymentType, boolean async){
        ConfigController.setString("pay_wiser_payment_type", paymentType, async);
    }

    public static String getPayWiserReferenceID() {
        return ConfigController.getString("pay_wiser_reference_id");
    }

    /**
     * Highest cash amount that may stay in the register after a deposit. Nothing stored means no
     * limit.
     */
    public static double getMaxDeposit() {
        return ConfigController.getDouble("max_deposit", Double.MAX_VALUE);
    }

    public static String getPayWiserPaymentType() {
        return ConfigController.getString("pay_wiser_payment_type");
    }

    public static void setCompanyVatCheckTime(long time, boolean async) {
        ConfigController.setLong("company_vat_check_time", time, async);
    }

    /**
     * Defaults to false. When on, it sends Kosovo to PANTHEON_B2B in getMathematicsType, and it
     * lifts the fiscalization requirement for both Serbia and Kosovo.
     */
    public static boolean isFiskalB2bOverride() {
        return ConfigController.getFlagOrDefault("fiskal_b2b_override", false);
    }

    public static void setFiskalB2bOverride(boolean fiskalB2bOverride, boolean async) {
        ConfigController.setBoolean("fiskal_b2b_override", fiskalB2bOverride, async);
    }

    public static String getFiskalAlternateVat() {
        return ConfigController.getString("fiskal_alternate_vat");
    }

    public static void setFiskalAlternateVat(String fiskalAlternateVat, boolean async) {
        ConfigController.setString("fiskal_alternate_vat", fiskalAlternateVat, async);
    }

    /**
     * Read-only here, defaulting to false.
     */
    public static boolean isFiskalLpfr() {
        return ConfigController.getFlagOrDefault("fiscal_lpfr", false);
    }

    /**
     * The custom backup period types for Wi-Fi and mobile data are enum codes under separate keys.
     * The mobile data setter writes the mobile data key, whatever its parameter is called.
     */
    public static CustomTimeAutoBackup getTypeCustomPeriodAutoBackupWiFi() {
        return CustomTimeAutoBackup.fromCode(ConfigController.getString("type_custom_period_auto_backup_wi_fi"));
    }

    public static void setTypeCustomPeriodAutoBackupWiFi(CustomTimeAutoBackup typeCustomPeriodAutoBackupWiFi, boolean async) {
        ConfigController.setString("type_custom_period_auto_backup_wi_fi", typeCustomPeriodAutoBackupWiFi == null ? null : typeCustomPeriodAutoBackupWiFi.getCode(), async);
    }

    public static CustomTimeAutoBackup getTypeCustomPeriodAutoBackupMobileData() {
        return CustomTimeAutoBackup.fromCode(ConfigController.getString("type_custom_period_auto_backup_mobile_data"));
    }

    public static void setTypeCustomPeriodAutoBackupMobileData(CustomTimeAutoBackup typeCustomPeriodAutoBackupWiFi, boolean async) {
        ConfigController.setString("type_custom_period_auto_backup_mobile_data", typeCustomPeriodAutoBackupWiFi == null ? null : typeCustomPeriodAutoBackupWiFi.getCode(), async);
    }

    public static boolean isUseCustomFiskalUrl() {
        return ConfigController.getFlag("use_custom_fiskal_url");
    }

    public static void setUseCustomFiskalUrl(boolean useCustomFiskalUrl, boolean async) {
        ConfigController.setBoolean("use_custom_fiskal_url", useCustomFiskalUrl, async);
    }

    /**
     * Builds a new HelpProductionFactory for the current session user on every call. Nothing is
     * cached, so the next call picks up a change of user.
     */
    public static HelpFactory getFiscalService() {
        return new HelpProductionFactory(SessionManager.getCurrentUser());
    }

    /**
     * A plain string stored as given; the getter passes no default.
     */
    public static String getPreferredPaymentType() {
        return ConfigController.getString("preferred_payment_type");
    }

    public static void setPreferredPaymentType(String preferredPaymentType, boolean async) {
        ConfigController.setString("preferred_payment_type", preferredPaymentType, async);
    }

}
