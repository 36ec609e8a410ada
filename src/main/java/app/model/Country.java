/*
 * Maps one row of tRA_SetCountry to public fields and converts it to and from a Cursor, a Bundle,
 * JSON and ContentValues, with readFields and writeFields holding the one shared list of column
 * keys. Static finders query by key, country code, a name fragment or sync status, and can list
 * all rows or list them sorted by name, all through the Entity helpers. save and sync write the
 * row with a READY or SENT sync status, and equals and hashCode cover every field declared here on
 * top of the superclass's own check.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Country extends SyncableEntity implements Entity2 {
    /**
     * get looks rows up by this value in column acCountryUid; rowId holds the numeric anCountryId.
     */
    public String countryUid; // unique ID
    public String country;
    public String countryCode;
    public String countryCode2;
    public Date timeIns;
    public Long userIns;
    public Date timeChg;
    public Long userChg;

    /**
     * Fetches one row by its numeric key anCountryId.
     */
    public static Country findById(long id) {
        return Entity.findById("tRA_SetCountry", "anCountryId", Country.class, id);
    }

    /**
     * Exact match on acCountryCode, returning the first matching row.
     */
    public static Country findByCountryCode(String countryCode) {
        String sql = "SELECT * FROM tRA_SetCountry WHERE acCountryCode = ?";
        String[] params = new String[]{ countryCode };
        return Entity.queryFirst("tRA_SetCountry", "anCountryId", Country.class, sql, params);
    }

    /**
     * Wraps the name in % wildcards for a substring match, so "ia" matches both Croatia and
     * Serbia; with no ORDER BY, the SQL does not fix which match comes first, and % or _ inside
     * name act as wildcards too.
     */
    public static Country findByName(String name) {
        String sql = "SELECT * FROM tRA_SetCountry WHERE acCountry LIKE ?";
        String[] params = new String[]{ "%" + name + "%" };
        return Entity.queryFirst("tRA_SetCountry", "anCountryId", Country.class, sql, params);
    }

    public static ArrayList<Country> listAll() {
        // No placeholders, so null is passed as the parameter array.
        return Entity.queryList("tRA_SetCountry", "anCountryId", Country.class, "SELECT * FROM tRA_SetCountry", null);
    }

    public static ArrayList<Country> listSortedByName() {
        // Same rows as listAll, ordered ascending by the acCountry text.
        String sql = "SELECT * FROM tRA_SetCountry ORDER BY acCountry ASC";
        return Entity.queryList("tRA_SetCountry", "anCountryId", Country.class, sql, null);
    }

    public static ArrayList<Country> listBySyncStatus(SyncStatus status) {
        String sql = "SELECT * FROM tRA_SetCountry WHERE sync_status = ?";
        String[] params = new String[]{ Format.sqlEnum(status) };
        return Entity.queryList("tRA_SetCountry", "anCountryId", Country.class, sql, params);
    }

    @Override
    public Country get(String uid) {
        String sql = "SELECT * FROM tRA_SetCountry WHERE acCountryUid = ?";
        String[] params = new String[] { uid };
        return Entity.queryFirst("tRA_SetCountry", "anCountryId", Country.class, sql, params);
    }

    /**
     * Fills ContentValues through the base class toContainer, swaps in newStatus as SQL text when
     * one is given, then stores the row keyed by anCountryId.
     */
    public void save(SyncStatus newStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if (newStatus != null) {
            // Store the given sync status instead of the current one
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(newStatus));
        }
        upsertRow("tRA_SetCountry", "anCountryId", values);
    }

    @Override
    public void save() {
        // Marks the row READY; sync marks it SENT through the same path.
        save(SyncStatus.READY);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil values = writeFields(new ContainerUtil(new JSONObject()), false, false);
            return values.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.err_parse_obj_json, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.err_invalid_json, e, e.getMessage());
        }
    }

    @Override
    public void sync() {
        save(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_SetCountry", "anCountryId");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Country that = (Country) o;

        if (countryUid != null ? !countryUid.equals(that.countryUid) : that.countryUid != null)
            return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null)
            return false;
        if (countryCode2 != null ? !countryCode2.equals(that.countryCode2) : that.countryCode2 != null)
            return false;
        if (timeIns != null ? !timeIns.equals(that.timeIns) : that.timeIns != null) return false;
        if (userIns != null ? !userIns.equals(that.userIns) : that.userIns != null) return false;
        if (timeChg != null ? !timeChg.equals(that.timeChg) : that.timeChg != null) return false;
        return userChg != null ? userChg.equals(that.userChg) : that.userChg == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (countryUid != null ? countryUid.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (countryCode2 != null ? countryCode2.hashCode() : 0);
        result = 31 * result + (timeIns != null ? timeIns.hashCode() : 0);
        result = 31 * result + (userIns != null ? userIns.hashCode() : 0);
        result = 31 * result + (timeChg != null ? timeChg.hashCode() : 0);
        result = 31 * result + (userChg != null ? userChg.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetCountry", "anCountryId");
    }

    @Override
    public String toString() {
        // Shows the country name, which may be null.
        return country;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean useKeys) {
        final ContainerUtil values = new ContainerUtil(bundle);
        try {
            readFields(values, useKeys, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        final ContainerUtil values = new ContainerUtil(cursor);
        try {
            readFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }

    /**
     * Column order here matches writeFields; each getter receives the field's current value along
     * with its key, and the audit fields adTimeIns, anUserIns, adTimeChg and anUserChg are read as
     * Date and Long.
     */
    private void readFields(ContainerUtil values, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId)
            rowId = values.getLong(rowId, "anCountryId", false);
        countryUid = values.getString(countryUid, "acCountryUid", false);
        country = values.getString(country, "acCountry", false);
        countryCode = values.getString(countryCode, "acCountryCode", false);
        countryCode2 = values.getString(countryCode2, "acCountryCode2", true);
        timeIns = values.getDate(timeIns, "adTimeIns", true);
        userIns = values.getLong(userIns, "anUserIns", true);
        timeChg = values.getDate(timeChg, "adTimeChg", true);
        userChg = values.getLong(userChg, "anUserChg", true);
        if (readSyncStatus) {
            syncStatus = SyncStatus.fromCode(values.getString(null, "sync_status", false));
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeSyncStatus) {
        try {
            writeFields(values, includeId, includeSyncStatus);
        } catch (JSONException e) {
            Log.debugWithThrowable("CountryEntity", e.getMessage(), e);
        }
    }

    /**
     * Returns the container it was given so toJson can chain getJsonObject onto it.
     */
    private ContainerUtil writeFields(ContainerUtil values, boolean includeId, boolean includeSyncStatus) throws JSONException {
        if (includeId)
            values.put("anCountryId", rowId);
        values.put("acCountryUid", countryUid);
        values.put("acCountry", country);
        values.put("acCountryCode", countryCode);
        values.put("acCountryCode2", countryCode2);
        values.put("adTimeIns", timeIns);
        values.put("anUserIns", userIns);
        values.put("adTimeChg", timeChg);
        values.put("anUserChg", userChg);
        if (includeSyncStatus)
            values.put("sync_status", syncStatus);
        return values;
    }
}
