/*
 * Maps rows of tRA_RefPosDevice to public fields and back. Rows are loaded through fromCursor and
 * cloud data through fromJson. save builds ContentValues from the fields with putToValues, then
 * saveRow stores them keyed by the device_id column. The finders and purge use that same column
 * for entityId.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonLoader;
import app.db.CursorReader;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class PosDeviceEntity extends Entity implements CloudEntity {

    public String deviceUid;

    public Integer deviceNumber;

    public Long companyUnitId;

    public Date expiryDate;

    public PosDeviceEntity() {
    }

    /**
     * Looks the row up by its local id in device_id, whereas findByUid matches the cloud
     * identifier in device_uid.
     */
    public static PosDeviceEntity findByDeviceId(long id) {
        return findById("tRA_RefPosDevice", "device_id", PosDeviceEntity.class, id);
    }

    @Override
    public void save() {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        saveRow("tRA_RefPosDevice", "device_id", values);
    }

    @Override
    public PosDeviceEntity findByUid(String uid) {
        return queryFirst("tRA_RefPosDevice", "device_id", PosDeviceEntity.class,
                "SELECT * FROM tRA_RefPosDevice WHERE device_uid = ?", uid);
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            deviceUid = JsonLoader.readString(deviceUid, "device_uid", json, false);
            deviceNumber = JsonLoader.readInteger(deviceNumber, "device_number", json, false);
            companyUnitId = JsonLoader.readLong(companyUnitId, "company_unit_id", json, false);
            expiryDate = JsonLoader.readDateOptional(expiryDate, "expiry_date", json);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        // Do nothing
    }

    @Override
    public void delete() {
        throw new RuntimeException("Not supported");
    }

    @Override
    public void purge() {
        deleteRow("tRA_RefPosDevice", "device_id");
    }

    @Override
    public void fromCursor(Cursor curs) {
        // The id column is read directly by index; the other columns go through CursorReader.
        entityId = curs.getLong(curs.getColumnIndex("device_id"));
        deviceUid = CursorReader.getString(curs, "device_uid");
        deviceNumber = CursorReader.getIntegerOrNull(curs, "device_number");
        companyUnitId = CursorReader.getLongOrNull(curs, "company_unit_id");
        expiryDate = CursorReader.getDate(curs, "expiry_date");
    }

    @Override
    protected void writeTo(ParamContainer params, boolean full, boolean all) {
        // With full set, the local id is written too. A JSONException from any put is only logged,
        // so params may be left partly filled.
        try {
            if (full) {
                params.putValue("device_id", entityId);
            }
            params.putValue("device_uid", deviceUid);
            params.putValue("device_number", deviceNumber);
            params.putValue("company_unit_id", companyUnitId);
            // The date goes in as text from formatSqlDate, not as a Date object.
            params.putValue("expiry_date", FormatUtil.formatSqlDate(expiryDate));
        } catch (JSONException e) {
            Log.debugWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
