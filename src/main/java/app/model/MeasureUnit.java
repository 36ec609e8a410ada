/*
 * Maps rows of the tRA_SetUM table, keyed by measure_id, to measure-unit records and moves them
 * between that table, JSON, Android Bundles and Cursors. The static finders build SQL against
 * tRA_SetUM and pass it to Entity's query helpers. Every conversion goes through the paired
 * readFields and writeFields, so a new column has to be added to both. Writes go through
 * save(SyncStatus): save() stores the row as READY and sync() stores it as SENT. JSON carries
 * neither the row id nor the sync state, while Cursor loads carry both.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureUnit extends SyncableEntity implements Entity2 {
	
	public String measureUid;
	public String code;
	public String measureRef;
	public String name;
	/**
	 * Written fully qualified because the enum has the same simple name as this class; equals
	 * compares it by reference, which holds for enum constants.
	 */
	public eu.ralsaren.pantheonra.enums.MeasureUnit unit;
	public Money quantity;
	
	
	// Queries
	
	public static MeasureUnit findById(long id) {
		return Entity.findById("tRA_SetUM","measure_id",MeasureUnit.class, id);
	}
	
	public static MeasureUnit findByMeasureRef(String measureRef) {
		final String sql = "SELECT * FROM tRA_SetUM where measure_ref = ?";
		String[] params = new String[]{measureRef};
		return Entity.queryFirst("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}

	public static Long findIdByUid(String uid) {
		return DbQuery.findLongByCode("tRA_SetUM", "measure_id",uid,'M');
	}

	public static String nextUid(Character supplier) {
		return DbQuery.nextCode("tRA_SetUM",supplier,'M');
	}
	
	/**
	 * Unfiltered and sorted by code, unlike findByUnit and search, which sort by name.
	 */
	public static ArrayList<MeasureUnit> findAll() {
		final String sql = "SELECT * FROM tRA_SetUM order by code";
		String[] params = null;
		return Entity.queryList("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}
	
	
	public static ArrayList<MeasureUnit> findBySyncStatus(SyncStatus status) {
		final String sql = "SELECT * FROM tRA_SetUM WHERE sync_status = ?";
		String[] params = new String[]{Format.sqlEnum(status)};
		return Entity.queryList("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}
	public static ArrayList<MeasureUnit> findByUnit(eu.ralsaren.pantheonra.enums.MeasureUnit unit) {
		final String sql = "SELECT * FROM tRA_SetUM where unit = ? order by name";
		String[] params = new String[]{Format.sqlEnum(unit)};
		return Entity.queryList("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}

	/**
	 * Builds one LIKE clause that covers name, measure_ref and code. When the term yields no
	 * clause, the query falls back to every row of the table.
	 */
	public static ArrayList<MeasureUnit> search(String term) {
		
		String where = DbQuery.buildLikeClause(term, 
				"name",
				"measure_ref",
				"code");
						
		String sql = TextUtils.isEmpty(where)?"SELECT * FROM tRA_SetUM":"SELECT * FROM tRA_SetUM WHERE "+where;
		
		String[] split = DbQuery.splitToLikePatterns(term);
		
		// ORDER BY is appended after the optional WHERE, so both branches come back sorted by
		// name.
		sql += " order by name";
		
		// the same patterns are bound once for each searched column
		String[] params = split!=null?Format.concatAll(split,split,split):split;
		return Entity.queryList("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}
	
	
	// Reading and writing fields
	
	private void readFields(ContainerUtil reader, boolean includeId, boolean includeSyncStatus) throws AppException {
		if(includeId) rowId = reader.getLong(rowId,"measure_id",false);
		measureUid = reader.getString(measureUid, "measure_uid", false);
		code = reader.getString(code, "code", true);
		measureRef = reader.getString(measureRef, "measure_ref", false);
		name = reader.getString(name, "name", false);
		unit = reader.getMeasureUnit(unit, "unit", false);
		quantity = reader.getBDecimal(quantity, "quantity", false);
		// Unlike the other columns, sync_status is read with null in place of the current field
		// value.
		if(includeSyncStatus) syncStatus = reader.getSyncStatus(null, "sync_status",false);	
	}

	private ContainerUtil writeFields(ContainerUtil writer, boolean includeId, boolean includeSyncStatus) throws JSONException {
		if(includeId) writer.put("measure_id", rowId);
		writer.put("measure_uid", measureUid);
		writer.put("code", code);
		writer.put("measure_ref", measureRef);
		writer.put("name", name);
		// Stored through Format.sqlEnum, the same form findByUnit binds in its WHERE, so stored
		// values and queried values agree.
		writer.put("unit", Format.sqlEnum(unit));
		writer.put("quantity", quantity);
		
		if(includeSyncStatus) writer.put("sync_status",syncStatus);
		return writer;
	}
	
	
	// Entity methods
	
	@Override
	public MeasureUnit get(String uid) {
		final String sql = "SELECT * FROM tRA_SetUM WHERE measure_uid = ?";
		String[] params = new String[]{uid};
		return Entity.queryFirst("tRA_SetUM","measure_id",MeasureUnit.class, sql, params);
	}
	
	/**
	 * Fills ContentValues without the row id. When a status is given, it swaps the camel-case
	 * syncStatus key for sync_status holding the enum's SQL form, then upserts by measure_id. A
	 * null status leaves whatever toContainer wrote.
	 */
	public void save(SyncStatus status) {
		ContentValues container = new ContentValues();
		toContainer(container,false);
		if(status!=null) {
			container.remove("syncStatus");
			container.put("sync_status", Format.sqlEnum(status));
		}
		upsertRow("tRA_SetUM","measure_id",container);
	}
	
	@Override
	public JSONObject toJson() throws AppException {
		ContainerUtil writer;
		try {
			// Both flags are false, so the JSON holds only the business columns and no measure_id
			// or sync_status.
			writer =  writeFields(new ContainerUtil(new JSONObject()),false, false);
			return writer.getJsonObject();
		} catch (JSONException e) {
			throw new AppException(R.string.error_json_creating,e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try{
			readFields(new ContainerUtil(json),false, false);
		} catch (AppException ex) {
			// Rewraps the reader's failure under the JSON-loading message and keeps the cause and
			// its text.
			throw new AppException(R.string.error_json_loading,ex,ex.getMessage());
		}
	}
	
	@Override
	public void sync() {
		save(SyncStatus.SENT);
		
	}

	@Override
	public void delete() {
		deleteRow("tRA_SetUM", "measure_id");
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The superclass check runs first, so rows that differ in inherited state are never equal,
		// even when all their own fields match.
		if (!super.equals(o)) return false;
		if (!(o instanceof MeasureUnit)) return false;
		MeasureUnit measureUnit = (MeasureUnit) o;
		
		if (code == null) {
	        if (measureUnit.code != null) return false;
	    } else if (!code.equals(measureUnit.code)) return false;

	    if (measureRef == null) {
	        if (measureUnit.measureRef != null) return false;
	    } else if (!measureRef.equals(measureUnit.measureRef)) return false;

	    if (measureUid == null) {
	        if (measureUnit.measureUid != null) return false;
	    } else if (!measureUid.equals(measureUnit.measureUid)) return false;

	    if (name == null) {
	        if (measureUnit.name != null) return false;
	    } else if (!name.equals(measureUnit.name)) return false;

	    if (quantity == null) {
	        if (measureUnit.quantity != null) return false;
	    } else if (!quantity.equals(measureUnit.quantity)) return false;
	    
	    if (unit != measureUnit.unit) return false;
	    
	    return true;
	}
	@Override
	public int hashCode() {
	    // Mixes the same six fields that equals compares, so objects that are equal also get equal
	    // hashes.
	    int result = super.hashCode();
	    result = 31 * result + (code == null ? 0 : code.hashCode());
	    result = 31 * result + (measureRef == null ? 0 : measureRef.hashCode());
	    result = 31 * result + (measureUid == null ? 0 : measureUid.hashCode());
	    result = 31 * result + (name == null ? 0 : name.hashCode());
	    result = 31 * result + (quantity == null ? 0 : quantity.hashCode());
	    result = 31 * result + (unit == null ? 0 : unit.hashCode());	    
	    return result;
	}
	
	@Override
	public void delete2() {
		deleteRecord("tRA_SetUM", "measure_id");
	}

	@Override
	public String toString() {
		// A null or whitespace-only name falls back to the localized empty string resource taken
		// from the application context.
		if(name != null && !name.trim().isEmpty()) return name;
		else return PantheonRAApplication.getContext().getString(R.string.empty);
	}
	
	
	// Methods to support SyncableEntity
	
	@Override
	protected void putToContainer(ContainerUtil writer, boolean includeId, boolean includeSyncStatus) {
		// Write errors are only logged, so the caller can get a partly filled container without
		// noticing.
		try {
			writeFields(writer, includeId, true); 
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity",e.getMessage(),e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean includeId) {
		try {
			readFields(new ContainerUtil(bundle), includeId, true);	
		} catch (AppException ex) {
			Log.debugWithThrowable("SyncableEntity",ex.getMessage(),ex);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		// A cursor row always brings the id and sync status. A read failure is logged rather than
		// thrown, which can leave the object partly loaded.
		ContainerUtil reader = new ContainerUtil(cursor);
		try {
			readFields(reader,true, true);
		} catch (AppException ex) {
			Log.debugWithThrowable("SyncableEntity",ex.getMessage(),ex);
		}
	}

	@Override
	public void save() {
		save(SyncStatus.READY);
	}
}
