/*
 * Wraps the cloud backend's endpoints for a point-of-sale device: license activation and checks,
 * device registration, certificate exchange, backup upload and download, error and status reports,
 * and two-way data synchronization. Most public methods build an ApiClient for one endpoint, send
 * or fetch JSON, and turn a reply whose message is not OK into an AppException, preferring the
 * server's error_message text when present. synchronize reads its downloaded data from the cache
 * file download_data.json, reopening it for each scan, and local writes are wrapped in DbSession
 * transactions that are marked successful only after every step succeeds. registerDevice chains
 * the other calls: settings, an optional certificate download, checkLicense, then a bootstrap
 * synchronize followed by a full one. sendToCloud pushes READY entities in packets and marks them
 * sent.
 */
package eu.ralsaren.pantheonra.cloud;

import android.text.TextUtils;

import api.ApiClient;
import api.ApiException;
import api.CloudJsonUtil;
import api.EndpointRegistry;
import api.JsonLoader;

import db.DbSession;
import app.entity.Announcement;
import app.entity.ClerkSubjectUser;
import app.entity.CashDeposit;
import app.entity.CashJournal;
import app.entity.CloudEntity;
import app.entity.CompanyUnit;
import app.entity.CountryEntity;
import app.entity.CurrencyEntity;
import app.entity.DocTypeEntity;
import app.entity.FiscalLog;
import app.entity.Inventory;
import app.entity.InventoryItem;
import app.model.Invoice2;
import app.entity.InvoiceTax;
import app.entity.ItemType;
import app.entity.LogPartnerData;
import app.entity.Measure;
import app.entity.MoveCopyEntity;
import app.entity.MoveItemEntity;
import app.entity.MoveUndoEntity;
import app.entity.MoveVetInsurance;
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.OrderItemLinkEntity;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.Picture;
import app.entity.PosDeviceEnuEntity;
import app.entity.PosDeviceEntity;
import app.entity.PostCodeEntity;
import app.entity.PrintText;
import app.entity.Product;
import app.entity.ProductCategory;
import app.entity.RSItemData;
import app.entity.RSMoveData;
import app.entity.SecPermission;
import app.entity.Stock;
import app.entity.Tax;
import app.entity.TaxGroup;
import app.entity.User;
import app.entity.UserGroup;
import app.entity.UserLog;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import app.enums.R1R2Option;
import app.money.InvoiceNumber;
import app.money.JournalNumber;
import app.settings.AppSettings;
import app.settings.ConfigEntity;
import app.util.FileUtil;
import backup.BackupManager;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import app.mode.LicenseManager;
import license.LoginManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so each call builds its own ApiClient; the
 * only state shared between calls is the database session, AppSettings and the cache file used by
 * synchronize.
 */
public class CloudApi
{
    /** Provides means for showing progress to the user */
    public interface ProgressListener
    {
        /**
         * Show the given message to the user
         * @param message message to show
         */
        void showProgress(String message);
    }

	/**
	 * This activates license
	 * @param serial_no serial number
	 * @param tax_id tax id
	 * @param reg_user user
	 * @param name name
	 * @return Activation info
	 */
	public static ActivationInfo activateLicense(String serial_no, String tax_id, String reg_user, String name)
		throws AppException
	{
		// The request body carries the four activation values, and the reply decides the outcome:
		// message OK yields an ActivationInfo, anything else raises an AppException.
		ApiClient api = new ApiClient("license/activate", false);
		try
		{
		    // send data
		    JSONObject jso = new JSONObject();
		    // An encoding failure is reported and raised as a JSON encode error before any network
		    // call is made.
		    try
            {
                jso.put("serial_no", serial_no);
                jso.put("tax_id", tax_id);
                jso.put("reg_user", reg_user);
                jso.put("name", name);
            }
            catch (JSONException ex)
            {
                CrashReporter.reportException(ex);
                throw new AppException(R.string.error_cloud_json_encode, ex);
            }
            JSONObject ret;
            try
            {
                // postJsonSigned may throw ApiException for a non-success reply; when that
                // exception carries a parsed JSON body, the body is used as the reply so that the
                // server's error_message can reach the user.
                ret = api.postJsonSigned(jso, false, false);
            }
            catch (ApiException ex)
            {
                // Without a JSON body there is nothing to read, so the exception goes to the outer
                // catch and becomes a generic API error.
                if (ex.getJson() != null)
                    ret = ex.getJson();
                else
                    throw ex;
            }
            // check for error
            if (!ret.has("message"))
                throw new AppException(R.string.error_cloud_api_error);
            //
		    if (ret.has("message") && "OK".equalsIgnoreCase(ret.getString("message")))
		    {
	            // decode result
		        ActivationInfo rslt = new ActivationInfo();
		        // taxId and serialNo are copied from the caller's arguments, not read from the
		        // reply; password stays unset when the reply has none.
		        rslt.taxId = tax_id;
		        rslt.serialNo = serial_no;
                // password
		        if (ret.has("password"))
		            rslt.password = ret.getString("password");
		        //
		        return rslt;
		    }
            // error?
            if (ret.has("error_message"))
                throw new AppException(ret.getString("error_message"));
		    //
		    throw new AppException(R.string.error_cloud_api_error);
		}
		catch (ApiException ex)
		{
            // This catch also receives the ApiException rethrown above and wraps it as a generic
            // cloud API error; a JSONException from getString on the reply becomes a decode error
            // instead.
            CrashReporter.reportException(ex);
		    throw new AppException(R.string.error_cloud_api_error, ex);
		}
		catch (JSONException ex)
		{
            CrashReporter.reportException(ex);
			throw new AppException(R.string.error_cloud_json_decode, ex);
		}
	}

    /**
     * This activates license by providing only tax_id and serial_no
     * and getting list of devices
     * @param serial_no serial number
     * @param tax_id tax id
     * @return Activation info (which will contain device list)
     */
    public static ActivationInfo activateLicenseShort(String serial_no, String tax_id)
            throws AppException
    {
        // Uses the same request and reply handling as activateLicense, with only serial_no and
        // tax_id in the body; devices listed in the reply are collected into the returned
        // ActivationInfo.
        ApiClient api = new ApiClient("license/activate_short", false);
        try
        {
            // send data
            JSONObject jso = new JSONObject();
            try
            {
                jso.put("serial_no", serial_no);
                jso.put("tax_id", tax_id);
            }
            catch (JSONException ex)
            {
                CrashReporter.reportException(ex);
                throw new AppException(R.string.error_cloud_json_encode, ex);
            }
            JSONObject ret;
            try
            {
                ret = api.postJsonSigned(jso, false, false);
            }
            catch (ApiException ex)
            {
                if (ex.getJson() != null)
                    ret = ex.getJson();
                else
                    throw ex;
            }
            // check for error
            if (ret.has("message"))
                throw new AppException(R.string.error_cloud_api_error);
            //
            if (ret.has("message"))
            {
                // error?
                if (ret.has("error_message"))
                    throw new AppException(ret.getString("error_message"));
                //
                throw new AppException(R.string.error_cloud_api_error);
            }
            // create return result
            ActivationInfo rslt = new ActivationInfo();
            rslt.taxId = tax_id;
            rslt.serialNo = serial_no;
            // something to process?
            if (ret.has("devices"))
            {
                //
                JSONArray jarr = ret.getJSONArray("devices");
                // Each device element must have description, password and identifier strings; a
                // missing key throws JSONException, which aborts the whole call as a decode error
                // rather than skipping that entry.
                for (int i = 0; i < jarr.length(); i++)
                {
                    DeviceInfo di = new DeviceInfo();
                    Log.debug("Cloud", "Device entry " + i);
                    JSONObject jobj = jarr.getJSONObject(i);
                    // fill up
                    di.description = jobj.getString("description");
                    di.password = jobj.getString("password");
                    di.identifier = jobj.getString("identifier");
                    rslt.devices.add(di);
                }
            }
            // A reply without a devices array returns a result holding only taxId and serialNo.
            return rslt;
        }
        catch (ApiException ex)
        {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_api_error, ex);
        }
        catch (JSONException ex)
        {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
    }

