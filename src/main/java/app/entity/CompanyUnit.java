/*
 * Maps a business premises row of tRA_CompanyUnit, holding its reference, address, working hours,
 * activation data, cadastral numbers and premise type, to and from a cursor, a Bundle,
 * ContentValues and cloud JSON. All conversions share the private readFields and writeFields,
 * which use the same key for a field in every format, so a new field must be added to both, to
 * copyFrom, to equals and to hashCode. saveWithStatus writes the row with an optional new sync
 * state and backs markReady and markSent, while getFullAddress and toString give display text.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.PremiseType;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/** Klasa perzistentnog modela tablice tRA_CompanyUnit *
 *
 * {
 *    "company_unit_uid":"dc4563a0-9409-4264-92f'-938662dc8471",
 *    "company_unit_ref":1234,
 *    "description":"cossd sodn ",
 *    "street":"sdf ssdf sdfsdf ",
 *    "street_num":"dsf sdfsd ",
 *    "zip_code":"12345",
 *    "town":"sdf s sdfg",
 *    "region":"Centralna Hrvatska",
 *    "other_types_of_unit_desc":"sdgsdfg sdf sdf sdf sd",
 *    "working_hours":"sdfg sdfg sdf gsdfg",
 *    "activation_uts":1388530800000,
 *    "is_active":true,
 *    "has_pending_requests":true,
 *    "acCadastralNumber" : "Kat. čestica",
 *    "acBuildingNumber" : "Kat. kuč. broj",
 *    "acBuildingSectionNumber" : "Kat. posebni...",
 *    "acPremiseType" : "PROPERTY", "BUILDING", "BUILDING_PART", "OTHER"
 * *
 *    }
 */
public class CompanyUnit extends SyncableEntity implements CloudEntity {

    // Identifikator privatni
    public String companyUnitUid;
    // Oznaka objekta
    public String companyUnitRef;
    // Opis objekta
    public String description;
    // Naziv ulice
    public String street;
    // Kućni broj
    public String streetNum;
    // Poštanski broj
    public String zipCode;
    // Mjesto objekta
    public String town;
    // Regija
    public String region;
    // Opis drugih vrsta objekata
    public String otherTypesOfUnitDesc;
    // Radno vrijeme
    public String workingHours;
    // Datum aktivacije
    public Date activationTime;
    // Status aktivacije
    public boolean isActive;
    // Status zahtjeva čekanja
    public boolean hasPendingRequests;
    // Kat. čestica
    public String cadastralNumber;
    // Kat. kuč. broj
    public String buildingNumber;
    // Kat. posebni...
    public String buildingSectionNumber;
    // Vrsta prostora
    public PremiseType premiseType;

    /**
     * The fields declared here keep their Java defaults: both flags start false and the rest start
     * null.
     */
    public CompanyUnit() {
    }


    /**
     * Kopirajuki konstruktor poslovnog prostora.
     *
     * @param source Izvorni poslovni prostor
     */
    public CompanyUnit(CompanyUnit source, boolean copyId) {
        // With copyId false the copy keeps its own entityId rather than the source's; every other
        // field, sync status included, comes from source through copyFrom.
        copyFrom(source, copyId);
    }

