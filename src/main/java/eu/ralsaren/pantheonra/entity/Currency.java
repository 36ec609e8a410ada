/*
 * Maps one row of the tRA_SetCurrency table to an entity that moves between a database cursor, a
 * Bundle, a JSON object and ContentValues. Every direction goes through the paired loadData and
 * saveData methods over a ContainerUtil, so a new field has to be added to both, and to equals and
 * hashCode, to round-trip. The flags passed to them decide whether the numeric id and sync_status
 * travel: JSON carries neither, cursor reads carry both, and container writes always carry
 * sync_status and carry the id only for whole records. Static helpers query the table and give a
 * country-dependent currency sign for screen and print.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class (RA_SetCurrency)
 */
public class Currency extends SyncableEntity implements IJsonifiable {

    /**
     * Tag passed to every Log call in this class.
     */
    public static final String LOG   = "CurrencyEntity";

    public static final String TABLE = "tRA_SetCurrency";
    public static final String UID   = "acCurrencyUid";
    public static final String ID    = "anCurrencyId";


    public String acCurrencyUid;
    public String acCurrency;   // EUR
    public String acName;       // EVRO
    public Date   adTimeIns;
    public Long   anUserIns;
    public Date   adTimeChg;
    public Long   anUserChg;


    /**
     * Loads the row whose anCurrencyId equals id through the shared base lookup, with this table
     * and class.
     */
    public static Currency get(long id) {
        return _get(TABLE, ID, Currency.class, id);
    }

    /**
     * Reads fields in a fixed order and hands each getter the field's current value along with the
     * key. If a read throws, the fields assigned before it keep their new values and the later
     * ones keep their old values.
     */
    private void loadData(ContainerUtil cu, boolean loadId, boolean loadSync) throws PantheonError {

        if (loadId) id = cu.getLong(id, ID, false);
        acCurrencyUid = cu.getString(acCurrencyUid, UID, false);
        acCurrency = cu.getString(acCurrency, "acCurrency", false);
        acName = cu.getString(acName, "acName", false);
        adTimeIns = cu.getDate(adTimeIns, "adTimeIns", true);
        anUserIns = cu.getLong(anUserIns, "anUserIns", true);
        adTimeChg = cu.getDate(adTimeChg, "adTimeChg", true);
        anUserChg = cu.getLong(anUserChg, "anUserChg", true);

        // sync_status is read with no current value and converted from its stored code by
        // SyncStatus.fromCode.
        if (loadSync) sync_status = SyncStatus.fromCode(cu.getString(null,"sync_status", false));
    }

