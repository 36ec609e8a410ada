/*
 * Connects the device's local database to the cloud API through `ApiClient`, using static methods
 * only. Registration stores the signed settings file and selects the site, then writes company
 * settings in one `DbSession` transaction before fetching the certificate, the license and the
 * initial data. `sendToCloud` pushes rows marked `READY` in rounds and marks them sent once the
 * server answers. The `readFromCloud` variants download one response to the temp file
 * `download_data.json` and reopen it for each table group they load. Each database phase runs
 * inside `DbSession.begin`/`success`/`end`, and sync outcomes are reported through
 * `sendLastSyncStatusNoThrow`.
 */
package eu.ralsaren.pantheonra.cloud;

import app.enums.R1R2Option;
import android.text.TextUtils;

import com.google.gson.Gson;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.backup.Backup;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import eu.ralsaren.pantheonra.businesslogic.JournalNumber;
import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.cloud.types.Counter;
import eu.ralsaren.pantheonra.cloud.types.DeviceInfo;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.config.ConfigEntity;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Announcement;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Clerk;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.InvoiceCopy;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Permission;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PostCode;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.RSMoveData;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.UserLog;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import app.mode.LicenseManager;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only mutable shared field is `allSent`, which `sendToCloud`
 * rewrites on every call and every round.
 */
public class CloudController {

	/**
	 * Tag passed to every `Log` call in this class.
	 */
	private static final String LOG = "Cloud";
	
	/**
	 * Upper bound on push rounds in one `sendToCloud` call, so at most 10 × `INVOICE_SYNC_LIMIT` =
	 * 10,000 `READY` invoices go out per call.
	 */
	private static final int MAX_LOOPS = 10;

	/**
	 * Reset to false at the start of `sendToCloud` and recomputed after each round. It becomes
	 * true only when no `READY` invoice remains and the last round's invoice batch was under the
	 * limit.
	 */
	public static boolean allSent = false;
	
	/**
	 * Invoice batch size per push round. A batch smaller than this is taken to mean the queue is
	 * drained. With exactly 1000 `READY` invoices, the first round sends all 1000 but still needs
	 * a second round, which finds 0 and then also sends the invoice-related tables.
	 */
	public static final int INVOICE_SYNC_LIMIT = 1000;

	/**
	 * Registers this device for a site and replaces the local site settings. Files are written
	 * first, then company data in one transaction, then certificate, license and data downloads.
	 * The certificate failure is only logged. The `checkLicense` failure and the bootstrap read
	 * failure propagate to the caller. The restore read failure is logged and swallowed.
	 */
	public static void registerDevice(String site_identifier, String device_password, boolean autoOpenFree, boolean autoOpenDemo, boolean deleteDemo, String serialNo) throws PantheonError{
		ApiClient api = new ApiClient("registration", false);
				
		JSONObject params = JsonWriter.getRegisterParameters(site_identifier, device_password, Site.isMultiSite(),
				autoOpenFree, autoOpenDemo, deleteDemo);
		// The raw bytes are kept, not only the parsed JSON, because they are written to disk
		// unchanged next to the signature obtained from the same client.
		byte[] resultRaw = api.postUnauthorizedRaw(params);
		JSONObject result = api.parseJsonFromByteArray(resultRaw);
		
		String siteRef;
		boolean hasCertificate = false;
		String sitePrefix = "";
		
		// A missing or JSON-null `site_prefix`, or any exception while reading it, leaves
		// `sitePrefix` at its initial value and registration continues.
		try{
			if (result.has("site_prefix") && !result.isNull("site_prefix"))
				sitePrefix = result.getString("site_prefix");
			else
				Log.debug(LOG, "There is no explicit site_prefix");
		}catch (Exception e){
			Log.error(LOG,"Problem checking for explicit site_prefix");
		}
		
		Log.info(LOG, "Registration using site_prefix '" + sitePrefix + "'");
		
		// `site_ref` is read with an empty default; the two guards below compare it against
		// locally known sites.
		siteRef = JsonLoader.getItem("", "site_ref", result, false);
		Log.info(LOG, "Registration using site_ref '" + siteRef + "'");
		
		
		// If a local site already uses this `site_ref` but stored a different prefix, registration
		// stops before any file is written or any setting is changed.
		Site oldBySref = Site.getBySiteRef(siteRef);
		if (oldBySref!=null){
			Log.info(LOG, "Re-registration by site_ref of old " + oldBySref);
			if (!sitePrefix.equals(oldBySref.sitePrefix)){
				Log.error(LOG, "Detected site_prefix/site_ref chage. Aborting registration to prevent data loss!");
				throw new PantheonError(R.string.error_cloud_reregistration_different_prefix);
			}
		}
		
		// Mirror check: a local site with this prefix but another `site_ref` also aborts. A site
		// is accepted only when both identifiers match or are new.
		Site oldBySpref = Site.getBySitePrefix(sitePrefix);
		if (oldBySpref!=null){
			Log.info(LOG, "Re-registration by site_prefix of old " + oldBySpref);
			if (!siteRef.equals(oldBySpref.siteRef)){
				Log.error(LOG, "Detected site_prefix/site_ref chage. Aborting registration to prevent data loss!");
				throw new PantheonError(R.string.error_cloud_reregistration_different_prefix);
			}
		}
		
		// Captured before the new settings file exists, so the comparison below sees the license
		// type from before and after registration.
		LicenceTypeOld licenceBefore = Settings.getLicenseType();
		
		// File names carry the site prefix; with prefix `ab_` these become `ab_settings.json` and
		// `ab_settings.sig`.
		String settingsFName = sitePrefix + "settings.json";
		FileUtil.saveFileToPrivateDir(settingsFName, resultRaw);
		
		// The signature is taken from the client that made the registration post, so it belongs to
		// the bytes just saved.
		String signature = api.getSignatureBase64();
		FileUtil.saveUtf8ToPrivateDir(sitePrefix + "settings.sig", signature);
		
		// Runs only after both files are on disk, then switches the current site to the one named
		// by this response's `site_ref`.
		Site.detect();
		Site.setCurrentBySiteRef(siteRef);
		
		// Table restrictions are applied only on a change away from `DEMO`; any other before/after
		// pair skips this.
		if (LicenceTypeOld.DEMO == licenceBefore && Settings.getLicenseType() != licenceBefore){				
			LicenseManager.applyTableRestrictions();
		}
		
		// All settings below share one transaction. A `JSONException` anywhere skips `success()`,
		// so the session is ended without it, while the settings files written above stay on disk.
		DbSession.begin();
		try{
			AppSettings.setCompanyOib(site_identifier, false);
			
			// The business year is the device's current calendar year, not a value from the
			// response.
			AppSettings.setBusinessYear(Calendar.getInstance().get(Calendar.YEAR), false);
			AppSettings.setCompanyName(JsonLoader.getItem(AppSettings.getCompanyName(), "company_name", result), false);
			AppSettings.setCompanyAddress(JsonLoader.getItem(AppSettings.getCompanyAddress(), "company_address", result), false);
			AppSettings.setCompanyMb(JsonLoader.getItem(AppSettings.getCompanyMb(), "company_mb", result), false);
			AppSettings.setCompanyEmail(JsonLoader.getItem(AppSettings.getCompanyEmail(), "company_email", result), false);
			AppSettings.setCompanyVat(JsonLoader.getItem(AppSettings.isCompanyVat(), "company_vat", result), false);

			// Unlike the fields above, a missing or null `company_r1r2` explicitly stores null.
			if (result.has("company_r1r2") && !result.isNull("company_r1r2")){
				AppSettings.setCompanyR1r2(R1R2Option.fromCode(result.getString("company_r1r2")), false);
			}else{
				Log.debug(LOG, "Set NULL R1/R2");
				AppSettings.setCompanyR1r2(null, false);
			}
			
			if (result.has("company_town") && !result.isNull("company_town")){
				AppSettings.setCompanyTown(result.getString("company_town"), false);
			}else{
				Log.debug(LOG, "Set NULL company_town");
				AppSettings.setCompanyTown(null, false);
			}
			
			// Without `company_country` in the response, the code of the configured country is
			// stored instead; the two debug lines log it before and after the write.
			if (result.has("company_country") && !result.isNull("company_country")){
				AppSettings.setCompanyCountry(result.getString("company_country"), false);
			}else{
				Log.debug(LOG, "Set " + AppSettings.getCountry().getCode() + " company_country");
				AppSettings.setCompanyCountry(AppSettings.getCountry().getCode(), false);
				Log.debug(LOG, "Set " + AppSettings.getCompanyCountry() + " company_country");
			}
			
			AppSettings.setLicenseSerialNumber(serialNo, false);
			
			CompanyUnit companyUnit = null; 
			
			// An unknown company unit uid is saved with status `SENT`, and `sendToCloud` only
			// pushes `READY` rows, so this server-supplied row is not sent back. A known uid
			// reuses the existing row and its id.
			if (result.has("company_unit")){
				JSONObject cuStr = result.getJSONObject("company_unit");
				companyUnit = new CompanyUnit();
				companyUnit.loadFromJson(cuStr);
				CompanyUnit dbCU = companyUnit.get(companyUnit.company_unit_uid);
				if (dbCU==null){
					companyUnit.save(SyncStatus.SENT);
					AppSettings.setCompanyUnitId(app.model.CompanyUnit.findById(companyUnit.id), false);
				}else{
					AppSettings.setCompanyUnitId(app.model.CompanyUnit.findById(dbCU.id), false);
					companyUnit = dbCU;
				}				
			}
			
			// The POS device is written only when the response has a `device_uid` and a company
			// unit was resolved above. An existing device with that uid is updated in place. A
			// missing `device_number` throws from `getInt` and aborts the whole transaction.
			if (result.has("device_uid") && !result.isNull("device_uid") && companyUnit!=null){
				PosDevice pd = new PosDevice().get(result.getString("device_uid"));
				if (pd==null){
					pd = new PosDevice();
				}
				pd.device_uid = result.getString("device_uid");
				pd.device_number = result.getInt("device_number");
				pd.company_unit_id = companyUnit.id;
				pd.expiry_date = JsonLoader.getItem(pd.expiry_date, "expiry_date", result);
				pd.save();
				AppSettings.setPosDevice(app.model.PosDevice.findById(pd.id), false);				
			}
			
			// Defaults to false when `has_certificate` is absent; the certificate download after
			// the transaction depends on it.
			hasCertificate = JsonLoader.getItem(hasCertificate, "has_certificate", result);
			
			// When `fiskal_active` is absent, fiscalization is switched on (true) rather than left
			// as it was.
			if (result.has("fiskal_active"))
				AppSettings.setFiskalActive(JsonLoader.getItem(AppSettings.isFiscalizationRequired(), "fiskal_active", result), false);
			else
				AppSettings.setFiskalActive(true, false);
			
			DbSession.success();
			
		}catch (JSONException e) {
			Monitor.signal(e, "Cloud registration");
			throw new PantheonError(R.string.error_cloud_comm_after, e);
		}
		finally{
			DbSession.end();
		}
		
		// A certificate download failure does not stop registration; it is logged and the license
		// check still runs.
		if (hasCertificate){
			try{
				getAndSaveCertificate();
			}catch(PantheonError e){
				Log.errorWithThrowable(LOG, "Cannot get certificate", e);
			}
		}
		
		// License check errors propagate and end registration before any data is downloaded.
		checkLicense();
		
		// Bootstrap read: loads permissions, groups, counters, users and configuration. Its
		// failure is rethrown after being signalled.
		try{
			readFromCloud(true,false);
		}catch(PantheonError e){
			Monitor.signal(e, "Cannot get initial bootstrap data");
			Log.errorWithThrowable(LOG, "Cannot load initial bootstrap data", e);
			throw e;
		}
		
		
		// Full read with restore. A failure here is signalled and logged but not rethrown, so
		// registration still returns normally.
		try{
			readFromCloud(false, true);
		}catch(PantheonError e){
			Monitor.signal(e, "Cannot get cloud data");
			Log.errorWithThrowable(LOG, "Cannot load cloud data", e);
		}
		
		// The serial number is stored a second time with the `true` flag only when it is all
		// digits: `12345` qualifies, `A-12` or null do not.
		if (serialNo!=null && serialNo.matches("\\d+")){
			AppSettings.setLicenseSerialNumber(serialNo, true);
		}
		
	}
	