    /**
     * Dohvat lokalnog CompanyUnita iz baze prema identifikatoru.
     *
     * @param id Identifikator
     * @return CompanyUnit
     */
    public static CompanyUnit findById(long id) {
        // Looks up by the local company_unit_id column, not by the UID used in cloud JSON.
        return Entity.findById("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, id);
    }

    /**
     * Postavljanje polja entiteta prema ContentValues kontejneru
     */
    private void readFields(ParamContainer cv, boolean withId, boolean withSyncStatus) throws AppException {
        // Each getter receives the current field value first; withId and withSyncStatus decide
        // whether company_unit_id and sync_status are read or left untouched.
        entityId = withId ? cv.getLong(entityId, "company_unit_id", false) : entityId;
        companyUnitUid = cv.getString(companyUnitUid, "company_unit_uid", false);
        companyUnitRef = cv.getString(companyUnitRef, "company_unit_ref", false);
        description = cv.getString(description, "description", true);
        street = cv.getString(street, "street", true);
        streetNum = cv.getString(streetNum, "street_num", true);
        zipCode = cv.getString(zipCode, "zip_code", true);
        town = cv.getString(town, "town", true);
        region = cv.getString(region, "region", true);
        otherTypesOfUnitDesc = cv.getString(otherTypesOfUnitDesc, "other_types_of_unit_desc", true);
        workingHours = cv.getString(workingHours, "working_hours", true);
        activationTime = cv.getDate(activationTime, "activation_uts", true);
        // The two flags are primitives read with the two-argument getBoolean, so they can never
        // become null.
        isActive = cv.getBoolean(isActive, "is_active");
        hasPendingRequests = cv.getBoolean(hasPendingRequests, "has_pending_requests");
        cadastralNumber = cv.getString(cadastralNumber, "acCadastralNumber", true);
        buildingNumber = cv.getString(buildingNumber, "acBuildingNumber", true);
        buildingSectionNumber = cv.getString(buildingSectionNumber, "acBuildingSectionNumber", true);
        // The premise type has its own getter and is read from acPremiseType, one of the
        // camel-case keys shown in the class example, unlike the snake_case keys above.
        premiseType = cv.getPremiseType(premiseType, "acPremiseType", true);
        syncStatus = withSyncStatus ? SyncStatus.fromCode(cv.getString(null, "sync_status", true)) : syncStatus;
    }

    /**
     * @return Dohvat svih company entiteta prema zadanom statusu
     */
    public static ArrayList<CompanyUnit> findBySyncStatus(SyncStatus state) {
        // The state is turned into its stored code with FormatUtil.codeOf and bound as the query
        // argument, the same code saveWithStatus writes.
        String sql = "SELECT * FROM tRA_CompanyUnit WHERE sync_status = ?";
        return Entity.queryList("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, sql, new String[] {FormatUtil.codeOf(state)});
    }

    /**
     * Postavljanje kontejnera prema polju entiteta
     */
    private ParamContainer writeFields(ParamContainer cv, boolean addId, boolean addSyncStatus) throws JSONException {
        // Writes the same keys that readFields reads, so a value written here can be read back;
        // the Date and the premise type go in as objects and ParamContainer decides their
        // encoding.
        if (addId) {
            cv.putValue("company_unit_id", entityId);
        }
        cv.putValue("company_unit_uid", companyUnitUid);
        cv.putValue("company_unit_ref", companyUnitRef);
        cv.putValue("description", description);
        cv.putValue("street", street);
        cv.putValue("street_num", streetNum);
        cv.putValue("zip_code", zipCode);
        cv.putValue("town", town);
        cv.putValue("region", region);
        cv.putValue("other_types_of_unit_desc", otherTypesOfUnitDesc);
        cv.putValue("working_hours", workingHours);
        cv.putValue("activation_uts", activationTime);
        cv.putValue("is_active", isActive);
        cv.putValue("has_pending_requests", hasPendingRequests);
        cv.putValue("acCadastralNumber", cadastralNumber);
        cv.putValue("acBuildingNumber", buildingNumber);
        cv.putValue("acBuildingSectionNumber", buildingSectionNumber);
        cv.putValue("acPremiseType", premiseType);
        if (addSyncStatus) {
            cv.putValue("sync_status", syncStatus);
        }
        return cv;
    }

    /**
     * Promjena statusa u spreman za slanje.
     */
    @Override
    public void markReady() {
        // Saves at once with READY; no separate save call is needed.
        saveWithStatus(SyncStatus.READY);
    }

    /**
     * Metoda za kopiranje objekta.
     *
     * @param source Izvorni objekt
     */
    public void copyFrom(CompanyUnit source, boolean addId) {
        // Assigns references, so the copy shares the source's Date object in activationTime and
        // changing that Date through one object changes it in the other. The entity id is copied
        // only when addId is true.
        entityId = addId ? source.entityId : entityId;
        companyUnitUid = source.companyUnitUid;
        companyUnitRef = source.companyUnitRef;
        description = source.description;
        street = source.street;
        streetNum = source.streetNum;
        zipCode = source.zipCode;
        town = source.town;
        region = source.region;
        otherTypesOfUnitDesc = source.otherTypesOfUnitDesc;
        workingHours = source.workingHours;
        activationTime = source.activationTime;
        isActive = source.isActive;
        hasPendingRequests = source.hasPendingRequests;
        cadastralNumber = source.cadastralNumber;
        buildingNumber = source.buildingNumber;
        buildingSectionNumber = source.buildingSectionNumber;
        premiseType = source.premiseType;
        syncStatus = source.syncStatus;
    }

    /**
     * @return Dohvat poslovnog prostora prema UID-u
     */
    @Override
    public CompanyUnit findByUid(String uuid) {
        // Looks up by the cloud-side company_unit_uid, bound as a query argument.
        String sql = "SELECT * FROM tRA_CompanyUnit WHERE company_unit_uid = ?";
        return Entity.queryFirst("tRA_CompanyUnit", "company_unit_id", CompanyUnit.class, sql, new String[] {uuid});
    }

    /**
     * Spašavanje poslovnog prostora. Za promjenu statusa.
     */
    public void saveWithStatus(SyncStatus newState) {
        // Collects all columns except the id; when newState is set, its code replaces any
        // sync_status entry in cv, and the row is saved under company_unit_id.
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        // Promjena statusa
        if (newState != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", FormatUtil.codeOf(newState));
        }
        saveRow("tRA_CompanyUnit", "company_unit_id", cv);
    }

    /**
     * Promjena statusa u uspješno poslan na server.
     */
    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void deleteRecord() {
        deleteRow("tRA_CompanyUnit", "company_unit_id");
    }

    @Override
    public void delete() {
        deleteEntity("tRA_CompanyUnit", "company_unit_id");
    }

    @Override
    public JSONObject toJson() throws AppException {
        // Cloud JSON leaves out the local id and sync status; a JSONException becomes an
        // AppException with the cloud save message.
        try {
            JSONObject json = new JSONObject();
            ParamContainer cv = new ParamContainer(json);
            writeFields(cv, false, false);
            return cv.getJson();
        } catch (JSONException ex) {
            throw  new AppException(R.string.error_cloud_entity_save, ex);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        // Fills fields from cloud JSON but keeps the local entityId and syncStatus; read errors
        // are rewrapped with their message as a format argument.
        try {
            ParamContainer cv = new ParamContainer(json);
            readFields(cv, false, false);
        } catch (AppException ae) {
            throw  new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[] {ae.getMessage()});
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact same class and a passing super.equals before the fields are compared;
        // the flags are compared first as primitives, nullable fields with null equal only to
        // null.
        if (obj == null || CompanyUnit.class != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        CompanyUnit that = (CompanyUnit) obj;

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
        if (activationTime != null ? !activationTime.equals(that.activationTime) : that.activationTime != null)
            return false;
        if (cadastralNumber != null ? !cadastralNumber.equals(that.cadastralNumber) : that.cadastralNumber != null)
            return false;
        if (buildingNumber != null ? !buildingNumber.equals(that.buildingNumber) : that.buildingNumber != null)
            return false;
        if (buildingSectionNumber != null ? !buildingSectionNumber.equals(that.buildingSectionNumber) : that.buildingSectionNumber != null)
            return false;
        // premiseType is compared by reference, which for enum constants matches by constant.
        return premiseType == that.premiseType;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks in 31-multiplied steps, with null as 0 and
        // each flag as 1 or 0.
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
        result = 31 * result + (activationTime != null ? activationTime.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (hasPendingRequests ? 1 : 0);
        result = 31 * result + (cadastralNumber != null ? cadastralNumber.hashCode() : 0);
        result = 31 * result + (buildingNumber != null ? buildingNumber.hashCode() : 0);
        result = 31 * result + (buildingSectionNumber != null ? buildingSectionNumber.hashCode() : 0);
        result = 31 * result + (premiseType != null ? premiseType.hashCode() : 0);
        return result;
    }

    /**
     * @return Puna adresa
     */
    public String getFullAddress() {
        // Builds "town, street number" from the non-blank parts, adding a separator only after
        // earlier text. For example town Split, street Obala and number 12 give "Split, Obala 12";
        // only street and number give "Obala 12"; all blank gives an empty string.
        String addr = "";
        if (FormatUtil.isBlank(town) == false) {
            addr = town;
        }
        if (FormatUtil.isBlank(street) == false) {
            // The separator check looks at the text built so far, so a blank town means no leading
            // comma.
            addr += FormatUtil.isBlank(addr) ? "" : ", ";
            addr += street;
        }
        if (FormatUtil.isBlank(streetNum) == false) {
            addr += FormatUtil.isBlank(addr) ? "" : " ";
            addr += streetNum;
        }
        return addr;
    }

    @Override
    public String toString() {
        // Shows only the reference, so it returns null while companyUnitRef is unset.
        return companyUnitRef;
    }


    @Override
    protected void writeTo(ParamContainer cv, boolean addId, boolean addSyncStatus) {
        try {
            writeFields(cv, addId, true);
        } catch (JSONException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        ParamContainer cv = new ParamContainer(cursor);
        try {
            readFields(cv, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void readFromBundle(Bundle args, boolean addId) {
        try {
            readFields(new ParamContainer(args), addId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

}
