/*
 * Maps rows of the tRA_SetSubj table to Partner objects and moves them between SQL queries,
 * Android Bundles and Cursors, and JSON, while tracking a sync status. Static finders build
 * parameterized SELECTs and pass them to the base class's queryFirst and queryList. readFields and
 * writeFields are the one mapping between fields and column or JSON keys: every load path goes
 * through readFields and every write path through writeFields, so both must use the same keys.
 * save and sync both rewrite the whole row through updateSyncStatus, differing only in the status
 * they set. The list and search queries all leave out warehouse rows, while findWarehouse selects
 * only them.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import db.DbQuery;
import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Partner extends SyncableEntity implements Entity2 {

    public static final String TABLE_NAME = "tRA_SetSubj";
    /**
     * Serves both as the primary key column in queries, upserts and deletes and as the id key in
     * containers.
     */
    public static final String TABLE_ID = "partner_id";

    /**
     * Trimmed on load and set to null when empty, so hasNoOib and findByOib see a normalized
     * value.
     */
    public String oib;

    public String fiscalNumber;

    public String code;

    public String name;

    public String firstName;

    public String lastName;

    public String street;

    public String streetNum;

    public String zipCode;

    public String town;

    public String region;

    public boolean isVat;

    public Money margin;

    public String email;

    public boolean isActive;

    /**
     * Boxed so that a partner without a country keeps null, stored under the anCountryId key.
     */
    public Long countryId;

    /**
     * Stable identifier that get(uid) uses to find the row during sync.
     */
    public String partnerUid;

    public boolean isBuyer;

    public boolean isSupplier;

    /**
     * Stored as acWarehouse; rows with it set are skipped by every list and search query here.
     */
    public boolean isWarehouse;

    public boolean isDept;

    /**
     * When set, PartnerDataLog.logPartnerChange writes no log entry for this partner.
     */
    public boolean rightToForget;

    public Partner() {
    }

    public static Partner findByPartnerId(long partnerId) {
        return findById(TABLE_NAME, TABLE_ID, Partner.class, partnerId);
    }

    /**
     * ORDER BY partner_id with LIMIT 1 picks the lowest id when several rows carry the warehouse
     * flag.
     */
    public static Partner findWarehouse() {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE acWarehouse=? ORDER BY " + TABLE_ID + " LIMIT 1";
        final String[] args = new String[]{Format.sqlBoolean(true)};
        return queryFirst(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
    }

    /**
     * Same query as findWarehouse, but returns only the row id, or null when queryFirst finds no
     * row.
     */
    public static Long getWarehousePartnerId() {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE acWarehouse=? ORDER BY " + TABLE_ID + " LIMIT 1";
        final String[] args = new String[]{Format.sqlBoolean(true)};
        Partner p = queryFirst(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
        return p != null ? p.rowId : null;
    }

    public static Partner findByOib(String oib) {
        // SQLite SUBSTR is 1-based, so SUBSTR(oib,3) drops the first two characters: a stored
        // "XY12345" matches both "XY12345" and "12345".
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE oib = ? or SUBSTR(oib,3) = ? ";
        final String[] args = new String[]{oib, oib};
        return queryFirst(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
    }

    /**
     * Active, non-warehouse partners sorted by code; the same true value fills both placeholders,
     * once to require it and once to exclude it.
     */
    public static ArrayList<Partner> listActive() {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE is_active = ? AND acWarehouse <> ? ORDER BY code";
        final String[] args = new String[]{Format.sqlBoolean(true), Format.sqlBoolean(true)};

        return queryList(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
    }

    public static ArrayList<Partner> listNonWarehouse() {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE acWarehouse <> ? ORDER BY code";
        final String[] args = new String[]{Format.sqlBoolean(true)};

        return queryList(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
    }

    /**
     * Warehouse rows are left out even when their status matches.
     */
    public static ArrayList<Partner> listBySyncStatus(SyncStatus status) {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE sync_status = ? AND acWarehouse <> ?";
        final String[] args = new String[]{Format.sqlEnum(status), Format.sqlBoolean(true)};

        return queryList(TABLE_NAME, TABLE_ID, Partner.class, sql, args);
    }

    /**
     * Same search without the active filter, so inactive partners are returned too.
     */
    public static ArrayList<Partner> search(String query) {
        return searchFiltered(query, false);
    }

    /**
     * Builds the query in three layers: a base clause that excludes warehouse rows, an optional
     * active-only filter, then a LIKE clause over name, first_name, last_name, oib and code. The
     * flag values are put into the SQL text directly, while the search patterns go in as
     * arguments.
     */
    public static ArrayList<Partner> searchFiltered(String query, boolean onlyActive) {

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE acWarehouse <> '" + Format.sqlBoolean(true) + "'";
        String upSql = DbQuery.buildLikeClause(query, "name", "first_name", "last_name", "oib", "code");

        if (onlyActive) {
            sql += " AND is_active='" + Format.sqlBoolean(true) + "'";
        }

        // When buildLikeClause yields nothing, the base query is used on its own and no LIKE
        // condition is added.
        if (!TextUtils.isEmpty(upSql)) {
            upSql = sql + " AND " + upSql;
        } else {
            upSql = sql;
        }

        String[] args = DbQuery.splitToLikePatterns(query);
        // A null pattern array leaves args null, which is what the query needs when no LIKE
        // placeholders were emitted; the five copies must line up with the five columns passed to
        // buildLikeClause, so changing that column list means changing the copy count.
        if (args != null) {
            // one set of patterns for each searched column
            args = Format.concatAll(args, args, args, args, args);
        }

        return queryList(TABLE_NAME, TABLE_ID, Partner.class, upSql, args);
    }

    /**
     * Copies every mapped field out of a Cursor, Bundle or JSON container. includeId controls only
     * whether rowId is read. asJson skips sync_status because JSON payloads do not carry it. Keys
     * must match writeFields exactly or round trips lose data.
     */
    private void readFields(ContainerUtil v, boolean includeId, boolean asJson) throws AppException {

        if (includeId) rowId = v.getLong(rowId, TABLE_ID, false);
        partnerUid = v.getString(partnerUid, "partner_uid", false);

        oib = v.getString(oib, "oib", true);
        fiscalNumber = v.getString(fiscalNumber, "fiscal_number", true);
        code = v.getString(code, "code", false);
        name = v.getString(name, "name", false);
        firstName = v.getString(firstName, "first_name", true);
        lastName = v.getString(lastName, "last_name", true);
        street = v.getString(street, "street", true);
        streetNum = v.getString(streetNum, "street_num", true);
        zipCode = v.getString(zipCode, "zip_code", true);
        town = v.getString(town, "town", true);
        region = v.getString(region, "region", true);
        isVat = v.getBoolean(isVat, "is_vat");
        margin = v.getBDecimal(margin, "margin", true);
        email = v.getString(email, "email", true);
        isActive = v.getBoolean(isActive, "is_active");
        isBuyer = v.getBoolean(isBuyer, "acBuyer");
        isSupplier = v.getBoolean(isSupplier, "acSupplier");
        isWarehouse = v.getBoolean(isWarehouse, "acWarehouse");
        isDept = v.getBoolean(isDept, "acDept");
        countryId = v.getLong(countryId, "anCountryId", true);
        // Normalizes the oib read earlier in this method, so this step must stay after that read:
        // an empty value becomes null and any other value loses surrounding whitespace.
        oib = Format.isEmpty(oib) ? null : oib.trim();
        rightToForget = v.getBoolean(rightToForget, "right_to_forget");

        if (!asJson) syncStatus = SyncStatus.fromString(v.getString(null, "sync_status", true));
    }

    /**
     * Mirror of readFields, with the same keys; returns the container so toJson can pull the
     * JSONObject from it.
     */
    private ContainerUtil writeFields(ContainerUtil v, boolean includeId, boolean asJson) throws JSONException {

        if (includeId) v.put(TABLE_ID, rowId);
        v.put("oib", oib);
        v.put("partner_uid", partnerUid);
        v.put("fiscal_number", fiscalNumber);
        v.put("code", code);
        v.put("name", name);
        v.put("first_name", firstName);
        v.put("last_name", lastName);
        v.put("street", street);
        v.put("street_num", streetNum);
        v.put("zip_code", zipCode);
        v.put("town", town);
        v.put("region", region);
        v.put("is_vat", isVat);
        v.put("margin", margin);
        v.put("email", email);
        v.put("is_active", isActive);
        v.put("acBuyer", isBuyer);
        v.put("acSupplier", isSupplier);
        v.put("acWarehouse", isWarehouse);
        v.put("acDept", isDept);
        v.put("anCountryId", countryId);
        v.put("right_to_forget", rightToForget);

        // Only database and Bundle containers get the sync status; JSON output never includes it.
        if (!asJson) v.put("sync_status", syncStatus);

        return v;
    }

    /**
     * True for null or empty; after a load, a blank oib is already null.
     */
    public boolean hasNoOib(){
        return Format.isEmpty(oib);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Stuff only for SyncableEntity
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public Partner get(String uid) {
        // Looks up by partner_uid, the identifier shared across sync, not by the local row id.
        String where = "SELECT * FROM " + TABLE_NAME + " WHERE + partner_uid = ?";
        String[] args = new String[]{uid};
        return Entity.queryFirst(TABLE_NAME, TABLE_ID, Partner.class, where, args);
    }

    /**
     * Serializes the whole object into ContentValues, replaces sync_status with the given status
     * when one is passed, and upserts by TABLE_ID. With a null status, sync_status is written from
     * whatever toContainer put there.
     */
    public void updateSyncStatus(SyncStatus status) {
        ContentValues c = new ContentValues();
        toContainer(c, false);
        if (status != null) {
            c.remove("syncStatus");
            c.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow(TABLE_NAME, TABLE_ID, c);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            JSONObject json = new JSONObject();
            ContainerUtil v = new ContainerUtil(json);
            return writeFields(v, false, true).getJsonObject();

        } catch (JSONException e) {
            throw new AppException(R.string.err_writing_json, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ContainerUtil(json), false, true);

        } catch (AppException e) {
            throw new AppException(R.string.err_reading_json, e, e.getMessage());
        }
    }

    @Override
    public void sync() {
        // Marks the row SENT and rewrites all of its columns at the same time.
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord(TABLE_NAME, TABLE_ID);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Standard Stuff
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {
        // Compares base-class state first, then every mapped field with null-aware checks;
        // hashCode mixes exactly the same fields, so equal partners hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Partner partner = (Partner) o;

        if (isVat != partner.isVat) return false;
        if (isActive != partner.isActive) return false;
        if (isBuyer != partner.isBuyer) return false;
        if (isSupplier != partner.isSupplier) return false;
        if (isWarehouse != partner.isWarehouse) return false;
        if (isDept != partner.isDept) return false;
        if (rightToForget != partner.rightToForget) return false;
        if (partnerUid != null ? !partnerUid.equals(partner.partnerUid) : partner.partnerUid != null)
            return false;
        if (oib != null ? !oib.equals(partner.oib) : partner.oib != null) return false;
        if (fiscalNumber != null ? !fiscalNumber.equals(partner.fiscalNumber) : partner.fiscalNumber != null)
            return false;
        if (code != null ? !code.equals(partner.code) : partner.code != null) return false;
        if (name != null ? !name.equals(partner.name) : partner.name != null) return false;
        if (firstName != null ? !firstName.equals(partner.firstName) : partner.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(partner.lastName) : partner.lastName != null)
            return false;
        if (street != null ? !street.equals(partner.street) : partner.street != null) return false;
        if (streetNum != null ? !streetNum.equals(partner.streetNum) : partner.streetNum != null)
            return false;
        if (zipCode != null ? !zipCode.equals(partner.zipCode) : partner.zipCode != null)
            return false;
        if (town != null ? !town.equals(partner.town) : partner.town != null) return false;
        if (region != null ? !region.equals(partner.region) : partner.region != null) return false;
        if (margin != null ? !margin.equals(partner.margin) : partner.margin != null) return false;
        if (email != null ? !email.equals(partner.email) : partner.email != null) return false;
        return countryId != null ? countryId.equals(partner.countryId) : partner.countryId == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 chain over the same fields as equals, with booleans
        // counting as 1 or 0 and null references as 0.
        int result = super.hashCode();
        result = 31 * result + (partnerUid != null ? partnerUid.hashCode() : 0);
        result = 31 * result + (oib != null ? oib.hashCode() : 0);
        result = 31 * result + (fiscalNumber != null ? fiscalNumber.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (streetNum != null ? streetNum.hashCode() : 0);
        result = 31 * result + (zipCode != null ? zipCode.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (isVat ? 1 : 0);
        result = 31 * result + (margin != null ? margin.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (isBuyer ? 1 : 0);
        result = 31 * result + (isSupplier ? 1 : 0);
        result = 31 * result + (isWarehouse ? 1 : 0);
        result = 31 * result + (isDept ? 1 : 0);
        result = 31 * result + (rightToForget ? 1 : 0);
        result = 31 * result + (countryId != null ? countryId.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow(TABLE_NAME, TABLE_ID);
    }

    @Override
    public String toString() {
        // Fallback order is name, then first and last name joined by a space, then oib, then the
        // literal "Partner"; with only a first name the result ends in a space.
        if (name != null && !name.trim().isEmpty())
            return name;
        else if (firstName != null && !firstName.trim().isEmpty() || lastName != null && !lastName.trim().isEmpty())
            return (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "");
        else if (oib != null && !oib.isEmpty())
            return oib;
        else return "Partner";
    }

    @Override
    public void loadFromBundle(Bundle b, boolean idOnly) {
        try {
            // idOnly is passed as includeId, so it only decides whether rowId is read; all other
            // fields are always read. A failure is logged and swallowed, leaving the fields read
            // before it already changed.
            readFields(new ContainerUtil(b), idOnly, false);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Cursor loads always read the id and sync_status; errors are only logged.
        ContainerUtil v = new ContainerUtil(c);
        try {
            readFields(v, true, false);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil v, boolean includeId, boolean containerIsJson) {
        try {
            // containerIsJson is ignored: sync_status is always written, because this path fills
            // non-JSON containers.
            writeFields(v, includeId, false);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        // Marks the row READY, the state that listBySyncStatus callers can pick up.
        updateSyncStatus(SyncStatus.READY);
    }
}
