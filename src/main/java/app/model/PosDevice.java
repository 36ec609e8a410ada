/*
 * Stores the point-of-sale device record in tRA_RefPosDevice, filled from JSON or a cursor and
 * saved through upsertRow. Data only flows in: toJson returns null, sync does nothing and delete2
 * throws, while delete removes the row.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.R;
import db.CursorValues;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosDevice extends Entity  implements Entity2 {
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
			deviceUid = JsonHelper.optString(deviceUid, "device_uid", json, false);
			deviceNumber = JsonHelper.optInt(deviceNumber, "device_number", json, false);
			companyUnitId = JsonHelper.optLong(companyUnitId, "company_unit_id", json, false);
			// Unlike the other readers, optDate takes no trailing flag; it still receives the
			// current value.
			expiryDate = JsonHelper.optDate(expiryDate, "expiry_date", json);
		}
		catch (AppException e) {
			throw new AppException(R.string.error_json_load_arg, e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Left empty, so a sync call stores nothing.
	 */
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
	public void delete2() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void delete() {
		deleteRow("tRA_RefPosDevice", "device_id");
	}

	@Override
	protected void putToContainer(ContainerUtil editor, boolean readId, boolean readSyncStatus) {
		try {
			if (readId)
				editor.put("device_id", rowId);
			editor.put("device_uid", deviceUid);
			editor.put("device_number", deviceNumber);
			editor.put("company_unit_id", companyUnitId);
			// The date is stored through Format.sqlDate and read back with CursorValues.readDate.
			editor.put("expiry_date", Format.sqlDate(expiryDate));
		}
		catch (JSONException e) {
			Log.debugWithThrowable("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex("device_id"));
		deviceUid = CursorValues.readString(cursor, "device_uid");
		// The OrNull readers let a column without a value stay null in these Integer and Long
		// fields.
		deviceNumber = CursorValues.readIntOrNull(cursor, "device_number");
		companyUnitId = CursorValues.readLongOrNull(cursor, "company_unit_id");
		expiryDate = CursorValues.readDate(cursor, "expiry_date");
	}

}
