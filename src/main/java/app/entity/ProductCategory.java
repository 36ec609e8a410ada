/*
 * Represents a product category row in tRA_SetItemCateg that is exchanged with the cloud as JSON.
 * Most static finders restrict rows through a coalesce on is_visible, and the placeholder values
 * come from FormatUtil.randomStrings. The private mappers fillFields and toValues use the same
 * keys for cursor, bundle and JSON input and output. A local save marks the row READY and a cloud
 * save marks it SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory extends SyncableEntity implements CloudEntity
{
	public String uid;
	public String code;
	public String name;
	/**
	 * Starts as true for new objects; fillFields passes the current value into getBoolean.
	 */
	public boolean visible = true;

	public static ProductCategory findById(long id)
	{
		return findById(TABLE_NAME, FIELD_ID, ProductCategory.class, id);
	}

	public static ProductCategory findByName(String name)
	{
		// The two generated strings fill the coalesce pair and name fills the third placeholder,
		// so concatArrays must keep that order.
		return (ProductCategory) queryFirst(TABLE_NAME, 
				FIELD_ID, 
				ProductCategory.class, 
				"SELECT * FROM "+ TABLE_NAME +" WHERE coalesce("+ FIELD_VISIBLE +", ?) = ? AND "+ FIELD_NAME +" = ?", 
				FormatUtil.concatArrays(FormatUtil.randomStrings(2), new String[][] { { name } }));
	}


	public static Long findIdByCode(String code) {
		return DbQuery.findLongByCode(TABLE_NAME, FIELD_ID, code, 'C');
	}
	

	public static ArrayList<ProductCategory> findVisible() {
		// Two placeholders for the coalesce pair; results are ordered by code.
		return queryList(TABLE_NAME, FIELD_ID, ProductCategory.class, 
				"SELECT * FROM "+ TABLE_NAME +" WHERE coalesce("+ FIELD_VISIBLE +", ?) = ? ORDER BY "+ FIELD_CODE, FormatUtil.randomStrings(2));
	}

	public static ArrayList<ProductCategory> findByStatus(SyncStatus syncStatus) {
		return queryList(TABLE_NAME, FIELD_ID, ProductCategory.class, "SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_SYNC_STATUS +" = ?", 
				new String[] { FormatUtil.documentStateToString(syncStatus) });
	}


	/**
	 * Read just the visible categories that have items which are not composite,
	 * sorted by code.
	 * @return list of category with which there are any items
	 */
	public static ArrayList<ProductCategory> findWithItems()
	{
		// The three generated strings fill the is_composite placeholder and then the coalesce
		// pair, in that order. The subquery takes category ids from tRA_SetItem rows, so
		// categories with no matching rows are left out.
		return queryList(TABLE_NAME, FIELD_ID, ProductCategory.class, 
				"SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_ID +" IN " + 
				" (SELECT DISTINCT "+ FIELD_ID +" FROM tRA_SetItem WHERE is_composite <> ?) "+ 
				" AND coalesce("+ FIELD_VISIBLE +", ?) = ? " +
				" ORDER BY "+ FIELD_CODE,
						FormatUtil.randomStrings(3));
	}

	public static ArrayList<ProductCategory> findWithSaleItems()
	{
		// Same shape as findWithItems, but it filters tRA_SetItem on is_for_sale; three strings
		// fill three placeholders.
		return queryList(TABLE_NAME, FIELD_ID, ProductCategory.class, 
				"SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_ID +" IN " + 
						" (SELECT DISTINCT "+ FIELD_ID +" FROM tRA_SetItem WHERE is_for_sale = ?) "+ 
						" AND coalesce("+ FIELD_VISIBLE +", ?) = ? " +
						" ORDER BY "+ FIELD_CODE,
								FormatUtil.randomStrings(3));
	}

	/**
	 * With an empty query, queryWhere is empty and only the visibility clause is used. The pattern
	 * array is appended twice after the two visibility arguments, once for each of the two columns
	 * given to buildLikeClause. If splitToLikePatterns returns null, nothing is appended.
	 */
	public static ArrayList<ProductCategory> search(String query) {
		String[] args = FormatUtil.randomStrings(2);
		String queryFilter = null;

		String queryWhere = DbQuery.buildLikeClause(query, FIELD_NAME, FIELD_CODE);
		String[] likeQuery = DbQuery.splitToLikePatterns(query);

		if (!TextUtils.isEmpty(queryWhere)) {
			queryFilter = "SELECT * FROM "+ TABLE_NAME +" WHERE coalesce("+ FIELD_VISIBLE +", ?) = ? AND "+ queryWhere;			
		} else {
			queryFilter = "SELECT * FROM "+ TABLE_NAME +" WHERE coalesce("+ FIELD_VISIBLE +", ?) = ?";
		}

		String orderBy = " ORDER BY "+ FIELD_CODE;

		if (likeQuery != null) {
			args = FormatUtil.concatArrays(args, likeQuery, likeQuery);
		}

		return queryList(TABLE_NAME, FIELD_ID, ProductCategory.class, queryFilter + orderBy, args);
	}

	/**
	 * Shared by cursor, bundle and JSON loading. With hasId false, entityId is left untouched;
	 * with hasSyncStatus false, syncStatus keeps its current value.
	 */
	private void fillFields(ParamContainer params, boolean hasId, boolean hasSyncStatus) throws AppException {
		if (hasId) {
			entityId = params.getLong(entityId, FIELD_ID, false);
		}
		uid = params.getString(uid, FIELD_UID, false);
		code = params.getString(code, FIELD_CODE, true);
		name = params.getString(name, FIELD_NAME, false);
		visible = params.getBoolean(visible, FIELD_VISIBLE);

		if (hasSyncStatus) {
			syncStatus = SyncStatus.fromCode(params.getString(null, FIELD_SYNC_STATUS, false));
		}
	}

	/**
	 * Writes the same keys that fillFields reads.
	 */
	private ParamContainer toValues(ParamContainer params, boolean hasId, boolean hasSyncStatus) throws JSONException {
		if (hasId) {
			params.putValue(FIELD_ID, entityId);
		}

		params.putValue(FIELD_UID, uid);
		params.putValue(FIELD_CODE, code);
		params.putValue(FIELD_NAME, name);
		params.putValue(FIELD_VISIBLE, visible);

		if (hasSyncStatus) {
			params.putValue(FIELD_SYNC_STATUS, syncStatus);
		}

		return params;
	}

	@Override
	public ProductCategory findByUid(String uid) {
		// CloudEntity needs this as an instance method, but it uses no state of this object.
		return (ProductCategory) queryFirst(TABLE_NAME, FIELD_ID, ProductCategory.class, "SELECT * FROM "+
				TABLE_NAME +" WHERE "+ FIELD_UID +" = ?", new String[] { uid });
	}

	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json = null;

		try {
			json = toValues(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}

		return json;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		// Wraps any read failure in a load error that carries the inner message.
		try {
			fillFields(new ParamContainer(json), false, false);			
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public void saveFromCloud() {
		// Stores the row as SENT.
		saveWithStatus(SyncStatus.SENT);
	}

	@Override
	public void save() {
		// Always stores READY, even for a row that was SENT. Unlike Inventory, there is no WORK
		// stage.
		saveWithStatus(SyncStatus.READY);
	}

	/**
	 * A non-null status replaces the sync status value written by putToValues; with null, the
	 * status already in the values is saved.
	 */
	public void saveWithStatus(SyncStatus status) {
		ContentValues cv = new ContentValues();

		putToValues(cv, false);
		if (status != null) {
			cv.remove("syncStatus");
			cv.put(FIELD_SYNC_STATUS, FormatUtil.documentStateToString(status));
		}

		saveRow(TABLE_NAME, FIELD_ID, cv);
	}

	@Override
	public void deleteFromCloud() {
		// Uses softDeleteRow, while delete removes the row with deleteRow.
		softDeleteRow(TABLE_NAME, FIELD_ID);
	}

	@Override
	public void delete() {
		deleteRow(TABLE_NAME, FIELD_ID);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (ProductCategory.class != obj.getClass()) {
			return false;
		}

		if (!super.equals(obj)) {
			return false;
		}

		ProductCategory other = (ProductCategory) obj;

		if (visible != other.visible) {
			return false;
		}
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		if (code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!code.equals(other.code)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode(); 

		result = 31 * result + (uid == null ? 0 : uid.hashCode());
		result = 31 * result + (code == null ? 0 : code.hashCode());
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (visible ? 1 : 0);

		return result;
	}

	@Override
	public String toString() {
		if ((name == null) || (name.trim().isEmpty())) {
			return PantheonRAApplication.getContext().getString(R.string.label_new_product_category);
		}

		return name;
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean hasId) {
		try {
			fillFields(new ParamContainer(bundle), hasId, true);
		} catch(AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}	
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ParamContainer params = new ParamContainer(cursor);

		try {
			fillFields(params, true, true);			
		} catch(AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}


	@Override
	protected void putToContainer(ParamContainer params, boolean hasId, boolean hasSyncStatus) {

		try {
			toValues(params, hasId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}


	/** Table name */
	private static final String TABLE_NAME = "tRA_SetItemCateg";
	
	/**
	 * Column names used by every query and by both mappers.
	 */
	private static final String FIELD_ID = "product_category_id";
	private static final String FIELD_UID = "product_category_uid";
	private static final String FIELD_CODE = "code";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_VISIBLE = "is_visible";
	private static final String FIELD_SYNC_STATUS = "sync_status";
}
