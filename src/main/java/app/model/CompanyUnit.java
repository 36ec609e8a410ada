/*
 * Maps one row of the tRA_CompanyUnit table onto public fields and moves it between a database
 * Cursor, an Android Bundle, a JSON object and ContentValues. Every route goes through readFields
 * or writeFields, which share one list of column keys, so a new column has to be added to both and
 * also to copyFrom, equals and hashCode. save and sync write the row through upsertRow with a new
 * sync status, while the static finders and get read rows back through the shared Entity query
 * helpers. getAddress joins town, street and number into one display string.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.PremiseType;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyUnit extends SyncableEntity implements Entity2
{
    /**
     * Matched against column company_unit_uid by get; rowId holds the numeric key instead.
     */
    public String companyUnitUid; // unique ID
    public String companyUnitRef;
    public String description;
    public String street;
    public String streetNum;
    public String zipCode;
    public String town;
    public String region;
    public String otherTypesOfUnitDesc;
    public String workingHours;
    public Date activationUts;
    public boolean isActive;
    public boolean hasPendingRequests;
    public String cadastralNumber;
    public String buildingNumber;
    public String buildingSectionNumber;
    public PremiseType premiseType;

    /**
     * Looks up a single row by its numeric key column company_unit_id through the shared Entity
     * helper.
     */
    public static CompanyUnit findById(long id) {
        return Entity.findById("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, id);
    }

    public static ArrayList<CompanyUnit> listBySyncStatus(SyncStatus status) {
        String sql = "SELECT * FROM tRA_CompanyUnit WHERE sync_status = ?";
        // Format.sqlEnum turns the enum into the text form stored in sync_status, the same
        // conversion save uses when writing it, so the bound parameter matches saved rows.
        String[] params = new String[]{ Format.sqlEnum(status) };
        return Entity.queryList("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, sql, params);
    }

    /**
     * Instance method whose result does not depend on this object's fields; it returns the first
     * row whose company_unit_uid equals uid.
     */
    @Override
    public CompanyUnit get(String uid) {
        String sql = "SELECT * FROM tRA_CompanyUnit WHERE company_unit_uid = ?";
        String[] params = new String[] { uid };
        return Entity.queryFirst("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, sql, params);
    }

    public CompanyUnit() { }

    /**
     * Copy constructor; withId decides whether the copy also takes the source's rowId.
     */
    public CompanyUnit(CompanyUnit other, boolean withId) {
        copyFrom(other, withId);
    }

    /**
     * Strings and the enum are immutable, but activationUts is a mutable Date shared by reference,
     * so changing it in place on one object changes it on the other too.
     */
    public void copyFrom(CompanyUnit other, boolean withId) {
        if (withId) {
            rowId = other.rowId;
        }
        companyUnitUid = other.companyUnitUid;
        companyUnitRef = other.companyUnitRef;
        description =  other.description;
        street =  other.street;
        streetNum =  other.streetNum;
        zipCode =  other.zipCode;
        town =  other.town;
        region =  other.region;
        otherTypesOfUnitDesc =  other.otherTypesOfUnitDesc;
        workingHours =  other.workingHours;
        activationUts =  other.activationUts;
        isActive =  other.isActive;
        hasPendingRequests = other.hasPendingRequests;
        cadastralNumber = other.cadastralNumber;
        buildingNumber = other.buildingNumber;
        buildingSectionNumber = other.buildingSectionNumber;
        premiseType = other.premiseType;
        syncStatus = other.syncStatus;
    }

    /**
     * Cursor rows carry the key and sync status, so both flags are true; an AppException is logged
     * and swallowed, which leaves fields read before the failure updated and later ones unchanged.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        final ContainerUtil values = new ContainerUtil(cursor);
        try {
            readFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * useKeys decides whether company_unit_id is taken from the bundle or rowId is kept as it is.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean useKeys) {
        final ContainerUtil values = new ContainerUtil(bundle);
        try {
            readFields(values, useKeys, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Reads columns in the same order writeFields writes them, passing each field's current value
     * along with its key; fromJson calls it with both flags false, so JSON never overwrites rowId
     * or syncStatus.
     */
    private void readFields(ContainerUtil values, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId)
            rowId =  values.getLong(rowId, "company_unit_id", false);
        companyUnitUid =  values.getString(companyUnitUid, "company_unit_uid", false);
        companyUnitRef =  values.getString(companyUnitRef, "company_unit_ref", false);
        description =  values.getString(description, "description", true);
        street =  values.getString(street, "street", true);
        streetNum =  values.getString(streetNum, "street_num", true);
        zipCode =  values.getString(zipCode, "zip_code", true);
        town =  values.getString(town, "town", true);
        region =  values.getString(region, "region", true);
        otherTypesOfUnitDesc =  values.getString(otherTypesOfUnitDesc, "other_types_of_unit_desc", true);
        workingHours =  values.getString(workingHours, "working_hours", true);
        activationUts =  values.getDate(activationUts, "activation_uts", true);
        isActive =  values.getBoolean(isActive, "is_active");
        hasPendingRequests = values.getBoolean(hasPendingRequests, "has_pending_requests");
        cadastralNumber = values.getString(cadastralNumber, "acCadastralNumber", true);
        buildingNumber = values.getString(buildingNumber, "acBuildingNumber", true);
        buildingSectionNumber = values.getString(buildingSectionNumber, "acBuildingSectionNumber", true);
        premiseType = values.getPremiseType(premiseType, "acPremiseType", true);
        if (readSyncStatus) {
            // The stored text in sync_status is mapped back to the enum through
            // SyncStatus.fromCode.
            syncStatus = SyncStatus.fromCode(values.getString(null, "sync_status", true));
        }
    }

    /**
     * A JSONException from writeFields is logged, not rethrown, so the caller keeps a container
     * holding only the keys written before the failure.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeSyncStatus) {
        try {
            writeFields(values, includeId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Returns the same container it was given, which lets toJson chain getJsonObject straight onto
     * the result.
     */
    private ContainerUtil writeFields(ContainerUtil values, boolean includeId, boolean includeSyncStatus) throws JSONException {
        if (includeId)
            values.put("company_unit_id", rowId);
        values.put("company_unit_uid", companyUnitUid);
        values.put("company_unit_ref", companyUnitRef);
        values.put("description", description);
        values.put("street", street);
        values.put("street_num", streetNum);
        values.put("zip_code", zipCode);
        values.put("town", town);
        values.put("region", region);
        values.put("other_types_of_unit_desc", otherTypesOfUnitDesc);
        values.put("working_hours", workingHours);
        values.put("activation_uts", activationUts);
        values.put("is_active", isActive);
        values.put("has_pending_requests", hasPendingRequests);
        values.put("acCadastralNumber", cadastralNumber);
        values.put("acBuildingNumber", buildingNumber);
        values.put("acBuildingSectionNumber", buildingSectionNumber);
        values.put("acPremiseType", premiseType);

        if (includeSyncStatus)
            values.put("sync_status", syncStatus);

        return values;
    }

    /**
     * toContainer from the base class fills the ContentValues, then the sync status is replaced by
     * newStatus in its SQL text form before upsertRow stores the row keyed by company_unit_id;
     * with a null newStatus the values go in as toContainer produced them.
     */
    public void save(SyncStatus newStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if (newStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(newStatus));
        }
        upsertRow("tRA_CompanyUnit", "company_unit_id", values);
    }

    @Override
    public void save() {
        // A plain save marks the row READY, while sync below marks it SENT.
        save(SyncStatus.READY);
    }

    /**
     * Leaves out the key and sync status, so the JSON carries only the data columns; a JSON
     * failure is wrapped in AppException with err_parse_obj_json.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil values = writeFields(new ContainerUtil(new JSONObject()), false, false);
            return values.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.err_parse_obj_json, e);
        }
    }

    /**
     * A read failure is rethrown wrapped with err_invalid_json, but fields assigned before the
     * failing key stay overwritten.
     */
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
        // Uses deleteRecord, whereas delete below uses deleteRow; both are keyed by
        // company_unit_id.
        deleteRecord("tRA_CompanyUnit", "company_unit_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CompanyUnit that = (CompanyUnit) o;

        if (isActive != that.isActive) return false;
        if (hasPendingRequests != that.hasPendingRequests) return false;
        if (companyUnitUid != null ? !companyUnitUid.equals(that.companyUnitUid) : that.companyUnitUid != null)
            return false;
        if (companyUnitRef != null ? !companyUnitRef.equals(that.companyUnitRef) : that.companyUnitRef != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null) return false;
        if (streetNum != null ? !streetNum.equals(that.streetNum) : that.streetNum != null)
            return false;
        if (zipCode != null ? !zipCode.equals(that.zipCode) : that.zipCode != null) return false;
        if (town != null ? !town.equals(that.town) : that.town != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        if (otherTypesOfUnitDesc != null ? !otherTypesOfUnitDesc.equals(that.otherTypesOfUnitDesc) : that.otherTypesOfUnitDesc != null)
            return false;
        if (workingHours != null ? !workingHours.equals(that.workingHours) : that.workingHours != null)
            return false;
        if (activationUts != null ? !activationUts.equals(that.activationUts) : that.activationUts != null)
            return false;
        if (cadastralNumber != null ? !cadastralNumber.equals(that.cadastralNumber) : that.cadastralNumber != null)
            return false;
        if (buildingNumber != null ? !buildingNumber.equals(that.buildingNumber) : that.buildingNumber != null)
            return false;
        if (buildingSectionNumber != null ? !buildingSectionNumber.equals(that.buildingSectionNumber) : that.buildingSectionNumber != null)
            return false;
        return premiseType == that.premiseType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (companyUnitUid != null ? companyUnitUid.hashCode() : 0);
        result = 31 * result + (companyUnitRef != null ? companyUnitRef.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (streetNum != null ? streetNum.hashCode() : 0);
        result = 31 * result + (zipCode != null ? zipCode.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (otherTypesOfUnitDesc != null ? otherTypesOfUnitDesc.hashCode() : 0);
        result = 31 * result + (workingHours != null ? workingHours.hashCode() : 0);
        result = 31 * result + (activationUts != null ? activationUts.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (hasPendingRequests ? 1 : 0);
        result = 31 * result + (cadastralNumber != null ? cadastralNumber.hashCode() : 0);
        result = 31 * result + (buildingNumber != null ? buildingNumber.hashCode() : 0);
        result = 31 * result + (buildingSectionNumber != null ? buildingSectionNumber.hashCode() : 0);
        result = 31 * result + (premiseType != null ? premiseType.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_CompanyUnit", "company_unit_id");
    }

    @Override
    public String toString() {
        // Returns companyUnitRef unchanged, which may be null.
        return companyUnitRef;
    }

    /**
     * Builds an address of company branch object from different fields: town, street and street number.
     *
     * @return Address.
     */
    public String getAddress() {
        // Empty parts are skipped along with their separator; for example town Zagreb, street
        // Ilica and number 10 give "Zagreb, Ilica 10", and without a town the result is "Ilica
        // 10".
        String address = "";

        if (!Format.isEmpty(town)) {
            address = town;
        }

        if (!Format.isEmpty(street)) {
            // The separator goes in only when something already precedes it, so the result never
            // starts with ", " or a space.
            address += Format.isEmpty(address) ? "" : ", ";
            address += street;
        }

        if (!Format.isEmpty(streetNum)) {
            address += Format.isEmpty(address) ? "" : " ";
            address += streetNum;
        }

        return address;
    }
}
