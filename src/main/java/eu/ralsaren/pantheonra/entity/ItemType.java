/*
 * Holds one item type row, made of a set name, a type code and a display name, and moves it
 * between SQLite, cursors, bundles and JSON through a ContainerUtil loadData and saveData pair.
 * The id and sync status travel only on the cursor and bundle paths, never in JSON. save() stores
 * the row as READY and saveJson as SENT. The case-insensitive type code in acType drives the
 * isTrackWarehouse, isComposite, isDynamic and isService checks.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemType extends SyncableEntity implements IJsonifiable {

	public static final String TABLE = "tRA_SetItemType";
	public static final String ID = "setItemType_id";
	public static final String UID = "setItemType_uid";
	/**
	 * Tag used for every log call in this class.
	 */
	public static final String LOG = "ItemType";

	public String setItemType_uid;
	public String acSetOfItem;
	public String acType;
	public String acName;

	public static ItemType get(long id) {
		return _get(TABLE, ID, ItemType.class, id);
	}

	@Override
	public ItemType get(String uid) {
		// Looks the row up by its uid column.
		return _getByUid(TABLE, ID, UID, ItemType.class,uid);
	}

	/**
	 * loadId and loadType choose whether the id and sync_status are read; JSON loads pass false
	 * for both.
	 */
	private void loadData(ContainerUtil cu, boolean loadId, boolean loadType) throws PantheonError {
		if (loadId)
			this.id = cu.getLong(this.id, ID,false);

		this.setItemType_uid = cu.getString(this.setItemType_uid, UID,false);
		this.acSetOfItem = cu.getString(this.acSetOfItem, "acSetOfItem",false);
		this.acType = cu.getString(this.acType, "acType",false);
		this.acName = cu.getString(this.acName, "acName",false);

		if (loadType) {
			this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status",false));
		}

	}

	private ContainerUtil saveData(ContainerUtil cu, boolean saveId, boolean saveType) throws JSONException {

		if (saveId)
			cu.put(ID, this.id);

		cu.put(UID, this.setItemType_uid);
		cu.put("acSetOfItem", this.acSetOfItem);
		cu.put("acType", this.acType);
		cu.put("acName", this.acName);

		if (saveType)
			cu.put("sync_status", this.sync_status);

		return cu;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil cu = new ContainerUtil(cursor);
		try {
			// Errors are logged and swallowed, leaving the fields read before the failure updated.
			this.loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil cu, boolean saveId, boolean saveType) {
		try {
			// The saveType parameter is ignored and sync_status is always written.
			this.saveData(cu, saveId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean loadId) {
		try {
			this.loadData(new ContainerUtil(bundle), loadId, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// The JSON carries no id and no sync_status.
			return saveData(cu, false, false).getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void save() {
		// A plain save always marks the row READY for syncing.
		save(SyncStatus.READY);
	}

	/**
	 * Unlike the invoice insurance save, this does not update this.sync_status, so the field keeps
	 * its old value while only the stored row gets the override.
	 */
	public void save(SyncStatus syncStatusOverride) {
		ContentValues cv = new ContentValues();
		putContentValues(cv, false);

		if (syncStatusOverride != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", Format.sqlEnum(syncStatusOverride));
		}

		_save(TABLE, ID, cv);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	public static Long getIdFromCode(String entityCode) {
		return DbQuery.getIdFromCode(TABLE, ID, entityCode, '/');
	}

	@Override
	public String toString() {
		// Shows the display name, which is null when acName was never loaded.
		return this.acName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		ItemType itemType = (ItemType) o;

		if (setItemType_uid != null ? !setItemType_uid.equals(itemType.setItemType_uid) : itemType.setItemType_uid != null)
			return false;
		if (acSetOfItem != null ? !acSetOfItem.equals(itemType.acSetOfItem) : itemType.acSetOfItem != null)
			return false;
		if (acType != null ? !acType.equals(itemType.acType) : itemType.acType != null)
			return false;
		return acName != null ? acName.equals(itemType.acName) : itemType.acName == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (setItemType_uid != null ? setItemType_uid.hashCode() : 0);
		result = 31 * result + (acSetOfItem != null ? acSetOfItem.hashCode() : 0);
		result = 31 * result + (acType != null ? acType.hashCode() : 0);
		result = 31 * result + (acName != null ? acName.hashCode() : 0);
		return result;
	}

	public static ArrayList<ItemType> query() {
		// Rows come back sorted by acSetOfItem.
		String sql = "SELECT * FROM " + TABLE + " ORDER BY acSetOfItem";

		return _queryAll(TABLE, ID, ItemType.class, sql, null);
	}


	/**
	 * acType must be non-null, and acName too for type P. Type B always tracks stock; type "p"
	 * with name "Polizdelek" gives false, because the type test ignores case but the name test
	 * does not.
	 */
	public boolean isTrackWarehouse() {
		return this.acType.equalsIgnoreCase("B") ||
				(this.acType.equalsIgnoreCase("P") && !this.acName.equals("Polizdelek"));
	}

	/**
	 * Types G and H, plus P through isDynamic, so every dynamic type also counts as composite.
	 */
	public boolean isComposite(){
		return this.acType.equalsIgnoreCase("G") ||
				this.acType.equalsIgnoreCase("H") ||
				this.isDynamic();
	}

	public boolean isDynamic(){
		return this.acType.equalsIgnoreCase("P");
	}

	/**
	 * Only type S, in either case, counts as a service.
	 */
	public boolean isService() {
		return this.acType.equalsIgnoreCase("S");
	}


}
