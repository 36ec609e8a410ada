/*
 * Stores partners (subjects) in the tRA_SetSubj table and maps them to and from JSON for cloud
 * sync. Rows with acWarehouse set are warehouses. Most list queries leave them out, and
 * findFirstWarehouse and findFirstWarehouseId fetch them on purpose. Bundle, cursor and JSON input
 * all go through readFields, and fillValues and toJson both go through writeFields. saveChanges
 * and markSent save the row through saveWithStatus with the READY and SENT states respectively.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class PartnerEntity extends BaseEntity implements CloudEntity {
    public String partnerUid;
    public String code;
    public String name;
    public String firstName;
    public String lastName;
    public String email;
    /**
     * Normalized by readFields to null when blank and trimmed otherwise.
     */
    public String oib;
    public String fiscalNumber;
    public boolean isVat;
    public String street;
    public String streetNum;
    public Long countryId;
    public String region;
    public String town;
    public String zipCode;
    public boolean rightToForget;


    /**
     * Filters findAllActive and searchFiltered(…, true).
     */
    public boolean isActive;

    public boolean isBuyer;
    public boolean isSupplier;
    public boolean isDept;
    /**
     * Stored in the acWarehouse column; most list queries exclude rows where it is true.
     */
    public boolean isWarehouse;
    /**
     * Read with getDecimal and written as is under "margin".
     */
    public Money margin;



    public static PartnerEntity findById(long partnerEntityId) {
        String table = "tRA_SetSubj";
        return EntityDao.findById(table, "partner_id", PartnerEntity.class, partnerEntityId);
    }

    /**
     * Returns the warehouse with the lowest partner_id, or whatever queryFirst gives when no row
     * matches.
     */
    public static PartnerEntity findFirstWarehouse() {
        return EntityDao.queryFirst(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE acWarehouse=? ORDER BY partner_id LIMIT 1",
                new String[]{FormatUtil.boolToString(true)}
        );
    }

    /**
     * Runs the same query as findFirstWarehouse and returns only the id, or null when no warehouse
     * exists.
     */
    public static Long findFirstWarehouseId() {
        PartnerEntity entity = EntityDao.queryFirst(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE acWarehouse=? ORDER BY partner_id LIMIT 1",
                new String[]{FormatUtil.boolToString(true)}
        );
        return entity == null ? null : entity.entityId;
    }

    /**
     * SUBSTR in SQLite counts from 1, so SUBSTR(oib,3) drops the first two characters. A stored
     * "XX12345" therefore matches a search for "12345" as well as for "XX12345". The same value is
     * bound to both placeholders.
     */
    public static PartnerEntity findByOib(String oib) {
        return EntityDao.queryFirst(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE oib = ? or SUBSTR(oib,3) = ? ",
                new String[]{oib, oib}
        );
    }

    /**
     * Returns active partners that are not warehouses, ordered by code. Both flags are compared
     * against the string form of true from FormatUtil.boolToString.
     */
    public static ArrayList<PartnerEntity> findAllActive() {
        return EntityDao.queryList(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE is_active = ? AND acWarehouse <> ? ORDER BY code",
                new String[]{FormatUtil.boolToString(true), FormatUtil.boolToString(true)}
        );
    }
    /**
     * Returns every non-warehouse partner, active or not, ordered by code.
     */
    public static ArrayList<PartnerEntity> findAllNonWarehouse() {
        return EntityDao.queryList(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE acWarehouse <> ? ORDER BY code",
                new String[]{FormatUtil.boolToString(true)}
        );
    }

    /**
     * Warehouse rows are left out, so a warehouse is never picked up by a status-based sync query.
     */
    public static ArrayList<PartnerEntity> findAllByStatus(SyncStatus syncStatus) {
        return EntityDao.queryList(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE sync_status = ? AND acWarehouse <> ?",
                new String[]{FormatUtil.stateToString(syncStatus), FormatUtil.boolToString(true)}
        );
    }

    public static ArrayList<PartnerEntity> search(String search) {
        return searchFiltered(search, false);
    }

    /**
     * Builds SQL that always leaves out warehouses, adds the active filter on request, and adds a
     * LIKE clause over name, first_name, last_name, oib and code when the search produces one. An
     * empty clause means no text filter, so every row that passes the other filters comes back.
     */
    public static ArrayList<PartnerEntity> searchFiltered(String search, boolean onlyActive) {
        // The true literal comes from FormatUtil.boolToString and is inlined; only the search
        // patterns are bound as parameters.
        String sql = "SELECT * FROM tRA_SetSubj WHERE acWarehouse <> '" + FormatUtil.boolToString(true) + "'";
        String searchClause = DbQuery.buildLikeClause(
                search,
                "name",
                "first_name",
                "last_name",
                "oib",
                "code"
        );
        if (onlyActive) {
            sql += " AND is_active='" + FormatUtil.boolToString(true) + "'";
        }
        if (!TextUtils.isEmpty(searchClause)) {
            sql += " AND ";
            sql += searchClause;
        }

        // one set of patterns for each searched column
        String[] values = DbQuery.splitToLikePatterns(search);
        if (values != null) {
            // The five copies line up with the five columns passed to buildLikeClause. Adding or
            // removing a column there means changing the number of copies here, or the
            // placeholders and values no longer match. When splitToLikePatterns returns null, the
            // query runs with no parameters.
            values = FormatUtil.concatArrays(values, values, values, values, values);
        }

        return EntityDao.queryList(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                sql, values);
    }

    @Override
    protected void fillValues(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) {
        try {
            writeFields(paramContainer, withId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void readBundle(Bundle bundle, boolean withId) {
        // Read failures are logged and swallowed, so fields read before the failure keep their new
        // values.
        try {
            ParamContainer paramContainer = new ParamContainer(bundle);
            readFields(paramContainer, withId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void readCursor(Cursor cursor) {
        // Cursor rows always have partner_id and sync_status, so both are read.
        ParamContainer paramContainer = new ParamContainer(cursor);
        try {
            readFields(paramContainer, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void saveChanges() {
        saveWithStatus(SyncStatus.READY);
    }

    /**
     * Writes the id only when asked and the sync status only when asked. toJson asks for neither,
     * so JSON has no local id or state. The keys mix snake_case with the ac/an column names
     * exactly as the table defines them.
     */
    private ParamContainer writeFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId) { paramContainer.putValue("partner_id", entityId); }
        paramContainer.putValue("oib", oib);
        paramContainer.putValue("partner_uid", partnerUid);


        paramContainer.putValue("fiscal_number", fiscalNumber);
        paramContainer.putValue("code", code);
        paramContainer.putValue("name", name);
        paramContainer.putValue("first_name", firstName);
        paramContainer.putValue("last_name", lastName);

        paramContainer.putValue("street", street);
        paramContainer.putValue("street_num", streetNum);
        paramContainer.putValue("zip_code", zipCode);
        paramContainer.putValue("town", town);
        paramContainer.putValue("region", region);

        paramContainer.putValue("is_vat", isVat);
        paramContainer.putValue("margin", margin);
        paramContainer.putValue("email", email);
        paramContainer.putValue("is_active", isActive);
        paramContainer.putValue("acBuyer", isBuyer);
        paramContainer.putValue("acSupplier", isSupplier);
        paramContainer.putValue("acWarehouse", isWarehouse);
        paramContainer.putValue("acDept", isDept);
        paramContainer.putValue("anCountryId", countryId);

        paramContainer.putValue("right_to_forget", rightToForget);

        if (withSyncStatus) { paramContainer.putValue("sync_status", syncStatus); }
        return paramContainer;
    }

    /**
     * Fields missing from the container keep their current values, because each getter gets the
     * current value as its default. The OIB is normalized once all fields are read.
     */
    private void readFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) { entityId = paramContainer.getLong(entityId, "partner_id", false); }
        partnerUid = paramContainer.getString(partnerUid, "partner_uid", false);

        oib = paramContainer.getString(oib, "oib", true);
        fiscalNumber = paramContainer.getString(fiscalNumber, "fiscal_number", true);
        code = paramContainer.getString(code, "code", false);
        name = paramContainer.getString(name, "name", false);
        firstName = paramContainer.getString(firstName, "first_name", true);
        lastName = paramContainer.getString(lastName, "last_name", true);
        street = paramContainer.getString(street, "street", true);
        streetNum = paramContainer.getString(streetNum, "street_num", true);
        zipCode = paramContainer.getString(zipCode, "zip_code", true);
        town = paramContainer.getString(town, "town", true);
        region = paramContainer.getString(region, "region", true);
        isVat = paramContainer.getBoolean(isVat, "is_vat");

        margin = paramContainer.getDecimal(margin, "margin", true);
        email = paramContainer.getString(email, "email", true);
        isActive = paramContainer.getBoolean(isActive, "is_active");
        isBuyer = paramContainer.getBoolean(isBuyer, "acBuyer");
        isSupplier = paramContainer.getBoolean(isSupplier, "acSupplier");
        isWarehouse = paramContainer.getBoolean(isWarehouse, "acWarehouse");
        isDept = paramContainer.getBoolean(isDept, "acDept");
        countryId = paramContainer.getLong(countryId, "anCountryId", true);

        // A blank OIB becomes null and any other value is trimmed. This keeps findByOib and
        // isOibEmpty working whatever the source (bundle, cursor or JSON) delivered.
        if (FormatUtil.isBlank(oib)) { oib = null; }
        else { oib = oib.trim(); }

        rightToForget = paramContainer.getBoolean(rightToForget, "right_to_forget");
        // The status string is decoded by SyncStatus.fromCode.
        if (withSyncStatus) { syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", true)); }
    }

    /**
     * Counts a null or whitespace-only OIB as empty.
     */
    public boolean isOibEmpty() {
        return FormatUtil.isBlank(oib);
    }

    @Override
    public PartnerEntity findByUid(String uid) {
        return EntityDao.queryFirst(
                "tRA_SetSubj",
                "partner_id",
                PartnerEntity.class,
                "SELECT * FROM tRA_SetSubj WHERE + partner_uid = ?",
                new String[]{uid}
        );
    }

    /**
     * The syncStatus field is not changed; only the saved row gets the new status. With a null
     * status, the values from putToValues are saved as they are. With any other status, a
     * "syncStatus" key is dropped and "sync_status" gets the status's string code.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.stateToString(syncStatus));
        }
        saveRow("tRA_SetSubj", "partner_id", values);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer paramContainer = new ParamContainer(new JSONObject());
            return writeFields(paramContainer, false, false).getJson();

        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject payload) throws AppException {
        try {
            ParamContainer paramContainer = new ParamContainer(payload);
            readFields(paramContainer, false, false);

        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void deleteWithRelations() {
        deleteAllRelations("tRA_SetSubj", "partner_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PartnerEntity that = (PartnerEntity) o;

        if (isVat != that.isVat) return false;
        if (isActive != that.isActive) return false;
        if (isBuyer != that.isBuyer) return false;
        if (isSupplier != that.isSupplier) return false;
        if (isWarehouse != that.isWarehouse) return false;
        if (isDept != that.isDept) return false;
        if (rightToForget != that.rightToForget) return false;
        if (partnerUid != null? !partnerUid.equals(that.partnerUid) : that.partnerUid != null) return false;
        if (oib != null ? !oib.equals(that.oib) : that.oib != null) return false;
        if (fiscalNumber != null ? !fiscalNumber.equals(that.fiscalNumber) : that.fiscalNumber != null)
            return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null) return false;
        if (streetNum != null ? !streetNum.equals(that.streetNum) : that.streetNum != null)
            return false;
        if (zipCode != null ? !zipCode.equals(that.zipCode) : that.zipCode != null) return false;
        if (town != null ? !town.equals(that.town) : that.town != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        if (margin != null ? !margin.equals(that.margin) : that.margin != null)
            return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        return countryId != null ? countryId.equals(that.countryId) : that.countryId == null;

    }

    @Override
    public int hashCode() {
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
        result = 31 * result + (margin != null? margin.hashCode() : 0);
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
        deleteRow("tRA_SetSubj", "partner_id");
    }

    @Override
    public String toString() {

        if (this.name != null && !this.name.trim().isEmpty()) {
            return this.name;
        }
        if (this.firstName == null || this.firstName.trim().isEmpty()) {
            if (this.lastName == null || this.lastName.trim().isEmpty()) {
                // The OIB test checks isEmpty without trimming, but readFields has already turned
                // blank values into null.
                if (this.oib != null && !this.oib.isEmpty()) {
                    return this.oib;
                }
                return "Partner";
            }
        }
        // Reached when at least one of the two name parts is non-blank; a null part is replaced by
        // an empty string, and the separating space is always kept.
        return new StringBuilder()
                .append(this.firstName == null ? "" : this.firstName)
                .append(" ")
                .append(this.lastName == null ? "" : this.lastName)
                .toString();
    }
}
