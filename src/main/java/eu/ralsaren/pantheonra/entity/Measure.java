/*
 * Stores one measure row of table tRA_SetUM: a named unit with a quantity, codes and a uid.
 * loadData and saveData map fields for cursors, Bundles and JSON. The id and sync_status are
 * carried only on the local paths, not in JSON. save() writes READY for local edits and SENT for
 * JSON imports. Static queries list measures by code, unit, sync status or a text search. Code
 * generation and lookup are delegated to DbQuery with the type character 'M'.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.MeasureUnit;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Measure extends SyncableEntity implements IJsonifiable {
	
	public static final String ID = "measure_id";
	public static final String TABLE = "tRA_SetUM";
	
	public String measure_uid;
	public String code;
	public String measure_ref;
	public String name;
	public MeasureUnit unit;
	public BDecimal quantity;
	
	/**
	 * Loads by primary key through the shared base lookup.
	 */
	public static Measure get(long id){
		return (Measure)_get(TABLE, ID, Measure.class, id);
	}
	
	@Override
	public Measure get(String uid){
		String sql = "SELECT * FROM " + TABLE + " WHERE measure_uid = ?";
		String[] arg = new String[] { uid }; 
		return (Measure)_queryFirst(TABLE, ID, Measure.class, sql, arg); 
	}
	
	/*************************************************************************************************/
	
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
		// Each field is read from the container with the id and sync_status only on request. A
		// PantheonError stops the loop part way, leaving earlier fields already replaced.
		if (id) { this.id = cu.getLong(this.id, ID, false); }
		this.measure_uid = cu.getString(this.measure_uid, "measure_uid", false);
		this.code = cu.getString(this.code, "code", true);
		this.measure_ref = cu.getString(this.measure_ref, "measure_ref", false);
		this.name = cu.getString(this.name, "name", false);
		this.unit = cu.getMeasureUnit(this.unit, "unit", false);
		this.quantity = cu.getBDecimal(this.quantity, "quantity", false);
		if (sync) {
			// Unlike Journal, the status is read through the container's typed getter.
			this.sync_status = cu.getSyncStatus(null, "sync_status", false);
		}
	}
	
	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
		if (id) { cu.put(ID, this.id); }
		cu.put("measure_uid", this.measure_uid);
		cu.put("code", this.code);
		cu.put("measure_ref", this.measure_ref);
		cu.put("name", this.name);
		// The unit is stored in its Format.sqlEnum form, the same form queryByUnit compares
		// against.
		cu.put("unit", Format.sqlEnum(this.unit));
		cu.put("quantity", this.quantity);
		if (sync) {
			cu.put("sync_status", this.sync_status);
		}
		return cu;
	}
	
	@Override
	public void loadFromCursor(Cursor c) {
		ContainerUtil cu = new ContainerUtil(c);
		try {
			loadData(cu, true, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable("SyncableEntity", pe.getMessage(), pe);
		}
	}
	
	@Override
	protected void putToContainer(final ContainerUtil values, boolean id, boolean sync) {
		try {
			// sync_status is always written here; only the id follows the caller's flag.
			saveData(values, id, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromBundle(Bundle values, boolean id) {
		try {
			ContainerUtil cu = new ContainerUtil(values);
			loadData(cu, id, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable("SyncableEntity", pe.getMessage(), pe);
		}
	}
	
	// *********************************************************************
	
	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			// JSON carries neither id nor sync_status, so both local values are kept.
			loadData(cu, false, false);
		} catch (PantheonError pe) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// The JSON form omits id and sync_status, mirroring loadFromJson.
			cu = saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}
	
	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}
	
	/*************************************************************************************************/
	
	@Override
	public void save() {
		// Local saves mark the row READY; saveJson marks imported rows SENT.
		save(SyncStatus.READY);
	}
	
	/**
	 * Fills values through the base putContentValues, then a non-null status overwrites
	 * sync_status; null keeps what putContentValues wrote.
	 */
	public void save(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putContentValues(values, false);
		if (syncStatus != null) {
			// Force save of status
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		_save(TABLE, ID, values);
	}
	
	@Override
	public void saveJson() {
		// Rows received as JSON are stored SENT, so a query for READY rows does not return them.
		save(SyncStatus.SENT);
	}
	
	/*************************************************************************************************/
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}
	
	/*************************************************************************************************/
	
	public static ArrayList<Measure> query(){
		String sql = "SELECT * FROM " + TABLE + " order by code";
		return _queryAll(TABLE, ID, Measure.class, sql, null);
	}
	
	public static ArrayList<Measure> queryBySyncStatus(SyncStatus sync_status) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[] { Format.sqlEnum(sync_status) }; 
		return _queryAll(TABLE, ID, Measure.class, sql, arg); 
	}
	
	public static ArrayList<Measure> queryByUnit(MeasureUnit unit) {
		// The unit is encoded with Format.sqlEnum to match how saveData stores it; results are
		// sorted by name.
		String sql = "SELECT * FROM " + TABLE + " where unit = ? order by name";
		return _queryAll(TABLE, ID, Measure.class, sql, new String[] { Format.sqlEnum(unit) });
	}
	
	public static Measure getByMeasureRef(String measureRef) {
		String sql = "SELECT * FROM " + TABLE + " where measure_ref = ?";
		// First row whose measure_ref matches the bound argument.
		return (Measure)_queryFirst(TABLE, ID, Measure.class, sql, new String[] { measureRef });
	}
	
	public static ArrayList<Measure> querySearch(final String q){
		// Searches the name, measure_ref and code columns. A WHERE clause is added only when the
		// search part is non-empty.
		String sql = "SELECT * FROM " + TABLE;
		String wherePart = DbQuery.getSearchPart(q, "name", "measure_ref", "code");
		if (!TextUtils.isEmpty(wherePart)) {
			sql += " WHERE " + wherePart;
		}
		String[] arg = DbQuery.getArguments(q);
		sql += " order by name";
		
		if (arg != null) {
			// Three copies of the arguments are passed, one for each searched column, so every
			// placeholder in the search part gets a value.
			arg = Format.concatAll(arg, arg, arg);
		}
		return _queryAll(TABLE, ID, Measure.class, sql, arg);
	}
	
	public static String getNextCode(Character limitState) {
		// Delegates to DbQuery for this table with the type character 'M'.
		return DbQuery.getNextCode(TABLE, limitState, 'M');
	}

	public static Long getIdFromCode(String code) {
		return DbQuery.getIdFromCode(TABLE, ID, code, 'M');
	}
	
	/*************************************************************************************************/
	
	@Override
	public String toString() {
		// A null, empty or whitespace-only name shows the new-measure label instead.
		if (name == null || name.trim().isEmpty()) {
			return PantheonRAApplication.getContext().getString(R.string.label_new_measure);
		} else {
			return name;
		}
	}

	@Override
	public int hashCode() {
		// Combines the base hash with the same six fields equals compares, using 0 for null, so
		// equal objects hash alike.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((measure_ref == null) ? 0 : measure_ref.hashCode());
		result = prime * result + ((measure_uid == null) ? 0 : measure_uid.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Uses instanceof rather than an exact class match, so a subclass instance can compare
		// equal.
		if (!(obj instanceof Measure)) {
			return false;
		}
		Measure other = (Measure) obj;
		if (code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!code.equals(other.code)) {
			return false;
		}
		if (measure_ref == null) {
			if (other.measure_ref != null) {
				return false;
			}
		} else if (!measure_ref.equals(other.measure_ref)) {
			return false;
		}
		if (measure_uid == null) {
			if (other.measure_uid != null) {
				return false;
			}
		} else if (!measure_uid.equals(other.measure_uid)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (quantity == null) {
			if (other.quantity != null) {
				return false;
			}
		} else if (!quantity.equals(other.quantity)) {
			return false;
		}
		// Enum constants are singletons, so identity comparison is exact.
		if (unit != other.unit) {
			return false;
		}
		return true;
	}
	
}
