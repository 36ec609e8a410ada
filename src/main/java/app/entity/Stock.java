/*
 * Maps one row of tRA_Stock, the quantity of a product held in a warehouse, to and from cursors,
 * bundles, ContentValues and cloud JSON. Lookups go by row id, by the warehouse and product pair,
 * by uid or by sync status. As in the other entities, loadFields and saveFields over a
 * ParamContainer are the single place where fields meet column keys, and markReady and markSent
 * rewrite the full row with a new sync status.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Stock extends BaseEntity implements CloudEntity {

	/**
	 * Warehouse key; when it is null, findByWarehouseAndProduct returns null without querying.
	 */
	public Long warehouseId;
	public Long productId;
	public Money quantity;
	public String uid;

	///
	/// Find Static Methods
	///

	public static Stock findById(long entityId) {
		return EntityDao.findById("tRA_Stock", "warehouse_item_id", Stock.class, entityId);
	}

	/**
	 * productId is a primitive and cannot be null, unlike warehouseId.
	 */
	public static Stock findByWarehouseAndProduct(Long warehouseId, long productId) {
		if (warehouseId == null) {
			return null;
		}
		// Both ids are bound as decimal strings, and only the first matching row is returned.
		return EntityDao.queryFirst("tRA_Stock", "warehouse_item_id", Stock.class,
				"SELECT * FROM tRA_Stock WHERE warehouse_id = ? AND product_id = ?",
				new String[] { Long.toString(warehouseId), Long.toString(productId) });
	}

	public static ArrayList<Stock> findBySyncStatus(SyncStatus status) {
		return EntityDao.queryList("tRA_Stock", "warehouse_item_id", Stock.class,
				"SELECT * FROM tRA_Stock WHERE sync_status = ?",
				new String[]{FormatUtil.toCodeString(status)});
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public Stock findByUid(String uid) {
		return EntityDao.queryFirst("tRA_Stock", "warehouse_item_id", Stock.class,
				"SELECT * FROM tRA_Stock WHERE warehouse_item_uid = ?", new String[]{uid});
	}

	public void updateSyncStatus(SyncStatus status) {
		// Saves every current field and overrides the status with the new code; with null, the row
		// is saved as it is.
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (status != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toCodeString(status));
		}
		saveRow("tRA_Stock", "warehouse_item_id", values);
	}

	///
	/// BaseEntity abstract methods
	///

	@Override
	protected void writeToValues(ParamContainer pc, boolean addId, boolean bySync) {
		try {
			// sync_status is always written, whatever bySync holds; a JSONException is only
			// logged.
			saveFields(pc, addId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void removeFromDatabase() {
		deleteRow("tRA_Stock", "warehouse_item_id");
	}

	@Override
	public void readFromBundle(Bundle savedInstance, boolean bySync) {
		try {
			// bySync is forwarded as addId, so it decides whether the id is read, while
			// sync_status is always read.
			loadFields(new ParamContainer(savedInstance), bySync, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
		try {
			// Cursor rows supply both the id and sync_status.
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
			// Cloud JSON leaves out the id and sync_status.
			saveFields(pc, false, false);
			return pc.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Loads without id or sync_status, keeping the local ones; failures are rethrown with
			// the cause's message.
			loadFields(new ParamContainer(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_Stock", "warehouse_item_id");
	}

	///
	/// Overridden Object Methods
	///

	@Override
	public String toString() {
		// Joins productId and quantity with a colon; a null field prints as null.
		return productId + ":" + quantity;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Base fields first, then productId, quantity, warehouseId and uid, each with null equal
		// only to null.
		if (!super.equals(o))
			return false;
		if (!(o instanceof Stock))
			return false;
		Stock other = (Stock) o;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		if (quantity == null) {
			if (other.quantity != null)
				return false;
		} else if (!quantity.equals(other.quantity))
			return false;
		if (warehouseId == null) {
			if (other.warehouseId != null)
				return false;
		} else if (!warehouseId.equals(other.warehouseId))
			return false;
		if (this.uid == null) {
			if (other.uid != null)
				return false;
		} else if (!this.uid.equals(other.uid)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// With all four fields null the result is super.hashCode() multiplied by 31 four times.
		int result = super.hashCode();
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		result = prime * result + ((warehouseId == null) ? 0 : warehouseId.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	///
	/// Private Methods
	///

	private void loadFields(ParamContainer pc, boolean addId, boolean bySync) throws AppException {
		if (addId) {
			// The id is taken only when addId is set, as for cursor reads.
			this.entityId = pc.getLong(entityId, "warehouse_item_id", false);
		}

		this.uid = pc.getString(this.uid, "warehouse_item_uid", false);
		this.warehouseId = pc.getLong(warehouseId, "warehouse_id", false);
		this.productId = pc.getLong(productId, "product_id", false);
		this.quantity = pc.getDecimal(quantity, "quantity", false);
		if (bySync) {
			// The status is decoded with getDocumentState.
			this.syncStatus = pc.getDocumentState(null, "sync_status", false);
		}
	}

	private ParamContainer saveFields(ParamContainer pc, boolean addId, boolean bySync) throws JSONException {
		if (addId) {
			// Keys must match loadFields for values to round-trip through a ParamContainer.
			pc.putValue("warehouse_item_id", entityId);
		}

		pc.putValue("warehouse_item_uid", this.uid);
		pc.putValue("warehouse_id", this.warehouseId);
		pc.putValue("product_id", this.productId);
		pc.putValue("quantity", this.quantity);
		if (bySync) {
			pc.putValue("sync_status", this.syncStatus);
		}

		return pc;
	}

}
