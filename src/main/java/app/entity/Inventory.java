/*
 * Represents a stock-count document stored in table tRA_Inventory and exchanged with the cloud as
 * JSON. Values flow through one pair of private mappers, fillFields and toValues, over a
 * ParamContainer that wraps a cursor, bundle or JSON object, so the database, bundle and cloud
 * paths share one column mapping. The sync status is WORK while the count is unconfirmed, READY
 * once dateConfirm is set, and SENT after a cloud save, and save keeps to that order. Items are
 * loaded lazily and cached, and deleteWithItems uses that cache to remove the child rows before
 * the header row.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import app.db.DbSession;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;
import license.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory extends SyncableEntity implements CloudEntity
{
	public String ref;
	public Long number;
	public String uid;
	public Date dateStart;
	/**
	 * Null until the count is confirmed; both save and search treat null as unconfirmed.
	 */
	public Date dateConfirm;
	public Long deviceId;
	public Long userId;
	public String userName;
	public Long warehouseId;
	
	/**
	 * Null means not loaded yet. getItems fills it once and then reuses the same list, so items
	 * stored later by other code are not seen.
	 */
	private ArrayList<InventoryItem> items;
	
	/**
	 * Builds and persists a new inventory for the current device, user and first warehouse. The id
	 * is obtained before the work items are built because they are created against it, and
	 * saveInTransaction writes everything at the end.
	 */
	public static Inventory create()
	{
		Inventory inventory = new Inventory();
		inventory.uid = FormatUtil.newUuid();
		inventory.dateStart = new Date();
		inventory.deviceId = AppSettings.getPosDevice().entityId;
		inventory.userName = LoginManager.getOrRestoreUser().name;
		inventory.userId = LoginManager.getOrRestoreUser().entityId;
		inventory.warehouseId = PartnerEntity.findFirstWarehouseId();
		inventory.entityId = inventory.getOrCreateId();
		inventory.items = InventoryItem.buildWorkItems(inventory.entityId, inventory.warehouseId);
		inventory.saveInTransaction();
		
		return inventory;
	}
	
	public static Inventory findById(long id)
	{
		return findById(TABLE_NAME, FIELD_ID, Inventory.class, id);
	}
	
	public static ArrayList<Inventory> search(Date dateFrom, Date dateTo, Boolean confirmFilter)
	{
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT * FROM ").append(TABLE_NAME);
		
		ArrayList<String> args = new ArrayList<String>();
		
		// WHERE is added only when at least one filter is set; each later condition decides on AND
		// by whether args already holds a value.
		if (dateFrom != null || dateTo != null || confirmFilter != null)
		{
			query.append(" WHERE ");
		}
		
		if (dateFrom != null)
		{
			query.append(" ").append(FIELD_DATE_START).append(" > ? ");
			args.add(FormatUtil.formatSqlDate(dateFrom));
		}
		
		if (dateTo != null)
		{
			if (args.size() > 0)
			{
				query.append(" AND ");
			}
			// Both date bounds are exclusive.
			query.append(" ").append(FIELD_DATE_START).append(" < ? ");
			args.add(FormatUtil.formatSqlDate(dateTo));
		}
		
		if (confirmFilter != null)
		{
			// Checking args works because each date filter adds an argument and the confirm filter
			// adds none, so this check must stay last. Example: dateFrom set and confirmFilter
			// true gives WHERE inventory_date_start > ? AND inventory_date_confirm IS NOT NULL
			// with one argument.
			if (args.size() > 0)
			{
				query.append(" AND ");
			}			
			
			if (confirmFilter)
			{
				query.append(" ").append(FIELD_DATE_CONFIRM).append(" IS NOT NULL ");
			}
			else
			{
				query.append(" ").append(FIELD_DATE_CONFIRM).append(" IS NULL ");
			}
		}
		
		// Newest first, by id.
		query.append(" ORDER BY ").append(FIELD_ID).append(" desc ");
		
		// Null instead of an empty array when no placeholder was written.
		String[] selectionArgs = (args.size() > 0) ? args.toArray(new String[args.size()]) : null;
		
		return queryList(TABLE_NAME, FIELD_ID, Inventory.class, query.toString(), selectionArgs);
	}

	public static ArrayList<Inventory> findByStatus(SyncStatus syncStatus) {
		// The status is stored as text, so the lookup converts it with the same
		// documentStateToString used when saving.
		return queryList(TABLE_NAME, FIELD_ID, Inventory.class, "SELECT * FROM "+ TABLE_NAME +" WHERE "+ FIELD_SYNC_STATUS +" = ?", 
				new String[] { FormatUtil.documentStateToString(syncStatus) });
	}
	
	/**
	 * Shared by cursor, bundle and JSON loading. With hasId false, entityId is left untouched, as
	 * for cloud JSON; with hasSyncStatus false, syncStatus keeps its current value.
	 */
	private void fillFields(ParamContainer params, boolean hasId, boolean hasSyncStatus) throws AppException {
		if (hasId) {
			entityId = params.getLong(entityId, FIELD_ID, false);
		}
		
		uid = params.getString(uid, FIELD_UID, false);
		ref = params.getString(ref, FIELD_REF, true);
		number = params.getLong(number, FIELD_NUMBER, true);
		dateStart = params.getDate(dateStart, FIELD_DATE_START, true);
		dateConfirm = params.getDate(dateConfirm, FIELD_DATE_CONFIRM, true);
		deviceId = params.getLong(deviceId, FIELD_DEVICE_ID, true);
		userId = params.getLong(userId, FIELD_USER_ID, true);
		userName = params.getString(userName, FIELD_USER_NAME, true);
		warehouseId = params.getLong(warehouseId, FIELD_WAREHOUSE_ID, true);
		
		if (hasSyncStatus) {
			syncStatus = SyncStatus.fromCode(params.getString(null, FIELD_SYNC_STATUS, false));
		}
	}

	/**
	 * Writes the same keys that fillFields reads, so anything put here can be loaded back by it.
	 */
	private ParamContainer toValues(ParamContainer params, boolean hasId, boolean hasSyncStatus) throws JSONException {
		if (hasId) {
			params.putValue(FIELD_ID, entityId);
		}
		
		params.putValue(FIELD_UID, uid);
		params.putValue(FIELD_REF, ref);
		params.putValue(FIELD_NUMBER, number);
		params.putValue(FIELD_DATE_START, dateStart);
		params.putValue(FIELD_DATE_CONFIRM, dateConfirm);
		params.putValue(FIELD_DEVICE_ID, deviceId);
		params.putValue(FIELD_USER_ID, userId);
		params.putValue(FIELD_USER_NAME, userName);
		params.putValue(FIELD_WAREHOUSE_ID, warehouseId);
		
		if (hasSyncStatus) {
			params.putValue(FIELD_SYNC_STATUS, syncStatus);
		}

        return params;
    }

    /**
     * Not SENT and no dateConfirm gives WORK; not SENT but confirmed gives READY; a SENT row is
     * saved with its status unchanged.
     */
    @Override
    public void save() {
        //act dependant on sync status
        if ((syncStatus != SyncStatus.SENT) && (dateConfirm == null)) {
            saveWithStatus(SyncStatus.WORK);
        } else if (syncStatus != SyncStatus.SENT) {
            saveWithStatus(SyncStatus.READY);
        } else {
            saveWithStatus(syncStatus);
        }
    }

    /**
     * Without an id there are no stored items to look up, so only the row itself is deleted, in a
     * transaction when asked. With an id, the items go first and then the header, all inside one
     * optional transaction.
     */
    public void deleteWithItems(boolean useTransatcion) {
        if ((entityId == null) && (useTransatcion)) {
            deleteInTransaction();
        } else if (entityId == null) {
            delete();
        } else {
            DbSession.beginTransactionIf(useTransatcion);
            try {
                // getItems returns the cached list if it was loaded before, so the items deleted
                // are the ones loaded then, not the result of a fresh query.
                for (InventoryItem i : getItems()) {
                    i.delete();
                }
                delete();
                // Reached only if every delete returned normally. An exception skips this call,
                // while the finally block still ends the transaction.
                DbSession.setSuccessfulIf(useTransatcion);
            } finally {
                DbSession.endTransactionIf(useTransatcion);
            }
        }
    }

	@Override
	public Inventory findByUid(String uid) {
		return (Inventory) queryFirst(TABLE_NAME, FIELD_ID, Inventory.class, "SELECT * FROM "+
				TABLE_NAME +" WHERE "+ FIELD_UID +" = ?", new String[] { uid });
	}
	
	/**
	 * Lazily loads the items of this inventory, if they are not loaded yet.
	 * @return items of the inventory
	 */
    public ArrayList<InventoryItem> getItems(){
    	if(items == null){
    		items = InventoryItem.findByInventory(entityId);
    	}
    	
    	return items;
    }

    /**
     * Returns only already loaded items.
     * @return Loaded items or null.
     */
	public ArrayList<InventoryItem> getLoadedItems() {
		return items;
	}
	
	/**
	 * A non-null status replaces the sync status value written by putToValues; with null, the
	 * status already in the values is saved.
	 */
	public void saveWithStatus(SyncStatus status)
	{
		ContentValues cv = new ContentValues();
		
        putToValues(cv, false);
        if (status != null) {
            cv.remove("syncStatus");
            cv.put(FIELD_SYNC_STATUS, FormatUtil.documentStateToString(status));
        }
		
		saveRow(TABLE_NAME, FIELD_ID, cv);
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			return toValues(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			fillFields(new ParamContainer(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public void saveFromCloud() {
		saveWithStatus(SyncStatus.SENT);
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
		if (Inventory.class != obj.getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		
		Inventory other = (Inventory) obj;
		
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		
		if (ref == null) {
			if (other.ref != null) {
				return false;
			}
		} else if (!ref.equals(other.ref)) {
			return false;
		}
		
		if (number == null) {
			if (other.number != null) {
				return false;
			}
		} else if (!number.equals(other.number)) {
			return false;
		}
		
		if (dateStart == null) {
			if (other.dateStart != null) {
				return false;
			}
		} else if (!dateStart.equals(other.dateStart)) {
			return false;
		}
		
		if (dateConfirm == null) {
			if (other.dateConfirm != null) {
				return false;
			}
		} else if (!dateConfirm.equals(other.dateConfirm)) {
			return false;
		}
		
		if (deviceId == null) {
			if (other.deviceId != null) {
				return false;
			}
		} else if (!deviceId.equals(other.deviceId)) {
			return false;
		}
		
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}
		
		if (warehouseId == null) {
			if (other.warehouseId != null) {
				return false;
			}
		} else if (!warehouseId.equals(other.warehouseId)) {
			return false;
		}

		if (userName == null) {
			if (other.userName != null) {
				return false;
			}
		} else if (!userName.equals(other.userName)) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		
		result = 31 * result + (uid == null ? 0 : uid.hashCode());
		result = 31 * result + (ref == null ? 0 : ref.hashCode());
		result = 31 * result + (number == null ? 0 : number.hashCode());
		result = 31 * result + (dateStart == null ? 0 : dateStart.hashCode());
		result = 31 * result + (dateConfirm == null ? 0 : dateConfirm.hashCode());
		result = 31 * result + (deviceId == null ? 0 : deviceId.hashCode());
		result = 31 * result + (userId == null ? 0 : userId.hashCode());
		result = 31 * result + (warehouseId == null ? 0 : warehouseId.hashCode());
		result = 31 * result + (userName == null ? 0 : userName.hashCode());
		
		return result;
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean hasId) {
		try {
			fillFields(new ParamContainer(bundle), hasId, true);
		} catch(AppException e) {
			Log.debugWithThrowable("Inventory", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ParamContainer params = new ParamContainer(cursor);
		
		try {
			fillFields(params, true, true);			
		} catch(AppException e) {
			Log.debugWithThrowable("Inventory", e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ParamContainer params, boolean hasId, boolean hasSyncStatus) {
		try {
			toValues(params, hasId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("Inventory", e.getMessage(), e);
		}
	}
	
	/** Table name */
	private static final String TABLE_NAME = "tRA_Inventory";
	
	/**
	 * Column names used by every query and by both mappers.
	 */
	private static final String FIELD_ID = "inventory_id";
	private static final String FIELD_UID = "inventory_uid";
	private static final String FIELD_REF = "inventory_ref";
	private static final String FIELD_NUMBER = "inventory_number";
	private static final String FIELD_DATE_START = "inventory_date_start";
	private static final String FIELD_DATE_CONFIRM = "inventory_date_confirm";
	private static final String FIELD_DEVICE_ID = "device_id";
	private static final String FIELD_USER_ID = "user_id";
	private static final String FIELD_USER_NAME = "user_name";
	private static final String FIELD_SYNC_STATUS = "sync_status";
	private static final String FIELD_WAREHOUSE_ID = "warehouse_id";
}
