/*
 * Stores per-product PLU data with a printer sync status in tRA_SetRSItemData, plus a sync_status
 * column that save sets to READY and that saveJson and markSent set to SENT. loadData and saveData
 * over a ContainerUtil give cursor, Bundle, ContentValues and JSON one shared field mapping. The
 * sync flag adds sync_status for cursor, Bundle and ContentValues, but both sync_status and the id
 * stay out of JSON. Rows are looked up by id, uid, product, PLU or sync status through the Entity
 * query helpers.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RSItemData extends Entity implements IJsonifiable<RSItemData>
{
	public final static String ID = "rs_item_data_id";
	public final static String TABLE = "tRA_SetRSItemData";
	public final static String LOG = "RSItemData";

	public final static String UID = "rs_item_data_uid";

	// fields
	public String rsItemDataUid;
	public Long productId;
	public Integer plu;
	public PrinterSyncStatus printerSyncStatus;

	/**
	 * Filled only by cursor and Bundle loads and written only by putToContainer. JSON, equals and
	 * hashCode ignore it, and markSent does not change it.
	 */
	private SyncStatus sync_status;

	public static RSItemData get(long id)
	{
		return _get(TABLE, ID, RSItemData.class, id);
	}


	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError
	{
		if (id) this.id = cu.getLong(this.id, ID, false);
		this.rsItemDataUid = cu.getString( this.rsItemDataUid, UID, false );
		this.productId = cu.getLong(this.productId, "product_id", false);
		this.plu = cu.getInteger(this.plu, "plu", false);
		this.printerSyncStatus = cu.getPrinterSyncStatus(this.printerSyncStatus, "printer_sync_status", true);
		// A missing column gives a null string, and that null is passed to SyncStatus.fromCode as
		// it is.
		if( sync )
		{
			String sStatus = cu.getString( null, "sync_status", false );
			sync_status = SyncStatus.fromCode( sStatus );
		}
	}

	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException
	{
		if( id ) cu.put(ID, this.id);
		cu.put(UID, this.rsItemDataUid );
		cu.put("product_id", this.productId);
		cu.put("plu", this.plu);
		cu.put("printer_sync_status", this.printerSyncStatus);
		if( sync )
		{
			cu.put( "sync_status", this.sync_status );
		}
		return cu;
	}


	/**
	 * Reads with id and sync both false, so the id and sync_status already held stay as they are.
	 */
	public void loadFromJson(JSONObject json) throws PantheonError
	{
		try {
			ContainerUtil cu = new ContainerUtil(json);
			loadData(cu, false, false);
		} catch (PantheonError e)
		{
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	public JSONObject putToJson() throws PantheonError
	{
		try
		{
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			saveData(cu, false, false);
			return cu.getJsonObject();
		}
		catch (JSONException e)
		{
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}


    /**
     * Always passes true for sync, so the sync_status field is written alongside the other columns
     * whatever includeRelations says.
     */
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations)
    {
        try {
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

	private final static String QUERY_BY_UID = "SELECT * FROM " + TABLE + " WHERE rs_item_data_uid = ?";
	/**
	 * Binds the uid as the only selection argument and returns the first matching row from
	 * _queryFirst.
	 */
	public RSItemData get(String uid)
	{
		String[] arg = {uid};
		return (RSItemData) _queryFirst(TABLE, ID, RSItemData.class, QUERY_BY_UID, arg);
	}


	private final static String QUERY_BY_SYNC_STATUS = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
	/**
	 * Format.sqlEnum gives the same text that save writes into sync_status. So READY finds rows
	 * stored through save() that have not since been saved as SENT or marked sent.
	 */
	public static ArrayList<RSItemData> queryBySyncStatus(SyncStatus syncStatus)
	{
		String[] arg = {Format.sqlEnum(syncStatus)};
		return _queryAll(TABLE, ID, RSItemData.class, QUERY_BY_SYNC_STATUS, arg);
	}


	private final static String QUERY_BY_PRODUCT = "SELECT * FROM " + TABLE + " WHERE product_id = ?";
	/**
	 * SQLite selection arguments are strings, so the id goes through String.valueOf. When several
	 * rows share a product, only the first one _queryFirst returns is used.
	 */
	public static RSItemData queryByProduct(long productId)
	{
		String[] arg = {String.valueOf(productId)};
		return (RSItemData) _queryFirst(TABLE, ID, RSItemData.class, QUERY_BY_PRODUCT, arg);
	}


	private final static String QUERY_BY_PLU = "SELECT * FROM " + TABLE + " WHERE plu = ?";
	public static RSItemData queryByPlu(int plu)
	{
		String[] arg = {String.valueOf( plu )};
		return (RSItemData) _queryFirst(TABLE, ID, RSItemData.class, QUERY_BY_PLU, arg);
	}


	private final static String QUERY_ALL = "SELECT * FROM " + TABLE + "";
	public static ArrayList<RSItemData> queryAll()
	{
		return _queryAll(TABLE, ID, RSItemData.class, QUERY_ALL, null);
	}


    /**
     * Stores the row as SENT, where plain save stores READY, so data written here does not turn up
     * in queryBySyncStatus(READY).
     */
    public void saveJson()
	{
        save(SyncStatus.SENT);
	}

    @Override
    public void save()
    {
        save(SyncStatus.READY);
    }

    /**
     * A non-null status replaces the sync_status taken from the field, while null leaves the
     * values as putContentValues built them. Example: save() passes READY, so the column gets
     * Format.sqlEnum(READY) whatever the field holds.
     */
    public void save(SyncStatus syncStatus)
    {
        ContentValues values = new ContentValues();
        putContentValues(values, false);

        if (syncStatus != null)
        {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }

        _save( TABLE, ID, values );
    }

	public void delete()
	{
		_delete( TABLE, ID );
	}

	/**
	 * Puts only sync_status in the values handed to _save for this id. The in-memory sync_status
	 * field is not updated.
	 */
	public void markSent()
	{
		ContentValues values = new ContentValues();
		values.put( "sync_status", Format.sqlEnum( SyncStatus.SENT ) );
		_save(TABLE, ID, values);
	}

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try
        {
            loadData(cu, true, true);
        }
        catch (PantheonError pantheonError)
        {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try
        {
            loadData(new ContainerUtil(values), includeId, true);
        }
        catch (PantheonError pantheonError)
        {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

	/**
	 * Uses getClass equality, so a subclass never equals an RSItemData. Uid, product, PLU and
	 * printer sync status must match, while sync_status is left out, so a READY copy and a SENT
	 * copy of the same data are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		RSItemData that = (RSItemData) o;

		if (rsItemDataUid != null ? !rsItemDataUid.equals(that.rsItemDataUid) : that.rsItemDataUid != null)
			return false;
		if (productId != null ? !productId.equals(that.productId) : that.productId != null) return false;
		if (plu != null ? !plu.equals(that.plu) : that.plu != null) return false;
		return printerSyncStatus == that.printerSyncStatus;

	}

	/**
	 * Starts from super.hashCode and folds in the same four fields as equals, multiplying by 31 at
	 * each step, with a null field counting as 0.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (rsItemDataUid != null ? rsItemDataUid.hashCode() : 0);
		result = 31 * result + (productId != null ? productId.hashCode() : 0);
		result = 31 * result + (plu != null ? plu.hashCode() : 0);
		result = 31 * result + (printerSyncStatus != null ? printerSyncStatus.hashCode() : 0);
		return result;
	}
}
