/*
 * Talks to the cloud service through ApiClient for user-site accounts, licence activation and
 * checks, device registration, backups, error reports and two-way data synchronization. Most
 * methods build an ApiClient for one endpoint and read a JSON answer. A "message" of OK becomes a
 * result, while "error" answers and JSON problems become AppException with a string resource or
 * the server's own text. The download side writes the server's dataset to the temp file
 * download_data.json and reopens it many times, importing table groups inside DbSession
 * transactions that commit only if every step up to markTransactionSuccessful has run. The upload
 * side, sendToCloud, collects READY rows, posts them and applies the server's results in rounds.
 * register chains these: it stores site settings and company data, then fetches a certificate,
 * checks the licence and runs a bootstrap synchronize followed by a full one.
 */
package eu.ralsaren.pantheonra.cloud;

import app.enums.R1R2Option;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.api.ApiClient;
import app.api.ApiException;
import app.api.CloudPayloadHelper;
import app.api.JsonHelper;
import app.api.UploadRegistry;
import app.backup.BackupManager;
import app.config.AppSettings;
import app.config.ConfigEntity;
import db.DbSession;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import com.google.gson.Gson;
import app.mode.LicenseManager;
import app.mode.SessionManager;
import app.money.InvoiceNumber;
import app.money.JournalNumber;
import eu.ralsaren.pantheonra.util.FileUtil;

import app.model.Announcement;
import app.model.CashDeposit;
import app.model.CashRegister;
import app.model.ClerkAssignment;
import app.model.CompanyUnit;
import app.model.Country;
import app.model.Currency2;
import app.model.DocType;
import app.model.Entity2;
import app.model.FiskalLog;
import app.model.Inventory;
import app.model.InventoryItem;
import app.model.InvoiceCopyEntity;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.Invoice2;
import app.model.MeasureUnit;
import app.model.MoveUndoEntity;
import app.model.MoveVetInsurance;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Partner;
import app.model.PaymentType;
import app.model.Permission;
import app.model.Picture;
import app.model.PosDevice;
import app.model.PosDeviceEnu;
import app.model.PostCodeEntity;
import app.model.PrintTextEntity;
import app.model.Product;
import app.model.RsItemData;
import app.model.RsMoveData;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.model.UserEntity;
import app.model.UserGroup;
import app.model.UserLog;
import app.model.WarehouseStock;
import app.model.PartnerDataLog;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.cloud.types.Counter;
import eu.ralsaren.pantheonra.cloud.types.DeviceInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.cloud.types.Site;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import eu.ralsaren.pantheonra.R;

/**
 * All members are static, and the only shared mutable state is the allSent flag, so callers use
 * the methods directly without an instance.
 */
public class CloudService {
    /**
     * Reset to false at the start of sendToCloud and set again at the end of each round, so after
     * the method returns it still holds the last round's outcome for any other code that reads it.
     */
    public static boolean allSent;