	/**
	 * This checks license on the cloud backend
     * @return check result
	 */
	public static LicenseCheck checkLicense() throws AppException
	{
        // The next license generation from AppSettings is sent as a query parameter, the reply is
        // parsed into a LicenseCheck, and LicenseManager saves it whether or not it is valid.
        ApiClient api = new ApiClient("license/check_license", true);
        api.addQueryParam("generation", AppSettings.getNextLicenseGeneration());
        try
        {
            // license_valid is forced to true only for a reply whose message is ok in any letter
            // case; otherwise it keeps the value the LicenseCheck constructor gave it.
            JSONObject jso = api.getJsonObject();
            // decode
            LicenseCheck rslt = new LicenseCheck(jso);
            // we are good if we got the message back
            if (jso.has("message") && "ok".equalsIgnoreCase(jso.getString("message")))
                rslt.license_valid = true;
            // save result
            LicenseManager.saveLicense(rslt);
            // The object that was saved is the same one returned, so callers see exactly the
            // validity that was stored.
            return rslt;
        }
        catch (JSONException ex)
        {
        	CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
	}

	/**
	 * Asks the backup endpoint whether the server holds a certificate, returning true only when
	 * the reply's Status reads Ok in any letter case. A reply without Status makes get throw
	 * JSONException, which is raised as a decode error; failures inside getJsonObject propagate as
	 * thrown.
	 */
	static boolean checkServerCertificate() throws AppException
	{
		ApiClient api = new ApiClient("backup/check_server_certificate", true);
		JSONObject ret = api.getJsonObject();
		try
		{
			return ret.get("Status").toString().equalsIgnoreCase("Ok");
		}
		catch (JSONException ex)
		{
			throw new AppException(R.string.error_cloud_json_decode, ex);
		}
	}

    /**
     * This will deactivate this device on the cloud backend
     * @throws AppException
     */
    public static void deactivateLicense() throws AppException
    {
        // Returns quietly on message OK; otherwise raises the server's error_message, or a
        // deactivation error when the reply has none.
        ApiClient api = new ApiClient("license/deactivate", true);
        try
        {
            JSONObject ret = api.getJsonObject();
            if (ret.has("message") && "OK".equalsIgnoreCase(ret.getString("message")))
                return;
            if (ret.has("error_message"))
                throw new AppException(ret.getString("error_message"));
            //
            throw new AppException(R.string.error_cloud_deactivating_device);
        }
        catch (JSONException ex)
        {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
    }

    /**
     * Disable current license
     */
    public static void disableLicense() throws AppException
    {
        // Uses the same reply rules as deactivateLicense, but every error ends in the single
        // wrapper below.
        ApiClient api = new ApiClient("license/disable", true);
        try
        {
            JSONObject ret = api.getJsonObject();
            if (ret.has("message") && "OK".equalsIgnoreCase(ret.getString("message")))
                return;
            if (ret.has("error_message"))
                throw new AppException(ret.getString("error_message"));
            //
            throw new AppException(R.string.error_cloud_api_error);
        }
        catch (Exception ex)
        {
            // The broad catch also takes the AppException built from error_message above, so the
            // server text survives only as the cause of a disabling error.
            throw new AppException(R.string.error_cloud_disabling_device, ex);
        }
    }

	/**
	 * This will fetch backup data from cloud to the stream
     * @param os output stream to write data
	 * @throws AppException
	 */
	public static void downloadBackup(OutputStream os)
			throws AppException
	{
		// The backup body is written straight into the caller's stream, which this method does not
		// close; any failure becomes a backup download error.
		ApiClient api = new ApiClient("backup");
		try
		{
			api.downloadTo(os);
		}
		catch (Exception ex)
		{
			throw new AppException(R.string.error_cloud_backup_get, ex);
		}
	}

    /**
     * Download certificate from the cloud
     * @return true if it is there
     */
    public static boolean downloadCertificate() throws AppException
    {
        // get remote object
        ApiClient api = new ApiClient("registration", false);
        // The reply is fetched before the transaction begins, so a network failure propagates
        // before any transaction is opened.
        JSONObject jso = api.getJsonObject();
        // transaction
        DbSession.beginTransaction2();
        // The two early false returns skip markTransactionSuccessful and never reach the settings
        // writes; the finally block still ends the transaction.
        try
        {
            // does cloud have certificate? this will be indicated by null name
            if (!jso.has("name") || jso.isNull("name"))
                return false;
            // no file?
            if (!jso.has("file") || jso.isNull("file"))
                return false;
            // path to the keystore
            String base_path = eu.ralsaren.pantheonra.Site.getPrefix();
            // The file name from the server is appended to the current site's prefix, and
            // isInsideFolder must confirm that the result stays within that prefix before anything
            // is stored or written.
            String ks_path = base_path + jso.getString("name");
            // isInsideFolder can throw IOException, which the generic catch below turns into a
            // certificate save error.
            if (!isInsideFolder(base_path, ks_path))
                throw new AppException(R.string.error_cloud_cert_save);
            Log.debug("Cloud", "Certificate downloaded: " + ks_path);
            String file_data = jso.getString("file");
            // certificate password
            String password = (jso.has("password") ? jso.getString("password") : null);
            // save to the config
            AppSettings.setFiskalKeystore(ks_path, false);
            AppSettings.setFiskalPassword(password, false);
            // write file
            FileUtil.writeBase64File(ks_path, file_data);
            //
            DbSession.markTransactionSuccessful();
        }
        catch (AppException ex)
        {
        	CrashReporter.reportException(ex);
            throw ex;
        }
        catch (Exception ex)
        {
        	CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_cert_save, ex);
        }
        finally
        {
            // Runs on every path, including the early false returns and both rethrows.
            DbSession.endTransaction2();
        }
        //
        return true;
    }

	/**
	 * Checks whether the given path resolves to a location inside the given folder
	 * @param folder base folder (empty means current folder)
	 * @param path path to check
	 * @return true if path is inside the folder
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException
	{
		// An empty folder prefix means the working directory. Both paths are canonicalized, which
		// resolves dot-dot segments and symbolic links, so a name such as ../x is judged by where
		// it actually resolves.
		File base = new File(TextUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// The trailing separator keeps a sibling that shares the prefix from matching: with base
		// /data/site, /data/site2/k.p12 fails because it does not start with /data/site/, while
		// /data/site/k.p12 passes. The base folder itself also fails, because it lacks the
		// trailing separator.
		String base_dir = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		return target.getPath().startsWith(base_dir);
	}

	/**
	 * Closes the given stream and opens the downloaded data file again
	 * @param fis stream to close (may be null)
	 * @return new stream at the start of the downloaded data file
	 */
	private static FileInputStream reopenCacheFile(FileInputStream fis) throws Exception
	{
		// Each JsonLoader lookup reads the stream forward, so callers swap in a fresh stream
		// positioned at the start of download_data.json for every new lookup; closing the old one
		// first keeps a single handle open.
		if (fis != null)
			fis.close();
		return FileUtil.openCacheFile("download_data.json");
	}

	/**
	 * This will get backup status from the cloud
	 * @return backup status
	 */
	public static BackupStatus getBackupStatus() throws AppException
	{
		// Asks the backup endpoint for status only, with timeout mode 0; the reply is decoded into
		// BackupStatus and logged.
		ApiClient api = new ApiClient("backup");
		api.addQueryParam("status", "true");
		api.setTimeoutMode(0);
		try
		{
			JSONObject jso = api.getJsonObject();
			BackupStatus rslt = new BackupStatus(jso);
			Log.debug("Cloud", "getBackupStatus is_ready=" + rslt.is_ready + ", " +
					"backup_uts=" + rslt.backup_uts + ", message=" + rslt.message);
			return rslt;
		}
		catch (ApiException ex)
		{
			// An error body is still decoded, but only for logging; any failure there, including a
			// null body, is swallowed so that the original ApiException is what gets rethrown.
			try
			{
				JSONObject jso = ex.getJson();
				BackupStatus rslt = new BackupStatus(jso);
				Log.error("Cloud", "getBackupStatus is_ready=" + rslt.is_ready + ", " +
						"backup_uts=" + rslt.backup_uts + ", message=" + rslt.message);
			}
			catch (Exception ex2)
			{
			}
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other failure, such as decoding the reply, becomes a backup status error.
			throw new AppException(R.string.error_cloud_backup_status, ex);
		}
	}

    /**
     * This will fetch list of devices for this company
     * @return list of devices
     */
    public static DevicesInfo getDeviceList() throws AppException
    {
        // force=true is always sent. On message OK the dataset object becomes a DevicesInfo, and a
        // reply without dataset throws JSONException, which is raised as a decode error.
        ApiClient api = new ApiClient("license/device_list", true);
        try
        {
        	api.addQueryParam("force", "true");
            JSONObject ret = api.getJsonObject();
            //
            if (ret.has("message") && "OK".equalsIgnoreCase(ret.getString("message")))
            {
                JSONObject jds = ret.getJSONObject("dataset");
                //
                DevicesInfo rslt = new DevicesInfo(jds);
                //
                return rslt;
            }
            // error?
            if (ret.has("error_message"))
                throw new AppException(ret.getString("error_message"));
            //
            throw new AppException(R.string.error_cloud_api_error);
        }
        catch (ApiException ex)
        {
        	CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_api_error, ex);
        }
        catch (JSONException ex)
        {
        	CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
    }

	/**
	 * Mark sent entities and set uids changed by the server, in one transaction
	 * @param save_uids list of sent objects
	 * @param ret JSON object returned by the server
	 * @throws AppException in case of error
	 */
	private static void markSentAndUpdateUids(ArrayList<CloudEntity> save_uids, JSONObject ret)
		throws AppException
	{
		// Marking rows sent and replacing uids share one transaction, so a JSON failure while
		// reading changed_uids leaves neither marked successful. Only partner uids in
		// crm_partner.partner_uid are remapped here.
		DbSession.beginTransaction2();
		try
		{
			// mark sent those which we sent
			for (CloudEntity sc : save_uids)
				sc.markSent();
			// store changed uids of partners
			if (ret.has("changed_uids") && !ret.isNull("changed_uids"))
				updateUids(ret.getJSONObject("changed_uids"),"crm_partner","partner_uid");
			//
			DbSession.markTransactionSuccessful();
		}
		catch (JSONException ex)
		{
			CrashReporter.reportException(ex);
			throw new AppException(R.string.error_cloud_marking_saved, ex);
		}
		finally
		{
			// commit
			DbSession.endTransaction2();
		}
	}

	/**
	 * This will fetch complete data from cloud to this device
	 * @throws AppException
	 */
	public static void synchronize(boolean bootstrap, boolean is_backup_sync)
			throws AppException
	{
	    // create and run "download data" object
        ApiClient api = new ApiClient("synchronize");
        // A bootstrap request asks for the bootstrap set and sends no generation; otherwise the
        // stored next generation asks only for changes since the last run. restore=true is added
        // for a sync that restores a backup.
        if (bootstrap)
            api.addQueryParam("bootstrap", "true");
        else
        	api.addQueryParam("generation", AppSettings.getNextGeneration());
        if (is_backup_sync)
        	api.addQueryParam("restore", "true");
        // download data
        api.download();
        // transaction
        DbSession.beginTransaction2();
        // Every import in this block shares one transaction; any failure reports an unsuccessful
        // sync to the server and is then rethrown.
        try
        {
        	// first check whether we have any received message which is error
        	FileInputStream fis = FileUtil.openCacheFile("download_data.json");
        	// A top-level message of error aborts before anything is imported, using the server's
        	// error_message when it is non-empty and a generic API error otherwise.
        	String message = JsonLoader.findStringInDataset("message", fis);
        	if ("error".equalsIgnoreCase(message))
        	{
        		// This search reads from a freshly opened stream.
        		fis = reopenCacheFile(fis);
        		String error_message = JsonLoader.findStringInDataset("error_message", fis);
        		if (TextUtils.isEmpty(error_message))
        			throw new AppException(R.string.error_cloud_api_error);
        		throw new AppException(error_message);
        	}
        	// is this site
        	fis = reopenCacheFile(fis);
        	// readObjectList may return null or an empty list; only the first tRA_ComSite record,
        	// when present, is saved as configuration.
        	ArrayList<Site> slist = JsonLoader.readObjectList("tRA_ComSite",
        			fis, Site.class);
        	if (slist != null && slist.size() > 0)
        		slist.get(0).saveAsConfig();

            fis = reopenCacheFile(fis);
            // Bootstrap imports only permissions, user groups and document counters; a normal sync
            // imports the full reference and master data in grouped passes over the file.
            if (bootstrap)
			{
                JsonLoader.importEntities(fis, SecPermission.class, "sec_permission", "permission_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, UserGroup.class, "sec_group", "group_uid");
				fis = reopenCacheFile(fis);
				ArrayList<Counter> cnt_list = JsonLoader.readObjectList("tRA_RefPosCounter",
						fis, Counter.class);
				if (cnt_list != null)
				{
					for (Counter ent : cnt_list)
					{
						// A counter named journal_number sets the journal sequence for its
						// business year, and any other name is passed to InvoiceNumber as a
						// counter keyed by that name. Example: a journal_number row with
						// counter_value 57 sets the current journal number to 57 for that row's
						// year.
						if (ent.counter_name.equals("journal_number"))
							JournalNumber.setCurrentJournalNumber(ent.business_year, ent.counter_value);
						else
							InvoiceNumber.setCounter(ent.business_year, ent.counter_value, ent.counter_name);
					}
				}
			}
			else
			{
				// import tables in one go
				EndpointRegistry importer = new EndpointRegistry();
				// Each EndpointRegistry collects entity class, dataset table and uid column
				// triples, and importTables handles all registered tables in one pass, so the
				// stream is reopened before each group.
				importer.register(SecPermission.class, "sec_permission", "permission_uid");
				importer.register(Picture.class, "com_picture", "picture_uid");
				importer.register(Tax.class, "bil_tax", "tax_uid");
				importer.register(Measure.class, "am_measure", "measure_uid");
				importer.register(PrintText.class, "com_print_text", "print_text_uid");
				importer.register(ItemType.class, "tRA_SetItemType", "setItemType_uid");
				importer.register(CompanyUnit.class, "ref_company_unit", "company_unit_uid");
				importer.register(CountryEntity.class, "tRA_SetCountry", "acCountryUid");
				importer.register(CurrencyEntity.class, "tRA_SetCurrency", "acCurrencyUid");
				importer.register(DocTypeEntity.class, "tRA_SetDocType", "acDocTypeUid");
				importer.register(Announcement.class, "tRA_Announcement", "acAnnouncementUid");
				JsonLoader.importTables(fis, importer);
				//
				fis = reopenCacheFile(fis);
				importer = new EndpointRegistry();
				importer.register(PostCodeEntity.class, "tRA_SetPostCode", "acPostUid");
				importer.register(ProductCategory.class, "am_product_category", "product_category_uid");
				importer.register(PaymentType.class, "bil_payment_type", "payment_type_uid");
				importer.register(UserGroup.class, "sec_group", "group_uid");
				importer.register(TaxGroup.class, "bil_tax_group", "tax_group_uid");
				JsonLoader.importTables(fis, importer);
				//
				fis = reopenCacheFile(fis);
				importer = new EndpointRegistry();
				importer.register(PartnerEntity.class, "crm_partner", "partner_uid");
				// Warehouses from am_warehouse are stored as PartnerEntity rows keyed by
				// partner_uid, like crm_partner.
				importer.register(PartnerEntity.class, "am_warehouse", "partner_uid");
                importer.register(Product.class, "am_product", "product_uid");
				JsonLoader.importTables(fis, importer);
				//
                fis = reopenCacheFile(fis);
				importer = new EndpointRegistry();
				importer.register(Stock.class, "tRA_Stock", "warehouse_item_uid");
				importer.register(ClerkSubjectUser.class, "tRA_SetSubjUser", "clerk_uid");
				importer.register(RSItemData.class, "tRA_SetRSItemData", "rs_item_data_uid");
				importer.register(RSMoveData.class, "tRA_RSMoveData", "rs_move_data_uid");
				importer.register(PosDeviceEnuEntity.class, "tRA_RefPosDeviceEnu", "enu_device_uid");
				importer.register(CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_uid");
				JsonLoader.importTables(fis, importer);
			}
            // load users and config
            fis = reopenCacheFile(fis);
            // Users and configuration are imported on both the bootstrap and the normal path.
            EndpointRegistry importer = new EndpointRegistry();
            importer.register(User.class, "sec_user", "user_uid");
            importer.register(ConfigEntity.class, "tRA_ComConfiguration", "name");
            JsonLoader.importTables(fis, importer);
            // switch to company unit
            fis = reopenCacheFile(fis);
            // The company_unit_uid found in the download selects the active company unit before
            // certificates and reports are processed.
            String company_unit_uid = JsonLoader.findStringInDataset("company_unit_uid", fis);
            JsonLoader.switchCompanyUnit(company_unit_uid);
            // process downloaded data in two passes
            fis = reopenCacheFile(fis);
            // CertificateLoader reads the file twice, importData on one fresh stream and applyData
            // on another, because the first pass has already consumed its stream.
            new CertificateLoader(fis).importData();
            fis = reopenCacheFile(fis);
            new CertificateLoader(fis).applyData();
            // print reports
            if (!bootstrap && !is_backup_sync)
            {
                // Reports are printed only during a regular incremental sync, never during
                // bootstrap or a backup restore.
                fis = reopenCacheFile(fis);
                new ReportPrinter(fis).printReports();
            }
            //
            if (!bootstrap)
			{
                // store next generation
                fis = reopenCacheFile(fis);
                // Only non-bootstrap runs store next_generation, which the next call sends back as
                // its generation parameter.
                AppSettings.setNextGeneration(JsonLoader.findStringInStream("next_generation", fis), false);
			}
            // close file from where next_generation may have been read
            if (fis != null)
                fis.close();
            // logout is reached only after every import above has succeeded, and it runs before
            // the transaction is marked successful.
            LoginManager.logout();
            // done
            DbSession.markTransactionSuccessful();
        }
        catch (AppException ex)
        {
        	// An AppException keeps its own message while any other exception is wrapped as a sync
        	// save error; both report the failure to the server first.
        	CrashReporter.reportException(ex);
			reportSyncStatus(false, ex);
            throw ex;
        }
        catch (Exception ex)
        {
        	CrashReporter.reportException(ex);
        	reportSyncStatus(false, ex);
            throw new AppException(R.string.error_cloud_sync_save, ex);
        }
        finally
        {
            DbSession.endTransaction2();
        }
        //
		if (is_backup_sync)
		{
			// For a backup restore, journals and documents are imported in a second transaction
			// that starts after the first has ended, so a failure here does not touch the
			// transaction that has already ended.
			try
			{
				// download
				FileInputStream fis = FileUtil.openCacheFile("download_data.json");
				//
				DbSession.beginTransaction2();
				//
				JsonLoader.importEntities(fis, CashJournal.class, "bil_journal", "journal_uid");
				// Journals come first, then invoices, their items, taxes and changes, then orders,
				// order items, their links and insurance records, each read from a freshly opened
				// stream.
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, Invoice2.class, "bil_invoice", "invoice_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, MoveItemEntity.class, "bil_invoice_item", "invoice_item_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, InvoiceTax.class, "bil_invoice_tax", "invoice_tax_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, MoveUndoEntity.class, "bil_invoice_change", "invoice_change_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, Order.class, "tRA_Order", "order_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis, OrderItemEntity.class, "tRA_OrderItem", "order_item_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis,
						OrderItemLinkEntity.class, "tRA_LinkMoveItemOrderItem", "link_move_item_order_item_uid");
				fis = reopenCacheFile(fis);
				JsonLoader.importEntities(fis,
						MoveVetInsurance.class, "tRA_MoveVetInsurance", "move_vet_insurance_uid");
				if (fis != null)
					fis.close();
				//
				DbSession.markTransactionSuccessful();
			}
			catch (Exception ex)
			{
				Log.errorWithThrowable("Cloud", "Error saving journals and invoices", ex);
				CrashReporter.reportException(ex);
				reportSyncStatus(false, ex);
				throw new AppException(R.string.error_cloud_sync_save, ex);
			}
			finally
			{
				DbSession.endTransaction2();
			}
		}
        // make sure LOGIN is valid
		LoginManager.isSessionValid();
        // if we are all good report sync was successful
        reportSyncStatus(true, null);
	}

	/**
	 * This will fetch data from cloud to this device for a section
	 * @throws AppException
	 */
	public static void synchronizeSection(boolean bootstrap, String section, Class t,
										  String tableName, String uidColumn)
			throws AppException
	{
		// create and run "download data" object
		ApiClient api = new ApiClient("synchronize/" + section);
		//
		if (bootstrap)
			api.addQueryParam("generation", AppSettings.getNextGeneration());
		//
		JSONObject jso = api.getJsonObject();
		// transaction
		DbSession.beginTransaction2();
		// Unlike synchronize, the section reply is parsed whole in memory and its nested dataset
		// is imported into the given entity class, table and uid column.
		try
		{
			// first check whether we have any received message which is error
			String message = jso.getString("message");
			// getString throws when message is absent; that JSONException ends in a sync save
			// error, with the failure reported to the server.
			if ("error".equalsIgnoreCase(message))
			{
				// error_message is used only when present and non-empty; otherwise a generic API
				// error is raised.
				if (jso.has("error_message") && !TextUtils.isEmpty(jso.getString("error_message")))
					throw new AppException(jso.getString("error_message"));
				throw new AppException(R.string.error_cloud_api_error);
			}
			// load new data
			JsonLoader.importNestedEntities(jso.getJSONObject("dataset"), t, tableName, uidColumn);
			// done
			DbSession.markTransactionSuccessful();
		}
		catch (AppException ex)
		{
			CrashReporter.reportException(ex);
			reportSyncStatus(false, ex);
			throw ex;
		}
		catch (Exception ex)
		{
			CrashReporter.reportException(ex);
			reportSyncStatus(false, ex);
			throw new AppException(R.string.error_cloud_sync_save, ex);
		}
		finally
		{
			DbSession.endTransaction2();
		}
	}

	/**
	 * Register this device on the cloud and load initial data
	 *
	 * @param tax_id user tax identifier
	 * @param site_ref site reference
	 * @param is_new_site this is new site
	 * @param return_inactive should api return site which is inactive
	 * @param is_devel development flag sent to the cloud api
	 * @param serial_no license serial number
	 */
    public static void registerDevice(String tax_id, String site_ref, boolean is_new_site,
									  boolean return_inactive, boolean is_devel, String serial_no)
            throws AppException
    {
		// The registration request is unsigned and built from the tax id, the site reference and
		// site flags; the raw reply bytes are kept because they are later written unchanged as
		// settings.json.
		ApiClient api = new ApiClient("registration", false);
        byte[] result = api.jsonBytesRequestUnsigned(CloudJsonUtil.buildSiteInfo(tax_id, site_ref,
                eu.ralsaren.pantheonra.Site.isMultiSite(), is_new_site, return_inactive, is_devel));
        // make sure we have all we need
        JSONObject jso = api.parseJson(result);
		// An absent or null site_prefix leaves the prefix empty, so the settings files go to the
		// base folder; a failure while reading it is only logged.
		String site_prefix = "";
        try
        {
            if (jso.has("site_prefix") && !jso.isNull("site_prefix"))
				site_prefix = jso.getString("site_prefix");
			else
				Log.debug("Cloud", "There is no explicit site_prefix");
        }
        catch (Exception ex)
        {
            Log.error("Cloud", "Problem checking for explicit site_prefix");
        }
		Log.info("Cloud", "Registration using site_prefix '" + site_prefix + "'");
		// The site_ref returned by the server, not the one sent, decides which site the device
		// switches to.
		String rt_site_ref = JsonLoader.readString("", "site_ref", jso, false);
		Log.info("Cloud", "Registration using site_ref '" + rt_site_ref + "'");
		// let us see whether our new site_prefix and site_ref will be different than current one
		eu.ralsaren.pantheonra.Site oldSite1 = eu.ralsaren.pantheonra.Site.getBySiteRef(rt_site_ref);
		// Re-registration must keep the prefix and ref paired: a stored site with this ref must
		// already use this prefix, and a stored site with this prefix must already use this ref.
		// Example: a stored site has ref A and prefix p1/, so a reply with ref A and prefix p2/ is
		// rejected before any file is written.
		if (oldSite1 != null)
		{
			Log.info("Cloud", "Re-registration by site_ref of old " + oldSite1);
			if (!site_prefix.equals(oldSite1.sitePrefix))
			{
				// change of prefix - ABORT
				Log.error("Cloud", "Detected site_prefix/site_ref chage. " +
						"Aborting registration to prevent data loss!");
				throw new AppException(R.string.error_cloud_reregistration_different_prefix);
			}
		}
		eu.ralsaren.pantheonra.Site oldSite2 = eu.ralsaren.pantheonra.Site.getBySitePrefix(site_prefix);
		if (oldSite2 != null)
		{
			Log.info("Cloud", "Re-registration by site_prefix of old " + oldSite2);
			if (!rt_site_ref.equals(oldSite2.siteRef))
			{
				// change of ref - ABORT
				Log.error("Cloud", "Detected site_prefix/site_ref chage. " +
						"Aborting registration to prevent data loss!");
				throw new AppException(R.string.error_cloud_reregistration_different_prefix);
			}
		}
		// remember current license type
		LicenceTypeOld lt_was = Settings.getLicenseType();
		// now write settings to appropriate folder
        FileUtil.writeBytes(site_prefix + "settings.json", result);
        // save signature
        String sig_txt = api.getSignature();
        // settings.json and settings.sig are written under the prefix before Site.detect rescans
        // the sites, so the rescan runs over the new files.
        FileUtil.writeText(site_prefix + "settings.sig", sig_txt);
        // reinitialize sites
		eu.ralsaren.pantheonra.Site.detect();
		// set current site
        eu.ralsaren.pantheonra.Site.setCurrentBySiteRef(rt_site_ref);
		// license type changed from DEMO
		if (LicenceTypeOld.DEMO == lt_was && Settings.getLicenseType() != lt_was)
			LicenseManager.applyTableRestrictions();
        // all important settings in transaction
        DbSession.beginTransaction2();
        // is_fiskalize is assigned inside the try; since the catch always throws, it is set
        // whenever code after the transaction runs.
        boolean is_fiskalize;
        try
        {
			// The business year is set to the device's current calendar year, and each optional
			// company field keeps its present setting when the reply lacks it.
			AppSettings.setCompanyOib(tax_id, false);
			AppSettings.setBusinessYear(Calendar.getInstance().get(Calendar.YEAR), false);
            AppSettings.setCompanyName(JsonLoader.readStringOptional(AppSettings.getCompanyName(),
					"company_name", jso), false);
            AppSettings.setCompanyAddress(JsonLoader.readStringOptional(AppSettings.getCompanyAddress(),
					"company_address", jso), false);
			AppSettings.setCompanyMb(JsonLoader.readStringOptional(AppSettings.getCompanyMb(),
					"company_mb", jso), false);
            AppSettings.setCompanyEmail(JsonLoader.readStringOptional(AppSettings.getCompanyEmail(),
					"company_email", jso), false);
			AppSettings.setCompanyVat(JsonLoader.readOptionalBoolean(AppSettings.isCompanyVat(),
					"company_vat", jso), false);
            // R1/R2 and town are reset to null when missing or null; country instead falls back to
            // the code of AppSettings.getCountry().
            if (jso.has("company_r1r2") && !jso.isNull("company_r1r2"))
                AppSettings.setCompanyR1r2(R1R2Option.fromCode(jso.getString("company_r1r2")), false);
            else
            {
                Log.debug("Cloud", "Set NULL R1/R2");
                AppSettings.setCompanyR1r2(null, false);
            }
            if (jso.has("company_town") && !jso.isNull("company_town"))
                AppSettings.setCompanyTown(jso.getString("company_town"), false);
            else
            {
                Log.debug("Cloud", "Set NULL company_town");
                AppSettings.setCompanyTown(null, false);
            }
            if (jso.has("company_country") && !jso.isNull("company_country"))
                AppSettings.setCompanyCountry(jso.getString("company_country"), false);
            else
            {
                Log.debug("Cloud", "Set " + AppSettings.getCountry().getCode() + " company_country");
                AppSettings.setCompanyCountry(AppSettings.getCountry().getCode(), false);
                Log.debug("Cloud", "Set " + AppSettings.getCompanyCountry() + " company_country");
            }
            AppSettings.setLicenseSerialNumber(serial_no, false);
            // insert company unit
            CompanyUnit cu = null;
            // A company unit already stored with the same uid is reused instead of the parsed
            // copy; a new one is saved as SENT, so sendToCloud, which picks READY rows, does not
            // send it back.
            if (jso.has("company_unit"))
            {
                JSONObject tmpJso = jso.getJSONObject("company_unit");
                // create unit from json
                cu = new CompanyUnit();
                cu.fromJson(tmpJso);
                // read from DB... if already exists
                CompanyUnit prev = cu.findByUid(cu.companyUnitUid);
                if (prev == null)
                {
                    cu.saveWithStatus(SyncStatus.SENT);
                    AppSettings.setCompanyUnitId(cu, false);
                }
                else
                {
                    cu = prev;
                    AppSettings.setCompanyUnitId(cu, false);
                }
            }
            // insert pos device
            if (jso.has("device_uid") && !jso.isNull("device_uid") && cu != null)
            {
                // reload previous state if exists
                PosDeviceEntity previous = new PosDeviceEntity().findByUid(jso.getString("device_uid"));
                // construct
                PosDeviceEntity dev = (previous != null) ? previous : new PosDeviceEntity();
                //
                dev.deviceUid = jso.getString("device_uid");
                // The pos device is created or updated only when the reply has a device_uid and a
                // company unit was set; device_number is required, and a missing one throws
                // JSONException, failing registration as a communication error.
                dev.deviceNumber = jso.getInt("device_number");
                dev.companyUnitId = cu.entityId;
                // expiry_date keeps the previous value when the reply omits it.
                dev.expiryDate = JsonLoader.readDateOptional(dev.expiryDate, "expiry_date", jso);
                dev.save();
                AppSettings.setPosDeviceId(dev, false);
            }
			// has_certificate decides the certificate download after commit; fiskal_active
			// defaults to on when the reply omits it.
			is_fiskalize = JsonLoader.readOptionalBoolean(false, "has_certificate", jso);
			// save fiskal_active if received, otherwise set it to ON
			if (jso.has("fiskal_active"))
				AppSettings.setFiskalActive(JsonLoader.readOptionalBoolean(AppSettings.isFiscalizationRequired(),
						"fiskal_active", jso), false);
			else
				AppSettings.setFiskalActive(true, false);
            // and that is to be all
            DbSession.markTransactionSuccessful();
        }
        catch (JSONException ex)
        {
            // Only JSONException is caught here; other exceptions leave the method after finally
            // has ended the transaction.
            CrashReporter.reportException(ex, "Cloud registration");
            throw new AppException(R.string.error_cloud_comm_after, ex);
        }
        finally
        {
            DbSession.endTransaction2();
        }
        // get certificate file from cloud
        if (is_fiskalize)
		{
            // A failed certificate download is only logged and registration continues.
            try
            {
                downloadCertificate();
            }
            catch (AppException ex)
            {
                // log this
                Log.errorWithThrowable("Cloud", "Cannot get certificate", ex);
            }
		}
        // check license
        checkLicense();
        // get the bootstrap data
        try
        {
            // A failure in the checkLicense call above propagates and stops registration. The
            // bootstrap synchronize must succeed, and its error is rethrown; the full restore sync
            // that follows only logs its failure, so registration still completes.
            synchronize(true, false);
        }
        catch (AppException ex)
        {
            CrashReporter.reportException(ex, "Cannot get initial bootstrap data");
            Log.errorWithThrowable("Cloud", "Cannot load initial bootstrap data", ex);
            throw ex;
        }
        // load all cloud data for this user
        try
        {
            synchronize(false, true);
        }
        catch (AppException ex)
        {
            CrashReporter.reportException(ex, "Cannot get cloud data");
            Log.errorWithThrowable("Cloud", "Cannot load cloud data", ex);
        }
    }

    /**
     * Request password reset for the user
     * @param username user name
     * @param email user's email
     * @throws AppException
     */
    public static void requestPasswordReset(String username, String email) throws AppException
    {
        // Uses the same reply rules as activateLicense: an ApiException with a JSON body is read
        // as the reply, message OK returns, and error_message is raised as it stands.
        ApiClient api = new ApiClient("support/passwordreset", true);
        try
        {
            // build JSON to send
            JSONObject send = new JSONObject();
            try
            {
                send.put("user_name", username);
                send.put("email", email);
            }
            catch (JSONException ex)
            {
                CrashReporter.reportException(ex);
                throw new AppException(R.string.error_cloud_json_encode, ex);
            }
            //
            JSONObject ret;
            try
            {
                ret = api.postJsonSigned(send, true, false);
            }
            catch (ApiException ex)
            {
                if (ex.getJson() != null)
                    ret = ex.getJson();
                else
                    throw ex;
            }
            // ok?
            if (ret.has("message") && "OK".equalsIgnoreCase(ret.getString("message")))
                return;
            // error?
            if (ret.has("error_message"))
                throw new AppException(ret.getString("error_message"));
            //
            throw new AppException(R.string.error_cloud_api_error);
        }
        catch (ApiException ex)
        {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_api_error, ex);
        }
        catch (JSONException ex)
        {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
    }

	/**
	 * Send certificate to the server
	 * @param cert_file name of the certificate file
	 * @param cert_pass password for the certificate
	 * @param cert_data certificate data
	 */
	static void sendServerCertificate(String cert_file, String cert_pass, String cert_data)
	{
		// Any Throwable, including an encoding or network failure, is only logged, so callers
		// cannot tell whether the certificate reached the server.
		try
		{
			JSONObject jso = new JSONObject();
			ApiClient api = new ApiClient("backup/send_server_certificate");
			jso.put("name", cert_file);
			jso.put("password", cert_pass);
			jso.put("file", cert_data);
			api.postJson(jso);
		}
		catch (Throwable ex)
		{
			// nothing happens even if the certificate was not sent
			Log.errorWithThrowable("Cloud", "Cannot send certificate and password", ex);
		}
	}

	/**
	 * This will push complete device data to cloud backend
	 * @throws AppException in case of error
	 */
	public static void uploadBackup()
		throws AppException
	{
		// A null secret makes uploadBackupWithSecret use the plain database backup.
		uploadBackupWithSecret(null);
	}

	/**
	 * This will push complete device data to cloud backend
     * @param secret if not null this uses this secret
	 * @throws AppException in case of error
	 */
	public static void uploadBackupWithSecret(String secret)
			throws AppException
	{
		// tmp_file is set only after the backup file exists; once set, finally deletes it whether
		// or not the upload succeeded.
		File tmp_file = null;
		try
		{
			ApiClient api = new ApiClient("backup");
			BackupManager db = new BackupManager();
            // A null secret runs the default database backup; otherwise the backup file is written
            // with the given secret. In both cases the BackupManager's encoded key goes out in a
            // request header.
            if (secret == null)
                db.backupDatabase(null);
            else
                db.backupToFile(null, secret);
	        //
	        api.addHeader("X-PanthonRA-Secret", db.getEncodedKey());
	        //
			tmp_file = db.getBackupFile();
			// The backup is uploaded as a zip with content type application/x-zip-compressed.
			api.uploadFile(tmp_file, true, false, "application/x-zip-compressed");
		}
		catch (AppException ex)
		{
		    CrashReporter.reportException(ex);
			throw ex;
		}
		catch (Exception ex)
		{
			CrashReporter.reportException(ex);
			throw new AppException(R.string.error_cloud_backup_post, ex);
		}
        finally
		{
			if (tmp_file != null)
				tmp_file.delete();
		}
	}

	/**
	 * This will push complete device data to cloud backend
	 * @throws AppException in case of error
	 */
	public static void uploadBackupWithSecretKey(String key)
		throws AppException
	{
		// Same as uploadBackupWithSecret; a null key behaves like uploadBackup.
		uploadBackupWithSecret(key);
	}

	/**
	 * This will send zip error report to the cloud backend
	 * @throws AppException in case of error
	 */
	public static void sendErrorReport(File file)
		throws AppException
	{
		// The whole report file is read into memory and posted as one zip body; any failure is
		// logged as a warning and raised as an AppException.
		ApiClient api = new ApiClient("error_report");
		api.setTimeoutMode(0);
		// if no synchronous error is thrown assume we are fine
		try
		{
			// just read all bytes, do not bother with streaming
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try
			{
				byte[] file_data = new byte[(int)raf.length()];
				raf.readFully(file_data);
				api.postBytes(file_data, true, false, "application/x-zip-compressed");
			}
			finally
			{
				// Errors while closing are ignored, so they cannot replace an upload error.
				try { raf.close(); } catch (IOException ist_schon_egal) {}
			}
		}
		catch (Exception ex)
		{
			Log.warnThrowable("Cloud", ex);
			throw new AppException(R.string.error_cloud_marking_saved, ex);
		}
	}

	/**
	 * Send status of the last synchronization to the server.
	 * @param data_was_sent was data sent to the user (without any errors)
     * @param ex in case of error, error message will be sent to the server.
	 */
	public static void reportSyncStatus(boolean data_was_sent, Throwable ex)
	{
		// Never throws, because the whole post is guarded and failures are only logged; this lets
		// the error paths in synchronize call it before rethrowing.
		try
		{
			JSONObject jso = new JSONObject();
			ApiClient api = new ApiClient("synchronization_status");
			jso.put("success", data_was_sent);
			// Without an exception the key is still sent, holding JSON null rather than being left
			// out.
			jso.put("error_message", (ex != null ? ex.getMessage() : JSONObject.NULL));
			api.postJson(jso);
		}
		catch (Throwable tt)
		{
			Log.errorWithThrowable("Cloud", "Cannot report sync status", tt);
		}
	}

	/**
	 * Posts the lead's JSON signed; ApiException and any other AppException propagate unchanged.
	 */
	public static void postLead(LeadRegistration lead) throws AppException
    {
    	ApiClient api = new ApiClient("lead/postlead", true);
		api.postJsonSigned(lead.getJson(), true, false);
    }

	/**
	 * This function will send all entities which are in READY state to the cloud
	 * @return true if all invoices were sent
	 * @throws AppException in case of any error during transfer
	 */
	public static boolean sendToCloud(CloudApi.ProgressListener listener)
			throws AppException
	{
		// At most 10 packets are sent per call. Each pass gathers the READY rows, posts them,
		// marks them sent, and repeats only while READY invoices remain or the last pass hit the
		// 1000-invoice cap. Example: 2500 ready invoices go out as 1000, 1000, then 500; the third
		// pass is under the cap, the recheck finds none, and true is returned after three passes.
		int loopNumber = 10;
		boolean allSent = false;
		// as long as we have invoices in ready state
		while (!allSent && loopNumber > 0)
		{
			loopNumber--;
			Log.info("Cloud", "sendToCloud loopNumber=" + (10-loopNumber));
			// allSent starts true in each pass and is cleared only by the recheck at the end of
			// that pass.
			allSent = true;
			//
			ArrayList<CloudEntity> send_data = new ArrayList<>();
			JSONObject packet = new JSONObject();
			JSONObject dataset = new JSONObject();

			// The listener is optional; the number shown is the pass number, from 1 to 10.
			if (listener != null)
				listener.showProgress(PantheonRAApplication.getContext().getString(R.string.label_preparing_sync_packet) + " (" + (10-loopNumber) + ")...");

			ArrayList<Invoice2> whoa_invs;
			boolean SYNC_LIMIT_REACHED;
			try
			{
				// partners and company units
				CloudJsonUtil.putNestedList(dataset, send_data, "crm_partner", PartnerEntity.findAllByStatus(SyncStatus.READY));
				// Each putNestedList adds one table array to the dataset and collects its rows in
				// send_data, which holds the rows marked sent after a successful post.
				CloudJsonUtil.putNestedList(dataset, send_data, "ref_company_unit", CompanyUnit.findBySyncStatus(SyncStatus.READY));
				// send device log
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_LogUser", UserLog.findBySyncStatus(SyncStatus.READY));
				// Users, taxes, products and the other master data follow only on a master device;
				// partners, company units, logs, journals, invoices and stock are sent from every
				// device.
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_LogPartnerData", LogPartnerData.listBySyncStatus(SyncStatus.READY));
				// if master device?
				if (Settings.isMasterDevice())
				{
					// users
					CloudJsonUtil.putNestedList(dataset, send_data, "sec_user", User.findBySyncStatus(SyncStatus.READY));
					// payment types
					CloudJsonUtil.putNestedList(dataset, send_data, "bil_payment_type", PaymentType.listBySyncStatus(SyncStatus.READY));
					// measures
					CloudJsonUtil.putNestedList(dataset, send_data, "am_measure", Measure.findBySyncStatus(SyncStatus.READY));
					// taxes
					CloudJsonUtil.putNestedList(dataset, send_data, "bil_tax", Tax.findBySyncStatus(SyncStatus.READY));
					// tax groups
					CloudJsonUtil.putNestedList(dataset, send_data, "bil_tax_group", TaxGroup.listBySyncStatus(SyncStatus.READY));
					// product categories
					CloudJsonUtil.putNestedList(dataset, send_data, "am_product_category", ProductCategory.findByStatus(SyncStatus.READY));
					// products
					CloudJsonUtil.putNestedList(dataset, send_data, "am_product", Product.findBySyncStatus(SyncStatus.READY));
					// pictures
					CloudJsonUtil.putNestedList(dataset, send_data, "com_picture", Picture.findPicturesByStatus(SyncStatus.READY));
					// print texts
					CloudJsonUtil.putNestedList(dataset, send_data, "com_print_text", PrintText.findByStatus(SyncStatus.READY));
					// countries
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetCountry", CountryEntity.findBySyncStatus(SyncStatus.READY));
					// currencies
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetCurrency", CurrencyEntity.findAllBySyncStatus(SyncStatus.READY));
					// document types
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetDocType", DocTypeEntity.findAllBySyncStatus(SyncStatus.READY));
					// postcodes
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetPostCode", PostCodeEntity.findBySyncStatus(SyncStatus.READY));
					// setSubjUser
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetSubjUser", ClerkSubjectUser.findBySyncStatus(SyncStatus.READY));
					// rsItemData
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_SetRSItemData", RSItemData.findBySyncStatus(SyncStatus.READY));
					// rsMoveData
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_RSMoveData", RSMoveData.findBySyncStatus(SyncStatus.READY));
				}
				// journals
				CloudJsonUtil.putNestedList(dataset, send_data, "bil_journal", CashJournal.findBySyncStatus(SyncStatus.READY));
				// device entities
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_RefPosDeviceEnu", PosDeviceEnuEntity.findBySyncStatus(SyncStatus.READY));
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_FiscalWorkPlaceCash", CashDeposit.findBySyncStatus(SyncStatus.READY));
				// invoices, at most 1000 per packet
				whoa_invs = Invoice2.findBySyncStatus(SyncStatus.READY, 1000);
				// Reaching 1000 means more invoices may be waiting. Example: exactly 1000 ready
				// invoices set the flag, so one more pass runs, finds 0 invoices, clears the flag
				// and sends the tables held back.
				SYNC_LIMIT_REACHED = (whoa_invs.size() >= 1000);
				CloudJsonUtil.putNestedList(dataset, send_data, "bil_invoice", whoa_invs);
				// inventory items
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_Stock", Stock.findBySyncStatus(SyncStatus.READY));
				// configuration
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_ComConfiguration", ConfigEntity.loadAllByStatus(SyncStatus.READY));
				// inventory
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_Inventory", Inventory.findByStatus(SyncStatus.READY));
				// The tables after inventory items are added only when this pass stays under the
				// invoice cap; while it is reached, moves, undos, orders, their items and links,
				// insurance records and fiscal logs wait for a later pass.
				CloudJsonUtil.putNestedList(dataset, send_data, "tRA_InventoryItem", InventoryItem.findBySyncStatus(SyncStatus.READY));
				// remaining entities only when invoice limit was not reached
				if (!SYNC_LIMIT_REACHED)
				{
					// overbookings
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_MoveCopy", MoveCopyEntity.findBySyncStatus(SyncStatus.READY));
					// undos
					CloudJsonUtil.putNestedList(dataset, send_data, "bil_invoice_change", MoveUndoEntity.findBySyncStatus(SyncStatus.READY));

					// orders
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_Order", Order.findBySyncStatus(SyncStatus.READY));
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_OrderItem", OrderItemEntity.findBySyncStatus(SyncStatus.READY));
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_LinkMoveItemOrderItem", OrderItemLinkEntity.findAllBySyncStatus(SyncStatus.READY));
					// Fiscal logs come from findPendingSync in a block of 1000 rather than by sync
					// status.
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_MoveVetInsurance", MoveVetInsurance.listBySyncStatus(SyncStatus.READY));
					// send fiscal logs in a fixed block, do not select everything
					CloudJsonUtil.putNestedList(dataset, send_data, "tRA_LogFiskal", FiscalLog.findPendingSync(1000L));
				}
				// companies (trials)
				if (eu.ralsaren.pantheonra.Site.getSiteForSync() != null)
				{
					// The site from getSiteForSync, when there is one, is sent as a one-element
					// com_site array.
					dataset.put("com_site", new JSONArray().put(eu.ralsaren.pantheonra.Site.getSiteForSync()));
				}
				// put in package
				packet.put("dataset", dataset);
			}
			catch (JSONException ex)
			{
				CrashReporter.reportException(ex);
				throw new AppException(R.string.error_cloud_creating_json, ex);
			}

			if (listener != null)
				listener.showProgress(PantheonRAApplication.getContext().getString(R.string.label_sending_sync_packet) + " (" + (10-loopNumber) + ")...");

			// A failed post propagates from postJson before anything is marked sent, so those rows
			// stay READY for the next call.
			ApiClient api = new ApiClient("synchronize");
			JSONObject jso = api.postJson(packet);
			// this was successful so final sync status is done in single transaction
			markSentAndUpdateUids(send_data, jso);
			// do we still have invoices...
			DbSession.getSession().clearCache();
            // The session cache is cleared first so the recheck reads fresh status from the
            // database; a single READY invoice is enough to start another pass.
            whoa_invs = Invoice2.findBySyncStatus(SyncStatus.READY, 1);
			// If 10 passes end with invoices still waiting, the loop stops and false is returned.
			if (!whoa_invs.isEmpty() || SYNC_LIMIT_REACHED)
				allSent = false;
		}
		//
		Log.info("Cloud", "sendToCloud allSent=" + allSent);
		//
		return allSent;
	}

	/**
	 * Updates local entities with replaced UID when saving out of sync record
	 * @param uidList UID list
	 */
	private static void updateUids(JSONObject uidList, String structure, String field)
		throws JSONException
	{
        // uidList maps table names to objects of local uid to server uid; only the given table is
        // read, and each pair runs one update. Example: with crm_partner mapping L1 to S9, update
        // crm_partner set partner_uid = ? where partner_uid = ? runs with S9 and L1.
        if (uidList.has(structure))
        {
            // Table and column names are joined into the SQL text, while the uids are bound as
            // parameters.
            String qry = "update " + structure + " set " + field + " = ? "
                    + "where " + field + " = ?";
            JSONObject jso = uidList.getJSONObject(structure);
            Iterator<String> keys = jso.keys();
            while (keys.hasNext())
            {
                String localUid = keys.next();
                String serverUid = jso.getString(localUid);
                Log.debug("Cloud", "Update uid " + structure + " " + localUid + " -> " + serverUid);
                DbSession.getDatabase().execSQL(qry, new Object[] {serverUid, localUid});
            }
        }
	}

    /**
     * Serializes the user with Gson and posts it. A reply with message OK and a user object is
     * deserialized into a new UsersiteUser; message error raises ApiException carrying the reply
     * and its error_message; any other reply raises a generic API error.
     */
    public static UsersiteUser usersiteLogin(UsersiteUser usersite_user) throws AppException
    {
        ApiClient api = new ApiClient("usersite/login", true);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JSONObject ret = api.postJsonText(gson.toJson(usersite_user), true, false);
        Log.debug("Cloud", "usersiteLogin received: " + ret.toString());
        try
        {
            if (ret.has("message") && ret.getString("message").equalsIgnoreCase("OK")
                    && ret.has("user"))
            {
                return gson.fromJson(ret.getJSONObject("user").toString(), UsersiteUser.class);
            }
            else if (ret.has("message") && ret.getString("message").equalsIgnoreCase("error"))
            {
                String error_description = null;
                if (ret.has("error_message"))
                    error_description = ret.getString("error_message");
                // ApiException is not a JSONException, so it leaves the method past the catch
                // below.
                throw new ApiException(R.string.error_cloud_api_error, ret, error_description);
            }
        }
        catch (JSONException ex)
        {
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
        throw new AppException(R.string.error_cloud_api_error);
    }

    /**
     * Same reply handling as usersiteLogin, sent to the register endpoint.
     */
    public static UsersiteUser usersiteRegister(UsersiteUser usersite_user) throws AppException
    {
        ApiClient api = new ApiClient("usersite/register", true);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JSONObject ret = api.postJsonText(gson.toJson(usersite_user), true, false);
        Log.debug("Cloud", "usersiteRegister received: " + ret.toString());
        try
        {
            if (ret.has("message") && ret.getString("message").equalsIgnoreCase("OK")
                    && ret.has("user"))
            {
            	return gson.fromJson(ret.getJSONObject("user").toString(), UsersiteUser.class);
            }
            else if (ret.has("message") && ret.getString("message").equalsIgnoreCase("error"))
            {
                String error_description = null;
                if (ret.has("error_message"))
                    error_description = ret.getString("error_message");
                throw new ApiException(R.string.error_cloud_api_error, ret, error_description);
            }
        }
        catch (JSONException ex)
        {
            throw new AppException(R.string.error_cloud_json_decode, ex);
        }
        //
        throw new AppException(R.string.error_cloud_api_error);
    }
}
