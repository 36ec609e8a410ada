/*
 * Maps a row of tRA_SetUM, a named quantity with a UnitOfMeasure, code, reference and uid, to and
 * from cursors, bundles, ContentValues and cloud JSON. Static finders query by id, reference, sync
 * status or unit, and search builds a LIKE filter over name, measure_ref and code. Every format
 * passes through the private pair loadFields and saveFields over a ParamContainer, whose keys must
 * stay in step. markReady and markSent rewrite the whole row with a new sync status; JSON carries
 * neither the id nor sync_status.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.UnitOfMeasure;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Measure extends BaseEntity implements CloudEntity {

	/**
	 * Stored in the code column; findAll sorts on it and search matches it.
	 */
	public String code;
	/**
	 * Stored in measure_ref, the key used by findByRef and findIdByRef.
	 */
	public String ref;
	public String uid;
	
	public String name;
	public UnitOfMeasure unit;
	public Money quantity;

	///
	/// Find Static Methods
	///

	public static Measure findById(long id) {
		return EntityDao.findById("tRA_SetUM", "measure_id", Measure.class, id);
	}

	public static Measure findByRef(String ref) {
		// Returns the first row whose measure_ref equals ref.
		return EntityDao.queryFirst("tRA_SetUM", "measure_id", Measure.class, "SELECT * FROM tRA_SetUM where measure_ref = ?",
				new String[] {ref});
	}

	public static Long findIdByRef(String ref) {
		// Returns only the id, through DbQuery, without loading the entity.
		return DbQuery.findLongByCode("tRA_SetUM", "measure_id", ref, 'M');
	}

	public static ArrayList<Measure> findAll() {
		return EntityDao.queryList("tRA_SetUM", "measure_id", Measure.class, "SELECT * FROM tRA_SetUM order by code", null);
	}

	public static ArrayList<Measure> findBySyncStatus(SyncStatus status) {
		return EntityDao.queryList("tRA_SetUM", "measure_id", Measure.class, "SELECT * FROM tRA_SetUM WHERE sync_status = ?", new String[]{FormatUtil.toCodeString(status)});
	}

	public static ArrayList<Measure> findByUnit(UnitOfMeasure unitIn) {
		// Compares unit with the code string of unitIn, the same form saveFields stores.
		return EntityDao.queryList("tRA_SetUM", "measure_id", Measure.class,
				"SELECT * FROM tRA_SetUM where unit = ? order by name",
				new String[]{FormatUtil.toCodeString(unitIn)});
	}

	public static ArrayList<Measure> search(final String criteria) {
		// Starts unfiltered; when buildLikeClause returns an empty clause no WHERE is added and
		// every row comes back sorted by name.
		String selectList = "SELECT * FROM tRA_SetUM";
		String sqlClause = DbQuery.buildLikeClause(criteria, "name", "measure_ref", "code");
		if (!TextUtils.isEmpty(sqlClause)) {
			selectList += " WHERE " + sqlClause;
		}
		String[] whereArgs = DbQuery.splitToLikePatterns(criteria);
		// ORDER BY must follow the optional WHERE, so it is appended only after the filter is
		// settled.
		selectList += " order by name";
		// A null pattern array is passed on as no bind arguments.
		if (whereArgs != null) {
			// one set of patterns for each of the three searched columns
			whereArgs = FormatUtil.concatArrays(whereArgs, whereArgs, whereArgs);
		}
		return EntityDao.queryList("tRA_SetUM", "measure_id", Measure.class, selectList, whereArgs);
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public Measure findByUid(String uid) {
		return EntityDao.queryFirst("tRA_SetUM", "measure_id", Measure.class, "SELECT * FROM tRA_SetUM WHERE measure_uid = ?", new String[]{uid});
	}

	public void updateSyncStatus(SyncStatus status) {
		// Rebuilds every column from the current fields and replaces the status with the new code;
		// a null status keeps whatever putToValues produced.
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (status != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toCodeString(status));
		}
		saveRow("tRA_SetUM", "measure_id", values);
	}

	///
	/// BaseEntity abstract methods
	///

	@Override
	protected void writeToValues(ParamContainer pc, boolean addId, boolean bySync) {
		try {
			// sync_status is always included, regardless of bySync; a JSONException is logged and
			// the values stay partly filled.
			saveFields(pc, addId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void removeFromDatabase() {
		deleteRow("tRA_SetUM", "measure_id");
	}

	@Override
	public void readFromBundle(Bundle savedInstance, boolean bySync) {
		try {
			// bySync is passed as addId, so the id is read only when it is true, while sync_status
			// is always read; load failures are logged.
			loadFields(new ParamContainer(savedInstance), bySync, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
		try {
			loadFields(pc, true, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	///
	/// Cloud queries methods
	///

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			ParamContainer pc = new ParamContainer(new JSONObject());
			// Cloud JSON omits measure_id and sync_status.
			saveFields(pc, false, false);
			return pc.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Reads neither id nor sync_status, so both keep their local values; failures are
			// rethrown with the cause's message.
			loadFields(new ParamContainer(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_SetUM", "measure_id");
	}


	///
	/// Overridden Object Methods
	///

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Checks the base fields before the type, then code, ref, uid, name and quantity, each
		// with null equal only to null; unit is compared by reference.
		if (!super.equals(o))
			return false;
		if (!(o instanceof Measure))
			return false;
		Measure other = (Measure) o;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (ref == null) {
			if (other.ref != null)
				return false;
		} else if (!ref.equals(other.ref))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (quantity == null) {
			if (other.quantity != null)
				return false;
		} else if (!quantity.equals(other.quantity))
			return false;
		if (unit != other.unit)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the same six fields as equals into the base hash; with all of them null the result
		// is super.hashCode() multiplied by 31 six times.
		int result = super.hashCode();
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((ref == null) ? 0 : ref.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}

	@Override
	public String toString() {
		String productName = null;
		// A null, blank or whitespace-only name falls back to the localized label_new_measure
		// string.
		if (this.name != null && !this.name.trim().isEmpty()) {
			productName = this.name;
		} else {
			productName = PantheonRAApplication.getContext().getString(R.string.label_new_measure);
		}
		return productName;
	}

	///
	/// Private Methods
	///

	private void loadFields(ParamContainer pc, boolean addId, boolean bySync) throws AppException {
		if (addId) {
			// Only cursor reads, and bundle reads with bySync set, take the id.
			this.entityId = pc.getLong(this.entityId, "measure_id", false);
		}
		this.uid = pc.getString(this.uid, "measure_uid", false);
		this.code = pc.getString(this.code, "code", true);
		this.ref = pc.getString(this.ref, "measure_ref", false);
		this.name = pc.getString(this.name, "name", false);
		// unit is read through getUnitOfMeasure, the counterpart of the code string saveFields
		// writes.
		this.unit = pc.getUnitOfMeasure(this.unit, "unit", false);
		this.quantity = pc.getDecimal(this.quantity, "quantity", false);
		if (bySync) {
			// The status is decoded with getDocumentState rather than read as a raw string.
			this.syncStatus = pc.getDocumentState(null, "sync_status", false);
		}
	}

	private ParamContainer saveFields(ParamContainer pc, boolean addId, boolean bySync) throws JSONException {
		if (addId) {
			pc.putValue("measure_id", entityId);
		}

		pc.putValue("measure_uid", this.uid);
		pc.putValue("code", this.code);
		pc.putValue("measure_ref", this.ref);
		pc.putValue("name", this.name);
		// unit is stored as its code string, the form findByUnit queries on.
		pc.putValue("unit", FormatUtil.toCodeString(this.unit));
		pc.putValue("quantity", this.quantity);
		if (bySync) {
			pc.putValue("sync_status", this.syncStatus);
		}

		return pc;
	}
}