	/**
	 * Downloads the fiscal certificate from the registration endpoint and stores it. Returns
	 * false, without calling `success()`, when `name` or `file` is missing or null. Returns true
	 * after the keystore name, password and file are saved.
	 */
	public static boolean getAndSaveCertificate() throws PantheonError{
		ApiClient api;
		api = new ApiClient("registration", false);
		JSONObject result = api.get();

		DbSession.begin();
		try {
			if (result.has("name") && !result.isNull("name") && result.has("file") && !result.isNull("file")){

				// The stored keystore name is prefixed with the current site prefix, so each site
				// keeps its own certificate file.
				String fName = Site.getPrefix() + result.getString("name");
				Log.debug(LOG, "Certificate downloaded: " + fName);
				String data = result.getString("file");
				// The password is optional; without it, null is stored as the keystore password.
				String password = result.has("password") ? result.getString("password") : null;
				
				// Settings are written before the file is decoded and saved. If saving fails, the
				// exception skips `success()` for the whole transaction.
				AppSettings.setFiskalKeystore(fName, false);
				AppSettings.setFiskalPassword(password, false);
				FileUtil.saveBase64ToPrivateDir(fName, data);
			}else{
				return false;
			}
			
			DbSession.success();
		}catch (PantheonError e){
			Monitor.signal(e);
			throw e;
		}catch (Exception e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_cert_save, e);
		}
		finally {
			DbSession.end();
		}
		
