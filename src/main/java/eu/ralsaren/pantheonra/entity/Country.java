/*
 * Maps country rows between a SQLite table, Android cursors and bundles, and cloud JSON, with a
 * sync status tracked for upload. Every read path funnels into loadData and every write path into
 * saveData, both keyed by the same column names. Their withId flag controls whether anCountryId
 * travels along, and their forSync flag controls whether sync_status does. The JSON paths leave
 * both off, while the cursor path turns both on. Save overloads store the row as READY after local
 * edits or SENT after a JSON load, and static queries find countries by sync status, name or code.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Country extends SyncableEntity implements IJsonifiable {
    public static final String LOG = "CountryEntity";
    public final static String TABLE = "tRA_SetCountry";
    public final static String ID = "anCountryId";
    /**
     * Column holding the external identifier that get(String) looks up.
     */
    public final static String UID = "acCountryUid";

    public static Country get(long id) {
        return _get(TABLE, ID, Country.class, id);
    }

    @Override
    public Country get(String uid) {
        return _queryFirst(TABLE, ID, Country.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?",
                new String[]{uid});
    }
    public String acCountryUid;
    public String acCountry;
    public String acCountryCode;
    public String acCountryCode2;
    public Date adTimeIns;
    public Long anUserIns;
    public Date adTimeChg;
    public Long anUserChg;

    /**
     * Loads the id and sync status too; a PantheonError is only logged, so the object may stay
     * partly loaded.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    /**
     * sync_status is always read here; withId alone decides whether the id is taken from the
     * bundle.
     */
    @Override
    public void loadFromBundle(Bundle values, boolean withId) {
        try {
            loadData(new ContainerUtil(values), withId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    /**
     * Shared reader for cursor, bundle and JSON sources, so the column names stay the same for all
     * three. The getters get a true flag only for the code2, time and user columns.
     */
    private void loadData(ContainerUtil cu, boolean withId, boolean forSync) throws PantheonError {
        if (withId)
            id = cu.getLong(id, ID, false);
        acCountryUid = cu.getString(acCountryUid, UID, false);
        acCountry = cu.getString(acCountry, "acCountry", false);
        acCountryCode = cu.getString(acCountryCode, "acCountryCode", false);
        acCountryCode2 = cu.getString(acCountryCode2, "acCountryCode2", true);
        adTimeIns = cu.getDate(adTimeIns, "adTimeIns", true);
        anUserIns = cu.getLong(anUserIns, "anUserIns", true);
        adTimeChg = cu.getDate(adTimeChg, "adTimeChg", true);
        anUserChg = cu.getLong(anUserChg, "anUserChg", true);
        // The stored code is read with no current value and converted back into a SyncStatus.
        if (forSync)
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
    }

    /**
     * Mirror of loadData, writing the same keys in the same order; it returns the container it was
     * given so callers can chain on it.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean forSync) throws JSONException {
        if (withId)
            cu.put(ID, id);
        cu.put(UID, acCountryUid);
        cu.put("acCountry", acCountry);
        cu.put("acCountryCode", acCountryCode);
        cu.put("acCountryCode2", acCountryCode2);
        cu.put("adTimeIns", adTimeIns);
        cu.put("anUserIns", anUserIns);
        cu.put("adTimeChg", adTimeChg);
        cu.put("anUserChg", anUserChg);
        if (forSync)
            cu.put("sync_status", sync_status);
        return cu;
    }

    /**
     * Neither the id nor sync_status is read from JSON; errors are rewrapped as a cloud load error
     * carrying the inner message.
     */
    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    /**
     * Builds a fresh JSONObject without the id or sync status and returns it from the container.
     */
    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            return saveData(cu, false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }

    }

    @Override
    public String toString() {
        return acCountry;
    }

    public static ArrayList<Country> queryBySyncStatus(SyncStatus syncStatus) {
        return _queryAll(TABLE, ID, Country.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?",
                new String[]{Format.sqlEnum(syncStatus)});
    }

    public static ArrayList<Country> queryAll() {
        return _queryAll(TABLE, ID, Country.class, "SELECT * FROM " + TABLE, null);
    }

    public static ArrayList<Country> queryAllSortByName() {
        return _queryAll(TABLE, ID, Country.class, "SELECT * FROM " + TABLE + " ORDER BY acCountry ASC", null);
    }

    /**
     * Substring match, so "land" can match several countries and only the first row is returned; a
     * null name becomes the pattern "%null%" through string concatenation.
     */
    public static Country getByName(String name) {
        return _queryFirst(TABLE, ID, Country.class,
                "SELECT * FROM " + TABLE + " WHERE acCountry LIKE ?", new String[]{"%"+name+"%"});
    }


    /**
     * Exact match on acCountryCode.
     */
    public static Country getByCode(String code) {
        return _queryFirst(TABLE, ID, Country.class,
                "SELECT * FROM " + TABLE + " WHERE acCountryCode = ?", new String[]{code});
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    /**
     * Null keeps the status written by putContentValues; otherwise the value put under sync_status
     * replaces it.
     */
    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    /**
     * Rows loaded from JSON are stored as SENT so they are not selected as READY for upload.
     */
    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * forSync is ignored and true is passed on, so sync_status is always included; a JSONException
     * is logged and swallowed.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean withId, boolean forSync) {
        try {
            saveData(values, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((acCountryUid == null) ? 0 : acCountryUid.hashCode());
        result = prime * result + ((acCountry == null) ? 0 : acCountry.hashCode());
        result = prime * result + ((acCountryCode == null) ? 0 : acCountryCode.hashCode());
        result = prime * result + ((acCountryCode2 == null) ? 0 : acCountryCode2.hashCode());
        result = prime * result + ((adTimeIns == null) ? 0 : adTimeIns.hashCode());
        result = prime * result + ((anUserIns == null) ? 0 : anUserIns.hashCode());
        result = prime * result + ((adTimeChg == null) ? 0 : adTimeChg.hashCode());
        result = prime * result + ((anUserChg == null) ? 0 : anUserChg.hashCode());
        return result;
    }

    /**
     * Uses an exact class comparison, so a subclass instance never equals a Country, then checks
     * the superclass fields and all eight own fields, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        Country that = (Country) o;

        if (acCountryUid != null ? !acCountryUid.equals(that.acCountryUid) : that.acCountryUid != null) return false;
        if (acCountry != null ? !acCountry.equals(that.acCountry) : that.acCountry != null) return false;
        if (acCountryCode != null ? !acCountryCode.equals(that.acCountryCode) : that.acCountryCode != null)
            return false;
        if (acCountryCode2 != null ? !acCountryCode2.equals(that.acCountryCode2) : that.acCountryCode2 != null)
            return false;
        if (adTimeIns != null ? !adTimeIns.equals(that.adTimeIns) : that.adTimeIns != null) return false;
        if (anUserIns != null ? !anUserIns.equals(that.anUserIns) : that.anUserIns != null) return false;
        if (adTimeChg != null ? !adTimeChg.equals(that.adTimeChg) : that.adTimeChg != null) return false;
        return !(anUserChg != null ? !anUserChg.equals(that.anUserChg) : that.anUserChg != null);

    }
}
