/*
 * Maps a row of tRA_RefPosDeviceEnu, keyed by enu_device_id and also reachable by the
 * enu_device_uid string, onto an entity that carries a sync status. loadFields and putFields are
 * the one field mapping shared by the cursor, Bundle, JSON and ContentValues paths, and
 * sync_status is handled only on the local-database path. Every save goes through
 * saveWithSyncStatus, so a plain save marks the row READY and sync marks it SENT. Reads go through
 * the base finders, which reuse instances the session already holds.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosDeviceEnu extends SyncableEntity implements Entity2 {

    public String pib;
    public String businessPremiseCode;
    public String enuNumber;
    public String softwareCode;
    public String softwareMaintainer;
    public Date validFrom;
    public Date validTo;
    public String type;
    public String enuDeviceUid;
    public boolean isActive;
    public boolean hasPendingRequests;
    public Long deviceId;
    public String enuCode;

    
    /** Finds entity by ID in database or cache
     */
    public static PosDeviceEnu findById(long id) {
        // Returns null when no row has this enu_device_id.
        return findById("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnu.class, id);
    }

    /**
     * Each getter gets the field's current value along with the column key. The row id is read
     * only with loadId, and sync_status only when fromLocalDb is true, so JSON input (false)
     * leaves both rowId and syncStatus alone.
     */
    private void loadFields(ContainerUtil values, boolean loadId, boolean fromLocalDb) throws AppException {
        if (loadId) {
            rowId = values.getLong(rowId, "enu_device_id", false);
        }

        enuDeviceUid = values.getString(enuDeviceUid, "enu_device_uid", false);
        pib = values.getString(pib, "pib", true);
        businessPremiseCode = values.getString(businessPremiseCode, "business_premise_code", true);
        enuNumber = values.getString(enuNumber, "enu_number", true);
        softwareCode = values.getString(softwareCode, "software_code", true);
        softwareMaintainer = values.getString(softwareMaintainer, "software_maintainer", true);
        validFrom = values.getDate(validFrom, "valid_from", true);
        validTo = values.getDate(validTo, "valid_to", true);
        type = values.getString(type, "type", true);
        enuCode = values.getString(enuCode, "enu_code", true);
        isActive = values.getBoolean(isActive, "is_active");
        hasPendingRequests = values.getBoolean(hasPendingRequests, "has_pending_requests");
        deviceId = values.getLong(deviceId, "device_id", true);

        if (fromLocalDb) {
            syncStatus = SyncStatus.fromString(values.getString(null, "sync_status", true));
        }
    }

    /** Finds all local entities with syncStatus == param
     */
    public static EntityList<PosDeviceEnu> findBySyncStatus(SyncStatus syncStatus) {
        // The status is bound in the Format.sqlEnum form, the same form saveWithSyncStatus writes,
        // so matching depends on both using it.
        String query = "SELECT * FROM tRA_RefPosDeviceEnu WHERE sync_status = ?";
        return queryList("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnu.class,
                query, new String[]{Format.sqlEnum(syncStatus)});
    }

    /**
     * Mirrors loadFields column for column. sync_status is added only when fromLocalDb is true:
     * putToContainer always passes true, so ContentValues and Bundles carry it, while toJson
     * passes false and leaves it out.
     */
    private ContainerUtil putFields(ContainerUtil values, boolean saveId, boolean fromLocalDb) throws JSONException {
        if (saveId) {
            values.put("enu_device_id", rowId);
        }

        values.put("enu_device_uid", enuDeviceUid);
        values.put("pib", pib);
        values.put("business_premise_code", businessPremiseCode);
        values.put("enu_number", enuNumber);
        values.put("software_code", softwareCode);
        values.put("software_maintainer", softwareMaintainer);
        values.put("valid_from", validFrom);
        values.put("valid_to", validTo);
        values.put("type", type);
        values.put("enu_code", enuCode);
        values.put("is_active", isActive);
        values.put("has_pending_requests", hasPendingRequests);
        values.put("device_id", deviceId);
        if (fromLocalDb) {
            // Put here as the enum object; saveWithSyncStatus replaces this key with the sqlEnum
            // string whenever it is given a status.
            values.put("sync_status", syncStatus);
        }

        return values;
    }

    @Override
    public PosDeviceEnu get(String remoteId) {
        String query = "SELECT * FROM tRA_RefPosDeviceEnu WHERE enu_device_uid = ?";
        return queryFirst("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnu.class,
                query, new String[]{remoteId});
    }

    @Override
    public void save() {
        // Always stamps READY, so saving a row that was SENT sets it back to READY.
        saveWithSyncStatus(SyncStatus.READY);
    }

    /**
     * Builds the values without the id column and writes sync_status as the sqlEnum form of
     * newSyncStatus, then inserts or updates through upsertRow. With null, the sync_status written
     * by putToContainer stays in the values.
     */
    public void saveWithSyncStatus(SyncStatus newSyncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);

        if (newSyncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(newSyncStatus));
        }

        upsertRow("tRA_RefPosDeviceEnu", "enu_device_id", values);
    }

    /**
     * Both flags are false, so the JSON carries neither the row id nor the sync status.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil json = putFields(new ContainerUtil(new JSONObject()), false, false);
            return json.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_json_write, e);
        }
    }

    /**
     * Reads every mapped field except the row id and sync_status. A failure is rethrown with its
     * message as the resource's format argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            loadFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_json_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void sync() {
        // Re-saves all current field values with status SENT.
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        // Goes through deleteRecord, whereas delete uses the base deleteRow.
        deleteRecord("tRA_RefPosDeviceEnu", "enu_device_id");
    }

    /**
     * Exact classes must match and super.equals must hold. After that every field declared here is
     * compared, with two nulls counting as equal; syncStatus is not compared in this method.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PosDeviceEnu that = (PosDeviceEnu) o;

        if (enuDeviceUid != null ? !enuDeviceUid.equals(that.enuDeviceUid) : that.enuDeviceUid != null) return false;
        if (pib != null ? !pib.equals(that.pib) : that.pib != null) return false;
        if (businessPremiseCode != null ? !businessPremiseCode.equals(that.businessPremiseCode) : that.businessPremiseCode != null) return false;
        if (enuNumber != null ? !enuNumber.equals(that.enuNumber) : that.enuNumber != null) return false;
        if (softwareCode != null ? !softwareCode.equals(that.softwareCode) : that.softwareCode != null) return false;
        if (softwareMaintainer != null ? !softwareMaintainer.equals(that.softwareMaintainer) : that.softwareMaintainer != null) return false;
        if (validFrom != null ? !validFrom.equals(that.validFrom) : that.validFrom != null) return false;
        if (validTo != null ? !validTo.equals(that.validTo) : that.validTo != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (isActive != that.isActive) return false;
        if (hasPendingRequests != that.hasPendingRequests) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;
        return enuCode != null ? enuCode.equals(that.enuCode) : that.enuCode == null;
    }

    /**
     * Starts from the superclass hash and folds in each field with multiplier 31 in the same order
     * equals checks them, with booleans as 1 or 0, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enuDeviceUid != null ? enuDeviceUid.hashCode() : 0);
        result = 31 * result + (pib != null ? pib.hashCode() : 0);
        result = 31 * result + (businessPremiseCode != null ? businessPremiseCode.hashCode() : 0);
        result = 31 * result + (enuNumber != null ? enuNumber.hashCode() : 0);
        result = 31 * result + (softwareCode != null ? softwareCode.hashCode() : 0);
        result = 31 * result + (softwareMaintainer != null ? softwareMaintainer.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (validTo != null ? validTo.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (hasPendingRequests ? 1 : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (enuCode != null ? enuCode.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        // Uses the base deleteRow, so an entity that was never saved is only reported, not
        // deleted.
        deleteRow("tRA_RefPosDeviceEnu", "enu_device_id");
    }

    @Override
    public void loadFromBundle(Bundle values, boolean loadId) {
        // The Bundle path also reads sync_status because fromLocalDb is true. Errors are logged,
        // and fields loaded before the failure keep their new values.
        try {
            loadFields(new ContainerUtil(values), loadId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil values = new ContainerUtil(cursor);
        try {
            // Reads the row id and sync_status as well, since this is the path used for rows
            // coming from the local table.
            loadFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean saveId, boolean fromLocalDb) {
        try {
            // Passes true to putFields whatever the third argument is, so both toContainer and
            // putToBundle include sync_status. JSON errors are logged rather than thrown.
            putFields(values, saveId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }
}