		return true;
	}
	
	/**
	 * Pushes local changes in rounds until everything is sent or `MAX_LOOPS` rounds have run. Each
	 * round collects `READY` rows per cloud table name into a `dataset` object and posts it to
	 * `synchronize`. It then marks every collected row sent and applies uid changes returned by
	 * the server. Returns `allSent`, so false means rows may still be waiting after 10 rounds. `p`
	 * may be null.
	 */
	public static boolean sendToCloud(IProgressUpdate p) throws PantheonError {
		
		allSent = false;
		int loopNumber = MAX_LOOPS;
		
		while (!allSent && loopNumber>0){
			// Logs the 1-based round: with `loopNumber` still 10 on the first pass, this prints 1.
			Log.info(LOG, "sendToCloud loopNumber=" + (MAX_LOOPS-loopNumber+1));
			
			loopNumber--;
			// A new `toSend` list and `dataset` object per round, so rows marked in one round are
			// never posted again by the next.
			ArrayList<IJsonifiable> toSend = new ArrayList<IJsonifiable>();
			JSONObject object = new JSONObject();
			JSONObject params = new JSONObject();
			// The counter is decremented just above, so `MAX_LOOPS - loopNumber` also shows 1 on
			// the first round.
			if (p!=null)
				p.updateProgress(PantheonRAApplication.getContext().getString(R.string.label_preparing_sync_packet) + " (" + (MAX_LOOPS-loopNumber) + ")...");
			
			// Reset every round; it decides both whether invoice-related tables join this packet
			// and whether the loop may end.
			boolean noMoreInvoices = false;
			
			try{
				
				//partners
				JsonWriter.fillDS(object, toSend, "crm_partner", Partner.queryPartnerBySyncStatus(SyncStatus.READY));
				JsonWriter.fillDS(object, toSend, "ref_company_unit", CompanyUnit.queryBySyncStatus(SyncStatus.READY));
	
				///USERS LOGS
				JsonWriter.fillDS(object, toSend, "tRA_LogUser", UserLog.queryBySyncStatus(SyncStatus.READY));
				JsonWriter.fillDS(object, toSend, "tRA_LogPartnerData", PartnerDataLog.queryBySyncStatus(SyncStatus.READY));

				//SET
				if (Settings.isMasterDevice()){
					JsonWriter.fillDS(object, toSend, "sec_user", User.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "bil_payment_type", PaymentType.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "am_measure", Measure.queryBySyncStatus(SyncStatus.READY));
					// Taxes come from the `app.model` entity through `findBySyncStatus` rather
					// than `queryBySyncStatus`.
					JsonWriter.fillDS(object, toSend, "bil_tax", TaxEntity.findBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "bil_tax_group", TaxGroup.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "am_product_category", ProductCategory.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "am_product", Product.queryBySyncStatus(SyncStatus.READY));
					
					JsonWriter.fillDS(object, toSend, "com_picture", Picture.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "com_print_text", PrintText.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_SetCountry", Country.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_SetCurrency", Currency.queryBySyncStatus(SyncStatus.READY));
	
					JsonWriter.fillDS(object, toSend, "tRA_SetDocType", DocType.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_SetPostCode", PostCode.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_SetSubjUser", Clerk.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_SetRSItemData", RSItemData.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_RSMoveData", RSMoveData.queryBySyncStatus(SyncStatus.READY));				
				}

				//JOURNAL
				JsonWriter.fillDS(object, toSend, "bil_journal", Journal.queryBySyncStatus(SyncStatus.READY));
				JsonWriter.fillDS(object, toSend, "tRA_RefPosDeviceEnu", EnuDevice.queryBySyncStatus(SyncStatus.READY));

				JsonWriter.fillDS(object, toSend, "tRA_FiscalWorkPlaceCash", CashDeposit.queryBySyncStatus(SyncStatus.READY));				
				
				//INVOICE
				ArrayList<Invoice> indInv = Invoice.queryBySyncStatus(SyncStatus.READY, INVOICE_SYNC_LIMIT);
				noMoreInvoices = indInv.size()<INVOICE_SYNC_LIMIT;
				JsonWriter.fillDS(object, toSend, "bil_invoice", indInv);
				
				//WAREHOUSE
				JsonWriter.fillDS(object, toSend, "tRA_Stock", WarehouseItem.queryBySyncStatus(SyncStatus.READY));
				JsonWriter.fillDS(object, toSend, "tRA_ComConfiguration", ConfigEntity.queryBySyncStatus(SyncStatus.READY));

				JsonWriter.fillDS(object, toSend, "tRA_Inventory", Inventory.queryBySyncStatus(SyncStatus.READY));
				JsonWriter.fillDS(object, toSend, "tRA_InventoryItem", InventoryItem.queryBySyncStatus(SyncStatus.READY));
				
				// invoice-related tables go only with the last invoice batch
				if (noMoreInvoices){
					JsonWriter.fillDS(object, toSend, "tRA_MoveCopy", InvoiceCopy.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "bil_invoice_change", InvoiceChange.queryBySyncStatus(SyncStatus.READY));
					
					JsonWriter.fillDS(object, toSend, "tRA_Order", Order.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_OrderItem", OrderItem.queryBySyncStatus(SyncStatus.READY));
					JsonWriter.fillDS(object, toSend, "tRA_LinkMoveItemOrderItem", OrderItemLink.queryBySyncStatus(SyncStatus.READY));
					
					JsonWriter.fillDS(object, toSend, "tRA_MoveVetInsurance", InvoiceVetInsurance.queryBySyncStatus(SyncStatus.READY));
						
					// Fiscal logs use their own query with a `1000L` argument instead of the
					// `READY` status filter used by the other tables.
					JsonWriter.fillDS(object, toSend, "tRA_LogFiskal", FiskalLog.queryForSending(1000L));
				}
				
				// The site entry is added as a one-element array only when `getSiteForSync`
				// returns one.
				if (Site.getSiteForSync()!=null)
					object.put("com_site", new JSONArray().put(Site.getSiteForSync()));
				
				params.put("dataset", object);
			}catch (JSONException e){
				Monitor.signal(e);
				throw new PantheonError(R.string.error_cloud_creating_json, e);
			}
			
			if (p!=null)
				p.updateProgress(PantheonRAApplication.getContext().getString(R.string.label_sending_sync_packet) + " (" + (MAX_LOOPS-loopNumber) + ")...");
			
			ApiClient api = new ApiClient("synchronize");
			// If the post throws, `markDataSent` is skipped and the error propagates. This round's
			// rows stay `READY` for a later call.
			JSONObject result = api.post(params);
			
			// Rows are marked only after the server has answered, using the server reply for uid
			// remapping.
			markDataSent(toSend, result);
			
			// Clears the session before the `READY` check below and before the next round's
			// queries.
			DbSession.getSession().clear();
			// Both conditions are needed: an empty `READY` queue alone is not enough while the
			// last batch was full, because the invoice-related tables would not have been sent
			// yet.
			allSent=Invoice.queryBySyncStatus(SyncStatus.READY, 1).isEmpty() && noMoreInvoices;
		}
		
		Log.debug(LOG, "sendToCloud allSent=" + allSent);
		return allSent;
	}
	
	
	/**
	 * Downloads one sync response to `download_data.json` and loads it in a fixed order within one
	 * transaction. The steps are error check, site config, reference tables, users and
	 * configuration, company unit, product visibility and the next generation. Each step reopens
	 * the file because each loader reads a stream from its start. With `restoreBackup`, journals,
	 * invoices and their dependents follow in a second transaction. A success status is sent only
	 * after both parts finish.
	 */
	public static void readFromCloud(boolean bootstrap, boolean restoreBackup) throws PantheonError{
		FileInputStream apiResponse;
		DataTables src;

		ApiClient api = new ApiClient("synchronize");
		
		// Bootstrap requests send no generation; otherwise the stored next generation selects what
		// the server returns.
		if (bootstrap)
			api.addParam("bootstrap", "true");
		else
			api.addParam("generation", AppSettings.getNextGeneration());

		if (restoreBackup)
			api.addParam("restore", "true");
		
		// The whole response is written to the temp file that every step below reopens.
		api.getToFile();
		
		DbSession.begin();
		
		try{
			FileInputStream fis = FileUtil.readTempFile("download_data.json");
			
			// A top-level message of `error` (any case) stops the sync. A non-empty
			// `error_message` becomes the error text; otherwise the generic API error resource is
			// used.
			if ("error".equalsIgnoreCase(JsonLoader.parseStringFromDatasetStream("message", fis))){
				
				fis = FileUtil.readTempFile("download_data.json");
				String errorMessage = JsonLoader.parseStringFromDatasetStream("error_message", fis);
				if (TextUtils.isEmpty(errorMessage))
					throw new PantheonError(R.string.error_cloud_api_error);
				else
					throw new PantheonError(errorMessage);
			}
	
			apiResponse = FileUtil.readTempFile("download_data.json");
	        // Only the first site entry, if any, is saved as configuration.
	        ArrayList<eu.ralsaren.pantheonra.cloud.types.Site> sites = JsonLoader.parseObjectsFromDatasetStream("tRA_ComSite", apiResponse, eu.ralsaren.pantheonra.cloud.types.Site.class);
			if (sites!=null && sites.size() > 0)
				sites.get(0).saveAsConfig();				
	
			apiResponse = FileUtil.readTempFile("download_data.json");
			
			// A non-bootstrap read loads four table groups in this order, each group from a
			// freshly opened stream.
			if (!bootstrap){
				
				src = new DataTables();
				
				src.addTable(Permission.class, "sec_permission", "permission_uid");
				
				src.addTable(Picture.class, "com_picture", "picture_uid");
				src.addTable(TaxEntity.class, "bil_tax", "tax_uid");
				src.addTable(Measure.class, "am_measure", "measure_uid");
				src.addTable(PrintText.class, "com_print_text", "print_text_uid");
				
				src.addTable(ItemType.class, "tRA_SetItemType", "setItemType_uid");
	
				src.addTable(CompanyUnit.class, "ref_company_unit", "company_unit_uid");
	
				src.addTable(Country.class, "tRA_SetCountry", "acCountryUid");
				src.addTable(Currency.class, "tRA_SetCurrency", "acCurrencyUid");
				
				src.addTable(DocType.class, "tRA_SetDocType", "acDocTypeUid");
				
				src.addTable(Announcement.class, "tRA_Announcement", "acAnnouncementUid");
				
				JsonLoader.loadDatasetTables(apiResponse, src);
	
				apiResponse = FileUtil.readTempFile("download_data.json");
				
				src = new DataTables();
				src.addTable(PostCode.class, "tRA_SetPostCode", "acPostUid");				
				src.addTable(ProductCategory.class, "am_product_category", "product_category_uid");				
				src.addTable(PaymentType.class, "bil_payment_type", "payment_type_uid");
				src.addTable(Group.class, "sec_group", "group_uid");
				src.addTable(TaxGroup.class, "bil_tax_group", "tax_group_uid");
				JsonLoader.loadDatasetTables(apiResponse, src);
				
				apiResponse = FileUtil.readTempFile("download_data.json");
				src = new DataTables();
				
				src.addTable(Partner.class, "crm_partner", "partner_uid");
				// Warehouse rows are stored as `Partner` entities, keyed by the same `partner_uid`
				// column as `crm_partner`.
				src.addTable(Partner.class, "am_warehouse", "partner_uid");
				src.addTable(Product.class, "am_product", "product_uid");
				
				JsonLoader.loadDatasetTables(apiResponse, src);
				
				apiResponse = FileUtil.readTempFile("download_data.json");
				src = new DataTables();
				src.addTable(WarehouseItem.class, "tRA_Stock", "warehouse_item_uid");
				
				src.addTable(Clerk.class, "tRA_SetSubjUser", "clerk_uid");
				src.addTable(RSItemData.class, "tRA_SetRSItemData", "rs_item_data_uid");
				src.addTable(RSMoveData.class, "tRA_RSMoveData", "rs_move_data_uid");
				src.addTable(EnuDevice.class, "tRA_RefPosDeviceEnu", "enu_device_uid");
				src.addTable(CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_uid");
				
				JsonLoader.loadDatasetTables(apiResponse, src);
				
			}else{
				JsonLoader.loadDatasetTable(apiResponse, Permission.class, "sec_permission", "permission_uid");
				
				apiResponse = FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponse, Group.class, "sec_group", "group_uid");

				apiResponse = FileUtil.readTempFile("download_data.json");
				ArrayList<Counter> counters = JsonLoader.parseObjectsFromDatasetStream("tRA_RefPosCounter", apiResponse, Counter.class);
				if (counters!=null){
					// A counter named `journal_number` sets the journal counter for its business
					// year; every other name sets an invoice counter identified by that name.
					for (Counter counter: counters){
						if (counter.counter_name.equals("journal_number"))
							JournalNumber.setCurrentJournalNumber(counter.business_year, counter.counter_value);
						else
							InvoiceNumber.setCurrentInvoiceNumber(counter.business_year, counter.counter_value, counter.counter_name);
					}
				}
			}
			
			apiResponse = FileUtil.readTempFile("download_data.json");
			
			src = new DataTables();
			src.addTable(User.class, "sec_user", "user_uid");
			// Configuration rows are matched on their `name` column rather than a uid.
			src.addTable(ConfigEntity.class, "tRA_ComConfiguration", "name");
			JsonLoader.loadDatasetTables(apiResponse, src);
			
			apiResponse = FileUtil.readTempFile("download_data.json");
			// The company unit uid from the response is passed on; `maybeChangeCompanyUnit`
			// decides whether the current unit changes.
			String newCUID = JsonLoader.parseStringFromDatasetStream("company_unit_uid", apiResponse);
			JsonLoader.maybeChangeCompanyUnit(newCUID);
	
			// Hidden products are applied before visible ones, each pass with its own parser on a
			// new stream.
			CloudProductVisibility cpv = new CloudProductVisibility(FileUtil.readTempFile("download_data.json"));
			cpv.parseAndUpdateHiddenProducts();
			cpv = new CloudProductVisibility(FileUtil.readTempFile("download_data.json"));
			cpv.parseAndUpdateVisibleProducts();
			
			// Only non-bootstrap reads store `next_generation`; a bootstrap read leaves the stored
			// generation unchanged.
			if (!bootstrap){
				apiResponse = FileUtil.readTempFile("download_data.json");
				AppSettings.setNextGeneration(JsonLoader.parseStringFromStream("next_generation", apiResponse), false);
			}
			
			// Only the last assigned stream is closed here.
			if (apiResponse!=null)
				apiResponse.close();
			
			Login.clear();
			DbSession.success();
			
		}catch (PantheonError e){
			Monitor.signal(e);
			sendLastSyncStatusNoThrow(false, e);
			throw e;
		}catch (Exception e){
			Monitor.signal(e);
			sendLastSyncStatusNoThrow(false, e);
			throw new PantheonError(R.string.error_cloud_sync_save, e);
		}finally{
			DbSession.end();
		}
		
		// Restore runs only after the main transaction has ended, so a restore failure does not
		// undo the tables loaded above. Journals load first, then invoices and their items, taxes,
		// changes, orders, order items, links and vet insurance.
		if (restoreBackup){
			FileInputStream apiResponseFile = null;
			try {
				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				DbSession.begin();
				
				JsonLoader.loadDatasetTable(apiResponseFile, Journal.class, "bil_journal", "journal_uid");
				
				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, Invoice.class, "bil_invoice", "invoice_uid");

				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, InvoiceItem.class, "bil_invoice_item", "invoice_item_uid");
				
				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, InvoiceTax.class, "bil_invoice_tax", "invoice_tax_uid");

				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, InvoiceChange.class, "bil_invoice_change", "invoice_change_uid");

				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, Order.class, "tRA_Order", "order_uid");

				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, OrderItem.class, "tRA_OrderItem", "order_item_uid");
				
				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, OrderItemLink.class, "tRA_LinkMoveItemOrderItem", "link_move_item_order_item_uid");
				
				apiResponseFile =  FileUtil.readTempFile("download_data.json");
				JsonLoader.loadDatasetTable(apiResponseFile, InvoiceVetInsurance.class, "tRA_MoveVetInsurance", "move_vet_insurance_uid");
				
				DbSession.success();
			} catch (Exception e) {

				// Restore errors are reported as an unsuccessful sync and thrown.
				Log.errorWithThrowable(LOG, "Error saving journals and invoices", e);
				Monitor.signal(e);
				sendLastSyncStatusNoThrow(false, e);
				throw new PantheonError(R.string.error_cloud_sync_save, e);
			}finally{
				DbSession.end();
			}
		}
		
		
		// The result of `isSessionValid` is not used. The success status is reported only when
		// neither phase threw.
		Login.isSessionValid();
		sendLastSyncStatusNoThrow(true, null);
		
	}
	
	/**
	 * Same main phase as `readFromCloud`. The restore here runs only when `restoreBackup` is set
	 * and both dates are non-null. Journals load unfiltered, invoices only when `invoice_uts`
	 * falls in the range, and dependent tables only for invoices stored in that range. Each stream
	 * is closed right after its step.
	 */
	public static void readFromCloudWithDateFilter(boolean bootstrap, boolean restoreBackup, Date fromDate, Date toDate) throws PantheonError {
	    FileInputStream apiResponse;
	    DataTables src;

	    ApiClient api = new ApiClient("synchronize");

	    if (bootstrap)
	        api.addParam("bootstrap", "true");
	    else
	        api.addParam("generation", AppSettings.getNextGeneration());

	    if (restoreBackup)
	        api.addParam("restore", "true");

	    api.getToFile();

	    DbSession.begin();

	    try {
	        FileInputStream fis = FileUtil.readTempFile("download_data.json");

	        // Same error check as in `readFromCloud`: an `error` message ends the call before any
	        // table is loaded.
	        if ("error".equalsIgnoreCase(JsonLoader.parseStringFromDatasetStream("message", fis))) {
	            fis = FileUtil.readTempFile("download_data.json");
	            String errorMessage = JsonLoader.parseStringFromDatasetStream("error_message", fis);
	            if (TextUtils.isEmpty(errorMessage))
	                throw new PantheonError(R.string.error_cloud_api_error);
	            else
	                throw new PantheonError(errorMessage);
	        }

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        ArrayList<eu.ralsaren.pantheonra.cloud.types.Site> sites = JsonLoader.parseObjectsFromDatasetStream(
	                "tRA_ComSite", apiResponse, eu.ralsaren.pantheonra.cloud.types.Site.class);
	        if (sites != null && sites.size() > 0)
	            sites.get(0).saveAsConfig();

	        apiResponse = FileUtil.readTempFile("download_data.json");

	        // Identical table groups and order to `readFromCloud`, each loaded from a freshly
	        // opened stream.
	        if (!bootstrap) {
	            src = new DataTables();

	            src.addTable(Permission.class, "sec_permission", "permission_uid");

	            src.addTable(Picture.class, "com_picture", "picture_uid");
	            src.addTable(TaxEntity.class, "bil_tax", "tax_uid");
	            src.addTable(Measure.class, "am_measure", "measure_uid");
	            src.addTable(PrintText.class, "com_print_text", "print_text_uid");

	            src.addTable(ItemType.class, "tRA_SetItemType", "setItemType_uid");

	            src.addTable(CompanyUnit.class, "ref_company_unit", "company_unit_uid");

	            src.addTable(Country.class, "tRA_SetCountry", "acCountryUid");
	            src.addTable(Currency.class, "tRA_SetCurrency", "acCurrencyUid");

	            src.addTable(DocType.class, "tRA_SetDocType", "acDocTypeUid");
	            src.addTable(Announcement.class, "tRA_Announcement", "acAnnouncementUid");

	            JsonLoader.loadDatasetTables(apiResponse, src);

	            apiResponse = FileUtil.readTempFile("download_data.json");

	            src = new DataTables();
	            src.addTable(PostCode.class, "tRA_SetPostCode", "acPostUid");
	            src.addTable(ProductCategory.class, "am_product_category", "product_category_uid");
	            src.addTable(PaymentType.class, "bil_payment_type", "payment_type_uid");
	            src.addTable(Group.class, "sec_group", "group_uid");
	            src.addTable(TaxGroup.class, "bil_tax_group", "tax_group_uid");
	            JsonLoader.loadDatasetTables(apiResponse, src);

	            apiResponse = FileUtil.readTempFile("download_data.json");
	            src = new DataTables();

	            src.addTable(Partner.class, "crm_partner", "partner_uid");
	            src.addTable(Partner.class, "am_warehouse", "partner_uid");
	            src.addTable(Product.class, "am_product", "product_uid");

	            JsonLoader.loadDatasetTables(apiResponse, src);

	            apiResponse = FileUtil.readTempFile("download_data.json");
	            src = new DataTables();
	            src.addTable(WarehouseItem.class, "tRA_Stock", "warehouse_item_uid");

	            src.addTable(Clerk.class, "tRA_SetSubjUser", "clerk_uid");
	            src.addTable(RSItemData.class, "tRA_SetRSItemData", "rs_item_data_uid");
	            src.addTable(RSMoveData.class, "tRA_RSMoveData", "rs_move_data_uid");
	            src.addTable(EnuDevice.class, "tRA_RefPosDeviceEnu", "enu_device_uid");
	            src.addTable(CashDeposit.class, "tRA_FiscalWorkPlaceCash", "cash_deposit_uid");

	            JsonLoader.loadDatasetTables(apiResponse, src);

	        } else {
	            JsonLoader.loadDatasetTable(apiResponse, Permission.class, "sec_permission", "permission_uid");

	            apiResponse = FileUtil.readTempFile("download_data.json");
	            JsonLoader.loadDatasetTable(apiResponse, Group.class, "sec_group", "group_uid");

	            apiResponse = FileUtil.readTempFile("download_data.json");
	            ArrayList<Counter> counters = JsonLoader.parseObjectsFromDatasetStream("tRA_RefPosCounter", apiResponse, Counter.class);
	            if (counters != null) {
	                // A counter named `journal_number` sets the journal counter; any other name is
	                // stored as an invoice counter under that name.
	                for (Counter counter : counters) {
	                    if (counter.counter_name.equals("journal_number"))
	                        JournalNumber.setCurrentJournalNumber(counter.business_year, counter.counter_value);
	                    else
	                        InvoiceNumber.setCurrentInvoiceNumber(counter.business_year, counter.counter_value, counter.counter_name);
	                }
	            }
	        }

	        apiResponse = FileUtil.readTempFile("download_data.json");

	        src = new DataTables();
	        src.addTable(User.class, "sec_user", "user_uid");
	        src.addTable(ConfigEntity.class, "tRA_ComConfiguration", "name");
	        JsonLoader.loadDatasetTables(apiResponse, src);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        String newCUID = JsonLoader.parseStringFromDatasetStream("company_unit_uid", apiResponse);
	        JsonLoader.maybeChangeCompanyUnit(newCUID);

	        CloudProductVisibility cpv = new CloudProductVisibility(FileUtil.readTempFile("download_data.json"));
	        cpv.parseAndUpdateHiddenProducts();
	        cpv = new CloudProductVisibility(FileUtil.readTempFile("download_data.json"));
	        cpv.parseAndUpdateVisibleProducts();

	        // The generation is stored only for non-bootstrap reads, as in `readFromCloud`.
	        if (!bootstrap) {
	            apiResponse = FileUtil.readTempFile("download_data.json");
	            AppSettings.setNextGeneration(JsonLoader.parseStringFromStream("next_generation", apiResponse), false);
	        }

	        if (apiResponse != null)
	            apiResponse.close();

	        Login.clear();
	        DbSession.success();

	    } catch (PantheonError e) {
	        Monitor.signal(e);
	        sendLastSyncStatusNoThrow(false, e);
	        throw e;
	    } catch (Exception e) {
	        Monitor.signal(e);
	        sendLastSyncStatusNoThrow(false, e);
	        throw new PantheonError(R.string.error_cloud_sync_save, e);
	    } finally {
	        DbSession.end();
	    }

	    // If either date is null, no journal or invoice is restored, yet the success status below
	    // is still sent.
	    if (restoreBackup && fromDate != null && toDate != null) {
	        FileInputStream apiResponseFile = null;
	        try {
	            // Load Journal and the date-filtered Invoice tables
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            DbSession.begin();

	            // Load Journal (not filtered)
	            JsonLoader.loadDatasetTable(apiResponseFile, Journal.class, "bil_journal", "journal_uid");
	            // Each stream is closed and nulled after use, so the `finally` below closes only a
	            // stream left open by an exception.
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            // Load Invoice (filtered by date)
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            // Invoices are kept only when their `invoice_uts` lies between `fromDate` and
	            // `toDate`; the loader applies the bounds.
	            JsonLoader.loadDatasetTableWithDateFilter(apiResponseFile, Invoice.class,
	                    "bil_invoice", "invoice_uid", "invoice_uts", fromDate, toDate);
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            DbSession.success();

	        } catch (PantheonError e) {
	            Monitor.signal(e);
	            sendLastSyncStatusNoThrow(false, e);
	            throw e;
	        } catch (Exception e) {
	            Log.errorWithThrowable(LOG, "Error saving filtered invoices", e);
	            Monitor.signal(e);
	            sendLastSyncStatusNoThrow(false, e);
	            throw new PantheonError(R.string.error_cloud_sync_save, e);
	        } finally {
	            // Closes a stream left open when a step threw. A close error is only logged, so it
	            // cannot hide the original exception.
	            if (apiResponseFile != null) {
	                try {
	                    apiResponseFile.close();
	                } catch (IOException ex) {
	                    Log.errorWithThrowable(LOG, "Error closing file stream", ex);
	                }
	            }
	            DbSession.end();
	        }

	        // Load related tables filtered by invoice UIDs
	        // UIDs of the stored invoices within the date range
	        ArrayList<String> filteredInvoiceUids = Invoice.queryUidsByDateRange(fromDate, toDate);

	        apiResponseFile = null;
	        try {
	            DbSession.begin();

	            // Load InvoiceItem filtered by invoice UIDs
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            // Dependent rows are kept only when their `invoice_uid` is in the list above; an
	            // empty list keeps none.
	            JsonLoader.loadDatasetTableWithInvoiceUidFilter(apiResponseFile, InvoiceItem.class,
	                    "bil_invoice_item", "invoice_item_uid", "invoice_uid", filteredInvoiceUids);
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            // Load InvoiceTax filtered by invoice UIDs
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            JsonLoader.loadDatasetTableWithInvoiceUidFilter(apiResponseFile, InvoiceTax.class,
	                    "bil_invoice_tax", "invoice_tax_uid", "invoice_uid", filteredInvoiceUids);
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            // Load InvoiceChange filtered by invoice UIDs
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            JsonLoader.loadDatasetTableWithInvoiceUidFilter(apiResponseFile, InvoiceChange.class,
	                    "bil_invoice_change", "invoice_change_uid", "invoice_uid", filteredInvoiceUids);
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            // Get invoice item UIDs for OrderItemLink filtering
	            ArrayList<String> filteredInvoiceItemUids = InvoiceItem.queryUidsByInvoiceUids(filteredInvoiceUids);

	            // Order tables are loaded only when there are invoice items
	            if (filteredInvoiceItemUids != null && !filteredInvoiceItemUids.isEmpty()) {
	                // Order and OrderItem are loaded unfiltered
	                apiResponseFile = FileUtil.readTempFile("download_data.json");
	                JsonLoader.loadDatasetTable(apiResponseFile, Order.class, "tRA_Order", "order_uid");
	                if (apiResponseFile != null) {
	                    apiResponseFile.close();
	                    apiResponseFile = null;
	                }

	                apiResponseFile = FileUtil.readTempFile("download_data.json");
	                JsonLoader.loadDatasetTable(apiResponseFile, OrderItem.class, "tRA_OrderItem", "order_item_uid");
	                if (apiResponseFile != null) {
	                    apiResponseFile.close();
	                    apiResponseFile = null;
	                }

	                // Load OrderItemLink filtered by invoice item UIDs
	                apiResponseFile = FileUtil.readTempFile("download_data.json");
	                // The same uid-filter loader is reused with `invoice_item_uid` as the filter
	                // column, so links are kept only for items of the selected invoices.
	                JsonLoader.loadDatasetTableWithInvoiceUidFilter(apiResponseFile, OrderItemLink.class,
	                        "tRA_LinkMoveItemOrderItem", "link_move_item_order_item_uid",
	                        "invoice_item_uid", filteredInvoiceItemUids);
	                if (apiResponseFile != null) {
	                    apiResponseFile.close();
	                    apiResponseFile = null;
	                }
	            }

	            // Load InvoiceVetInsurance filtered by invoice UIDs
	            apiResponseFile = FileUtil.readTempFile("download_data.json");
	            JsonLoader.loadDatasetTableWithInvoiceUidFilter(apiResponseFile, InvoiceVetInsurance.class,
	                    "tRA_MoveVetInsurance", "move_vet_insurance_uid", "invoice_uid", filteredInvoiceUids);
	            if (apiResponseFile != null) {
	                apiResponseFile.close();
	                apiResponseFile = null;
	            }

	            DbSession.success();

	        } catch (PantheonError e) {
	            Monitor.signal(e);
	            sendLastSyncStatusNoThrow(false, e);
	            throw e;
	        } catch (Exception e) {
	            Log.errorWithThrowable(LOG, "Error saving filtered related tables", e);
	            Monitor.signal(e);
	            sendLastSyncStatusNoThrow(false, e);
	            throw new PantheonError(R.string.error_cloud_sync_save, e);
	        } finally {
	            // Same cleanup as the first restore transaction: an unclosed stream is closed and
	            // close errors are only logged.
	            if (apiResponseFile != null) {
	                try {
	                    apiResponseFile.close();
	                } catch (IOException ex) {
	                    Log.errorWithThrowable(LOG, "Error closing file stream", ex);
	                }
	            }
	            DbSession.end();
	        }
	    }

	    Login.isSessionValid();
	    sendLastSyncStatusNoThrow(true, null);

	}
	
	/**
	 * Fetches one table from `synchronize/<apiFolder>` as an in-memory JSON response and loads it
	 * under `dataset`. It optionally sends the stored generation. It neither stores a new
	 * generation nor sends a success status; only failures are reported.
	 */
	public static void readFromCloudPartial(boolean useGeneration, String apiFolder, Class<?> clazz,
			String tableName, String uidCol) throws PantheonError {
		JSONObject search;
		ApiClient api;
		
		api = new ApiClient("synchronize/" + apiFolder);
		
		if (useGeneration)
			api.addParam("generation", AppSettings.getNextGeneration());
		
		search = api.get();
		
		DbSession.begin();
		try{
			// A response without `message` makes `getString` throw `JSONException`, which is
			// reported as `error_cloud_sync_save`.
			if ("error".equalsIgnoreCase(search.getString("message"))){
				// A non-empty `error_message` becomes the error text; an absent or empty one falls
				// through to the generic API error.
				if (search.has("error_message")){
					if (!TextUtils.isEmpty(search.getString("error_message")))
						throw new PantheonError(search.getString("error_message"));
				}
				throw new PantheonError(R.string.error_cloud_api_error);
			}
			
			JsonLoader.loadDatasetTable(search.getJSONObject("dataset"), clazz, tableName, uidCol);
			
			DbSession.success();
		}catch (PantheonError e){
			Monitor.signal(e);
			sendLastSyncStatusNoThrow(false, e);
			throw e;
		}catch (Exception e){
			Monitor.signal(e);
			sendLastSyncStatusNoThrow(false, e);
			throw new PantheonError(R.string.error_cloud_sync_save, e);
		}finally{
			DbSession.end();
		}
		
	}
	
	/**
	 * Reports a sync outcome to `synchronization_status` and never throws; any failure, including
	 * a failed post, is only logged.
	 */
	public static void sendLastSyncStatusNoThrow( boolean success, Throwable t){
		try{
			JSONObject params = new JSONObject();
			ApiClient api = new ApiClient("synchronization_status");
			params.put("success", success);
			// With no throwable the key is sent as JSON null. If the throwable's message is null,
			// org.json drops the key instead.
			params.put("error_message", t==null ? JSONObject.NULL : t.getMessage());		
			api.post(params);
		}catch (Throwable th){
			Log.errorWithThrowable(LOG, "Cannot report sync status", th);
		}
	}
	
	/**
	 * Marks every row collected by one push round as sent and applies server-assigned uid changes,
	 * all in one transaction. A `JSONException` skips `success()` and becomes
	 * `error_cloud_marking_saved`.
	 */
	private static void markDataSent(ArrayList<IJsonifiable> toSend, JSONObject result) throws PantheonError{
		DbSession.begin();
		try {
			
			for (IJsonifiable i : toSend)
				i.markSent();
			
			// Uid remapping is read only for `crm_partner`; changes listed for other tables are
			// ignored.
			if (result.has("changed_uids") && !result.isNull("changed_uids")){
				JSONObject changes = result.getJSONObject("changed_uids");
				updateUids(changes, "crm_partner", "partner_uid");
			}
			
			DbSession.success();
			
		} catch (JSONException e) {
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_marking_saved, e);
		}
		finally{
			DbSession.end();
		}
	}
	
	/**
	 * Rewrites uids for one table from a map of old uid to new uid. Table and column names are
	 * concatenated into the SQL, while both uids are bound as parameters. For
	 * `{"crm_partner":{"A":"B"}}`, one update sets `partner_uid` to `B` where it was `A`. A table
	 * missing from `changes` does nothing.
	 */
	private static void updateUids(JSONObject changes, String table, String uidField) throws JSONException{
		if (changes.has(table)){
			String bilIzmjenaSql = "update " + table + " set " + uidField + " = ? where " + uidField + " = ?";
			JSONObject updates = changes.getJSONObject(table);
			Iterator<?> iter = updates.keys();
			while (iter.hasNext()){
				String oldUID = (String) iter.next();
				String newUID = updates.getString(oldUID);
				Object[] args = new Object []{newUID, oldUID};
				Log.debug(LOG, "Update uid "  + table  + " " + oldUID + " -> " + newUID);
				DbSession.getDb().execSQL(bilIzmjenaSql, args);
			}
		}
	}
	
	/**
	 * Backs up the default database by passing a null path to the overload.
	 */
	public static void sendDatabaseBackup() throws PantheonError {
		
		sendDatabaseBackup(null);
		
	}
	
	/**
	 * Builds a zipped database backup, sends its secret in the `X-PanthonRA-Secret` header, and
	 * posts the zip to `backup`. The zip file is deleted afterwards whether the post succeeded or
	 * not.
	 */
	public static void sendDatabaseBackup(String dbPath) throws PantheonError{
		
		ApiClient api = null;
		Backup backup = null;		
		File backupFile = null;
		
		try {
			api = new ApiClient("backup");
			backup = new Backup();
			// A null path uses the single-argument `prepareDatabaseBackup`; otherwise the given
			// database file is backed up.
			if (dbPath==null)
				backup.prepareDatabaseBackup(null);
			else
				backup.prepareDatabaseBackup(null, dbPath);

			api.setHeader("X-PanthonRA-Secret", backup.getSecret());
			backupFile = backup.getBackupZip();
			
			api.post(backupFile, true, false, "application/x-zip-compressed");
			
		} catch (PantheonError e){
			Monitor.signal(e);
			throw e;
		} catch (Exception e) {
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_backup_post, e);
		} finally {
			// Cleanup runs only when a zip was produced; a failure before `getBackupZip` leaves
			// nothing to delete.
			if (backupFile!=null)
				backupFile.delete();
		}
		
	}
	
	/**
	 * Delegates to `sendDatabaseBackup` with the given path; passing null behaves like the
	 * no-argument form.
	 */
	public static void sendDatabaseBackupCopy(String dbPath) throws PantheonError{
		
		sendDatabaseBackup(dbPath);
		
	}
	
	/**
	 * Asks the backup endpoint for status with a `status` flag and a timeout setting of 0. On an
	 * `ApiError`, the error body is parsed only for logging, failures of that parsing are ignored,
	 * and the original `ApiError` is rethrown. Other failures become `error_cloud_backup_status`.
	 */
	public static BackupStatus getBackupStatus() throws PantheonError{
		ApiClient api;
		api = new ApiClient("backup");
		api.addParam("status", "true");
		api.setTimeout(0);
		try {
			JSONObject response = api.get();
			BackupStatus bs = new BackupStatus(response);
			Log.debug(LOG, "getBackupStatus is_ready=" + bs.is_ready + ", backup_uts=" + bs.backup_uts + ", message=" + bs.message);
			return bs;
		} catch (ApiError e) {
			try{
				JSONObject response = e.getJson();
				BackupStatus bs = new BackupStatus(response);
				Log.error(LOG, "getBackupStatus is_ready=" + bs.is_ready + ", backup_uts=" + bs.backup_uts + ", message=" + bs.message);
			}catch(Exception e2){}
			throw e;
		} catch (Exception e) {
			throw new PantheonError(R.string.error_cloud_backup_status, e);
		}
	}

	/**
	 * Streams the stored backup into the caller's `output`, which this method does not close.
	 * Every failure becomes `error_cloud_backup_get`.
	 */
	public static void downloadBackup( OutputStream output ) throws PantheonError{
		ApiClient api;
		api = new ApiClient("backup");
		try {
			api.getToStream(output);
		} catch (Exception e) {
			throw new PantheonError(R.string.error_cloud_backup_get, e);
		}
	}
	
	/**
	 * Reads the whole report file into one byte array sized from the file length and posts it as a
	 * zip with a timeout setting of 0. A close failure is ignored. Any other failure is logged as
	 * a warning and wrapped as `error_cloud_marking_saved`.
	 */
	public static void sendErrorReport(File file) throws PantheonError {
		ApiClient api;
		api = new ApiClient("error_report");
		api.setTimeout(0);
		try{
			RandomAccessFile reportFileStream = new RandomAccessFile(file, "r");
		    try {
		    	byte[] data = new byte[(int) reportFileStream.length()];
		    	reportFileStream.readFully(data);
		    	api.post(data, true, false, "application/x-zip-compressed");
		    } finally {
		    	try {
		    		reportFileStream.close();
		    	} catch (IOException e) {
		    		/* ignore */
		    	}
		    }			
		}catch (Exception e){
			Log.warnThrowable(LOG, e);
			throw new PantheonError(R.string.error_cloud_marking_saved, e);
		}
	}
	
	/**
	 * Calls `license/disable`; an `OK` message (any case) means success. Every failure, including
	 * the `PantheonError` built from the server's `error_message` just below, is caught by the
	 * catch-all and rethrown as `error_cloud_disabling_device` with the original as cause.
	 */
	public static void disableDevice() throws PantheonError {
		ApiClient api;
		JSONObject result;
		
		api = new ApiClient("license/disable", true);
		try{
			result = api.get();
			if (result.has("message") && "OK".equalsIgnoreCase(result.getString("message"))){
				return;
			}else if (result.has("error_message")){
				throw new PantheonError(result.getString("error_message"));
			}else
				throw new PantheonError(R.string.error_cloud_api_error);
			
		}catch (Exception e){
			throw new PantheonError(R.string.error_cloud_disabling_device, e);
		}
	}
	
	/**
	 * Calls `license/deactivate`. Unlike `disableDevice`, only `JSONException` is caught here, so
	 * a server `error_message` reaches the caller as the error text.
	 */
	public static void deactivateDevice() throws PantheonError {
		ApiClient api;
		JSONObject result;
		
		api = new ApiClient("license/deactivate", true);
		try{
			result = api.get();
			if (result.has("message") && "OK".equalsIgnoreCase(result.getString("message"))){
				return;
			}else if (result.has("error_message")){
				throw new PantheonError(result.getString("error_message"));
			}else{
				throw new PantheonError(R.string.error_cloud_deactivating_device);
			}

		}catch (JSONException e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e); 
		}

	}
	
	/**
	 * Requests the device list with `force` set. An `OK` message returns the parsed `dataset`. An
	 * `error_message` becomes the error text. An `ApiError` from the request becomes the generic
	 * API error.
	 */
	public static DevicesInfo getDevicesList() throws PantheonError{
		ApiClient api;
		JSONObject result;
		DevicesInfo dl = null;
		
		api = new ApiClient("license/device_list", true);
		try{
			api.addParam("force", "true");
			result = api.get();
			if (result.has("message") && "OK".equalsIgnoreCase(result.getString("message"))){
				JSONObject dataset = result.getJSONObject("dataset");
				dl = new DevicesInfo(dataset);
				return dl;
			}else if (result.has("error_message")){
				throw new PantheonError(result.getString("error_message"));
			}else
				throw new PantheonError(R.string.error_cloud_api_error);
		}catch (ApiError e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_api_error, e);
		}catch (JSONException e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}		
	}
	
	/**
	 * Posts the serial number, tax id, registering user and name to `license/activate`. An
	 * `ApiError` carrying a JSON body is handled like a normal reply, so the server's message can
	 * reach the user; one without a body ends as the generic API error. `OK` returns the inputs
	 * plus an optional `password`.
	 */
	public static ActivationInfo activateSerial(String serialNo, String taxId, String regUser, String name) throws PantheonError {
		ApiClient api;
		JSONObject result;
		ActivationInfo ai;
		
		api = new ApiClient("license/activate", false);
		try{
			JSONObject request = new JSONObject();
			try {
				request.put("serial_no", serialNo);
				request.put("tax_id", taxId);
				request.put("reg_user", regUser);
				request.put("name", name);
			} catch (JSONException e){
				Monitor.signal(e);
				throw new PantheonError(R.string.error_cloud_json_encode, e);
			}
			
			try{
				// On a failed request the error body is used as the reply, so the message checks
				// below apply to it as well.
				result = api.post(request, false, false);
			}catch (ApiError e){
				if (e.getJson()!=null){
					result = e.getJson();
				}else{
					throw e;
				}
			}
			
			// A reply without `message` is rejected before the `OK` check.
			if (!result.has("message")){
				throw new PantheonError(R.string.error_cloud_api_error);				
			}if (result.has("message") && "OK".equalsIgnoreCase(result.getString("message"))){
				ai = new ActivationInfo();
				ai.taxId = taxId;
				ai.serialNo = serialNo;
				if (result.has("password"))
					ai.password = result.getString("password");
				return ai;
			}else if (result.has("error_message")){
				throw new PantheonError(result.getString("error_message"));
			}else
				throw new PantheonError(R.string.error_cloud_api_error);
		}catch (ApiError e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_api_error, e);
		}catch (JSONException e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
		
	}
	
	/**
	 * Posts only the serial number and tax id to `license/activate_short`, treating an `ApiError`
	 * with a JSON body as the reply, as `activateSerial` does. Returned devices are copied into
	 * `ActivationInfo.devices`.
	 */
	public static ActivationInfo activateSerialShort(String serialNo, String taxId) throws PantheonError {
		ApiClient api;
		JSONObject result;
		ActivationInfo ai;
		
		api = new ApiClient("license/activate_short", false);
		try{
			JSONObject request = new JSONObject();
			try {
				request.put("serial_no", serialNo);
				request.put("tax_id", taxId);
			} catch (JSONException e){
				Monitor.signal(e);
				throw new PantheonError(R.string.error_cloud_json_encode, e);
			}
			
			try{
				result = api.post(request, false, false);
			}catch (ApiError e){
				if (e.getJson()!=null){
					result = e.getJson();
				}else{
					throw e;
				}
			}
			
			if (result.has("message")){
				throw new PantheonError(R.string.error_cloud_api_error);				
			}else if (result.has("message")){
				if (result.has("error_message")){
					throw new PantheonError(result.getString("error_message"));
				}else{
					throw new PantheonError(R.string.error_cloud_api_error);
				}
			}else{
				ai = new ActivationInfo();
				ai.taxId = taxId;
				ai.serialNo = serialNo;
				if (result.has("devices")){
					JSONArray devices = result.getJSONArray("devices");
					// Each device needs `description`, `password` and `identifier`; a missing one
					// throws `JSONException` and ends as `error_cloud_json_decode`.
					for (int i=0; i<devices.length(); i++){
						DeviceInfo di = new DeviceInfo();
						Log.debug(LOG, "Device " + devices.getJSONObject(i).optString("identifier"));
						JSONObject oDev = devices.getJSONObject(i);
						di.description = oDev.getString("description");
						di.password = oDev.getString("password");
						di.identifier = oDev.getString("identifier");
						ai.devices.add(di);
					}
					
				}
				return ai;
			}
		}catch (ApiError e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_api_error, e);
		}catch (JSONException e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
		
		
	}
	
	
	
	/**
	 * Sends the stored next license generation to `license/check_license` and builds a
	 * `LicenseCheck` from the reply. `license_valid` is forced to true only when the message is
	 * `ok` (any case); otherwise it keeps whatever the constructor set. The result is saved
	 * through `LicenseManager` in both cases.
	 */
	public static LicenseCheck checkLicense() throws PantheonError{
		ApiClient api;
		JSONObject result;
		LicenseCheck licenseCheck;
		
		api = new ApiClient("license/check_license", true);
		api.addParam("generation", AppSettings.getNextLicenseGeneration());
		try{
			result = api.get();
			licenseCheck = new LicenseCheck(result);
			if (result.has("message") && "ok".equalsIgnoreCase(result.getString("message")))
				licenseCheck.license_valid = true;
			LicenseManager.saveLicense(licenseCheck);
			return licenseCheck;
		}catch (JSONException e) {
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
		
	}
	
	/**
	 * Posts the lead's JSON; the reply is not inspected, so only transport errors reach the
	 * caller.
	 */
	public static void sendLead(LeadRegistration lead) throws PantheonError{
		ApiClient api = new ApiClient("lead/postlead", true);
		JSONObject message = lead.getJson();
		api.post(message, true, false);
	}
	
	/**
	 * Serializes the user with Gson and posts it to `usersite/register`. An `OK` reply with a
	 * `user` object is deserialized and returned. An `error` reply throws `ApiError` with the
	 * server text, or null when absent. Any other reply falls through to the generic API error.
	 */
	public static UsersiteUser usersiteRegister(UsersiteUser user) throws PantheonError{
		ApiClient api = new ApiClient("usersite/register", true);
		Gson gson = new Gson();
		JSONObject respone = api.post(gson.toJson(user), true, false);
		Log.debug(LOG, "usersiteRegister received: " + respone.toString());
		
		try {
			if (respone.has("message") && respone.getString("message").equalsIgnoreCase("OK") && respone.has("user")){
				JSONObject jUser = respone.getJSONObject("user");
				return gson.fromJson(jUser.toString(), UsersiteUser.class);
			}else if(respone.has("message") && respone.getString("message").equalsIgnoreCase("error")) {
				String message = null;
				if(respone.has("error_message")) {
					message = respone.getString("error_message");
				}
				// This `ApiError` is not caught by the `JSONException` handler, so it reaches the
				// caller together with the reply body.
				throw new ApiError(R.string.error_cloud_api_error,respone,message);
			}
		}catch (JSONException e){
			
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
		throw new PantheonError(R.string.error_cloud_api_error);
	}
	
	/**
	 * Same request and reply handling as `usersiteRegister`, against `usersite/login`.
	 */
	public static UsersiteUser usersiteLogin(UsersiteUser user) throws PantheonError{
		ApiClient api = new ApiClient("usersite/login", true);
		Gson gson = new Gson();
		JSONObject respone = api.post(gson.toJson(user), true, false);
		Log.debug(LOG, "usersiteLogin received: " + respone.toString());
		
		try {
			if (respone.has("message") && respone.getString("message").equalsIgnoreCase("OK") && respone.has("user")){
				JSONObject jUser = respone.getJSONObject("user");
				return gson.fromJson(jUser.toString(), UsersiteUser.class);
			}else if(respone.has("message") && respone.getString("message").equalsIgnoreCase("error")) {
				String message = null;
				if(respone.has("error_message")) {
					message = respone.getString("error_message");
				}
				throw new ApiError(R.string.error_cloud_api_error,respone,message);
			}
		}catch (JSONException e){
			
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
		throw new PantheonError(R.string.error_cloud_api_error);
	}
	
	/**
	 * True when the reply's `Status` key (capital S) equals `Ok` ignoring case. A missing key
	 * throws `JSONException` and becomes `error_cloud_json_decode`.
	 */
	static boolean checkServerCertificate() throws PantheonError  {
		
		ApiClient api = new ApiClient("backup/check_server_certificate", true);
		JSONObject object = api.get();
		try {
			return object.get("Status").toString().equalsIgnoreCase("Ok");
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}	
		
	}
	
	/**
	 * Posts the certificate name, password and file content to `backup/send_server_certificate`.
	 * It never throws; every failure is only logged.
	 */
	static void sendCertificate(String fileName, String password, String certifFileString)  {
		ApiClient api;
		JSONObject params;
		
		try {
			params = new JSONObject();
			api = new ApiClient("backup/send_server_certificate");
			
			params.put("name", fileName);
			params.put("password", password);
			params.put("file", certifFileString);
		
			api.post(params);
		
		} catch (Throwable t) {
			Log.errorWithThrowable(LOG, "Cannot send certificate and password", t);
		}
		
	}
	
	/**
	 * Posts user name and email to `support/passwordreset`, reading an `ApiError` body as the
	 * reply when one exists. `OK` returns normally, `error_message` becomes the error text, and
	 * anything else becomes the generic API error.
	 */
	public static void resetPassword(String username, String email) throws PantheonError{
		ApiClient api = new ApiClient("support/passwordreset", true);
		JSONObject result;

		try {
			JSONObject message = new JSONObject();
			try {
				message.put("user_name", username);
				message.put("email", email);

			} catch (JSONException e){
				Monitor.signal(e);
				throw new PantheonError(R.string.error_cloud_json_encode, e);
			}
			
			try{
				result = api.post(message, true, false);
			}catch (ApiError e){
				if (e.getJson()!=null){
					result = e.getJson();
				}else{
					throw e;
				}
			}
			
			if (result.has("message") && "OK".equalsIgnoreCase(result.getString("message"))){
				return;
			}else if (result.has("error_message")){
				throw new PantheonError(result.getString("error_message"));
			}else{
				throw new PantheonError(R.string.error_cloud_api_error);
			}
		}catch (ApiError e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_api_error, e);
		}catch (JSONException e){
			Monitor.signal(e);
			throw new PantheonError(R.string.error_cloud_json_decode, e);
		}
	}
	
	
	/**
	 * Posts an empty object to `synchronization_status` and returns whether the reply's `message`
	 * text starts with `Sve` (case-sensitive). Every failure is reported as `ConnectException`
	 * except one: an `ApiError` whose `error_message` cannot be read is rethrown as is.
	 */
	public static boolean getServerResponse() throws ConnectException, ApiError {
		ApiClient api = new ApiClient("synchronization_status");
		JSONObject result;

		JSONObject message = new JSONObject();

		try {
	        result = api.post(message);
			return result.get("message").toString().startsWith("Sve");
	    } catch(ApiError ae) {
	        	// The `ConnectException` thrown in this handler is not caught by the sibling
	        	// `Exception` handler below, so the server's text reaches the caller.
	        	JSONObject j = ae.getJson();
	            if (j == null || !j.has("error_message"))
	                throw new ConnectException("No server response");
	            try {
	                throw new ConnectException(j.getString("error_message"));
	            } catch(JSONException je) {
	                throw ae;
	            }
	    } catch (Exception e) {
	    	throw new ConnectException("No server response");
	    }
	}
	
	
	/**
	 * Downloads invoices for a date range from `synchronize/invoices`. Both dates go as
	 * `yyyy-MM-dd` strings formatted in `Locale.US` and the default time zone. The first
	 * transaction checks for an error reply and stores site config and `next_generation`; its
	 * failures are reported and thrown. The second loads journals, invoices, items, taxes and
	 * changes unfiltered; its failure only logs and returns false.
	 */
	public static boolean getInvoicesForDateRange(Date fromDate, Date toDate) throws PantheonError {
	    FileInputStream apiResponse;

	    String errorMessage = null;

	    ApiClient api = new ApiClient("synchronize/invoices");
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    String formattedFromDate = sdf.format(fromDate);
	    String formattedToDate = sdf.format(toDate);
	    api.addParam("fromDate", formattedFromDate);
	    api.addParam("toDate", formattedToDate);

	    api.getToFile();

	    DbSession.begin();
	    try {
	        FileInputStream fis = FileUtil.readTempFile("download_data.json");

	        // The stream is closed right after each read, unlike in `readFromCloud`.
	        String message = JsonLoader.parseStringFromDatasetStream("message", fis);
	        closeQuietly(fis);
	        if ("error".equalsIgnoreCase(message)) {
	            fis = FileUtil.readTempFile("download_data.json");
	            errorMessage = JsonLoader.parseStringFromDatasetStream("error_message", fis);
	            closeQuietly(fis);
	            if (TextUtils.isEmpty(errorMessage))
	                throw new PantheonError(R.string.error_cloud_api_error);
	            else
	                throw new PantheonError(errorMessage);
	        }

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        ArrayList<eu.ralsaren.pantheonra.cloud.types.Site> sites = JsonLoader.parseObjectsFromDatasetStream(
	                "tRA_ComSite", apiResponse, eu.ralsaren.pantheonra.cloud.types.Site.class);
	        if (sites != null && sites.size() > 0)
	            sites.get(0).saveAsConfig();

	        closeQuietly(apiResponse);
	        apiResponse = FileUtil.readTempFile("download_data.json");
	        closeQuietly(apiResponse);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        // The generation is always stored here, since this request has no bootstrap mode.
	        AppSettings.setNextGeneration(JsonLoader.parseStringFromStream("next_generation", apiResponse), false);
	        if (apiResponse != null)
	            apiResponse.close();

	        Login.clear();
	        DbSession.success();
	    } catch (PantheonError e) {
	        Monitor.signal(e);
	        sendLastSyncStatusNoThrow(false, e);
	        throw e;
	    } catch (Exception e) {
	        Monitor.signal(e);
	        sendLastSyncStatusNoThrow(false, e);
	        throw new PantheonError(R.string.error_cloud_sync_save, e);
	    } finally {
	        DbSession.end();
	    }
	    
	    //LOAD JOURNAL and INVOICE
	    try {
	        apiResponse = FileUtil.readTempFile("download_data.json");
	        DbSession.begin();

	        JsonLoader.loadDatasetTable(apiResponse, Journal.class, "bil_journal", "journal_uid");
	        closeQuietly(apiResponse);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        JsonLoader.loadDatasetTable(apiResponse, Invoice.class, "bil_invoice", "invoice_uid");
	        closeQuietly(apiResponse);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        JsonLoader.loadDatasetTable(apiResponse, InvoiceItem.class, "bil_invoice_item", "invoice_item_uid");
	        closeQuietly(apiResponse);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        JsonLoader.loadDatasetTable(apiResponse, InvoiceTax.class, "bil_invoice_tax", "invoice_tax_uid");
	        closeQuietly(apiResponse);

	        apiResponse = FileUtil.readTempFile("download_data.json");
	        JsonLoader.loadDatasetTable(apiResponse, InvoiceChange.class, "bil_invoice_change", "invoice_change_uid");

	        DbSession.success();

	    } catch (Exception e) {
	        Log.errorWithThrowable(LOG, "Error saving journals and invoices", e);
	        Monitor.signal(e);
	        return false;
	    } finally {
	        // Closes the last stream, which the invoice-change step leaves open, and any stream
	        // left open by an exception.
	        closeQuietly(apiResponse);
	        DbSession.end();
	    }

	    return true;
	}


	/**
	 * Null-safe close that logs an `IOException` instead of throwing, so it can run inside
	 * `finally` blocks.
	 */
	private static void closeQuietly(FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.errorWithThrowable(LOG, "Error closing file stream", e);
			}
		}
	}

	/**
	 * Progress callback that `sendToCloud` calls twice per round with a localized message and the
	 * round number; callers may pass null to skip updates.
	 */
	public interface IProgressUpdate{
		public void updateProgress(String progress);
	}
}
