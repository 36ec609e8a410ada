package app.mode;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.enums.Modules;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.model.Invoice2;
import eu.ralsaren.pantheonra.util.FileUtil;
import db.CursorValues;
import db.DbSession;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages licensing and related operations for the application
 */
public class LicenseManager{
    /** Key of the preference that tells whether items are deleted too when the tables are wiped */
    public static String demoDeleteSetting="demo_delete_everything";

    /**
     * Cached after the first successful read and replaced by saveLicense; a failed read leaves
     * them null, so the source is read again on the next call.
     */
    private static LicenseCheck configLicense;
    private static LicenseCheck fileLicense;
  /**
   * Checks whether the app runs outside demo mode
   * @return true if the app is not in demo mode, false for demo
   */
  public static boolean hasFullAccess(){
    return Settings.getLicenseType() != LicenceTypeOld.DEMO;
  }

  /**
   * Licence status check
   * @return 0=ok; 2=expired; 3=invalid
   */
  public static int getLicenseStatus(){

    // Expiry is judged by the POS device date, not by the license's own expiration_date; with no
    // device nothing counts as expired.
    Date localLicenseEXPDATE=null;
    if (AppSettings.getPosDevice()!=null) {
        localLicenseEXPDATE=AppSettings.getPosDevice().expiryDate;
    };

    // In demo mode the license validity flags are not consulted, so demo can only return 0 or 2.
    if(Settings.getLicenseType() != LicenceTypeOld.DEMO) {//full modes only

      //check if the config and the file licenses are the same
      LicenseCheck confLicense=getConfigLicense();
      LicenseCheck fileLicense=getFileLicense();

      // The two mismatch checks only log; they never change the returned status.
      if(confLicense == null || !confLicense.equals(fileLicense)){
        Log.info("Licence","license file null or different from config");
      }
      if((confLicense != null && compareDates(localLicenseEXPDATE, confLicense.expiration_date)!=0)) {
        Log.info("Licence","expiry date in pos_device different from config");
      }

      // adjust to valid/invalid
      if( confLicense != null && ! confLicense.license_valid){
        // Invalid wins over expired: an invalid license returns 3 even when its date has passed.
        return 3;
      }
      if(fileLicense != null && !fileLicense.license_valid){
        return 3;
      }
    }

    Date now=new Date();

    // Still 0 at the exact expiry instant, since after is strict; 2 from the next millisecond on.
    int resp=0;
    //check for expiration
    if(localLicenseEXPDATE!=null && now.after(localLicenseEXPDATE)){
      resp=2;
    }

    return resp;

  }


    /**
     * Simplified access control check for basic functionality
     * @return true if the app is not in demo mode, false otherwise
     */
    public static boolean hasFullLicense() {
      return Settings.getLicenseType() != LicenceTypeOld.DEMO;
    }

