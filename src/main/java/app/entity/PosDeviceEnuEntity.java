/*
 * Holds one record of tRA_RefPosDeviceEnu that is stored locally and exchanged with the cloud. All
 * conversions go through the private pair readFields and writeFields over a ParamContainer, which
 * wraps a JSONObject, a Bundle or a Cursor. The full flag adds the local id enu_device_id, and the
 * all flag adds sync_status. save stores the row as READY and markSent stores it as SENT.
 * findBySyncStatus selects rows by that same formatted status.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class PosDeviceEnuEntity extends SyncableEntity implements CloudEntity {

    public String enuDeviceUid;

    public String pib;
    public String businessPremiseCode;
    public String enuNumber;
    public String softwareCode;
    public String softwareMaintainer;

    public Date validFrom;
    public Date validTo;
    public String type;

    public String enuCode;

    public boolean isActive;

    public boolean hasPendingRequests;

    public Long deviceId;

    public PosDeviceEnuEntity() {
    }

    /**
     * Loads the row whose enu_device_id equals id; findByUid matches enu_device_uid instead.
     */
    public static PosDeviceEnuEntity findById(long id) {
        return findById("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnuEntity.class, id);
    }

    @Override
    public void save() {
        // Every local save resets the status to READY, so a row changed after markSent shows up
        // again in findBySyncStatus(READY).
        updateSyncStatus(SyncStatus.READY);
    }

    @Override
    public PosDeviceEnuEntity findByUid(String uid) {
        return queryFirst("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnuEntity.class,
                "SELECT * FROM tRA_RefPosDeviceEnu WHERE enu_device_uid = ?", uid);
    }

    /**
     * The row values come from putToValues. A non-null status drops any syncStatus key and stores
     * the status under sync_status, overwriting any entry already there, formatted as
     * findBySyncStatus expects. With null, the values are saved as produced.
     */
    public void updateSyncStatus(SyncStatus status) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.formatDocumentState(status));
        }
        saveRow("tRA_RefPosDeviceEnu", "enu_device_id", values);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // With full and all false, the JSON carries neither enu_device_id nor sync_status. A
            // JSONException becomes an AppException with the save error resource.
            return writeFields(new ParamContainer(new JSONObject()), false, false).json();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            // Mirrors toJson: the local id and sync status are left untouched, and a field error
            // is rewrapped with its message.
            readFields(new ParamContainer(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteRow("tRA_RefPosDeviceEnu", "enu_device_id");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        if (!super.equals(obj)) {
            return false;
        }

        PosDeviceEnuEntity other = (PosDeviceEnuEntity) obj;
        if (enuDeviceUid != null ? !enuDeviceUid.equals(other.enuDeviceUid)
                : other.enuDeviceUid != null) {
            return false;
        }
        if (pib != null ? !pib.equals(other.pib) : other.pib != null) {
            return false;
        }
        if (businessPremiseCode != null ? !businessPremiseCode.equals(other.businessPremiseCode)
                : other.businessPremiseCode != null) {
            return false;
        }
        if (enuNumber != null ? !enuNumber.equals(other.enuNumber) : other.enuNumber != null) {
            return false;
        }
        if (softwareCode != null ? !softwareCode.equals(other.softwareCode)
                : other.softwareCode != null) {
            return false;
        }
        if (softwareMaintainer != null ? !softwareMaintainer.equals(other.softwareMaintainer)
                : other.softwareMaintainer != null) {
            return false;
        }
        if (validFrom != null ? !validFrom.equals(other.validFrom) : other.validFrom != null) {
            return false;
        }
        if (validTo != null ? !validTo.equals(other.validTo) : other.validTo != null) {
            return false;
        }
        if (type != null ? !type.equals(other.type) : other.type != null) {
            return false;
        }
        if (isActive != other.isActive) {
            return false;
        }
        if (hasPendingRequests != other.hasPendingRequests) {
            return false;
        }
        if (deviceId != null ? !deviceId.equals(other.deviceId) : other.deviceId != null) {
            return false;
        }
        if (enuCode != null ? !enuCode.equals(other.enuCode) : other.enuCode != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field into the base hash with factor 31, counting null and false as 0.
        // Example: with a base hash of 0 and only isActive true, result is 1 after isActive, then
        // 31, 961 and 29791 after the last three fields.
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
    public void purge() {
        deleteRow("tRA_RefPosDeviceEnu", "enu_device_id");
    }

    @Override
    public void readBundle(Bundle args, boolean full) {
        try {
            readFields(new ParamContainer(args), full, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor curs) {
        // Cursor rows are read with full and all set, so the id and sync status come back too.
        // Errors are logged, not thrown.
        ParamContainer values = new ParamContainer(curs);
        try {
            readFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void writeTo(ParamContainer params, boolean full, boolean all) {
        try {
            writeFields(params, full, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Each getter gets the current value alongside the key. The status is stored as a code string
     * and turned back into a SyncStatus by fromCode.
     */
    private void readFields(ParamContainer fields, boolean full, boolean all) throws AppException {
        if (full) {
            entityId = fields.getLong(entityId, "enu_device_id", false);
        }
        enuDeviceUid = fields.getString(enuDeviceUid, "enu_device_uid", false);
        pib = fields.getString(pib, "pib", true);
        businessPremiseCode = fields.getString(businessPremiseCode, "business_premise_code", true);
        enuNumber = fields.getString(enuNumber, "enu_number", true);
        softwareCode = fields.getString(softwareCode, "software_code", true);
        softwareMaintainer = fields.getString(softwareMaintainer, "software_maintainer", true);
        validFrom = fields.getDate(validFrom, "valid_from", true);
        validTo = fields.getDate(validTo, "valid_to", true);
        type = fields.getString(type, "type", true);
        enuCode = fields.getString(enuCode, "enu_code", true);
        isActive = fields.getBoolean(isActive, "is_active");
        hasPendingRequests = fields.getBoolean(hasPendingRequests, "has_pending_requests");
        deviceId = fields.getLong(deviceId, "device_id", true);

        if (all) {
            syncStatus = SyncStatus.fromCode(fields.getString(null, "sync_status", true));
        }
    }

    /**
     * Writes the same keys readFields reads, so a container written here can be read back. It
     * returns the container so toJson can chain json().
     */
    private ParamContainer writeFields(ParamContainer fields, boolean full, boolean all)
            throws JSONException {
        if (full) {
            fields.putValue("enu_device_id", entityId);
        }
        fields.putValue("enu_device_uid", enuDeviceUid);
        fields.putValue("pib", pib);
        fields.putValue("business_premise_code", businessPremiseCode);
        fields.putValue("enu_number", enuNumber);
        fields.putValue("software_code", softwareCode);
        fields.putValue("software_maintainer", softwareMaintainer);
        fields.putValue("valid_from", validFrom);
        fields.putValue("valid_to", validTo);
        fields.putValue("type", type);
        fields.putValue("enu_code", enuCode);
        fields.putValue("is_active", isActive);
        fields.putValue("has_pending_requests", hasPendingRequests);
        fields.putValue("device_id", deviceId);

        if (all) {
            fields.putValue("sync_status", syncStatus);
        }

        return fields;
    }

    /**
     * The status is formatted with formatDocumentState, the same formatter updateSyncStatus uses
     * when storing it, so matches depend on both using it.
     */
    public static EntityList<PosDeviceEnuEntity> findBySyncStatus(SyncStatus status) {
        return queryList("tRA_RefPosDeviceEnu", "enu_device_id", PosDeviceEnuEntity.class,
                "SELECT * FROM tRA_RefPosDeviceEnu WHERE sync_status = ?",
                FormatUtil.formatDocumentState(status));
    }
}