     /**
      * Writes the same keys that loadData reads, so a container written here can be read back by
      * loadData with matching flags. The container is returned so callers can chain getJsonObject.
      */
     private ContainerUtil saveData(ContainerUtil cu, boolean saveId, boolean saveSync) throws JSONException {

        if (saveId) cu.put(ID, id);
         cu.put(UID, acCurrencyUid);
         cu.put("acCurrency", acCurrency);
         cu.put("acName", acName);
         cu.put("adTimeIns", adTimeIns);
         cu.put("anUserIns", anUserIns);
         cu.put("adTimeChg", adTimeChg);
         cu.put("anUserChg", anUserChg);

        if (saveSync) cu.put("sync_status", sync_status);
        return cu;
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        // Neither id nor sync_status is taken from JSON, so a loaded entity keeps whatever id and
        // sync state it already had.
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            // Rewraps the failure with the cloud-load message, keeping the cause and including the
            // original message.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            // The id and sync_status are left out, mirroring loadFromJson.
            saveData(cu, false, false);
            return cu.getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean puttingRecord, boolean withSynchronizationData) {
        try {
            // puttingRecord decides whether the id is written, while sync_status is always
            // written. A JSONException is logged, and the container keeps the keys that were put
            // before the failure.
            saveData(cu, puttingRecord, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    /**
     * Query DB get currency by uid
     *
     * @param uid uid of currency
     * @return currency if exists, else null
     */
    @Override
    public Currency get(String uid) {
        // The uid column must match exactly, so the comparison is case-sensitive.
        String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String [] args = new String[] { uid };
        return _queryFirst(TABLE, ID, Currency.class, query, args);
    }


    /**
     * Returns every row whose stored sync_status equals the enum's SQL form, which is the same
     * form that save(SyncStatus) writes.
     */
    public static ArrayList<Currency> queryBySyncStatus(SyncStatus syncStatus) {
        String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String [] args = new String[] { Format.sqlEnum(syncStatus) };
        return _queryAll(TABLE, ID, Currency.class, query, args);
    }

    /**
     * Stores the row as SENT, whereas save() stores it as READY; both go through save(SyncStatus).
     */
    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * Builds ContentValues from the entity. For a non-null status it then drops any syncStatus key
     * and sets sync_status to the status's SQL form, overriding what putContentValues produced. A
     * null status saves the values unchanged.
     */
    public void save(SyncStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Cursor rows load both id and sync_status. A read failure is logged rather than thrown,
        // so the caller may get a partly filled entity.
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean loadId) {
        try {
            ContainerUtil cu = new ContainerUtil(bundle);
            loadData(cu, loadId, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG,e.getMessage(),e);
        }
    }

    /**
     * Returns the on-screen symbol: RSD for Serbia, and the euro sign for every other country and
     * when no country is set.
     */
    public static String getDefaultCurrencySign() {

        if (AppSettings.getCountry() == null) {
            return "€";
        }
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return "€";
            case SLOVENIA:
                return "€";
            case SERBIA:
                return "RSD";
            case KOSOVO:
                return "€";
            case MONTENEGRO:
                return "€";
            default:
                return "€";
            }
    }

    /**
     * Print variant: Croatia gets the euro sign, Serbia gets RSD, and every other country, or no
     * country at all, gets the code EUR. For example, Slovenia yields EUR here but the euro sign
     * from getDefaultCurrencySign.
     */
    public static String getDefaultCurrencySignForPrint() {

        if (AppSettings.getCountry() == null) {
            return "EUR";
        }
        switch (AppSettings.getCountry()) {
            case CROATIA:
                return "€";
            case SLOVENIA:
                return "EUR";
            case SERBIA:
                return "RSD";
            case KOSOVO:
                return "EUR";
            case MONTENEGRO:
                return "EUR";
            default:
                return "EUR";
        }
    }


    /**
     * Two currencies are equal only when they have the same concrete class, equal base-class state
     * and pairwise equal fields; two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Currency currency = (Currency) o;

        if (acCurrencyUid != null ? !acCurrencyUid.equals(currency.acCurrencyUid) : currency.acCurrencyUid != null)
            return false;
        if (acCurrency != null ? !acCurrency.equals(currency.acCurrency) : currency.acCurrency != null)
            return false;
        if (acName != null ? !acName.equals(currency.acName) : currency.acName != null)
            return false;
        if (adTimeIns != null ? !adTimeIns.equals(currency.adTimeIns) : currency.adTimeIns != null)
            return false;
        if (anUserIns != null ? !anUserIns.equals(currency.anUserIns) : currency.anUserIns != null)
            return false;
        if (adTimeChg != null ? !adTimeChg.equals(currency.adTimeChg) : currency.adTimeChg != null)
            return false;
        return !(anUserChg != null ? !anUserChg.equals(currency.anUserChg) : currency.anUserChg != null);

    }

    /**
     * Folds the base hash with every field that equals compares, using 31 as the multiplier and 0
     * for null, so equal currencies always hash equally.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (acCurrencyUid != null ? acCurrencyUid.hashCode() : 0);
        result = 31 * result + (acCurrency != null ? acCurrency.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
        result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
        result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
        result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
        return result;
    }
}