    /**
     * Receives the status texts sendToCloud shows during upload: one before a round's dataset is
     * built and one after it is built, just before it is posted, each ending with the round number
     * in parentheses.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }

    /**
     * Posts the serialized user as JSON and returns the "user" object from the answer, mapped back
     * through Gson. An answer with message OK but no "user" key falls through to the generic
     * server-response error.
     */
    public static UsersiteUser usersiteLogin(UsersiteUser install) throws AppException {
        ApiClient eg = new ApiClient("usersite/login", true);
        Gson jsonMapper = new Gson();
        JSONObject obj = eg.postJsonString(jsonMapper.toJson(install), true, false);
        Log.debug("Cloud", "usersiteLogin received: " + obj.toString());
        try {
            // The message text is compared ignoring case, so "ok" and "OK" both count as success.
            if (obj.has("message") && obj.getString("message").equalsIgnoreCase("OK")) {
                if (obj.has("user")) {
                    return jsonMapper.fromJson(obj.getJSONObject("user").toString(), UsersiteUser.class);
                }
            } else if (obj.has("message") && obj.getString("message").equalsIgnoreCase("error")) {
                // The server's error_message is optional; without it the ApiException carries a
                // null message together with the whole answer object.
                String message = null;
                if (obj.has("error_message"))
                    message = obj.getString("error_message");
                throw new ApiException(R.string.error_cloud_server_response, obj, message);
            }
            // Reached when the message key is missing, has a value other than OK or error, or is
            // OK without a user.
            throw new AppException(R.string.error_cloud_server_response);
        } catch (JSONException exception) {
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Works like usersiteLogin against the register endpoint: OK with a "user" object returns that
     * user, "error" raises ApiException with the optional error_message, and every other answer
     * raises the generic server-response error.
     */
    public static UsersiteUser usersiteRegister(UsersiteUser install) throws AppException {
        ApiClient eg = new ApiClient("usersite/register", true);
        Gson jsonMapper = new Gson();
        JSONObject obj = eg.postJsonString(jsonMapper.toJson(install), true, false);
        Log.debug("Cloud", "usersiteRegister received: " + obj.toString());
        try {
            if (obj.has("message") && obj.getString("message").equalsIgnoreCase("OK")) {
                if (obj.has("user")) {
                    return jsonMapper.fromJson(obj.getJSONObject("user").toString(), UsersiteUser.class);
                }
            } else if (obj.has("message") && obj.getString("message").equalsIgnoreCase("error")) {
                String message = null;
                if (obj.has("error_message"))
                    message = obj.getString("error_message");
                throw new ApiException(R.string.error_cloud_server_response, obj, message);
            }
            throw new AppException(R.string.error_cloud_server_response);
        } catch (JSONException exception) {
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Sends serial number, tax id, registering user and name, and on an OK answer returns an
     * ActivationInfo holding the tax id and serial number the caller passed, plus the password
     * when the server sends one.
     */
    public static ActivationInfo activateLicense(String serialNo, String taxId, String regUser, String name) throws AppException {
        ApiClient eg = new ApiClient("license/activate", false);
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("serial_no", serialNo);
                request.put("tax_id", taxId);
                request.put("reg_user", regUser);
                request.put("name", name);
            } catch (JSONException exception) {
                // Failing to build the request is reported and thrown as a request-JSON error. It
                // is an AppException, so the outer catches for ApiException and JSONException do
                // not wrap it again.
                CrashReporter.reportException(exception);
                throw new AppException(R.string.error_cloud_request_json, exception);
            }
            JSONObject obj = null;
            try {
                // A non-success HTTP answer that still has a JSON body is read like a normal
                // answer, so the server's message and error_message reach the checks below.
                obj = eg.postJsonWithFlags(request, false, false);
            } catch (ApiException exception) {
                if (exception.getBody() == null)
                    throw exception;
                obj = exception.getBody();
            }
            if (!obj.has("message"))
                throw new AppException(R.string.error_cloud_server_response);
            if (obj.has("message") && "OK".equalsIgnoreCase(obj.getString("message"))) {
                ActivationInfo info = new ActivationInfo();
                info.taxId = taxId;
                info.serialNo = serialNo;
                // password is optional; without it the field keeps whatever value a new
                // ActivationInfo starts with.
                if (obj.has("password"))
                    info.password = obj.getString("password");
                return info;
            }
            // The server's own error text is preferred over the generic resource message when it
            // is present.
            if (obj.has("error_message"))
                throw new AppException(obj.getString("error_message"));
            throw new AppException(R.string.error_cloud_server_response);
        } catch (ApiException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_server_response, exception);
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Sends serial number and tax id, and builds an ActivationInfo whose device list comes from
     * the "devices" array of the answer. The same body-in-exception handling as activateLicense
     * applies to failed HTTP calls.
     */
    public static ActivationInfo activateShortLicense(String serialNo, String taxId) throws AppException {
        ApiClient eg = new ApiClient("license/activate_short", false);
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("serial_no", serialNo);
                request.put("tax_id", taxId);
            } catch (JSONException exception) {
                CrashReporter.reportException(exception);
                throw new AppException(R.string.error_cloud_request_json, exception);
            }
            JSONObject obj = null;
            try {
                obj = eg.postJsonWithFlags(request, false, false);
            } catch (ApiException exception) {
                if (exception.getBody() == null)
                    throw exception;
                obj = exception.getBody();
            }
            if (obj.has("message"))
                throw new AppException(R.string.error_cloud_server_response);
            if (obj.has("message")) {
                if (obj.has("error_message"))
                    throw new AppException(obj.getString("error_message"));
                throw new AppException(R.string.error_cloud_server_response);
            }
            ActivationInfo info2 = new ActivationInfo();
            info2.taxId = taxId;
            info2.serialNo = serialNo;
            // The devices array is optional; without it the result carries only the tax id and
            // serial number.
            if (obj.has("devices")) {
                JSONArray devices = obj.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    Log.debug("Cloud", devices.get(i).toString());
                    JSONObject device = devices.getJSONObject(i);
                    // Each device entry must have description, password and identifier; a missing
                    // key raises JSONException, which the catch below turns into a bad-JSON error.
                    deviceInfo.description = device.getString("description");
                    deviceInfo.password = device.getString("password");
                    deviceInfo.identifier = device.getString("identifier");
                    info2.devices.add(deviceInfo);
                }
            }
            return info2;
        } catch (ApiException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_server_response, exception);
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Asks the server to check the licence, sending the next licence generation from AppSettings,
     * and builds a LicenseCheck from the whole answer.
     */
    public static LicenseCheck checkLicense() throws AppException {
        ApiClient eg = new ApiClient("license/check_license", true);
        eg.addQueryParam("generation", AppSettings.getNextLicenseGeneration());
        try {
            JSONObject obj = eg.getJson();
            LicenseCheck result = new LicenseCheck(obj);
            // license_valid is set to true only when message equals ok, ignoring case; otherwise
            // it keeps the value LicenseCheck gave it from the answer.
            if (obj.has("message") &&
                    "ok".equalsIgnoreCase(obj.getString("message")))
                result.license_valid = true;
            // The result is saved whether or not the licence is valid, so the stored licence state
            // follows the latest answer.
            LicenseManager.saveLicense(result);
            return result;
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Returns true when the answer's "Status" value, compared ignoring case, is Ok. The key is
     * spelled with a capital S here; a missing key makes get throw JSONException, which becomes a
     * bad-JSON error instead of false.
     */
    static boolean checkServerCertificate() throws AppException {
        ApiClient eg = new ApiClient("backup/check_server_certificate", true);
        JSONObject obj = eg.getJson();
        try {
            Object retVal = obj.get("Status");
            return retVal.toString().equalsIgnoreCase("Ok");
        } catch (JSONException exception) {
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Returns quietly on an OK message. Otherwise it raises the server's error_message, or the
     * unexpected-answer error when there is none.
     */
    public static void deactivateLicense() throws AppException {
        ApiClient eg = new ApiClient("license/deactivate", true);
        try {
            JSONObject obj = eg.getJson();
            if (obj.has("message") &&
                    "OK".equalsIgnoreCase(obj.getString("message")))
                return;
            if (obj.has("error_message"))
                throw new AppException(obj.getString("error_message"));
            throw new AppException(R.string.error_cloud_unexpected_answer);
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Success means a message of OK, ignoring case. Because the catch takes every Exception, the
     * AppExceptions thrown in the body, including one carrying the server's error_message, are
     * also wrapped in the request-argument error, with the original kept as the cause.
     */
    public static void disableLicense() throws AppException {
        ApiClient eg = new ApiClient("license/disable", true);
        try {
            JSONObject obj = eg.getJson();
            if (obj.has("message") &&
                    "OK".equalsIgnoreCase(obj.getString("message")))
                return;
            if (obj.has("error_message"))
                throw new AppException(obj.getString("error_message"));
            throw new AppException(R.string.error_cloud_server_response);
        } catch (Exception exception) {
            throw new AppException(R.string.error_cloud_request_arg, exception);
        }
    }

    /**
     * Streams the backup from the backup endpoint into the caller's stream; any failure becomes a
     * backup-download error with the cause attached.
     */
    public static void downloadBackup(OutputStream target) throws AppException {
        ApiClient eg = new ApiClient("backup");
        try {
            eg.downloadTo(target);
        } catch (Exception e) {
            throw new AppException(R.string.error_cloud_backup_download, e);
        }
    }

    /**
     * Fetches a certificate from the registration endpoint and returns true once its file and
     * password are stored. It returns false when the answer lacks a usable name or file.
     */
    public static boolean downloadCertificate() throws AppException {
        ApiClient eg = new ApiClient("registration", false);
        JSONObject obj = eg.getJson();
        // The transaction starts before the checks, so the early return still passes through the
        // finally block and ends the transaction without marking it successful.
        DbSession.beginTransaction2();
        try {
            // Both keys must be present and not JSON null; a missing password, by contrast, is
            // allowed and stores a null password.
            if (!obj.has("name") || obj.isNull("name") || !obj.has("file") || obj.isNull("file"))
                return false;
            // The server-given name is turned into a path inside the site's data directory, or the
            // call fails before any setting is written.
            String certificateFile = resolveDataFile(obj.getString("name"));
            Log.debug("Cloud", "Certificate downloaded: " + certificateFile);
            String fileData = obj.getString("file");
            String fileToken = null;
            if (obj.has("password"))
                fileToken = obj.getString("password");
            // The keystore path and password are recorded before the Base64 file is written.
            // Marking the transaction successful only after the save means a failed save leaves
            // the transaction uncommitted.
            AppSettings.setFiskalKeystore(certificateFile, false);
            AppSettings.setFiskalPassword(fileToken, false);
            FileUtil.saveBase64ToPrivateDir(certificateFile, fileData);
            DbSession.markTransactionSuccessful();
        } catch (AppException exception) {
            CrashReporter.reportException(exception);
            throw exception;
        } catch (Exception exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_backup_upload, exception);
        } finally {
            DbSession.endTransaction2();
        }
        return true;
    }

    /**
     * Prefixes the name with the current site prefix and accepts the result only if the directory
     * that holds the prefix is one of its canonical ancestors. For example, with a prefix of
     * /data/files/s_ the data directory is /data/files; the name cert.p12 gives
     * /data/files/s_cert.p12 and is returned, while a name whose canonical parent climbs above
     * /data/files is rejected.
     */
    private static String resolveDataFile(String name) throws IOException, AppException {
        String base = eu.ralsaren.pantheonra.Site.getPrefix();
        // Appending a placeholder letter and taking the canonical parent gives the directory the
        // prefix lives in, whether or not the prefix ends with a path separator.
        File dataDir = new File(base + "f").getCanonicalFile().getParentFile();
        String path = base + name;
        // Walks up from the canonical parent of the candidate to the file-system root, comparing
        // each level with the data directory. The returned path is the joined string, not the
        // canonical one.
        for (File p = new File(path).getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(dataDir))
                return path;
        }
        // No ancestor matched, so the name points outside the data directory.
        throw new AppException(R.string.error_cloud_backup_upload);
    }

    /**
     * Asks the backup endpoint for status only and builds a BackupStatus from the answer, logging
     * its ready flag, timestamp and message.
     */
    public static BackupStatus getBackupStatus() throws AppException {
        ApiClient eg = new ApiClient("backup");
        eg.addQueryParam("status", "true");
        // Selects timeout profile 0 on the client for this request.
        eg.setTimeoutProfile(0);
        try {
            JSONObject obj = eg.getJson();
            BackupStatus backupStatus = new BackupStatus(obj);
            Log.debug("Cloud", "getBackupStatus is_ready=" + backupStatus.is_ready + ", backup_uts=" + backupStatus.backup_uts + ", message=" + backupStatus.message);
            return backupStatus;
        } catch (ApiException apiException) {
            try {
                JSONObject obj = apiException.getBody();
                BackupStatus backupStatus = new BackupStatus(obj);
                Log.warn("Cloud", "getBackupStatus is_ready=" + backupStatus.is_ready + ", backup_uts=" + backupStatus.backup_uts + ", message=" + backupStatus.message);
            } catch (Exception exception) {}
            throw apiException;
        } catch (Exception exception) {
            throw new AppException(R.string.error_cloud_backup_status_read, exception);
        }
    }

    /**
     * Requests the device list with force=true and, on an OK message, builds DevicesInfo from the
     * "dataset" object. Otherwise it raises the server's error_message or the generic
     * server-response error.
     */
    public static DevicesInfo getDevicesInfo() throws AppException {
        ApiClient eg = new ApiClient("license/device_list", true);
        try {
            eg.addQueryParam("force", "true");
            JSONObject obj = eg.getJson();
            if (obj.has("message") &&
                    "OK".equalsIgnoreCase(obj.getString("message"))) {
                JSONObject dataset = obj.getJSONObject("dataset");
                return new DevicesInfo(dataset);
            }
            if (obj.has("error_message"))
                throw new AppException(obj.getString("error_message"));
            throw new AppException(R.string.error_cloud_server_response);
        } catch (ApiException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_server_response, exception);
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Posts an empty object to the synchronization status endpoint and returns true only when the
     * answer's message text starts with the prefix tested below. Failures are reported as
     * ConnectException so callers can treat them as connectivity problems.
     */
    public static boolean checkSyncStatus() throws ApiException, ConnectException {
        ApiClient eg = new ApiClient("synchronization_status");
        JSONObject request = new JSONObject();
        try {
            JSONObject obj = eg.postJson(request);
            Object retVal = obj.get("message");
            // Any other message, including an empty one, gives false rather than an exception.
            return retVal.toString().startsWith("Sve");
        } catch (ApiException exception) {
            JSONObject retVal = exception.getBody();
            if (retVal == null || !retVal.has("error_message"))
                throw new ConnectException("No server response");
            try {
                throw new ConnectException(retVal.getString("error_message"));
            } catch (JSONException jSONException) {
                throw exception;
            }
        } catch (Exception exception) {
            throw new ConnectException("No server response");
        }
    }

    /**
     * Runs after a successful upload post: calls sync on every entity that was sent and then
     * applies the uid changes the server returned, all in one transaction. Nothing is committed if
     * reading changed_uids fails.
     */
    private static void applyUploadResults(ArrayList<Entity2> sentEntities, JSONObject resultJson) throws AppException {
        DbSession.beginTransaction2();
        try {
            for (Entity2 entity : sentEntities)
                entity.sync();
            // changed_uids may be missing or JSON null when the server kept every local uid.
            if (resultJson.has("changed_uids") && !resultJson.isNull("changed_uids")) {
                JSONObject change = resultJson.getJSONObject("changed_uids");
                // Only partner uids are remapped here; the server's answer for other tables under
                // changed_uids is not read.
                updateUids(change, "crm_partner", "partner_uid");
            }
            DbSession.markTransactionSuccessful();
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_apply_changes, exception);
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Opens download_data.json afresh from its start each time, because every JsonHelper reader
     * consumes its stream. Each non-null stream is recorded so the caller's finally block can
     * close all of them.
     */
    private static FileInputStream openTempFile(ArrayList<FileInputStream> opened) throws Exception {
        FileInputStream stream = FileUtil.readTempFile("download_data.json");
        if (stream != null)
            opened.add(stream);
        return stream;
    }

    /**
     * Close failures are logged rather than thrown, so one bad stream does not stop the rest from
     * closing. Clearing the list lets synchronize reuse it for the second, full-restore phase.
     */
    private static void closeStreams(ArrayList<FileInputStream> opened) {
        for (FileInputStream stream : opened) {
            try {
                stream.close();
            } catch (IOException ioe) {
                Log.errorWithThrowable("Cloud", "Error closing file stream", ioe);
            }
        }
        opened.clear();
    }

    /**
     * Downloads the sync dataset to the temp file, then imports it in two phases with separate
     * transactions. Phase one brings in site, reference and master tables, users, configuration,
     * the company unit and product visibility. Phase two, only when full is true, adds journals,
     * invoices and their related rows. Success is reported to the server only after both phases
     * have run without error.
     */
    public static void synchronize(boolean init, boolean full) throws AppException {
        ArrayList<FileInputStream> opened = new ArrayList<>();
        ApiClient eg = new ApiClient("synchronize");
        // A bootstrap request asks for the initial dataset. Otherwise the next generation from
        // AppSettings is sent so the server can return only later changes.
        if (init) {
            eg.addQueryParam("bootstrap", "true");
        } else {
            eg.addQueryParam("generation", AppSettings.getNextGeneration());
        }
        // restore=true asks the server for the data that the second, full-restore phase imports.
        if (full)
            eg.addQueryParam("restore", "true");
        // The HTTP download finishes before any transaction starts, so no database transaction
        // stays open during network transfer.
        eg.download();
        DbSession.beginTransaction2();
        try {
            FileInputStream stream = openTempFile(opened);
            // The top-level message decides between the error path and the import path; on error,
            // a new stream is opened to read error_message, falling back to the generic error when
            // it is empty.
            String msg = JsonHelper.findDatasetValue("message", stream);
            if ("error".equalsIgnoreCase(msg)) {
                msg = JsonHelper.findDatasetValue("error_message", openTempFile(opened));
                if (TextUtils.isEmpty(msg)) {
                    throw new AppException(R.string.error_cloud_server_response);
                } else {
                    throw new AppException(msg);
                }
            } else {
                // Only the first site row is saved into configuration; an empty or missing list
                // leaves the configuration unchanged.
                ArrayList<Site> sites = JsonHelper.readObjectList("tRA_ComSite", openTempFile(opened), Site.class);
                if (sites != null && sites.size() > 0)
                    sites.get(0).saveAsConfig();

                // Incremental syncs import tables in four fixed passes, each with its own stream
                // and registry. Moving a table to another pass changes which rows already exist
                // when the later passes import.
                if (!init) {
                    UploadRegistry uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(Permission.class, "sec_permission", "permission_uid");
                    uploadRegistry.add(Picture.class, "com_picture", "picture_uid");
                    uploadRegistry.add(TaxEntity.class, "bil_tax", "tax_uid");
                    uploadRegistry.add(MeasureUnit.class, "am_measure", "measure_uid");
                    uploadRegistry.add(PrintTextEntity.class, "com_print_text", "print_text_uid");
                    uploadRegistry.add(ItemType.class, "tRA_SetItemType", "setItemType_uid");
                    uploadRegistry.add(CompanyUnit.class, "ref_company_unit", "company_unit_uid");
                    uploadRegistry.add(Country.class, "tRA_SetCountry", "acCountryUid");
                    uploadRegistry.add(Currency2.class, "tRA_SetCurrency", "acCurrencyUid");
                    uploadRegistry.add(DocType.class, "tRA_SetDocType", "acDocTypeUid");
                    uploadRegistry.add(Announcement.class, "tRA_Announcement", "acAnnouncementUid");
                    JsonHelper.importTables(openTempFile(opened), uploadRegistry);
                    FileInputStream in = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(PostCodeEntity.class, "tRA_SetPostCode", "acPostUid");
                    uploadRegistry.add(ItemCategoryEntity.class, "am_product_category", "product_category_uid");
                    uploadRegistry.add(PaymentType.class, "bil_payment_type", "payment_type_uid");
                    uploadRegistry.add(UserGroup.class, "sec_group", "group_uid");
                    uploadRegistry.add(TaxGroup.class, "bil_tax_group", "tax_group_uid");
                    JsonHelper.importTables(in, uploadRegistry);
                    FileInputStream fIn = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    // The same Partner class is registered for both the partner and warehouse
                    // tables, keyed by partner_uid, so warehouses are stored as partner rows.
                    uploadRegistry.add(Partner.class, "crm_partner", "partner_uid");
                    uploadRegistry.add(Partner.class, "am_warehouse", "partner_uid");
                    uploadRegistry.add(Product.class, "am_product", "product_uid");
                    JsonHelper.importTables(fIn, uploadRegistry);
                    fIn = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(WarehouseStock.class, "tRA_Stock", "warehouse_item_uid");
                    uploadRegistry.add(ClerkAssignment.class, "tRA_SetSubjUser", "clerk_uid");
                    uploadRegistry.add(RsItemData.class, "tRA_SetRSItemData", "rs_item_data_uid");
                    uploadRegistry.add(RsMoveData.class, "tRA_RSMoveData", "rs_move_data_uid");
                    uploadRegistry.add(PosDeviceEnu.class, "tRA_RefPosDeviceEnu", "enu_device_uid");
                    uploadRegistry.add(CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_uid");
                    JsonHelper.importTables(fIn, uploadRegistry);
                } else {
                    // A bootstrap imports permissions and user groups one dataset at a time and
                    // then seeds the number counters instead of importing the reference tables.
                    JsonHelper.importDataset(
                        openTempFile(opened),
                        Permission.class, "sec_permission", "permission_uid");

                    JsonHelper.importDataset(
                        openTempFile(opened),
                        UserGroup.class, "sec_group", "group_uid");

                    ArrayList arrayList = JsonHelper.readObjectList(
                            "tRA_RefPosCounter",
                            openTempFile(opened),
                            Counter.class);
                    if (arrayList != null) {
                        Iterator<Counter> it = arrayList.iterator();
                        while (it.hasNext()) {
                            Counter counter = it.next();
                            // A counter named journal_number sets the current journal number for
                            // its business year; every other name is passed to InvoiceNumber under
                            // that name. For example, counters journal_number=12 and a second name
                            // with value 40 for the same year set the journal to 12 and that
                            // invoice counter to 40.
                            if (counter.counter_name.equals("journal_number")) {
                                JournalNumber.setCurrentJournalNumber(counter.business_year, counter.counter_value);
                                continue;
                            }
                            InvoiceNumber.setCounter(
                                    counter.business_year,
                                    counter.counter_value,
                                    counter.counter_name);
                        }
                    }
                }
                // Users and configuration are imported in both bootstrap and incremental mode.
                FileInputStream dIn = openTempFile(opened);
                UploadRegistry uploadRegistry2 = new UploadRegistry();
                uploadRegistry2.add(UserEntity.class, "sec_user", "user_uid");
                uploadRegistry2.add(ConfigEntity.class, "tRA_ComConfiguration", "name");
                JsonHelper.importTables(dIn, uploadRegistry2);
                dIn = openTempFile(opened);

                // The company unit uid from the dataset is applied after the tables it refers to
                // have been imported.
                String uid = JsonHelper.findDatasetValue("company_unit_uid", dIn);
                JsonHelper.changeCompanyUnit(uid);
                // Hiding and showing run as two passes, each on its own fresh stream, with hiding
                // first; reversing them would let the hide pass undo products the show pass had
                // just made visible.
                ProductVisibilityUpdater visibilityUpdater = new ProductVisibilityUpdater(openTempFile(opened));
                visibilityUpdater.hideProducts();
                visibilityUpdater = new ProductVisibilityUpdater(openTempFile(opened));
                visibilityUpdater.showProducts();

                // Only incremental syncs store the next generation, which the following
                // incremental request sends as its starting point.
                if (!init) {
                    dIn = openTempFile(opened);
                    String nextGeneration = JsonHelper.findValue("next_generation", dIn);
                    AppSettings.setNextGeneration(String.valueOf(nextGeneration), false);
                }
                if (dIn != null)
                    dIn.close();
                // The login state is cleared inside the transaction, just before commit, so users
                // sign in again against the imported user table.
                SessionManager.clearLoginState();
                DbSession.markTransactionSuccessful();
            }
        } catch (AppException e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw e;
        } catch (Exception e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw new AppException(R.string.error_cloud_sync_failed, e);
        } finally {
            // Streams are closed before the transaction ends, whatever the outcome.
            closeStreams(opened);
            DbSession.endTransaction2();
        }
        // The full-restore import runs in its own transaction after phase one has committed, so a
        // failure here leaves phase one's data in place and still throws.
        if (full)
            try {
                FileInputStream dIn = openTempFile(opened);
                DbSession.beginTransaction2();
                JsonHelper.importDataset(
                        dIn,
                        CashRegister.class, "bil_journal", "journal_uid");
                JsonHelper.importDataset(openTempFile(opened),
                    Invoice2.class, "bil_invoice",
                    "invoice_uid");
                JsonHelper.importDataset(openTempFile(opened),
                    InvoiceItem.class, "bil_invoice_item",
                    "invoice_item_uid");
                JsonHelper.importDataset(openTempFile(opened),
                    InvoiceTax.class, "bil_invoice_tax",
                    "invoice_tax_uid");
                JsonHelper.importDataset(openTempFile(opened),
                    MoveUndoEntity.class, "bil_invoice_change",
                    "invoice_change_uid");
                JsonHelper.importDataset(openTempFile(opened),
                        Order.class, "tRA_Order",
                        "order_uid");
                JsonHelper.importDataset(openTempFile(opened),
                        OrderItem.class, "tRA_OrderItem",
                        "order_item_uid");
                JsonHelper.importDataset(openTempFile(opened),
                        OrderItemLink.class, "tRA_LinkMoveItemOrderItem",
                        "link_move_item_order_item_uid");
                JsonHelper.importDataset(openTempFile(opened),
                        MoveVetInsurance.class, "tRA_MoveVetInsurance",
                        "move_vet_insurance_uid");
                DbSession.markTransactionSuccessful();
            } catch (Exception e) {
                Log.errorWithThrowable("Cloud", "Error saving journals and invoices", e);
                CrashReporter.reportException(e);
                reportSyncStatus(false, e);
                throw new AppException(R.string.error_cloud_sync_failed, e);
            } finally {
                closeStreams(opened);
                DbSession.endTransaction2();
            }
        // Reached only when both phases succeeded; the server is told the sync worked, with a null
        // error message.
        SessionManager.isSessionActive();
        reportSyncStatus(true, null);
    }

    /**
     * Syncs a single table from the endpoint synchronize/ plus tblType. It reads a JSON answer
     * directly instead of using the temp file and imports its "dataset" object into the given
     * table in one transaction. The generation parameter is sent only when init is true.
     */
    public static void synchronizeTable(boolean init, String tblType, Class clazz, String table, String uidColumn) throws AppException {
        ApiClient eg = new ApiClient("synchronize/" + tblType);
        if (init)
            eg.addQueryParam("generation", AppSettings.getNextGeneration());
        JSONObject obj = eg.getJson();
        DbSession.beginTransaction2();
        try {
            // A missing "message" key makes getString throw, which the generic catch turns into
            // the sync-failed error.
            String msg = obj.getString("message");
            if ("error".equalsIgnoreCase(msg)) {
                if (obj.has("error_message") && !TextUtils.isEmpty(obj.getString("error_message"))) {
                    throw new AppException(obj.getString("error_message"));
                } else {
                    throw new AppException(R.string.error_cloud_server_response);
                }
            } else {
                JSONObject dataSource = obj.getJSONObject("dataset");
                // The dataset is imported with the caller's entity class, table name and uid
                // column, so these must describe the same table.
                JsonHelper.importArray(dataSource, clazz, table, uidColumn);
                DbSession.markTransactionSuccessful();
            }
        } catch (AppException e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw e;
        } catch (Exception e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw new AppException(R.string.error_cloud_sync_failed, e);
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Runs the same first phase as synchronize. Then, when full is true and both dates are given,
     * it imports all journals, invoices whose invoice_uts falls in the date range, and only the
     * related rows that point at invoices stored locally in that range. The import uses three
     * transactions in sequence.
     */
    public static void synchronizeFiltered(boolean init, boolean full, Date dateFrom, Date dateTo) throws AppException {
        ArrayList<FileInputStream> opened = new ArrayList<>();
        ApiClient eg = new ApiClient("synchronize");
        if (init) {
            eg.addQueryParam("bootstrap", "true");
        } else {
            eg.addQueryParam("generation", AppSettings.getNextGeneration());
        }
        if (full)
            eg.addQueryParam("restore", "true");
        // Downloads to the same temp file as synchronize; everything before the early return below
        // does the same work as synchronize's first phase.
        eg.download();
        DbSession.beginTransaction2();
        try {
            FileInputStream stream = openTempFile(opened);
            String msg = JsonHelper.findDatasetValue("message", stream);
            if ("error".equalsIgnoreCase(msg)) {
                msg = JsonHelper.findDatasetValue("error_message", openTempFile(opened));
                if (TextUtils.isEmpty(msg)) {
                    throw new AppException(R.string.error_cloud_server_response);
                } else {
                    throw new AppException(msg);
                }
            } else {
                ArrayList<Site> sites = JsonHelper.readObjectList("tRA_ComSite",
                        openTempFile(opened),
                        Site.class);
                if (sites != null && sites.size() > 0)
                    sites.get(0).saveAsConfig();

                if (!init) {
                    UploadRegistry uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(Permission.class, "sec_permission", "permission_uid");
                    uploadRegistry.add(Picture.class, "com_picture", "picture_uid");
                    uploadRegistry.add(TaxEntity.class, "bil_tax", "tax_uid");
                    uploadRegistry.add(MeasureUnit.class, "am_measure", "measure_uid");
                    uploadRegistry.add(PrintTextEntity.class, "com_print_text", "print_text_uid");
                    uploadRegistry.add(ItemType.class, "tRA_SetItemType", "setItemType_uid");
                    uploadRegistry.add(CompanyUnit.class, "ref_company_unit", "company_unit_uid");
                    uploadRegistry.add(Country.class, "tRA_SetCountry", "acCountryUid");
                    uploadRegistry.add(Currency2.class, "tRA_SetCurrency", "acCurrencyUid");
                    uploadRegistry.add(DocType.class, "tRA_SetDocType", "acDocTypeUid");
                    uploadRegistry.add(Announcement.class, "tRA_Announcement", "acAnnouncementUid");
                    JsonHelper.importTables(openTempFile(opened), uploadRegistry);
                    FileInputStream in = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(PostCodeEntity.class, "tRA_SetPostCode", "acPostUid");
                    uploadRegistry.add(ItemCategoryEntity.class, "am_product_category", "product_category_uid");
                    uploadRegistry.add(PaymentType.class, "bil_payment_type", "payment_type_uid");
                    uploadRegistry.add(UserGroup.class, "sec_group", "group_uid");
                    uploadRegistry.add(TaxGroup.class, "bil_tax_group", "tax_group_uid");
                    JsonHelper.importTables(in, uploadRegistry);
                    FileInputStream fIn = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(Partner.class, "crm_partner", "partner_uid");
                    uploadRegistry.add(Partner.class, "am_warehouse", "partner_uid");
                    uploadRegistry.add(Product.class, "am_product", "product_uid");
                    JsonHelper.importTables(fIn, uploadRegistry);
                    fIn = openTempFile(opened);
                    uploadRegistry = new UploadRegistry();
                    uploadRegistry.add(WarehouseStock.class, "tRA_Stock", "warehouse_item_uid");
                    uploadRegistry.add(ClerkAssignment.class, "tRA_SetSubjUser", "clerk_uid");
                    uploadRegistry.add(RsItemData.class, "tRA_SetRSItemData", "rs_item_data_uid");
                    uploadRegistry.add(RsMoveData.class, "tRA_RSMoveData", "rs_move_data_uid");
                    uploadRegistry.add(PosDeviceEnu.class, "tRA_RefPosDeviceEnu", "enu_device_uid");
                    uploadRegistry.add(CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_uid");
                    JsonHelper.importTables(fIn, uploadRegistry);
                } else {
                    JsonHelper.importDataset(
                            openTempFile(opened),
                            Permission.class, "sec_permission", "permission_uid");

                    JsonHelper.importDataset(
                            openTempFile(opened),
                            UserGroup.class, "sec_group", "group_uid");

                    ArrayList arrayList = JsonHelper.readObjectList(
                            "tRA_RefPosCounter",
                            openTempFile(opened),
                            Counter.class);
                    if (arrayList != null) {
                        Iterator<Counter> it = arrayList.iterator();
                        while (it.hasNext()) {
                            Counter counter = it.next();
                            if (counter.counter_name.equals("journal_number")) {
                                JournalNumber.setCurrentJournalNumber(counter.business_year, counter.counter_value);
                                continue;
                            }
                            InvoiceNumber.setCounter(
                                    counter.business_year,
                                    counter.counter_value,
                                    counter.counter_name);
                        }
                    }
                }
                FileInputStream dIn = openTempFile(opened);
                UploadRegistry uploadRegistry2 = new UploadRegistry();
                uploadRegistry2.add(UserEntity.class, "sec_user", "user_uid");
                uploadRegistry2.add(ConfigEntity.class, "tRA_ComConfiguration", "name");
                JsonHelper.importTables(dIn, uploadRegistry2);
                dIn = openTempFile(opened);

                String uid = JsonHelper.findDatasetValue("company_unit_uid", dIn);
                JsonHelper.changeCompanyUnit(uid);
                ProductVisibilityUpdater visibilityUpdater = new ProductVisibilityUpdater(openTempFile(opened));
                visibilityUpdater.hideProducts();
                visibilityUpdater = new ProductVisibilityUpdater(openTempFile(opened));
                visibilityUpdater.showProducts();

                if (!init) {
                    dIn = openTempFile(opened);
                    String nextGeneration = JsonHelper.findValue("next_generation", dIn);
                    AppSettings.setNextGeneration(String.valueOf(nextGeneration), false);
                }
                if (dIn != null)
                    dIn.close();
                SessionManager.clearLoginState();
                DbSession.markTransactionSuccessful();
            }
        } catch (AppException e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw e;
        } catch (Exception e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw new AppException(R.string.error_cloud_sync_failed, e);
        } finally {
            closeStreams(opened);
            DbSession.endTransaction2();
        }

        // Without a full restore or a complete date range, the method finishes here and reports
        // success without touching journals or invoices.
        if (!full || dateFrom == null || dateTo == null) {
            SessionManager.isSessionActive();
            reportSyncStatus(true, null);
            return;
        }

        // From here streams are opened directly, not through the opened list; each is closed and
        // set to null right after use, so the finally block closes only a stream left open by a
        // failure.
        FileInputStream dIn = null;
        try {
            dIn = FileUtil.readTempFile("download_data.json");
            DbSession.beginTransaction2();
            // Journals are imported in full; the date range applies from the invoice step onward.
            JsonHelper.importDataset(
                dIn,
                CashRegister.class, "bil_journal", "journal_uid");
            dIn.close();
            dIn = null;

            dIn = FileUtil.readTempFile("download_data.json");
            // Invoices are filtered on invoice_uts between dateFrom and dateTo.
            JsonHelper.importDatasetByDate(dIn,
                Invoice2.class, "bil_invoice",
                "invoice_uid", "invoice_uts", dateFrom, dateTo);
            dIn.close();
            dIn = null;
            DbSession.markTransactionSuccessful();
        } catch (AppException e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw e;
        } catch (Exception e) {
            Log.errorWithThrowable("Cloud", "Error saving filtered invoices", e);
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw new AppException(R.string.error_cloud_sync_failed, e);
        } finally {
            if (dIn != null) {
                try {
                    dIn.close();
                } catch (IOException ioe) {
                    Log.errorWithThrowable("Cloud", "Error closing file stream", ioe);
                }
            }
            DbSession.endTransaction2();
        }

        // The uid list is read from the database after the invoice transaction has committed, so
        // it includes the invoices just imported together with any already stored in the range.
        ArrayList<String> invoiceUids = Invoice2.listUidsBetween(dateFrom, dateTo);
        try {
            DbSession.beginTransaction2();
            dIn = FileUtil.readTempFile("download_data.json");
            // Child rows are filtered by their invoice_uid column against the uid list; rows for
            // invoices outside the range are skipped.
            JsonHelper.importDatasetByIds(dIn,
                InvoiceItem.class, "bil_invoice_item",
                "invoice_item_uid", "invoice_uid", invoiceUids);
            dIn.close();
            dIn = null;

            dIn = FileUtil.readTempFile("download_data.json");
            JsonHelper.importDatasetByIds(dIn,
                InvoiceTax.class, "bil_invoice_tax",
                "invoice_tax_uid", "invoice_uid", invoiceUids);
            dIn.close();
            dIn = null;

            dIn = FileUtil.readTempFile("download_data.json");
            JsonHelper.importDatasetByIds(dIn,
                MoveUndoEntity.class, "bil_invoice_change",
                "invoice_change_uid", "invoice_uid", invoiceUids);
            dIn.close();
            dIn = null;

            // Order links are keyed by invoice item, so the uids of items belonging to the chosen
            // invoices are looked up from the items just imported.
            ArrayList<String> invoiceItemUids = InvoiceItem.findItemUids(invoiceUids);
            // Orders and order items are imported in full, and only when at least one invoice item
            // exists; links are then limited to those item uids.
            if (invoiceItemUids != null && !invoiceItemUids.isEmpty()) {
                dIn = FileUtil.readTempFile("download_data.json");
                JsonHelper.importDataset(dIn,
                    Order.class, "tRA_Order",
                    "order_uid");
                dIn.close();
                dIn = null;

                dIn = FileUtil.readTempFile("download_data.json");
                JsonHelper.importDataset(dIn,
                    OrderItem.class, "tRA_OrderItem",
                    "order_item_uid");
                dIn.close();
                dIn = null;

                dIn = FileUtil.readTempFile("download_data.json");
                JsonHelper.importDatasetByIds(dIn,
                    OrderItemLink.class, "tRA_LinkMoveItemOrderItem",
                    "link_move_item_order_item_uid", "invoice_item_uid", invoiceItemUids);
                dIn.close();
                dIn = null;
            }

            dIn = FileUtil.readTempFile("download_data.json");
            // Vet insurance rows are imported whether or not there were items, filtered by invoice
            // uid.
            JsonHelper.importDatasetByIds(dIn,
                MoveVetInsurance.class, "tRA_MoveVetInsurance",
                "move_vet_insurance_uid", "invoice_uid", invoiceUids);
            dIn.close();
            dIn = null;
            DbSession.markTransactionSuccessful();
        } catch (AppException e) {
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw e;
        } catch (Exception e) {
            Log.errorWithThrowable("Cloud", "Error saving filtered related tables", e);
            CrashReporter.reportException(e);
            reportSyncStatus(false, e);
            throw new AppException(R.string.error_cloud_sync_failed, e);
        } finally {
            if (dIn != null) {
                try {
                    dIn.close();
                } catch (IOException ioe) {
                    Log.errorWithThrowable("Cloud", "Error closing file stream", ioe);
                }
            }
            DbSession.endTransaction2();
        }
        // Reached only after all three transactions committed; it reports success just as
        // synchronize does.
        SessionManager.isSessionActive();
        reportSyncStatus(true, null);
    }

    /**
     * Registers the device for a tax number and stores what the server returns: site settings and
     * signature files, company data, company unit, POS device and fiscal flags. It then fetches a
     * certificate if one exists, checks the licence and runs a bootstrap and a full synchronize. A
     * bootstrap failure aborts registration, but a failed full sync is only logged.
     */
    public static void register(String taxNumber, String imei, boolean sendCertificate, boolean sendJournal, boolean sendInvoice, String licenseSerial) throws AppException {
        ApiClient eg = new ApiClient("registration", false);
        // The request body is built from the tax number, device id, multi-site mode and the three
        // send flags. The bytes this call returns are both parsed here and saved unchanged as
        // settings.json below.
        byte[] payload = eg.serializeJsonDefault(CloudPayloadHelper.buildDeviceInfo(taxNumber, imei, eu.ralsaren.pantheonra.Site.isMultiSite(), sendCertificate, sendJournal, sendInvoice));
        JSONObject root = eg.parseJson(payload);

        // A missing, JSON-null or unreadable site_prefix leaves the default assigned here.
        String sitePrefixExplicit = "";
        try {
            if (root.has("site_prefix") && !root.isNull("site_prefix"))
                sitePrefixExplicit = root.getString("site_prefix");
            else
                Log.debug("Cloud", "There is no explicit site_prefix");
        } catch (Exception exception) {
            Log.warn("Cloud", "Problem checking for explicit site_prefix");
            sitePrefixExplicit = "";
        }
        Log.info("Cloud", "Registration using site_prefix '" + sitePrefixExplicit + "'");

        String siteRef = JsonHelper.optString("", "site_ref", root, false);
        Log.info("Cloud", "Registration using site_ref '" + siteRef + "'");

        // A known site_ref must keep its earlier prefix and a known prefix must keep its earlier
        // site_ref. If site_ref A belongs to a stored site with prefix p1 and the answer now pairs
        // A with p2, registration stops before any file is written.
        eu.ralsaren.pantheonra.Site sitePrevious = eu.ralsaren.pantheonra.Site.getBySiteRef(siteRef);
        if (sitePrevious != null) {
            Log.info("Cloud", "Re-registration by site_ref of old " + sitePrevious);
            if (!sitePrefixExplicit.equals(sitePrevious.sitePrefix)) {
                Log.warn("Cloud", "Detected site_prefix/site_ref chage. Aborting registration to prevent data loss!");
                throw new AppException(R.string.error_cloud_site_changed);
            }
        }

        eu.ralsaren.pantheonra.Site sitePrevious2 = eu.ralsaren.pantheonra.Site.getBySitePrefix(sitePrefixExplicit);
        if (sitePrevious2 != null) {
            Log.info("Cloud", "Re-registration by site_prefix of old " + sitePrevious2);
            if (!siteRef.equals(sitePrevious2.siteRef)) {
                Log.warn("Cloud", "Detected site_prefix/site_ref chage. Aborting registration to prevent data loss!");
                throw new AppException(R.string.error_cloud_site_changed);
            }
        }

        // The licence type is read before the new settings are saved so it can be compared with
        // the type after the site switch below.
        LicenceTypeOld license = Settings.getLicenseType();
        // The settings file and its signature are stored under the site prefix, so each site keeps
        // its own pair.
        FileUtil.saveFileToPrivateDir(sitePrefixExplicit + "settings.json", payload);
        String responseSignature = eg.getSignature();
        FileUtil.saveUtf8ToPrivateDir(sitePrefixExplicit + "settings.sig", responseSignature);

        // Sites are detected again after the files are written, and the site named by site_ref
        // becomes current, so the settings below are written for that site.
        eu.ralsaren.pantheonra.Site.detect();
        eu.ralsaren.pantheonra.Site.setCurrentBySiteRef(siteRef);

        // A previously demo licence is deleted when the newly stored settings give a different
        // licence type.
        if (LicenceTypeOld.DEMO == license && Settings.getLicenseType() != license)
            LicenseManager.deleteLicenseFile();

        boolean needsCertificate = false;
        DbSession.beginTransaction2();
        try {
            // Company data is written in one transaction. optString and optBoolean fall back to
            // the currently stored value when the answer lacks a key, while R1/R2 and town are set
            // to null when missing.
            AppSettings.setCompanyOib(taxNumber, false);
            // The business year is set to the device's current calendar year at registration time.
            int businessYear = Calendar.getInstance().get(Calendar.YEAR);
            AppSettings.setBusinessYear(businessYear, false);
            AppSettings.setCompanyName(JsonHelper.optString(AppSettings.getCompanyName(), "company_name", root), false);
            AppSettings.setCompanyAddress(JsonHelper.optString(AppSettings.getCompanyAddress(), "company_address", root), false);
            AppSettings.setCompanyMb(JsonHelper.optString(AppSettings.getCompanyMb(), "company_mb", root), false);
            AppSettings.setCompanyEmail(JsonHelper.optString(AppSettings.getCompanyEmail(), "company_email", root), false);
            AppSettings.setCompanyVat(JsonHelper.optBoolean(AppSettings.isCompanyVat(), "company_vat", root), false);

            if (root.has("company_r1r2") && !root.isNull("company_r1r2")) {
                String r1r2 = root.getString("company_r1r2");
                AppSettings.setCompanyR1r2(R1R2Option.fromCode(r1r2), false);
            } else {
                Log.debug("Cloud", "Set NULL R1/R2");
                AppSettings.setCompanyR1r2(null, false);
            }

            if (root.has("company_town") && !root.isNull("company_town")) {
                String town = root.getString("company_town");
                AppSettings.setCompanyTown(town, false);
            } else {
                Log.debug("Cloud", "Set NULL company_town");
                AppSettings.setCompanyTown(null, false);
            }

            if (root.has("company_country") && !root.isNull("company_country")) {
                String country = root.getString("company_country");
                AppSettings.setCompanyCountry(country, false);
            } else {
                // A missing company_country is filled from the country AppSettings already has,
                // and both values are logged.
                Log.debug("Cloud", "Set " + AppSettings.getCountry().getCode() + " company_country");
                AppSettings.setCompanyCountry(AppSettings.getCountry().getCode(), false);
                Log.debug("Cloud", "Set " + AppSettings.getCompanyCountry() + " company_country");
            }

            AppSettings.setLicenseSerialNumber(licenseSerial, false);
            CompanyUnit companyUnit = null;
            // A company unit the device already has under the same uid is reused as is; a new one
            // is saved with status SENT, so the upload loop does not send it back to the server.
            if (root.has("company_unit")) {
                JSONObject unitJson = root.getJSONObject("company_unit");
                companyUnit = new CompanyUnit();
                companyUnit.fromJson(unitJson);
                CompanyUnit oldUnit = companyUnit.get(companyUnit.companyUnitUid);
                if (oldUnit == null) {
                    companyUnit.save(SyncStatus.SENT);
                    AppSettings.setCompanyUnitId(companyUnit, false);
                } else {
                    AppSettings.setCompanyUnitId(oldUnit, false);
                    companyUnit = oldUnit;
                }
            }
            // A POS device is stored only when the answer names one and a company unit is known.
            // device_number is required, and expiry_date keeps the stored value when absent.
            if (root.has("device_uid") && !root.isNull("device_uid") && companyUnit != null) {
                PosDevice oldDevice = (new PosDevice()).get(root.getString("device_uid"));
                PosDevice posDevice = oldDevice != null ? oldDevice : new PosDevice();
                posDevice.deviceUid = root.getString("device_uid");
                posDevice.deviceNumber = root.getInt("device_number");
                posDevice.companyUnitId = companyUnit.rowId;
                posDevice.expiryDate = JsonHelper.optDate(posDevice.expiryDate, "expiry_date", root);
                posDevice.save();
                AppSettings.setPosDevice(posDevice, false);
            }

            needsCertificate = JsonHelper.optBoolean(false, "has_certificate", root);
            // When fiskal_active is missing, fiscalization is switched on. When it is present but
            // unreadable as a boolean, the current fiscalization requirement is kept.
            if (root.has("fiskal_active")) {
                boolean fiskalActive = JsonHelper.optBoolean(AppSettings.isFiscalizationRequired(), "fiskal_active", root);
                AppSettings.setFiskalActive(fiskalActive, false);
            } else {
                AppSettings.setFiskalActive(true, false);
            }
            DbSession.markTransactionSuccessful();
        } catch (JSONException e) {
            CrashReporter.reportException(e, "Cloud registration");
            throw new AppException(R.string.error_cloud_registration_data, e);
        } finally {
            DbSession.endTransaction2();
        }

        // Certificate download failures are logged and registration continues without one.
        if (needsCertificate)
            try {
                downloadCertificate();
            } catch (AppException ex) {
                Log.errorWithThrowable("Cloud", "Cannot get certificate", ex);
            }
        // Licence-check failures propagate and stop registration before any synchronize runs.
        checkLicense();
        try {
            // The bootstrap pull must succeed; its failure is reported with context and rethrown.
            synchronize(true, false);
        } catch (AppException e) {
            CrashReporter.reportException(e, "Cannot get initial bootstrap data");
            Log.errorWithThrowable("Cloud", "Cannot load initial bootstrap data", e);
            throw e;
        }
        try {
            // The full restore is best effort: a failure is logged and reported, and registration
            // still completes.
            synchronize(false, true);
        } catch (AppException e) {
            CrashReporter.reportException(e, "Cannot get cloud data");
            Log.errorWithThrowable("Cloud", "Cannot load cloud data", e);
        }
        // The serial is stored a second time, with the flag set to true, only when it consists of
        // digits. For example, 12345 qualifies, while a serial containing a dash keeps just the
        // earlier write.
        if (licenseSerial != null && licenseSerial.matches("\\d+"))
            AppSettings.setLicenseSerialNumber(licenseSerial, true);
    }

    /**
     * Sends user name and e-mail for a password reset. An OK message returns, and a failed HTTP
     * call with a body is judged by that body, as in activateLicense.
     */
    public static void requestPasswordReset(String userName, String email) throws AppException {
        ApiClient eg = new ApiClient("support/passwordreset", true);
        try {
            JSONObject request = new JSONObject();
            try {
                request.put("user_name", userName);
                request.put("email", email);
            } catch (JSONException exception) {
                CrashReporter.reportException(exception);
                throw new AppException(R.string.error_cloud_request_json, exception);
            }
            JSONObject obj = null;
            try {
                obj = eg.postJsonWithFlags(request, true, false);
            } catch (ApiException e) {
                if (e.getBody() == null)
                    throw e;
                obj = e.getBody();
            }
            if (obj.has("message") && "OK".equalsIgnoreCase(obj.getString("message")))
                return;
            if (obj.has("error_message"))
                throw new AppException(obj.getString("error_message"));
            throw new AppException(R.string.error_cloud_server_response);
        } catch (ApiException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_server_response, exception);
        } catch (JSONException exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_bad_json, exception);
        }
    }

    /**
     * Posts the certificate name, password and file content. Every failure, including errors while
     * building the JSON, is logged and swallowed, so callers get no signal that it failed.
     */
    static void sendServerCertificate(String name, String password, String file) {
        try {
            JSONObject send = new JSONObject();
            ApiClient eg = new ApiClient("backup/send_server_certificate");
            send.put("name", name);
            send.put("password", password);
            send.put("file", file);
            eg.postJson(send);
        } catch (Throwable thr) {
            Log.errorWithThrowable("Cloud", "Cannot send certificate and password", thr);
        }
    }

    /**
     * Same as uploadBackup with no secret.
     */
    public static void uploadDefaultBackup() throws AppException {
        uploadBackup(null);
    }

    /**
     * Creates a database backup, posts it as a zip file with the backup manager's password hash in
     * a header, and deletes the local backup file afterwards.
     */
    public static void uploadBackup(String secret) throws AppException {
        File file = null;
        try {
            ApiClient eg = new ApiClient("backup");
            BackupManager backupManager = new BackupManager();
            if (secret == null) {
                backupManager.backupDatabase(null);
            } else {
                backupManager.backupDatabase(secret);
            }
            // The header value is read after backupDatabase has run, so it belongs to the backup
            // just created.
            eg.addHeader("X-PanthonRA-Secret", backupManager.getPasswordHash());
            file = backupManager.getBackupFile();
            eg.uploadFile(file, true, false, "application/x-zip-compressed");
        } catch (AppException exception) {
            // AppExceptions are rethrown unchanged; anything else becomes the request-failed
            // error.
            CrashReporter.reportException(exception);
            throw exception;
        } catch (Exception exception) {
            CrashReporter.reportException(exception);
            throw new AppException(R.string.error_cloud_request_failed, exception);
        } finally {
            // The backup file is deleted whether or not the upload succeeded; if the backup step
            // failed before the file was obtained, there is nothing to delete.
            if (file != null)
                file.delete();
        }
    }

    /**
     * Delegates directly to uploadBackup with the given secret.
     */
    public static void uploadBackupWithSecret(String secret) throws AppException {
        uploadBackup(secret);
    }

    /**
     * Reads the whole report file into memory and posts its bytes as a zip to the error-report
     * endpoint, using timeout profile 0.
     */
    public static void sendErrorReport(File file) throws AppException {
        ApiClient eg = new ApiClient("error_report");
        eg.setTimeoutProfile(0);
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                byte[] buf = new byte[(int)raf.length()];
                raf.readFully(buf);
                eg.postBytesForJson(buf, true, false, "application/x-zip-compressed");
            } finally {
                try {
                    raf.close();
                } catch (IOException iOException) {}
            }
        } catch (Exception exception) {
            Log.errorWithThrowable("Cloud", exception.getMessage(), exception);
            throw new AppException(R.string.error_cloud_apply_changes, exception);
        }
    }

    /**
     * Tells the server whether the last sync worked; error_message is the exception's message, or
     * JSON null on success.
     */
    public static void reportSyncStatus(boolean result, Throwable ex) {
        try {
            JSONObject send = new JSONObject();
            ApiClient eg = new ApiClient("synchronization_status");
            send.put("success", result);
            send.put("error_message", (ex != null) ? ex.getMessage() : JSONObject.NULL);
            eg.postJson(send);
        } catch (Throwable thr) {
            Log.errorWithThrowable("Cloud", "Cannot report sync status", thr);
        }
    }

    /**
     * Posts the lead's JSON; the answer is not read, so only exceptions from the client signal
     * failure.
     */
    public static void postLead(LeadRegistration lead) throws AppException {
        ApiClient eg = new ApiClient("lead/postlead", true);
        eg.postJsonWithFlags(lead.getJson(), true, false);
    }

    /**
     * Uploads rows whose status is READY in up to ten rounds. Each round gathers tables into one
     * dataset, caps invoices at 1000, posts to synchronize and applies the results. It returns
     * true once a round found fewer than 1000 invoices and no READY invoice is left afterwards.
     */
    public static boolean sendToCloud(ProgressListener progress) throws AppException {
        allSent = false;
        // The counter runs from 10 down to 1. The log shows 11 minus the counter before it is
        // decremented, and the progress text shows 10 minus the counter after, so both read 1 in
        // the first round and 10 in the last.
        int loopNumber = 10;
        while (!allSent && loopNumber > 0) {
            Log.info("Cloud", "sendToCloud loopNumber=" + (11 - loopNumber));
            loopNumber--;
            ArrayList<Entity2> sentEntities = new ArrayList<>();
            JSONObject root = new JSONObject();
            JSONObject dataset = new JSONObject();
            if (progress != null)
                progress.onProgress(PantheonRAApplication.getContext().getString(R.string.label_sync_sending) + " (" + (10 - loopNumber) + ")...");
            SyncStatus status;
            boolean noMoreInvoices;
            try {
                // Every query in the round uses READY, and the same status is reused for the final
                // check.
                status = SyncStatus.READY;
                // Partners, company units, user logs and partner data logs are sent from every
                // device.
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "crm_partner", Partner.listBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "ref_company_unit", CompanyUnit.listBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_LogUser", UserLog.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_LogPartnerData", PartnerDataLog.listBySyncStatus(status));
                // Reference and master tables are sent only from the master device.
                if (Settings.isMasterDevice()) {
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "sec_user", UserEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_payment_type", PaymentType.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "am_measure", MeasureUnit.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_tax", TaxEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_tax_group", TaxGroup.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "am_product_category", ItemCategoryEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "am_product", Product.listBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "com_picture", Picture.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "com_print_text", PrintTextEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetCountry", Country.listBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetCurrency", Currency2.listBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetDocType", DocType.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetPostCode", PostCodeEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetSubjUser", ClerkAssignment.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_SetRSItemData", RsItemData.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_RSMoveData", RsMoveData.findBySyncStatus(status));
                }
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_journal", CashRegister.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_RefPosDeviceEnu", PosDeviceEnu.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_FiscalWorkPlaceCash", CashDeposit.findBySyncStatus(status));
                // At most 1000 invoices go per round. For example, with 2500 waiting, and assuming
                // each sent invoice stops matching READY once its results are applied, rounds send
                // 1000, 1000 and 500, and only the third round has noMoreInvoices true.
                ArrayList<Invoice2> invoices = Invoice2.findBySyncStatus(status, 1000);
                noMoreInvoices = (invoices.size() < 1000);
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_invoice", invoices);
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_Stock", WarehouseStock.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_ComConfiguration", ConfigEntity.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_Inventory", Inventory.findBySyncStatus(status));
                CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_InventoryItem", InventoryItem.findBySyncStatus(status));
                // Tables tied to invoices, such as copies, changes, orders, links, vet insurance
                // and fiscal logs, are added only in the round that picked up the last invoice
                // batch. They therefore go after, or with, the invoices they belong to.
                if (noMoreInvoices) {
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_MoveCopy", InvoiceCopyEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "bil_invoice_change", MoveUndoEntity.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_Order", Order.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_OrderItem", OrderItem.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_LinkMoveItemOrderItem", OrderItemLink.findBySyncStatus(status));
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_MoveVetInsurance", MoveVetInsurance.listByStatus(status));
                    // Fiscal log rows are limited to 1000 unsynced entries per round.
                    CloudPayloadHelper.appendEntities(dataset, sentEntities, "tRA_LogFiskal", FiskalLog.findUnsynced(1000L));
                }
                // The site record is added as a one-element array when there is one to sync.
                if (eu.ralsaren.pantheonra.Site.getSiteForSync() != null)
                    dataset.put("com_site", new JSONArray().put(eu.ralsaren.pantheonra.Site.getSiteForSync()));
                root.put("dataset", dataset);
            } catch (JSONException e) {
                CrashReporter.reportException(e);
                throw new AppException(R.string.error_cloud_sync_prepare, e);
            }
            if (progress != null)
                progress.onProgress(PantheonRAApplication.getContext().getString(R.string.label_sync_receiving) + " (" + (10 - loopNumber) + ")...");
            // A failed post propagates out of the loop; results applied in earlier rounds stay
            // committed.
            JSONObject resultRoot = (new ApiClient("synchronize")).postJson(root);
            applyUploadResults(sentEntities, resultRoot);
            // Dropping the session cache keeps the following READY query from answering with
            // objects loaded before the upload results were applied.
            DbSession.getSession().clearCache();
            // Both conditions are needed: an empty READY query alone would also be true in a round
            // that hit the 1000 cap, which skipped the dependent tables.
            allSent = (Invoice2.findBySyncStatus(status, 1).isEmpty() && noMoreInvoices);
        }
        Log.debug("Cloud", "sendToCloud allSent=" + allSent);
        // False means ten rounds ran and READY invoices or skipped dependent tables may remain.
        return allSent;
    }

    // Replaces local uids with the ones the server assigned
    private static void updateUids(JSONObject uids, String tableName, String fieldName) throws JSONException {
        // uids maps table names to objects of old uid to new uid; a table absent from the map is
        // left untouched.
        if (uids.has(tableName)) {
            // Table and column names are joined into the SQL, while both uid values are bound as
            // parameters. For example, {"a1":"b7"} for crm_partner runs update crm_partner set
            // partner_uid = b7 where partner_uid = a1.
            String sql = "update " + tableName + " set " + fieldName + " = ? where " + fieldName + " = ?";
            JSONObject ids = uids.getJSONObject(tableName);
            Iterator<String> keys = ids.keys();
            while (keys.hasNext()) {
                String oldId = keys.next();
                String newId = ids.getString(oldId);
                Log.debug("Cloud", "Update uid " + tableName + " " + oldId + " -> " + newId);
                // The new uid comes first because it fills the SET placeholder, and the old uid
                // fills the WHERE placeholder.
                Object[] params = { newId, oldId };
                DbSession.getDatabase().execSQL(sql, params);
            }
        }
    }
}
