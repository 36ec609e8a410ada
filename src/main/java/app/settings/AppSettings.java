/*
 * Static accessors for a point-of-sale app's settings: company data, printers, scales, card
 * terminals, payment types, fiscalization and backup timestamps. Almost every getter and setter
 * pair maps one fixed string key onto ConfigController and passes along the caller's
 * commitToServer flag. Enums are stored as their codes and entities as their numeric ids, and are
 * turned back into values through fromCode or a find method on read. The country is the exception:
 * it lives in the app preferences under "country" and feeds resolveBaseUrl, getMathematicsType and
 * the fiscalization checks. Nothing is cached, so each call rereads the stores and sees the latest
 * writes.
 */
package app.settings;

import eu.ralsaren.pantheonra.enums.PrinterType;
import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.mode.LicenseType;

import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.view.support.HelpProductionFactory;
import app.mode.SessionManager;
import app.entity.CompanyUnit;
import app.entity.PaymentType;
import app.entity.PosDeviceEnuEntity;
import app.entity.PosDeviceEntity;
import app.enums.Country;
import app.enums.DocumentMode;
import app.enums.Edition;
import app.enums.LabelModel;
import app.enums.OperatorSettings;
import app.enums.PrinterPaperFormat;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import app.enums.R1R2Option;
import app.enums.ViewMode;
import app.util.FormatUtil;
import app.mode.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds no instance state and has only static members; the one static field is a fixed instant, so
 * every caller shares whatever the underlying stores hold at the time of the call.
 */
public class AppSettings {

    /**
     * Fixed instant in milliseconds since the epoch. Only isFiscalWithinDeadline compares it with
     * the current time, and only for Croatia, so that result flips from true to false for good
     * once the clock passes it.
     */
    private static final Date CROATIA_DEADLINE = new Date(1498860000582L);

    static {
        // The computed time is not used
        Calendar deadline = Calendar.getInstance();
        deadline.set(2016, Calendar.JANUARY, 2, 0, 0, 0);
        deadline.getTime();
    }

    /**
     * Writes the code straight into the app preferences rather than through ConfigController.
     * apply() updates the in-memory preferences at once and persists in the background, so a
     * getCountry call right after sees the new value. country must not be null, since getCode() is
     * called on it.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setCountry(Country country, boolean commitToServer) {
        PantheonRAApplication.getPreferences().edit().putString("country", country.getCode()).apply();
    }

    /**
     * Returns null when nothing is stored; otherwise the stored code goes through
     * Country.fromCode. Every country-dependent method in this class calls this again, rereading
     * the preferences each time rather than holding a value.
     */
    public static Country getCountry() {
        String country = PantheonRAApplication.getPreferences().getString("country", null);
        if (country == null) {
            return null;
        }
        // Only the two lowercase values "hr" and "sl" are rewritten, to "HR" and "SI", before
        // lookup. Any other stored string, including other lowercase codes, reaches fromCode
        // unchanged.
        if ("hr".equals(country)) {
            country = "HR";
        } else if ("sl".equals(country)) {
            country = "SI";
        }
        return Country.fromCode(country);
    }

    /**
     * Serves as the fallback host when no server override is stored, when no country is stored, or
     * when the country is Slovenia or has no case of its own. It changes host only when
     * OperatorSettings.defaultOperator is the one operator constant tested here.
     */
    private static String getDefaultBaseUrl() {
        if (OperatorSettings.Operator.TELEKOM_A1 == OperatorSettings.defaultOperator) {
            return "https://pos.operator.example";
        }
        return "https://www.pos-cloud.example";
    }

    /**
     * Joins the resolved base, "/api/" and the type, so a type of "items" on base B gives
     * "B/api/items". The type is appended as given, with no encoding and no slash handling.
     */
    public static String buildApiUrl(String type) {
        return resolveBaseUrl() + "/api/" + type;
    }

    /**
     * Puts getApiVersion between "/api/" and the type, so "items" on base B gives
     * "B/api/1.1/items".
     */
    public static String buildVersionedApiUrl(String type) {
        return resolveBaseUrl() + "/api/" + getApiVersion() + "/" + type;
    }

    /**
     * Fixed version segment; changing it moves every URL built by buildVersionedApiUrl at once.
     */
    public static String getApiVersion() {
        return "1.1";
    }

    /**
     * Builds a download path under "/dl/" from a fixed file prefix, the tenant id and ".apk";
     * tenant 42 ends the URL with "_42.apk". The id is written in decimal with no padding.
     */
    public static String getApkDownloadUrl(int tanantId) {
        return resolveBaseUrl() + "/dl/PantheonRAPlay_" + tanantId + ".apk";
    }

    /**
     * Picks the base in three steps. A non-empty "server_url" preference wins outright; otherwise
     * a missing country falls back to getDefaultBaseUrl; otherwise the country switch picks a
     * host. The override loses its trailing slash so that the "/api/" and "/dl/" suffixes added by
     * the builders do not produce a double slash.
     */
    private static String resolveBaseUrl() {
        // Same "server_url" preference as app.config.AppSettings: when set it replaces the
        // per-country cloud address.
        String serverUrl = PantheonRAApplication.getPreferences().getString("server_url", null);
        if (!TextUtils.isEmpty(serverUrl)) {
            // Drops exactly one trailing slash, so "host/" becomes "host" but "host//" only
            // becomes "host/". TextUtils.isEmpty above has already ruled out null and "".
            return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        }
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (AppSettings.getCountry() == null) {
            return getDefaultBaseUrl();
        }
        String friendlyBaseUrl;
        // getCountry is read a second time here. Croatia, Montenegro, Kosovo and Serbia get fixed
        // hosts, while Slovenia and any country without its own case share getDefaultBaseUrl.
        switch (AppSettings.getCountry()) {
            case CROATIA:
                friendlyBaseUrl = "https://hr.pos-cloud.example";
                break;
            case SLOVENIA:
                friendlyBaseUrl = getDefaultBaseUrl();
                break;
            case MONTENEGRO:
                friendlyBaseUrl = "https://me.pos-cloud.example/api";
                break;
            case KOSOVO:
                friendlyBaseUrl = "https://ks.pos-cloud.example";
                break;
            case SERBIA:
                friendlyBaseUrl = "https://www.pos-cloud.example";
                break;
            default:
                friendlyBaseUrl = getDefaultBaseUrl();
                break;
        }
        return friendlyBaseUrl;
    }

