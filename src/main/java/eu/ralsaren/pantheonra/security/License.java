/*
 * Decides license status and feature access from a license check held in two stores, a JSON entry
 * in AppSettings and an encoded file in the private directory, together with the legacy license
 * type in Settings. saveLicenseCheck writes both stores, fills both static caches and copies the
 * expiry date onto the POS device. The readers load each store lazily and keep the result cached.
 * checkLicence and checkExpiry return the LICENSE_* codes. Printing, card transactions and
 * fiscalization are allowed whenever the legacy type is not DEMO, while module checks read the
 * loaded license check. deleteDemoData wipes transaction tables and, depending on a preference,
 * master data as well.
 */
package eu.ralsaren.pantheonra.security;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import app.config.AppSettings;
import app.mode.LicenseType;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.enums.Modules;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class License
{
    private static final String LOG = "Licence";
    
	public static String PREFS_DEMO_DELETE = "demo_delete_everything";

    public final static String LICENSE_FILENAME = "lcinfo.sup";
	
	/**
	 * Status codes returned by checkLicence and checkExpiry.
	 */
	public final static int LICENSE_OK = 0;
	public final static int LICENSE_NO_LICENSE = 1;
	public final static int LICENSE_EXPIRED = 2;
	public final static int LICENSE_ERROR = 3;

	/**
	 * Caches for the two stores. Once set, a store is not read again until saveLicenseCheck
	 * replaces the cache, and clear() deletes the file without resetting licenseCheckFile.
	 */
	private static LicenseCheck licenseCheckFile = null;
	private static LicenseCheck licenseCheckConfig = null;

	/**
	 * Registration is checked before anything else. An unregistered site gets LICENSE_NO_LICENSE
	 * without any license store being read.
	 */
	public static int checkLicence()
	{
		if (Site.needsRegistration()) return LICENSE_NO_LICENSE;
		return checkExpiry();
	}

	/**
	 * A null monthly count means there is no limit. Otherwise the current calendar month's
	 * invoices are counted, and the limit counts as reached when that count is greater than or
	 * equal to it; with a limit of 50, the 50th invoice already makes this return false.
	 */
	public static boolean checkInvoiceLimit() 
	{
		Integer licenceCount = Settings.getLicenseInvoiceMonthlyCount();
		boolean invoiceIsOk = true;
		
		if (licenceCount != null)
		{
			// Get number of invoices in current month and compare
			Calendar c = Calendar.getInstance();
			
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// The time fields are zeroed first, so dateFrom is the 1st of the month at
			// 00:00:00.000. A month value of 11 + 1 in December rolls over to January of the next
			// year, and subtracting one millisecond gives 31 December 23:59:59.999.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
			Date dateFrom = c.getTime();
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, 1);
			c.add(Calendar.MILLISECOND, -1); // last moment of the month
			Date dateTo = c.getTime();
			
			long invCount = Invoice.queryInvoiceCount(InvoiceType.INVOICE, true, null, dateFrom, dateTo, null);
			if (invCount >= licenceCount) invoiceIsOk = false;
		}
		
		return invoiceIsOk;
	}
	
	public static boolean checkPrinting() 
	{
		return Settings.getLicenseType() != LicenceTypeOld.DEMO;
	}
	
	public static boolean checkCardTransactions() 
	{
		return Settings.getLicenseType() != LicenceTypeOld.DEMO;
	}
		
	public static boolean checkFiscalize()
	{
		return Settings.getLicenseType() != LicenceTypeOld.DEMO;
	}

	/**
	 * Returns null when registration is needed or neither store holds a check. Only when the check
	 * has no license_type is the legacy setting mapped: DEMO becomes DEMO and STANDARD becomes RA.
	 * Any other legacy value returns the null license_type.
	 */
	public static LicenseType getLicenseType()
	{
		if (Site.needsRegistration()) return null;
		LicenseCheck lc = getAnyLicenseCheck();
		if (lc == null) return null;
		
		if (lc.license_type == null)
		{
			if (Settings.getLicenseType() == LicenceTypeOld.DEMO) return LicenseType.DEMO;
			if (Settings.getLicenseType() == LicenceTypeOld.STANDARD) return LicenseType.RA;
		}
		return lc.license_type;	
	}

	/**
	 * A DEMO legacy type skips the stored checks entirely. Otherwise, differences between the
	 * stores or against the device expiry are only logged, and LICENSE_ERROR is returned when
	 * either the config check or the file check has license_valid false, with the config checked
	 * first. Every other path returns LICENSE_OK.
	 */
	public static int checkExpiry()
	{
		int ret = LICENSE_OK;
		Date posExpiry = null;
		if (AppSettings.getPosDevice() != null)
		{
			posExpiry = AppSettings.getPosDevice().expiryDate;
		}

		if (Settings.getLicenseType() != LicenceTypeOld.DEMO)
		{
			LicenseCheck lcConfig = getLicenseCheckFromConfig();
			LicenseCheck lcFile = getLicenseCheckFromFile();
			if (lcConfig == null || !lcConfig.equals(lcFile))
			{
				Log.info(LOG, "license file null or different from config");
			}

			if (lcConfig != null && dateCompare(posExpiry, lcConfig.expiration_date)!=0) 
			{
				Log.info(LOG, "expiry date in pos_device different from config");
			}

			if (lcConfig != null)
			{
				if (!lcConfig.license_valid) return LICENSE_ERROR;
			}

			if (lcFile != null)
			{
				if (!lcFile.license_valid) return LICENSE_ERROR;
			}
		}
		
		Date today = new Date();
		if (posExpiry != null && today.after(posExpiry)) 
		{
			// expiry is not enforced here
		}

		return ret;
	}

	/**
	 * Parses the config JSON afresh on every call instead of using the cache. Any failure,
	 * including missing JSON, returns null.
	 */
	public static String getLicenseErrorMessage() 
	{
		try
		{
			LicenseCheck lc = new LicenseCheck(new JSONObject(AppSettings.getLicenseJson()));
			return lc.error_message;
		}
		catch (Exception e)
		{
			Log.warnWithThrowable(LOG, "error parsing license from config", e);
			return null;
		}
	}

    /**
     * Null sorts after any date and two nulls count as equal. For example, a null device expiry
     * against a set config date gives 1, which is logged as a mismatch.
     */
    private static int dateCompare(Date date1, Date date2) 
    {
        if (date1 == null && date2 == null) return 0;
        if (date1 == null) return 1;
        if (date2 == null) return -1;

        return date1.compareTo(date2);
    }


	/**
	 * Both caches are set before anything is written. If a later write throws PantheonError, the
	 * in-memory check is already updated even though the stores may not be.
	 */
	public static void saveLicenseCheck(LicenseCheck licenseCheck) throws PantheonError
	{
		licenseCheckConfig = licenseCheck;
		licenseCheckFile = licenseCheck;
		
		AppSettings.setLicenseJson(licenseCheck.toJson().toString(), true);
		if (AppSettings.getPosDevice() != null)
		{
			AppSettings.getPosDevice().expiryDate = licenseCheck.expiration_date;
			AppSettings.getPosDevice().saveInTransaction();
		}

		// The file name carries Site.getPrefix(), matching the name used when reading and in
		// clear().
		FileUtil.saveFileToPrivateDir(Site.getPrefix() + LICENSE_FILENAME, CryptoUtils.encodeSomething(licenseCheck.toJson().toString()));
	}

	/**
	 * A read or parse failure returns null without caching, so the next call tries the file again.
	 */
	private static LicenseCheck getLicenseCheckFromFile()
	{
		if (licenseCheckFile != null) return licenseCheckFile;
	
		if (!FileUtil.privateFileExists(Site.getPrefix() + LICENSE_FILENAME))
		{
			Log.debug(LOG, "License file does not exist");
			return null;
		}
		
		try
		{
			byte[] rawLc = FileUtil.readPrivateFile(Site.getPrefix()+LICENSE_FILENAME);
			JSONObject json = new JSONObject(CryptoUtils.decodeSomething(rawLc));
			licenseCheckFile = new LicenseCheck(json);
			return licenseCheckFile;
		}
		catch (IOException e)
		{
			Log.debugWithThrowable(LOG, "io error reading license from file", e);
		}
		catch (JSONException e)
		{
			Log.debugWithThrowable(LOG, "error parsing license from file", e);
		}
		catch (PantheonError e)
		{
			Log.debugWithThrowable(LOG, "error reading license from file", e);
		}
		return null;
	}

	/**
	 * As with the file, a failed parse returns null without setting the cache, so the next call
	 * retries.
	 */
	private static LicenseCheck getLicenseCheckFromConfig()
	{
		if (licenseCheckConfig != null) return licenseCheckConfig;
		
		if (AppSettings.getLicenseJson() != null)
		{
			try
			{
				licenseCheckConfig = new LicenseCheck(new JSONObject(AppSettings.getLicenseJson()));
				return licenseCheckConfig;
			} 
			catch (PantheonError pantheonError)
			{
				Log.debugWithThrowable(LOG, "error reading license from config", pantheonError);
				pantheonError.printStackTrace();
			} 
			catch (JSONException e)
			{
				Log.debugWithThrowable(LOG, "error parsing license from config", e);
			}
		}

		Log.debug(LOG, "License config entry does not exist or it can't be read");
		return null;
	}


	/**
	 * The preference defaults to true, so when it has never been set, customers, items and item
	 * categories are deleted along with the transaction tables. The DbSession is closed after all
	 * deletions.
	 */
	public static void deleteDemoData()
	{
		boolean deleteAll = PantheonRAApplication.getPreferences().getBoolean(PREFS_DEMO_DELETE, true);

		DbUtil.deleteTable("tRA_Move_Undo");
		DbUtil.deleteTable("tRA_MoveItem");
		DbUtil.deleteTable("tRA_MoveCash");
		DbUtil.deleteTable("tRA_MoveTax");
		DbUtil.deleteTable("tRA_Move");
		DbUtil.deleteTable("tRA_CashReg");
		DbUtil.deleteTable("tRA_RefPosCounter");
		if (deleteAll)
		{
			DbUtil.deleteTable("tRA_SetSubj");
			DbUtil.deleteTable("tRA_SetItem");
			DbUtil.deleteTable("tRA_SetItemCateg");
		}

		DbSession.close();
	}

	public static boolean isDeleteDemoAll()
	{
		return PantheonRAApplication.getPreferences().getBoolean(PREFS_DEMO_DELETE, true);
	}
	
	public static void clear()
	{
		FileUtil.deleteFileFromPrivateDir(Site.getPrefix()+LICENSE_FILENAME);
	}


	/**
	 * The config check takes precedence; the file is read only when the config yields nothing.
	 */
	private static LicenseCheck getAnyLicenseCheck()
	{
		LicenseCheck lic = getLicenseCheckFromConfig();
		if (lic == null)
		{
			lic = getLicenseCheckFromFile();
		}
		return lic;
	}


	/**
	 * TABLE_MANAGEMENT is decided by the license type alone, allowed for any non-null type except
	 * RA, so a DEMO type permits it. Every other module code must appear in the check's modules
	 * list.
	 */
	public static boolean checkModule(String moduleCode) 
	{
		LicenseCheck lc = getAnyLicenseCheck();

		if (moduleCode.equals(Modules.TABLE_MANAGEMENT.getCode()))
		{
			return (lc != null && lc.license_type != null && lc.license_type != LicenseType.RA);
		}
		return (lc != null && lc.modules != null && lc.modules.contains(moduleCode));
	}

	public static boolean checkModule(Modules module) 
	{
		return checkModule(module.getCode());
	}



}
