/*
 * PosDevice maps a row of tRA_RefPosDevice and extends plain Entity, so it has no sync_status
 * column or state. Rows are read through loadFromCursor and written through putToContainer, which
 * save() uses. loadFromJson fills the fields from JSON, but saveJson writes nothing, so save()
 * must be called to store a device.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosDevice extends Entity implements IJsonifiable {

	public static final String TABLE = "tRA_RefPosDevice";

	public static final String ID = "device_id";

	/**
	 * Boxed types let a missing column or JSON value stay null instead of becoming zero.
	 */
	public String device_uid;
	public Integer device_number;
	public Long company_unit_id;
	public Date expiry_date;

	public static PosDevice get(long id) {
		return _get(TABLE, ID, PosDevice.class, id);
	}

	@Override
	public PosDevice get(String uid) {
		String sql = "SELECT * FROM tRA_RefPosDevice WHERE device_uid = ?";
		String[] arg = new String[] { uid };
		return _queryFirst(TABLE, ID, PosDevice.class, sql, arg);
	}

	@Override
	public void loadFromCursor(Cursor c) {
		// The primary key is read by raw column index; the other columns go through DbUtil helpers
		// that return boxed values.
		id = c.getLong(c.getColumnIndex(ID));
		device_uid = DbUtil.getString(c, "device_uid");
		device_number = DbUtil.getInteger(c, "device_number");
		company_unit_id = DbUtil.getLong(c, "company_unit_id");
		expiry_date = DbUtil.getDate(c, "expiry_date");
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
		try {
			if (includeId) {
				values.put(ID, id);
			}
			values.put("device_uid", device_uid);
			values.put("device_number", device_number);
			values.put("company_unit_id", company_unit_id);
			// The date is formatted with Format.sqlDate, the counterpart of DbUtil.getDate in
			// loadFromCursor.
			values.put("expiry_date", Format.sqlDate(expiry_date));
		} catch (JSONException e) {
			// Errors are logged under the generic "Entity" tag and the remaining puts are skipped.
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			device_uid = JsonLoader.getItem(device_uid, "device_uid", json, false);
			device_number = JsonLoader.getItem(device_number, "device_number", json, false);
			company_unit_id = JsonLoader.getItem(company_unit_id, "company_unit_id", json, false);
			// The date uses a JsonLoader.getItem overload without the boolean argument that the
			// other fields pass.
			expiry_date = JsonLoader.getItem(expiry_date, "expiry_date", json);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() throws PantheonError {
		return null;
	}

	/**
	 * Calling this always throws, so callers must not pass a PosDevice to code that marks records
	 * as sent.
	 */
	@Override
	public void markSent() {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void save() {
		// The row is stored without any sync status, unlike SyncableEntity subclasses.
		ContentValues values = new ContentValues();
		putContentValues(values, false);
		_save(TABLE, ID, values);
	}
	
	@Override
	public void saveJson() {
		// do nothing
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	public static ArrayList<PosDevice> query() {
		// Returns every device in whatever order the database gives back.
		String sql = "SELECT * FROM " + TABLE;
		return _queryAll(TABLE, ID, PosDevice.class, sql, null);
	}

}
