package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import app.api.JsonLoader;
import error.AppException;
import app.util.StringUtils;
import app.util.ValueAccessor;
import db.CursorValues;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosDevice extends Entity  implements Transferable{
	public String deviceUid;
	public Integer deviceNumber;
	public Long companyUnitId;
	public Date expiryDate;

	/*
	 * Database access
	 */
	public static PosDevice findById(long id) {
		return Entity.findById("tRA_RefPosDevice", "device_id", PosDevice.class, id);
	}

	/*
	 * Transferable
	 */
	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			deviceUid = JsonLoader.optString(deviceUid, "device_uid", json, false);
			deviceNumber = JsonLoader.optInt(deviceNumber, "device_number", json, false);
			companyUnitId = JsonLoader.optLong(companyUnitId, "company_unit_id", json, false);
			expiryDate = JsonLoader.optDate(expiryDate, "expiry_date", json);
		}
		catch (AppException e) {
			throw new AppException(2131820880, e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void sync() {
	}

	/*
	 * Persistable
	 */
	@Override
	public PosDevice get(String code) {
		String sql = "SELECT * FROM tRA_RefPosDevice WHERE device_uid = ?";
		return Entity.queryFirst("tRA_RefPosDevice", "device_id", PosDevice.class, sql,
				new String[] { code });
	}

	@Override
	public void save() {
		ContentValues container = new ContentValues();
		this.toContainer(container, false);
		upsertRow("tRA_RefPosDevice", "device_id", container);
	}

	@Override
	public void delete() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void remove() {
		deleteRow("tRA_RefPosDevice", "device_id");
	}

	@Override
	protected void writeValues(ValueAccessor editor, boolean readId, boolean readSyncStatus) {
		try {
			if (readId)
				editor.put("device_id", vId);
			editor.put("device_uid", deviceUid);
			editor.put("device_number", deviceNumber);
			editor.put("company_unit_id", companyUnitId);
			editor.put("expiry_date", StringUtils.formatDate(expiryDate));
		}
		catch (JSONException e) {
			Log.d("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void readCursor(Cursor cursor) {
		vId = cursor.getLong(cursor.getColumnIndex("device_id"));
		deviceUid = CursorValues.readString(cursor, "device_uid");
		deviceNumber = CursorValues.readIntOrNull(cursor, "device_number");
		companyUnitId = CursorValues.readLongOrNull(cursor, "company_unit_id");
		expiryDate = CursorValues.readDate(cursor, "expiry_date");
	}

}