  /**
   * Checks whether the monthly invoice limit, if one is set, still allows issuing invoices
   * @return true if no limit is set or fewer invoices than the limit were issued this month
   */
  public static boolean canIssueInvoice(){
    Integer limit=Settings.getLicenseInvoiceMonthlyCount();
    boolean allowed=true;
    if(limit!=null){
      // Time of day is zeroed first so the day changes below keep midnight.
      Calendar cal=Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY,0);
      cal.set(Calendar.MINUTE,0);
      cal.set(Calendar.SECOND,0);
      cal.set(Calendar.MILLISECOND,0);
      // first moment of the current month
      cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1);
      Date monthStart=cal.getTime();
      // last moment of the current month
      cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,1);
      // The default lenient Calendar rolls month 12 over into January of the next year, and
      // stepping back 1 ms gives the last moment of the month. For a mid-month call in a 31-day
      // month the range is day 1 00:00:00.000 to day 31 23:59:59.999.
      cal.add(Calendar.MILLISECOND,-1);
      Date monthEnd=cal.getTime();
      // A limit of 0 blocks every invoice, since the count is never below 0.
      if(Invoice2.countFiltered(InvoiceType.INVOICE,Boolean.TRUE,null,monthStart,monthEnd,null)>=limit.intValue()){
        allowed=false;
      }
    }
    return allowed;
  }

  /**
   * Licence status check that also takes the unlicensed state into account
   * @return 1 if unlicensed, otherwise the value of {@link #getLicenseStatus()}
   */
  public static int getEffectiveLicenseStatus(){
    // Unlicensed takes priority over any license status.
    if(Site.needsRegistration()) return 1;
    return getLicenseStatus();
  }

 /**
   * Check whether a particular feature is allowed by the license
   * @param feature feature to check
   * @return true if allowed
   */
  public static boolean isFeatureAllowed(Modules feature){
    return isFeatureNameAllowed(feature.getCode());
  }

  /**
   * feature must not be null. TABLE_MANAGEMENT is granted to any typed license except RA; every
   * other feature must appear in the license's modules. With no license, nothing is allowed.
   */
  public static boolean isFeatureNameAllowed(String feature){

    LicenseCheck license=getActiveLicense();
    if(feature.equals(Modules.TABLE_MANAGEMENT.getCode())) {
      return (license!=null && license.license_type!=null && license.license_type!=LicenseType.RA);
    }
    else {
      return (license!=null && license.modules!=null && license.modules.contains(feature));
    }
  }

  /**
   * Checks if the app runs outside demo mode
   * @return true if not in demo mode, false if demo
   */
  public static boolean isLicensedVersion(){
    return Settings.getLicenseType() != LicenceTypeOld.DEMO;
  }

  /**
   * Deletes the license file
   */
  public static void deleteLicenseFile() {
    FileUtil.deleteFileFromPrivateDir(Site.getPrefix()+"lcinfo.sup");
  }

  /**
   * Static compare utility to perform a quick null-aware comparison, using compareTo
   *
   * @param alice
   * @param bob
   * @return 0 if both are null, 1 if only alice is null, -1 if only bob is null, otherwise alice.compareTo(bob)
   */
  private static int compareDates(Date alice,Date bob) {
    // Null sorts after any date, so a missing first date compares as later.
    if( alice==null && bob==null) return 0;
    if( alice==null && bob!=null) return 1;
    if( alice!=null && bob==null) return -1;
    return alice.compareTo(bob);
  };

  /**
   * Deletes the transaction tables and, if the preference is enabled, the item tables too
   */
  public static void applyTableRestrictions(){
    // determine from the preference whether the items should be deleted too
    boolean deleteItems= PantheonRAApplication.getPreferences().getBoolean(demoDeleteSetting,true);

    {

      CursorValues.deleteAllRows("tRA_Move_Undo");
      CursorValues.deleteAllRows("tRA_MoveItem");
      CursorValues.deleteAllRows("tRA_MoveCash");
      CursorValues.deleteAllRows("tRA_MoveTax");
      CursorValues.deleteAllRows("tRA_Move");

      CursorValues.deleteAllRows("tRA_CashReg");
      CursorValues.deleteAllRows("tRA_RefPosCounter");

      // The preference defaults to true, so items are deleted unless it was explicitly turned off.
      if (deleteItems) {
        CursorValues.deleteAllRows("tRA_SetSubj");
        CursorValues.deleteAllRows("tRA_SetItem");
        CursorValues.deleteAllRows("tRA_SetItemCateg");
      }
    }

    DbSession.closeSession();

  }

  /**
   * Returns the license check information, first trying from the config, then from the file
   * @return LicenseCheck object or null if not available
   */
  private static LicenseCheck getActiveLicense(){
    // The config license wins whenever it can be read; the file is only a fallback.
    LicenseCheck license=getConfigLicense();
    if(license == null){
      license=getFileLicense();
    }
    return license;
  }

  /**
   * Retrieves the license check information from the app settings
   * @return LicenseCheck object or null if not available
   */
  private static LicenseCheck getConfigLicense() {
    if(configLicense!=null){
      return configLicense;
    }
    if(AppSettings.getLicenseJson()!=null){
      try{
        configLicense=new LicenseCheck(new JSONObject(AppSettings.getLicenseJson()));
        return configLicense;
      } catch (AppException e) {
        Log.debugWithThrowable("Licence","error reading license from config",e);
        e.printStackTrace();
      } catch (JSONException e) {
        Log.debugWithThrowable("Licence","error parsing license from config",e);
      }
    }
    Log.debug("Licence","License config entry does not exist or it can't be read");
    return null;
  }


  /**
   * Retrieves the license check information from the license file
   * @return LicenseCheck object or null if not available
   */
  private static LicenseCheck getFileLicense(){
    if(fileLicense!= null){
      return fileLicense;
    }
    if(!FileUtil.privateFileExists(Site.getPrefix()+"lcinfo.sup")){
      Log.debug("Licence","License file does not exist");
      return null;
    }
    try {
      byte[] lcRaw=FileUtil.readPrivateFile(Site.getPrefix()+"lcinfo.sup");
      // The file holds the JSON written through CryptoUtils.encodeSomething in saveLicense, so this decode
      // must stay its counterpart.
      JSONObject lcInfo=new JSONObject(CryptoUtils.decodeSomething(lcRaw));
      fileLicense=new LicenseCheck(lcInfo);
      return fileLicense;
    } catch (IOException e) {
      Log.debugWithThrowable("Licence","io error reading license from file",e);
    } catch (JSONException e) {
      Log.debugWithThrowable("Licence","error parsing license from file",e);
    } catch (AppException e) {
      Log.debugWithThrowable("Licence","error reading license from file",e);
    }
    return null;
  }

  /**
   * Method that retrieves the current license type for visibility and display purposes
   * It takes into account two sources:
   *  -1.The license type field in the license check object, obtained from the config/file
   *  -2.The current license mode, when the license has no type
   * @return LicenseType object. The values for RA, RC and DEMO are as expected.
   * For other cases with no coded value available, null is returned
   */
  public static LicenseType getLicenseType(){

    if(Site.needsRegistration()) return null;

    LicenseCheck license=getActiveLicense();
    if(license==null) {
      return null;
    } else {
      // With no type in the license, the app mode decides: DEMO maps to DEMO, STANDARD to RA, any
      // other mode to null.
      if(license.license_type==null) {
        if(Settings.getLicenseType() == LicenceTypeOld.DEMO){
          return LicenseType.DEMO;
        }
        else if(Settings.getLicenseType() == LicenceTypeOld.STANDARD){
          return LicenseType.RA;
        }
        else {
          return null;
        }
      } else {
        return license.license_type;
      }
    }
  }

  /**
   * Method that determines whether demo delete is enabled, based on the preference of that name
   * @return true if the setting is enabled, false otherwise
   */
  public static boolean isDemoDeleteEnabled(){
    return PantheonRAApplication.getPreferences().getBoolean(demoDeleteSetting,true);
  }

  /**
   * Saves license infos in the required places:<br>
   *  -The license file<br>
   *  -The app settings<br>
   * @param newLicense LicenseCheck
   */
  public static void saveLicense(LicenseCheck newLicense) throws AppException {
    // Caches are replaced first, so the new license is in effect in memory even if a later write
    // throws; earlier writes are not rolled back.
    configLicense=newLicense;
    fileLicense=newLicense;

    // Settings and file receive the same JSON, so both sources agree after a successful save.
    AppSettings.setLicenseJson(newLicense.toJson().toString(),true);
    if (AppSettings.getPosDevice()!=null) {
      AppSettings.getPosDevice().expiryDate=newLicense.expiration_date;
      AppSettings.getPosDevice().saveInTransaction();
    };

    FileUtil.saveFileToPrivateDir(Site.getPrefix()+"lcinfo.sup", CryptoUtils.encodeSomething(newLicense.toJson().toString()));
  }

}
