/*
 * Represents one stock row of the tRA_Stock table, linking a warehouse id and a product id to a
 * quantity, and moves it between a database Cursor, an Android Bundle, JSON and ContentValues.
 * Every read goes through loadData and every write through saveData, where two flags decide
 * whether the row id and the sync status travel along. Saving stamps a sync status: save() marks
 * the row READY and saveJson marks it SENT, and queryBySyncStatus selects rows by that stamp.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseItem extends SyncableEntity implements IJsonifiable {

	public static final String TABLE = "tRA_Stock";
	public static final String ID = "warehouse_item_id";
	public static final String UID = "warehouse_item_uid";

	public String warehouse_item_uid;
	public Long warehouse_id;
	public Long product_id;
	public BDecimal quantity;

	

	/**
	 * Looks the row up by its numeric primary key in the warehouse_item_id column.
	 */
	public static WarehouseItem get(long id) {
		return _get(TABLE, ID, WarehouseItem.class, id);
	}



	@Override
	public WarehouseItem get(String uid) {
		// Returns the first row whose uid matches; the uid is bound as a parameter, not spliced
		// into the SQL text.
		String sql = "SELECT * FROM tRA_Stock WHERE warehouse_item_uid = ?";
		String[] arg = { uid };
		return _queryFirst(TABLE, ID, WarehouseItem.class, sql, arg);
	}

	/**
	 * Shared reader for every source: id decides whether the row id is read and sync whether
	 * sync_status is read. Fields are assigned in order, so a failure part way through leaves the
	 * earlier fields already set.
	 */
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
		if (id) {
			this.id = cu.getLong(this.id, ID, false);
		}
		this.warehouse_item_uid = cu.getString(this.warehouse_item_uid, "warehouse_item_uid", false);
		this.warehouse_id = cu.getLong(this.warehouse_id, "warehouse_id", false);
		this.product_id = cu.getLong(this.product_id, "product_id", false);
		this.quantity = cu.getBDecimal(this.quantity, "quantity", false);
		if (sync) {
			this.sync_status = cu.getSyncStatus(null, "sync_status", false);
		}
	}



	/**
	 * Mirrors loadData, writing the same keys under the same flags, and returns the container it
	 * was given so callers can read the result back.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
		if (id) {
			cu.put(ID, this.id);
		}
		cu.put("warehouse_item_uid", this.warehouse_item_uid);
		cu.put("warehouse_id", this.warehouse_id);
		cu.put("product_id", this.product_id);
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
			// Cursor rows carry both the id and the sync status, so both flags are on. A
			// PantheonError is only logged, which leaves the entity with whatever fields were set
			// before it.
			loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean idIncluded, boolean relationsIncluded) {
		try {
			// The sync status is always written here, while the id follows idIncluded.
			saveData(values, idIncluded, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			// JSON carries neither the id nor the sync status, so the local id and sync_status are
			// left untouched; a failure is rethrown wrapped in a cloud-load error.
			loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}



	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// Leaves out the id and sync_status, matching what loadFromJson reads back.
			saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void loadFromBundle(Bundle values, boolean idIncluded) {
		try {
			// Bundle loads always take the sync status but take the id only when idIncluded is
			// set; errors are logged, not thrown.
			loadData(new ContainerUtil(values), idIncluded, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void save() {
		// Locally made changes are stored as READY, which queryBySyncStatus can later select.
		save(SyncStatus.READY);
	}
	
	public void save(SyncStatus ss) {
		ContentValues values = new ContentValues();
		this.putContentValues(values, false);
		if (ss != null) {
			// When a status is given, any syncStatus key that putContentValues wrote is dropped
			// and the status is stored under sync_status in its SQL form. With null, the values
			// are saved exactly as putContentValues produced them.
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(ss));
		}
		_save(TABLE, ID, values);
	}

	@Override
	public void saveJson() {
		// Rows saved through the JSON path are stamped SENT, unlike save(), which uses READY.
		save(SyncStatus.SENT);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}
	
	public static ArrayList<WarehouseItem> query() {
		String sql = "SELECT * FROM tRA_Stock";
		return _queryAll(TABLE, ID, WarehouseItem.class, sql, null);
	}

	public static ArrayList<WarehouseItem> queryBySyncStatus(SyncStatus status) {
		String sql = "SELECT * FROM tRA_Stock WHERE sync_status = ?";
		String[] arg = { Format.sqlEnum(status) };
		return _queryAll(TABLE, ID, WarehouseItem.class, sql, arg);
	}
	
	public static WarehouseItem getWarehouseItem(Long warehouseId, long productId) {
		// A null warehouse id returns null without touching the database.
		if (warehouseId == null)
			return null;
	
		String sql = "SELECT * FROM tRA_Stock WHERE warehouse_id = ? AND product_id = ?";
		// Both ids are bound as string arguments; if several rows share the pair, only the first
		// one returned is used.
		String[] args = { Long.toString(warehouseId), Long.toString(productId) };
		return _queryFirst(WarehouseItem.TABLE, ID, WarehouseItem.class, sql, args);
	}
	

	@Override
	public String toString() {
		// Joins product_id and quantity with a colon, so product_id 42 gives a string starting
		// with "42:", and a null product gives "null:".
		return product_id + ":" + quantity;
	}
	
	

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the superclass hash with the same four fields that equals compares, using 0 for
		// null fields, so equal objects hash alike.
		int result = super.hashCode();
		result = prime * result + ((product_id == null) ? 0 : product_id.hashCode());
		result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
		result = prime * result + ((warehouse_id == null) ? 0 : warehouse_id.hashCode());
		result = prime * result + ((warehouse_item_uid == null) ? 0 : warehouse_item_uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs before the type check, so whatever it compares must also
		// match.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof WarehouseItem))
			return false;
		WarehouseItem other = (WarehouseItem)obj;
		if (product_id == null) {
			if (other.product_id != null)
				return false;
		} else if (!product_id.equals(other.product_id))
			return false;
		if (quantity == null) {
			if (other.quantity != null)
				return false;
		} else if (!quantity.equals(other.quantity))
			return false;
		if (warehouse_id == null) {
			if (other.warehouse_id != null)
				return false;
		} else if (!warehouse_id.equals(other.warehouse_id))
			return false;
		if (warehouse_item_uid == null) {
			if (other.warehouse_item_uid != null)
				return false;
		} else if (!warehouse_item_uid.equals(other.warehouse_item_uid))
			return false;
		return true;
	}
}
