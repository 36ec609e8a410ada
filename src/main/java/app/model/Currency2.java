/*
 * Maps one row of tRA_SetCurrency to public fields and moves it between a Cursor, a Bundle, JSON
 * and ContentValues, with readFields and writeFields holding the single list of column keys. save
 * and sync store the row with a READY or SENT sync status through upsertRow, and get and the
 * static finders read rows back through the Entity helpers. Two static helpers pick a currency
 * symbol and code from the country returned by AppSettings.getCountry, falling back to euro values
 * when no country is set.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency2 extends SyncableEntity implements Entity2 {

    /**
     * get looks rows up by this value in column acCurrencyUid; rowId holds the numeric
     * anCurrencyId.
     */
    public String currencyUid;  // unique ID
    public String currency;
    public String name;
    public Date timeIns;
    public Long userIns;
    public Date timeChg;
    public Long userChg;

    /**
     * Fetches one row by its numeric key anCurrencyId.
     */
    public static Currency2 findById(long id) {
        return Entity.findById("tRA_SetCurrency", "anCurrencyId", Currency2.class, id);
    }

    public static String getCurrencySymbol() {
        // Depends only on AppSettings.getCountry, not on any stored row: no country or an unlisted
        // one gives "€", and SERBIA gives "RSD".
        String currencySymbol = "€";

        if (AppSettings.getCountry() == null) return currencySymbol;

        switch (AppSettings.getCountry()) {
            case CROATIA:
                currencySymbol = "€";
                break;
            case SERBIA:
                currencySymbol = "RSD";
                break;

            default:
                currencySymbol = "€";
                break;
        }

        return currencySymbol;
    }

    public static String getCurrencyCode() {
        // Starts from "EUR", which is returned when no country is set or the country has no case
        // below; SERBIA gives "RSD".
        String currencyCode = "EUR";

        if (AppSettings.getCountry() == null) return currencyCode;

        switch (AppSettings.getCountry()) {
            case CROATIA:
                currencyCode = "€";
                break;
            case SERBIA:
                currencyCode = "RSD";
                break;

            default:
                currencyCode = "EUR";
                break;
        }

        return currencyCode;
    }

    public static ArrayList<Currency2> listBySyncStatus(SyncStatus status) {
        String sql = "SELECT * FROM tRA_SetCurrency WHERE sync_status = ?";
        // Format.sqlEnum gives the same text form that save writes into sync_status, so the
        // comparison matches saved rows.
        String[] params = new String[]{ Format.sqlEnum(status) };
        return Entity.queryList("tRA_SetCurrency", "anCurrencyId", Currency2.class, sql, params);
    }

    @Override
    public Currency2 get(String uid) {
        String sql = "SELECT * FROM tRA_SetCurrency WHERE acCurrencyUid = ?";
        String[] params = new String[] { uid };
        return Entity.queryFirst("tRA_SetCurrency", "anCurrencyId", Currency2.class, sql, params);
    }

    @Override
    public void save() {
        // Marks the row READY; sync below marks it SENT through the same overload.
        save(SyncStatus.READY);
    }

    /**
     * toContainer from the base class fills the values, newStatus replaces the sync status in SQL
     * text form when it is not null, and upsertRow stores the row keyed by anCurrencyId.
     */
    public void save(SyncStatus newStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if (newStatus != null) {
            // Store the given sync status instead of the current one
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(newStatus));
        }
        upsertRow("tRA_SetCurrency", "anCurrencyId", values);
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
        // deleteRecord here and deleteRow in delete are both keyed by anCurrencyId.
        deleteRecord("tRA_SetCurrency", "anCurrencyId");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Currency2 that = (Currency2) o;

        if (currencyUid != null ? !currencyUid.equals(that.currencyUid) : that.currencyUid != null)
            return false;
        if (currency != null ? !currency.equals(that.currency) : that.currency != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (timeIns != null ? !timeIns.equals(that.timeIns) : that.timeIns != null) return false;
        if (userIns != null ? !userIns.equals(that.userIns) : that.userIns != null) return false;
        if (timeChg != null ? !timeChg.equals(that.timeChg) : that.timeChg != null) return false;
        return userChg != null ? userChg.equals(that.userChg) : that.userChg == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (currencyUid != null ? currencyUid.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (timeIns != null ? timeIns.hashCode() : 0);
        result = 31 * result + (userIns != null ? userIns.hashCode() : 0);
        result = 31 * result + (timeChg != null ? timeChg.hashCode() : 0);
        result = 31 * result + (userChg != null ? userChg.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_SetCurrency", "anCurrencyId");
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean useKeys) {
        final ContainerUtil values = new ContainerUtil(bundle);
        try {
            readFields(values, useKeys, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CurrencyEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        final ContainerUtil values = new ContainerUtil(cursor);
        try {
            readFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("CurrencyEntity", e.getMessage(), e);
        }
    }

    /**
     * Column order matches writeFields; each getter gets the field's current value and its key,
     * and the readId and readSyncStatus flags let fromJson skip the key and status.
     */
    private void readFields(ContainerUtil values, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId)
            rowId = values.getLong(rowId, "anCurrencyId", false);
        currencyUid = values.getString(currencyUid, "acCurrencyUid", false);
        currency = values.getString(currency, "acCurrency", false);
        name = values.getString(name, "acName", false);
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
            Log.debugWithThrowable("CurrencyEntity", e.getMessage(), e);
        }
    }

    /**
     * Returns the same container so toJson can call getJsonObject on the result directly.
     */
    private ContainerUtil writeFields(ContainerUtil values, boolean includeId, boolean includeSyncStatus) throws JSONException {
        if (includeId)
            values.put("anCurrencyId", rowId);
        values.put("acCurrencyUid", currencyUid);
        values.put("acCurrency", currency);
        values.put("acName", name);
        values.put("adTimeIns", timeIns);
        values.put("anUserIns", userIns);
        values.put("adTimeChg", timeChg);
        values.put("anUserChg", userChg);
        if (includeSyncStatus)
            values.put("sync_status", syncStatus);
        return values;
    }
}