    /**
     * Returns an 11-digit value for Croatia and an 8-digit value for every other country and when
     * no country is stored. The null check comes first so the switch never sees null.
     */
    public static String getVendorTaxNumber() {
        if (AppSettings.getCountry() == null) {
            return "12345678";
        }
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return "12345678901";
            default:
                return "12345678";
        }
    }

    public static boolean isComposedBarcodeScan() {
        return ConfigController.getBooleanOrDefault("is_composed_barcode_scan", false);
    }

    public static void setComposedBarcodeScan(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("is_composed_barcode_scan", value, commitToServer);
    }

    public static boolean isInternalDocumentEnabled() {
        // Needs an RC or DEMO license, after which the stored flag decides, and an unset flag
        // defaults to true only under DEMO. So DEMO with nothing stored gives true, RC with
        // nothing stored gives false, and any other license type gives false whatever is stored.
        // LicenseManager.getLicenseType may be called up to three times.
        return (LicenseManager.getLicenseType() == LicenseType.RC || LicenseManager.getLicenseType() == LicenseType.DEMO) && ConfigController.getBooleanOrDefault("internal_document_enabled", LicenseManager.getLicenseType() == LicenseType.DEMO);
    }

    public static void setInternalDocumentEnabled(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("internal_document_enabled", value, commitToServer);
    }

    public static boolean isSoftwareBarcodeScan() {
        // Unlike the composed-scan flag, this one reads as true when nothing is stored.
        return ConfigController.getBooleanOrDefault("is_software_barcode_scan", true);
    }

    public static void setSoftwareBarcodeScan(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("is_software_barcode_scan", value, commitToServer);
    }

    public static void setLicenseJson(String licenseJson, boolean commitToServer) {
        // Kept as one opaque string; nothing in this class parses or validates it.
        ConfigController.put("license_json", licenseJson, commitToServer);
    }

    public static String getLicenseJson() {
        return ConfigController.getString("license_json");
    }

    public static void setLicenseSerialNumber(String licenseSerialNumber, boolean commitToServer) {
        ConfigController.put("license_serial_number", licenseSerialNumber, commitToServer);
    }

    public static String getLicenseSerialNumber() {
        return ConfigController.getString("license_serial_number");
    }

    public static void setUseTables(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("use_tables", value, commitToServer);
    }

    public static boolean isUseTables() {
        return ConfigController.getBooleanOrDefault("use_tables", false);
    }

    public static void setConsolidatePosition(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("consolidate_position", value, commitToServer);
    }

    public static boolean isConsolidatePosition() {
        // Reads as true when unset, so consolidation is on by default.
        return ConfigController.getBooleanOrDefault("consolidate_position", true);
    }

    public static void setUseUniqueOib(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("use_unique_oib", value, commitToServer);
    }

    public static boolean isUseUniqueOib() {
        return ConfigController.getBooleanOrDefault("use_unique_oib", false);
    }

    public static void setComposedBarCodeSettings(String bascodeSettings, boolean commitToServer) {
        ConfigController.put("composed_bar_code_settings", bascodeSettings, commitToServer);
    }

    public static String getComposedBarCodeSettings() {
        return ConfigController.getString("composed_bar_code_settings");
    }

    /**
     * Always passes true for commitToServer rather than letting the caller choose. The three
     * backup-timestamp setters below do the same, while the other date setters take the flag as a
     * parameter.
     */
    public static void setServerTime(Date serverTime) {
        ConfigController.putDate("server_time", serverTime, true);
    }

    public static Date getServerTime() {
        return ConfigController.getDate("server_time");
    }

    public static void setLastTaxRateSyncRs(Date lastTaxRateSync, boolean commitToServer) {
        ConfigController.putDate("last_tax_rate_sync_rs", lastTaxRateSync, commitToServer);
    }

    public static Date getLastTaxRateSyncRs() {
        return ConfigController.getDate("last_tax_rate_sync_rs");
    }

    public static void setCloudBackupTimestamp(Date cloudBackupTimestamp) {
        ConfigController.putDate("cloud_backup_timestamp", cloudBackupTimestamp, true);
    }

    public static Date getCloudBackupTimestamp() {
        return ConfigController.getDate("cloud_backup_timestamp");
    }

    public static void setEmailBackupTimestamp(Date emailBackupTimestamp) {
        ConfigController.putDate("email_backup_timestamp", emailBackupTimestamp, true);
    }

    public static Date getEmailBackupTimestamp() {
        return ConfigController.getDate("email_backup_timestamp");
    }

    public static void setUsbBackupTimestamp(Date usbBackupTimestamp) {
        ConfigController.putDate("usb_backup_timestamp", usbBackupTimestamp, true);
    }

    public static Date getUsbBackupTimestamp() {
        return ConfigController.getDate("usb_backup_timestamp");
    }

    public static void setAutoCashRegClose(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("auto_cash_reg_close", value, commitToServer);
    }

    public static boolean isAutoCashRegClose() {
        return ConfigController.getBoolean("auto_cash_reg_close");
    }

    /**
     * Turns the stored comma list back into entities, keeping the stored order. If the key was
     * never written the result is every type from PaymentType.listAll; an empty stored value does
     * not fall back to that list.
     */
    public static ArrayList<PaymentType> getActivePaymentTypes() {
        ArrayList<PaymentType> result = new ArrayList<>();
        String value = ConfigController.getString("active_payment_types");
        // Only null triggers the full list. The empty string that setActivePaymentTypes stores for
        // an empty list continues to the split.
        if(value == null) {
            return PaymentType.listAll();
        }
        // The escaped comma matches a literal comma. String.split drops trailing empty strings, so
        // the stored "a,b," yields ["a", "b"], while "" yields a single empty token.
        String[] listOfUids = value.split("\\,");
        PaymentType paymentType;
        for(String uid : listOfUids) {
            // Each uid is looked up through a fresh PaymentType instance. A uid that findByUid
            // does not resolve is skipped, so the result can be shorter than the stored list.
            paymentType = new PaymentType().findByUid(uid);
            if(paymentType != null) {
                result.add(paymentType);
            }
        }
        return result;
    }

    /**
     * Writes each uid followed by a comma, so types a and b become "a,b,". The trailing comma is
     * harmless because the split in getActivePaymentTypes discards it. The list must not be null,
     * and an empty list stores "".
     */
    public static void setActivePaymentTypes(List<PaymentType> activePaymentTypes, boolean commitToServer) {
        String value = "";
        for(PaymentType paymentType : activePaymentTypes) {
            value += paymentType.uid + ",";
        }
        ConfigController.put("active_payment_types", value, commitToServer);
    }

    public static void setPreferredPaymentType(String value, boolean commitToServer) {
        // Stored as a plain string, separately from the list kept by setActivePaymentTypes;
        // nothing here checks that the preferred type is among the active ones.
        ConfigController.put("preferred_payment_type", value, commitToServer);
    }

    public static String getPreferredPaymentType() {
        return ConfigController.getString("preferred_payment_type");
    }

    public static boolean isForcePaymentType() {
        return ConfigController.getBooleanOrDefault("force_payment_type", false);
    }

    public static void setInputPriceWithoutTax(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("input_price_without_tax", value, commitToServer);
    }

    public static boolean isInputPriceWithoutTax() {
        return ConfigController.getBooleanOrDefault("input_price_without_tax", false);
    }

    public static void setDecimalSetting(int value, boolean commitToServer) {
        ConfigController.putInt("decimal_setting", value, commitToServer);
    }

    public static int getDecimalSetting() {
        // Two decimal places when unset.
        return  ConfigController.getInt("decimal_setting", 2);
    }

    public static void setCompanyOib(String value, boolean commitToServer) {
        ConfigController.put("company_oib", value, commitToServer);
    }

    public static String getCompanyOib() {
        return ConfigController.getString("company_oib");
    }

    public static void setCompanyName(String value, boolean commitToServer) {
        ConfigController.put("company_name", value, commitToServer);
    }

    public static String getCompanyName() {
        return ConfigController.getString("company_name");
    }

    public static void setCompanyAddress(String value, boolean commitToServer) {
        ConfigController.put("company_address", value, commitToServer);
    }

    public static String getCompanyAddress() {
        return ConfigController.getString("company_address");
    }

    public static void setCompanyTown(String value, boolean commitToServer) {
        ConfigController.put("company_town", value, commitToServer);
    }

    public static String getCompanyTown() {
        return ConfigController.getString("company_town");
    }

    public static void setCompanyCountry(String value, boolean commitToServer) {
        ConfigController.put("company_country", value, commitToServer);
    }

    public static String getCompanyCountry() {
        return ConfigController.getString("company_country");
    }

    public static void setCompanyMb(String value, boolean commitToServer) {
        ConfigController.put("company_mb", value, commitToServer);
    }

    public static String getCompanyMb() {
        return ConfigController.getString("company_mb");
    }

    public static void setCompanyEmail(String value, boolean commitToServer) {
        ConfigController.put("company_email", value, commitToServer);
    }

    public static String getCompanyEmail() {
        return ConfigController.getString("company_email");
    }

    public static void setCompanyBankAccount(String value, boolean commitToServer) {
        ConfigController.put("company_bank_account", value, commitToServer);
    }

    public static String getCompanyBankAccount() {
        return ConfigController.getString("company_bank_account");
    }

    public static void setCompanyVat(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("company_vat", value, commitToServer);
    }

    public static boolean isCompanyVat() {
        return ConfigController.getBoolean("company_vat");
    }

    public static void setVatNotificationSwitch(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("vat_notification_switch", value, commitToServer);
    }

    public static boolean isVatNotificationSwitch() {
        return ConfigController.getBoolean("vat_notification_switch");
    }

    public static void setCompanyVatCheckTime(long value, boolean commitToServer) {
        ConfigController.putLong("company_vat_check_time", value, commitToServer);
    }

    public static void setCompanyR1r2(R1R2Option companyR1r2, boolean commitToServer) {
        // A null option is stored as null rather than as a code, so getCompanyR1r2 then passes
        // null to R1R2Option.fromCode. The printer, scale and view-mode setters below follow the
        // same pattern.
        ConfigController.put("company_r1r2", companyR1r2 == null ? null : companyR1r2.getCode(), commitToServer);
    }

    public static R1R2Option getCompanyR1r2() {
        return R1R2Option.fromCode(ConfigController.getString("company_r1r2"));
    }

    public static void setNonFiscalText(String value, boolean commitToServer) {
        ConfigController.put("non_fiscal_text", value, commitToServer);
    }

    public static String getNonFiscalText() {
        return ConfigController.getString("non_fiscal_text");
    }

    public static void setPrintNonFiscalText(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("print_non_fiscal_text", value, commitToServer);
    }

    public static Boolean isPrintNonFiscalText() {
        return ConfigController.getBoolean("print_non_fiscal_text");
    }

    public static CompanyUnit getCompanyUnit() {
        Long id = ConfigController.getLong("company_unit_id");
        // The stored id is a nullable Long. With no id the result is null and no lookup is made;
        // otherwise the result of CompanyUnit.findById for that id is returned.
        return id == null ? null : CompanyUnit.findById(id);
    }

    public static void setCompanyUnitId(CompanyUnit companyUnit, boolean commitToServer) {
        // companyUnit must not be null, since its entityId is read before anything is stored;
        // setPosDeviceId and setEnuDeviceId have the same requirement.
        ConfigController.putLong("company_unit_id", companyUnit.entityId, commitToServer);
    }

    public static PosDeviceEntity getPosDevice() {
        Long id = ConfigController.getLong("pos_device_id");
        // Resolves the stored id through findByDeviceId, unlike the findById lookups used for the
        // company unit and the Enu device.
        return id == null ? null : PosDeviceEntity.findByDeviceId(id);
    }

    public static void setPosDeviceId(PosDeviceEntity posDevice, boolean commitToServer) {
        ConfigController.putLong("pos_device_id", posDevice.entityId, commitToServer);
    }

    public static PosDeviceEnuEntity getEnuDevice() {
        Long id = ConfigController.getLong("enu_device_id");
        return id == null ? null : PosDeviceEnuEntity.findById(id);
    }

    public static void setEnuDeviceId(PosDeviceEnuEntity enuDevice, boolean commitToServer) {
        ConfigController.putLong("enu_device_id", enuDevice.entityId, commitToServer);
    }

    public static PrinterType getPrinterType() {
        return PrinterType.fromCode(ConfigController.getString("printer_type"));
    }

    public static void setPrinterType(PrinterType printerType, boolean commitToServer) {
        ConfigController.put("printer_type", printerType == null ? null : printerType.getCode(), commitToServer);
    }

    public static String getPrinterAddress() {
        return ConfigController.getString("printer_address");
    }

    public static void setPrinterAddress(String printerAddress, boolean commitToServer) {
        ConfigController.put("printer_address", printerAddress, commitToServer);
    }

    public static Long getPrinterPort() {
        return ConfigController.getLong("printer_port");
    }

    public static void setPrinterPort(Long printerPort, boolean commitToServer) {
        ConfigController.putLong("printer_port", printerPort, commitToServer);
    }

    public static PrinterPaperFormat getPrinterModel() {
        return PrinterPaperFormat.fromCode(ConfigController.getString("printer_model"));
    }

    public static void setPrinterModel(PrinterPaperFormat printerModel, boolean commitToServer) {
        ConfigController.put("printer_model", printerModel == null ? null : printerModel.getCode(), commitToServer);
    }

    public static void setPrinterDoublePrint(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("printer_double_print", value, commitToServer);
    }

    public static boolean isPrinterDoublePrint() {
        return ConfigController.getBoolean("printer_double_print");
    }

    public static void setPrinterDoublePrintWaitTime(int value, boolean commitToServer) {
        ConfigController.putInt("printer_double_print_wait_time", value, commitToServer);
    }

    public static int getPrinterDoublePrintWaitTime() {
        // Zero when unset; getPrinterFeed and getFiscalPrinterModelId also default to zero.
        return ConfigController.getInt("printer_double_print_wait_time", 0);
    }

    public static void setPrinterInterfaceType(PrinterInterface printerInterfaceType, boolean commitToServer) {
        ConfigController.put("printer_interface_type", printerInterfaceType == null ? null : printerInterfaceType.getCode(), commitToServer);
    }

    public static PrinterInterface getPrinterInterfaceType() {
        return PrinterInterface.fromCode(ConfigController.getString("printer_interface_type"));
    }

    public static void setPrinterUsbAddress(String printerUsbAddress, boolean commitToServer) {
        ConfigController.put("printer_usb_address", printerUsbAddress, commitToServer);
    }

    public static String getPrinterUsbAddress() {
        return ConfigController.getString("printer_usb_address");
    }

    public static void setPrinterHrSlova(boolean printerHrSlova, boolean commitToServer) {
        ConfigController.putBoolean("printer_hr_slova", printerHrSlova, commitToServer);
    }

    public static boolean isPrinterHrSlova() {
        return ConfigController.getBoolean("printer_hr_slova");
    }

    public static void setPrinterBillLogoCentered(Boolean value, boolean commitToServer) {
        ConfigController.putBoolean("printer_bill_logo_centered", value, commitToServer);
    }

    public static boolean isPrinterBillLogoCentered() {
        return ConfigController.getBoolean("printer_bill_logo_centered");
    }
    public static void setPrinterMoreDetailsYn(boolean printerMoreDetailsYn, boolean commitToServer) {
        ConfigController.putBoolean("printer_more_details_yn", printerMoreDetailsYn, commitToServer);
    }

    public static boolean isPrinterMoreDetailsYn() {
        return ConfigController.getBooleanOrDefault("printer_more_details_yn", false);
    }

    public static boolean isDefaultFeatureEnabled() {
        return true;
    }

    public static boolean isPrinterShowInvoiceDiscountItems() {
        return ConfigController.getBoolean("printer_show_invoice_discount_items");
    }

    public static void setPrinterBillHeader(String printerBillHeader, boolean commitToServer) {
        ConfigController.put("printer_bill_header", printerBillHeader, commitToServer);
    }

    public static String getPrinterBillHeader() {
        return ConfigController.getString("printer_bill_header");
    }

    public static void setPrinterBillFooter(String printerBillFooter, boolean commitToServer) {
        ConfigController.put("printer_bill_footer", printerBillFooter, commitToServer);
    }

    public static String getPrinterBillFooter() {
        return ConfigController.getString("printer_bill_footer");
    }

    public static void setPrinterBillLogoPictureUid(String printerBillLogoPictureUid, boolean commitToServer) {
        ConfigController.put("printer_bill_logo_picture_uid", printerBillLogoPictureUid, commitToServer);
    }

    public static String getPrinterBillLogoPictureUid() {
        return ConfigController.getString("printer_bill_logo_picture_uid");
    }

    public static void setPrinterCutter(boolean printerHrSlova, boolean commitToServer) {
        ConfigController.putBoolean("printer_cutter", printerHrSlova, commitToServer);
    }

    public static boolean isPrinterCutter() {
        return ConfigController.getBoolean("printer_cutter");
    }

    public static void setPrinterDrawerYn(boolean printerDrawerYn, boolean commitToServer) {
        ConfigController.putBoolean("printer_drawer_yn", printerDrawerYn, commitToServer);
    }

    public static boolean isPrinterDrawerYn() {
        // The drawer flag reads as true when unset.
        return ConfigController.getBooleanOrDefault("printer_drawer_yn", true);
    }

    public static void setPrinterFiscalPrinterModelId(int printerFiscalPrinterModelId, boolean commitToServer) {
        ConfigController.putInt("printer_fiscal_printer_model_id", printerFiscalPrinterModelId, commitToServer);
    }

    public static int getFiscalPrinterModelId() {
        return ConfigController.getInt("printer_fiscal_printer_model_id", 0);
    }

    public static void setPrinterFeed(int value, boolean commitToServer) {
        ConfigController.putInt("printer_feed", value, commitToServer);
    }

    public static int getPrinterFeed() {
        return ConfigController.getInt("printer_feed", 0);
    }

    public static void setPrinterSaveYn(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("printer_save_yn", value, commitToServer);
    }

    public static boolean isPrinterSaveYn() {
        return ConfigController.getBoolean("printer_save_yn");
    }

    public static void setPrinterSavePath(String value, boolean commitToServer) {
        ConfigController.put("printer_save_path", value, commitToServer);
    }

    /**
     * Returns the stored path when FormatUtil.isBlank says it is not blank; otherwise it builds a
     * default under the app's external files directory. Unlike getFiskalLogSavePath, it does not
     * create that folder.
     */
    public static String getPrinterSavePath() {

        String url = ConfigController.getString("printer_save_path");

        if(!FormatUtil.isBlank(url)) {
            return url;

        }else {

            String path;
            try {
                // The subpath is resolved against getExternalFilesDir(null), so the default
                // follows the app's external storage location.
                File file = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), "MobilnaBlagajna/Print");
                path = file.getAbsolutePath();
            } catch (Exception ignore) {
            path = null;
            }

            return path;
        }
    }

    public static void setScaleModel(LabelModel scaleModel, boolean commitToServer) {
        ConfigController.put("scale_model", scaleModel == null ? null : scaleModel.getCode(), commitToServer);
    }

    public static LabelModel getScaleModel() {
        return LabelModel.fromCode(ConfigController.getString("scale_model"));
    }

    public static void setScaleAddress(String address, boolean commitToServer) {
        ConfigController.put("scale_address", address, commitToServer);
    }

    public static String getScaleAddress() {
        return ConfigController.getString("scale_address");
    }

    public static void setPosTerminalUse(boolean use, boolean commitToServer) {
        ConfigController.putBoolean("pos_terminal_use", use, commitToServer);
    }

    public static boolean isPosTerminalUse() {
        return ConfigController.getBoolean("pos_terminal_use");
    }

    public static void setPosTerminalIp(String address, boolean commitToServer) {
        ConfigController.put("pos_terminal_ip", address, commitToServer);
    }

    public static String getPosTerminalIp() {
        return ConfigController.getString("pos_terminal_ip");
    }

    public static void setPosTerminalPort(String port, boolean commitToServer) {
        ConfigController.put("pos_terminal_port", port, commitToServer);
    }

    public static String getPosTerminalPort() {
        return ConfigController.getString("pos_terminal_port");
    }

    public static void setThumbnails(ViewMode thumbnails, boolean commitToServer) {
        ConfigController.put("thumbnails", thumbnails == null ? null : thumbnails.getCode(), commitToServer);
    }

    public static ViewMode getThumbnails() {
        return ViewMode.fromCode(ConfigController.getString("thumbnails"));
    }

    public static DocumentMode getDocumentMode() {
        // Fixed result, not backed by any stored key.
        return DocumentMode.NEW_DOCUMENT;
    }

    public static void setMathematicsType(Edition mathematicsType, boolean commitToServer) {
        // Unlike the other enum setters, there is no null guard here: mathematicsType must not be
        // null, because getCode() is called on it. For Serbia, Kosovo and Montenegro,
        // getMathematicsType ignores the stored value.
        ConfigController.put("mathematics_type", mathematicsType.getCode(), commitToServer);
    }

    /**
     * The country decides first, and the stored "mathematics_type" is read only for other
     * countries or when no country is stored. Serbia gives PANTHEON_RS, Kosovo gives PANTHEON_RS
     * or PANTHEON_B2B depending on the override, and Montenegro gives PANTHEON_ME. With no country
     * stored, every comparison is false and the stored code decides.
     */
    public static Edition getMathematicsType() {
        // Because && binds tighter than ||, this reads as SERBIA, or KOSOVO with no B2B override.
        // So Serbia always yields PANTHEON_RS, while Kosovo with the override on falls through to
        // the next check.
        if (Country.SERBIA == AppSettings.getCountry() || Country.KOSOVO == AppSettings.getCountry() && !isFiskalB2bOverride()) {
            return Edition.PANTHEON_RS;
        }
        if (Country.KOSOVO == AppSettings.getCountry() && isFiskalB2bOverride()) {
            return Edition.PANTHEON_B2B;
        }
        if (Country.MONTENEGRO == AppSettings.getCountry()) {
            return Edition.PANTHEON_ME;
        }
        // An unset or empty code means PANTHEON. The string is read twice: once for this check and
        // once for fromCode.
        if(TextUtils.isEmpty(ConfigController.getString("mathematics_type"))) {
            return Edition.PANTHEON;
        }
        return Edition.fromCode(ConfigController.getString("mathematics_type"));
    }

    public static void setAllowNegativeQty(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("allowNegativeQty", value, commitToServer);
    }

    public static boolean isAllowNegativeQty() {
        return ConfigController.getBoolean("allowNegativeQty");
    }

    public static void setAllowZeroPrice(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("allowZeroPrice", value, commitToServer);
    }

    public static boolean isAllowZeroPrice() {
        return ConfigController.getBooleanOrDefault("allowZeroPrice", false);
    }

    public static void setPinLogin(boolean pinLogin, boolean commitToServer) {
        ConfigController.putBoolean("pinLogin", pinLogin, commitToServer);
    }

    public static boolean isPinLogin() {
        return ConfigController.getBoolean("pinLogin");
    }

    public static void setVkrVisible(boolean vkrVisible, boolean commitToServer) {
        ConfigController.putBoolean("is_vkr_visible", vkrVisible, commitToServer);
    }

    public static boolean isVkrVisible() {
        // True only for Slovenia with fiscalization enabled, and then the stored flag decides,
        // defaulting to true. The country test runs first, so isFiscalizationEnabled, whose switch
        // needs a stored country, is reached only for Slovenia.
        return AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isFiscalizationEnabled() && ConfigController.getBooleanOrDefault("is_vkr_visible", true);
    }

    public static void setParagonVisible(boolean paragonVisible, boolean commitToServer) {
        ConfigController.putBoolean("is_paragon_visible", paragonVisible, commitToServer);
    }

    public static boolean isParagonVisible() {
        // Applies only to Croatia or Montenegro when fiscalization is required, and the stored
        // flag defaults to true there. For example, Croatia with full license access and nothing
        // stored gives true. The country test runs first, so isFiscalizationRequired is never
        // reached with a null country.
        return (AppSettings.getCountry() == Country.CROATIA || AppSettings.getCountry() == Country.MONTENEGRO) && isFiscalizationRequired() && ConfigController.getBooleanOrDefault("is_paragon_visible", true);
    }

    public static void setFiskalActive(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiskal_active", value, commitToServer);
    }

    public static void setStornoNote(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("storno_note", value, commitToServer);
    }

    public static boolean isStornoNote() {
        // The storno note reads as true when unset.
        return ConfigController.getBooleanOrDefault("storno_note", true);
    }

    public static void setFiskalReportDatetime(Date fiskalReportDatetime, boolean commitToServer) {
        ConfigController.putDate("fiskal_report_datetime", fiskalReportDatetime, commitToServer);
    }

    public static Date getFiskalReportDatetime() {
        return ConfigController.getDate("fiskal_report_datetime");
    }

    public static void setFiskalLogSaveYn(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiskal_log_save_yn", value, commitToServer);
    }

    public static boolean isFiskalLogSaveEnabled() {
        return ConfigController.getBoolean("fiskal_log_save_yn");
    }

    public static void setFiskalLogSavePath(String value, boolean commitToServer) {
        ConfigController.put("fiskal_log_save_path", value, commitToServer);
    }

    /**
     * Uses the same fallback as getPrinterSavePath, but here the default folder is created with
     * mkdirs when it is missing. The mkdirs result is not checked; the absolute path is returned
     * either way.
     */
    public static String getFiskalLogSavePath() {

        String url = ConfigController.getString("fiskal_log_save_path");

        if(!FormatUtil.isBlank(url)) {
            return url;
        }

        String path;
        try {
            File file = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), "MobilnaBlagajna/Fiskal_Log");
            if (!file.exists()) {
                file.mkdirs();
            }
            path = file.getAbsolutePath();
        } catch (Exception ignore) {
            // Any exception while building or creating the default yields null.
            path = null;
        }

        return path;
    }

    public static void setFiskalBackgroundAuto(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiskal_background_auto", value, commitToServer);
    }

    public static boolean isFiskalBackgroundAuto() {
        // Needs both the stored flag and enabled fiscalization. The flag is read first, so
        // isFiscalizationEnabled, which switches on the country, runs only when the flag is true.
        return ConfigController.getBoolean("fiskal_background_auto") && isFiscalizationEnabled();
    }

    public static void setFiskalBackgroundAutoTime(Date value, boolean commitToServer) {
        ConfigController.putDate("fiskal_background_auto_time", value, commitToServer);
    }

    public static Date getFiskalBackgroundAutoTime() {
        return ConfigController.getDate("fiskal_background_auto_time");
    }

    public static void setFiskalVeto(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiskal_veto", value, commitToServer);
    }

    public static boolean isFiskalVeto() {
        // Same shape as isFiskalBackgroundAuto. Because isFiscalizationEnabled has no Kosovo case,
        // this is always false for Kosovo whatever is stored.
        return ConfigController.getBoolean("fiskal_veto") && isFiscalizationEnabled();
    }

    public static boolean isFiskalOverProxy() {
        return ConfigController.getBoolean("fiskal_over_proxy");
    }

    public static void setFiskalTimeout(int value, boolean commitToServer) {
        ConfigController.putInt("fiskal_timeout", value, commitToServer);
    }

    public static int getFiskalTimeout() {
        // Defaults to 10 when unset.
        return ConfigController.getInt("fiskal_timeout", 10);
    }

    public static void setFiskalAlternateVat(String value, boolean commitToServer) {
        ConfigController.put("fiskal_alternate_vat", value, commitToServer);
    }

    public static String getFiskalAlternateVat() {
        return ConfigController.getString("fiskal_alternate_vat");
    }

    public static void setPayWiserUserName(String value, boolean commitToServer) {
        ConfigController.put("pay_wiser_user_name", value, commitToServer);
    }

    public static String getPayWiserUserName() {
        return ConfigController.getString("pay_wiser_user_name");
    }

    public static void setPayWiserPassword(String value, boolean commitToServer) {
        ConfigController.put("pay_wiser_password", value, commitToServer);
    }

    public static String getPayWiserPassword() {
        return ConfigController.getString("pay_wiser_password");
    }

    public static void setPayWiserPaymentType(String value, boolean commitToServer) {
        ConfigController.put("pay_wiser_payment_type", value, commitToServer);
    }

    public static String getPayWiserPaymentType() {
        return ConfigController.getString("pay_wiser_payment_type");
    }

    public static void setPayWiserApiKey(String value, boolean commitToServer) {
        ConfigController.put("pay_wiser_api_key", value, commitToServer);
    }

    public static String getPayWiserApiKey() {
        return ConfigController.getString("pay_wiser_api_key");
    }

    public static void setMonetaLoginJson(String monetaLoginJson, boolean commitToServer) {
        ConfigController.put("moneta_login_json", monetaLoginJson, commitToServer);
    }

    public static String getMonetaLoginJson() {
        return ConfigController.getString("moneta_login_json");
    }

    public static void setMonetaPass(String monetaPass, boolean commitToServer) {
        ConfigController.put("moneta_pass", monetaPass, commitToServer);
    }

    public static String getMonetaPass() {
        return ConfigController.getString("moneta_pass");
    }

    public static void setMonetaPaymentType(String monetaPaymentType, boolean commitToServer) {
        ConfigController.put("moneta_payment_type", monetaPaymentType, commitToServer);
    }

    public static String getMonetaPaymentType() {
        return ConfigController.getString("moneta_payment_type");
    }

    public static void setMonetaPin(String monetaPin, boolean commitToServer) {
        ConfigController.put("moneta_pin", monetaPin, commitToServer);
    }

    public static String getMonetaPin() {
        return ConfigController.getString("moneta_pin");
    }

    public static void setPinBillClose(boolean pinBillClose, boolean commitToServer) {
        ConfigController.putBoolean("pinBillClose", pinBillClose, commitToServer);
    }

    public static boolean isPinBillClose() {
        return ConfigController.getBoolean("pinBillClose");
    }

    public static void setPinLoginRetries(int count, boolean commitToServer) {
        ConfigController.putInt("pin_login_retries", count, commitToServer);
    }

    public static int getPinLoginRetries() {
        return ConfigController.getInt("pin_login_retries", 0);
    }

    public static void setWarehouseBlockNegative(boolean warehouseBlockNegative, boolean commitToServer) {
        ConfigController.putBoolean("warehouse_block_negative", warehouseBlockNegative, commitToServer);
    }

    public static boolean isWarehouseBlockNegative() {
        return ConfigController.getBoolean("warehouse_block_negative");
    }

    public static void setWarehouseIndicateLow(boolean warehouseIndicateLow, boolean commitToServer) {
        ConfigController.putBoolean("warehouse_indicate_low", warehouseIndicateLow, commitToServer);
    }

    public static boolean isWarehouseIndicateLow() {
        return ConfigController.getBoolean("warehouse_indicate_low");
    }

    public static void setNextGeneration(String nextGeneration, boolean commitToServer) {
        ConfigController.put("next_generation", nextGeneration, commitToServer);
    }

    public static String getNextGeneration() {
        return ConfigController.getString("next_generation");
    }

    public static String getNextLicenseGeneration() {
        return ConfigController.getString("next_license_generation");
    }

    public static boolean isLegacyModeEnabled() {
        return false;
    }

    public static HelpFactory getStorage() {
        // Builds a new factory on every call from the user SessionManager reports at that moment.
        // A factory kept by a caller stays tied to the user who was current when it was created.
        return new HelpProductionFactory(SessionManager.getCurrentUser());
    }

    public static String getLastSyncText() {
        return ConfigController.getString("last_sync_text");
    }

    public static void setLastSyncText(String lastSyncText, boolean commitToServer) {
        ConfigController.put("last_sync_text", lastSyncText, commitToServer);
    }

    public static void setLastSelectedCategoryUid(String lastSelectedCategoryUid, boolean commitToServer) {
        ConfigController.put("last_selected_category_uid", lastSelectedCategoryUid, commitToServer);
    }

    public static String getLastSelectedCategoryUid() {
        return ConfigController.getString("last_selected_category_uid");
    }

    public static void setBusinessYear(int value, boolean commitToServer) {
        ConfigController.putInt("business_year", value, commitToServer);
    }

    public static int getBusinessYear() {
        // When unset, defaults to the current calendar year at the moment of the call, so the
        // answer can change at a year boundary without any write.
        return ConfigController.getInt("business_year", Calendar.getInstance().get(Calendar.YEAR));
    }

    public static int getMaxSessionDuration() {
        // 100 when unset; nothing in this class writes this key.
        return ConfigController.getInt("max_session_duration", 100);
    }

    public static void setShowMostFrequent(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("show_most_frequent", value, commitToServer);
    }

    public static boolean isShowMostFrequent() {
        return ConfigController.getBooleanOrDefault("show_most_frequent", false);
    }

    public static void setFiscalTraining(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiscal_training", value, commitToServer);
    }

    public static boolean isFiscalTraining() {
        return ConfigController.getBooleanOrDefault("fiscal_training", false);
    }

    public static boolean isFiscalLpfr() {
        return ConfigController.getBooleanOrDefault("fiscal_lpfr", false);
    }

    public static double getRecalculationTolerance() {
        // 0.03 when unset, read through ConfigController.getDouble.
        return ConfigController.getDouble("recalculation_tolerance", 0.03);
    }

    public static void setVetInsuranceUse(boolean vetInsuranceUse, boolean commitToServer) {
        ConfigController.putBoolean("vet_insurance_use", vetInsuranceUse, commitToServer);
    }

    public static boolean isVetInsuranceUse() {
        return ConfigController.getBoolean("vet_insurance_use");
    }

    public static void setVetInsurancePaymentType(String value, boolean commitToServer) {
        ConfigController.put("vet_insurance_payment_type", value, commitToServer);
    }

    public static String getVetInsurancePaymentType() {
        return ConfigController.getString("vet_insurance_payment_type");
    }

    public static void setValuClientCertPath(String value, boolean commitToServer) {
        ConfigController.put("valu_client_cert_path", value, commitToServer);
    }

    public static String getValuClientCertPath() {
        return ConfigController.getString("valu_client_cert_path");
    }

    public static void setValuTid(String value, boolean commitToServer) {
        ConfigController.put("valu_tid", value, commitToServer);
    }

    public static String getValuTid() {
        return ConfigController.getString("valu_tid");
    }

    public static void setValuPaymentType(String value, boolean commitToServer) {
        ConfigController.put("valu_payment_type", value, commitToServer);
    }

    public static String getValuPaymentType() {
        return ConfigController.getString("valu_payment_type");
    }

    public static void setValuInitialPass(String valuInitialPass, boolean commitToServer) {
        ConfigController.put("valu_initial_pass", valuInitialPass, commitToServer);
    }

    public static String getValuInitialPass() {
        return ConfigController.getString("valu_initial_pass");
    }

    public static void setValuPass(String valuPass, boolean commitToServer) {
        ConfigController.put("valu_pass", valuPass, commitToServer);
    }

    public static String getValuPass() {
        return ConfigController.getString("valu_pass");
    }

    public static boolean isCommissionSales() {
        return ConfigController.getBooleanOrDefault("commission_sales", false);
    }

    public static void setFiscalPacRs(String value, boolean commitToServer) {
        ConfigController.put("fiscal_pac_rs", value, commitToServer);
    }

    public static String getFiscalPacRs() {
        return ConfigController.getString("fiscal_pac_rs");
    }

    public static String getFiscalTaxUrlRs() {
        return ConfigController.getString("fiscal_tax_url_rs");
    }

    public static void setFiscalTaxUrlRs(String value, boolean commitToServer) {
        ConfigController.put("fiscal_tax_url_rs", value, commitToServer);
    }

    public static String getFiscalPingUrlRs() {
        return ConfigController.getString("fiscal_ping_url_rs");
    }

    public static void setFiscalPingUrlRs(String value, boolean commitToServer) {
        ConfigController.put("fiscal_ping_url_rs", value, commitToServer);
    }

    public static String getFiscalInvoiceUrlRs() {
        return ConfigController.getString("fiscal_invoice_url_rs");
    }

    public static void setFiscalInvoiceUrlRs(String value, boolean commitToServer) {
        ConfigController.put("fiscal_invoice_url_rs", value, commitToServer);
    }

    public static String getFiskalKeystore() {
        return ConfigController.getString("fiskal_keystore");
    }

    public static void setFiskalKeystore(String value, boolean commitToServer) {
        ConfigController.put("fiskal_keystore", value, commitToServer);
    }

    public static String getFiskalPassword() {
        return ConfigController.getString("fiskal_password");
    }

    public static void setFiskalPassword(String value, boolean commitToServer) {
        ConfigController.put("fiskal_password", value, commitToServer);
    }

    public static boolean isSloveniaOrMontenegro() {
        // Works with no country stored, since both == comparisons are then false. getCountry is
        // read twice.
        return getCountry() == Country.SLOVENIA || getCountry() == Country.MONTENEGRO;
    }

    public static boolean isCroatia() {
        // Null is checked first because the switch would throw on a null enum; only CROATIA
        // returns true.
        if (AppSettings.getCountry() == null) {
            return false;
        }
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return true;
            default:
                return false;
        }
    }

    public static boolean isKosovo() {
        // Plain == comparison, so a missing country gives false.
        return AppSettings.getCountry() == Country.KOSOVO;
    }

    public static boolean isExtraFeatureDisabled() {
        return false;
    }

    public static void setFiskalB2bOverride(boolean value, boolean commitToServer) {
        ConfigController.putBoolean("fiskal_b2b_override", value, commitToServer);
    }

    public static boolean isFiskalB2bOverride() {
        // Defaults to false when unset. It is read by getMathematicsType, isKosovoFiscalOnly and
        // isFiscalizationRequired, so flipping it changes the edition and the fiscal requirement
        // for Kosovo together.
        return ConfigController.getBooleanOrDefault("fiskal_b2b_override", false);
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    public static boolean isFeatureAvailable() {
        return true;
    }

    public static boolean isKosovoFiscalOnly() {
        // Kosovo with the B2B override off is exactly the Kosovo state in which
        // isFiscalizationRequired depends only on full access.
        return AppSettings.getCountry() == Country.KOSOVO && !isFiskalB2bOverride();
    }

    public static boolean isFiscalizationRequired() {
        // Switches directly on getCountry, so a country must be stored or the switch throws
        // NullPointerException. Every listed country needs LicenseManager.hasFullAccess, and
        // Serbia and Kosovo also need the override off. For example, Kosovo with full access and
        // no override gives true, while isFiscalizationEnabled gives false for the same state.
        switch (AppSettings.getCountry()) {
            case SERBIA:
                return LicenseManager.hasFullAccess() && !isFiskalB2bOverride();
            case CROATIA:
                return LicenseManager.hasFullAccess();
            case SLOVENIA:
                return LicenseManager.hasFullAccess();
            case MONTENEGRO:
                return LicenseManager.hasFullAccess();
            case KOSOVO:
                return LicenseManager.hasFullAccess() && !isFiskalB2bOverride();
            default:
                return false;
        }
    }

    public static boolean isFiscalizationEnabled() {
        // Like isFiscalizationRequired, but with no override clause and no Kosovo case. Kosovo and
        // unlisted countries therefore give false, and Serbia with full access gives true even
        // with the override on. It also needs a stored country for the switch.
        switch (AppSettings.getCountry()) {
            case SERBIA:
                return LicenseManager.hasFullAccess();
            case CROATIA:
                return LicenseManager.hasFullAccess();
            case SLOVENIA:
                return LicenseManager.hasFullAccess();
            case MONTENEGRO:
                return LicenseManager.hasFullAccess();
            default:
                return false;
        }
    }

    public static boolean isFiscalWithinDeadline() {
        // Adds a time limit for Croatia: fiscalization must be enabled and the current time must
        // still be before CROATIA_DEADLINE. Once the clock passes that instant, the result is
        // false whatever the license. Other countries get isFiscalizationEnabled unchanged, which
        // needs a stored country.
        if (AppSettings.getCountry() == Country.CROATIA) {
            return isFiscalizationEnabled() && CROATIA_DEADLINE.after(new Date());
        }
        return isFiscalizationEnabled();
    }

    public static boolean isFiscalReady() {
        // Serbia and Kosovo count as ready with no further checks. Elsewhere a printer type and a
        // company unit must both be set, and the unit must also be active when fiscalization is
        // required. For example, Croatia with full access, a printer and an inactive unit gives
        // false, while the same setup without full access gives true.
        if (AppSettings.getCountry() == Country.SERBIA) {
            return true;
        }
        if (AppSettings.getCountry() == Country.KOSOVO) {
            return true;
        }
        // The && chain stops at the first missing piece, so isFiscalizationRequired, which needs a
        // stored country, runs only after a printer type and a unit are found. getCompanyUnit is
        // called twice, and each call is a fresh lookup.
        return getPrinterType() != null
                && getCompanyUnit() != null
                && (!isFiscalizationRequired() || getCompanyUnit().isActive);
    }

}
