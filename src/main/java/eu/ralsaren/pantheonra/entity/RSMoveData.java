/*
 * Links an invoice id and invoice number to a uid in tRA_RSMoveData and tracks a sync_status
 * column: save writes READY, while saveJson and markSent write SENT. loadData and saveData over a
 * ContainerUtil hold the single field mapping shared by cursor, Bundle, ContentValues and JSON.
 * The id and sync_status are kept out of JSON, and cursor and Bundle loads log their errors
 * instead of throwing. Rows are found by id, uid, invoice id or sync status through the Entity
 * query helpers.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RSMoveData extends Entity implements IJsonifiable<RSMoveData>
{
	public final static String ID = "rs_move_data_id";
	public final static String TABLE = "tRA_RSMoveData";
	public final static String LOG = "RSMoveData";

	public final static String UID = "rs_move_data_uid";

	// fields
	public String rsMoveDataUid;
	public Long invoiceId;
	public Long invoiceNumber;

	/**
	 * Filled only when loading from a cursor or Bundle and written back only through
	 * putToContainer. JSON, equals and hashCode ignore it.
	 */
	private SyncStatus sync_status;

	public static RSMoveData get(long id)
	{
		return _get(TABLE, ID, RSMoveData.class, id);
	}

	/**
	 * The id is replaced only when asked for, and sync_status only when sync is true. In the
	 * latter case it is rebuilt from its stored code through SyncStatus.fromCode.
	 */
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError
	{
		if (id) this.id = cu.getLong(this.id, ID, false);
		this.rsMoveDataUid = cu.getString( this.rsMoveDataUid, UID, false );
		this.invoiceId = cu.getLong( this.invoiceId, "invoice_id", false );
		this.invoiceNumber = cu.getLong( this.invoiceNumber, "invoice_number", false );

		if( sync )
		{
			String sStatus = cu.getString( null, "sync_status", false );
			sync_status = SyncStatus.fromCode( sStatus );
		}
	}

	/**
	 * putToJson passes false for both flags, so its JSON holds only rs_move_data_uid, invoice_id
	 * and invoice_number.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException
	{
		if( id ) cu.put(ID, this.id);
		cu.put(UID, this.rsMoveDataUid );
        cu.put( "invoice_id", this.invoiceId );
        cu.put( "invoice_number", this.invoiceNumber );
		if( sync )
		{
			cu.put( "sync_status", this.sync_status );
		}
		return cu;
	}


	/**
	 * A failure is rethrown as a new PantheonError that carries the original message as an
	 * argument.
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


    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations)
    {
        try {
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

	private final static String QUERY_BY_UID = "SELECT * FROM " + TABLE + " WHERE rs_move_data_uid = ?";
	/**
	 * Returns the first row whose uid equals the given one, through _queryFirst.
	 */
	public RSMoveData get(String uid)
	{
		String[] arg = {uid};
		return (RSMoveData) _queryFirst(TABLE, ID, RSMoveData.class, QUERY_BY_UID, arg);
	}


	private final static String QUERY_BY_SYNC_STATUS = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
	/**
	 * Matches the exact text that save writes through Format.sqlEnum. READY therefore returns rows
	 * written by save() that have not since been saved as SENT.
	 */
	public static ArrayList<RSMoveData> queryBySyncStatus(SyncStatus syncStatus)
	{
		String[] arg = {Format.sqlEnum(syncStatus)};
		return _queryAll(TABLE, ID, RSMoveData.class, QUERY_BY_SYNC_STATUS, arg);
	}


    private final static String QUERY_BY_INVOICE_ID = "SELECT * FROM " + TABLE + " WHERE invoice_id = ?";
    /**
     * Turns the long into the string form SQLite binds and returns the first row for that invoice.
     */
    public static RSMoveData queryByInvoiceId(long invoiceId)
    {
        String[] arg = {String.valueOf(invoiceId)};
        return (RSMoveData) _queryFirst(TABLE, ID, RSMoveData.class, QUERY_BY_INVOICE_ID, arg);
    }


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
     * Example: saveJson passes SENT, so the values end with sync_status set to
     * Format.sqlEnum(SENT) even if the field held READY. A null status keeps the values as
     * putContentValues produced them.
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
	 * Sends only sync_status to _save for this id. The field in memory stays as it was, and a
	 * later save() would write READY again.
	 */
	public void markSent()
	{
		ContentValues values = new ContentValues();
		values.put( "sync_status", Format.sqlEnum( SyncStatus.SENT ) );
		_save(TABLE, ID, values);
	}

    /**
     * A failing getter is logged, not thrown. Fields read before it keep their new values.
     */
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
	 * Uses getClass equality, not instanceof, so a subclass never equals an RSMoveData. Uid,
	 * invoice id and invoice number must all match, a null matching only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		RSMoveData that = (RSMoveData) o;

		if (rsMoveDataUid != null ? !rsMoveDataUid.equals(that.rsMoveDataUid) : that.rsMoveDataUid != null)
			return false;
		if (invoiceId != null ? !invoiceId.equals( that.invoiceId ) : that.invoiceId != null )
			return false;
        return invoiceNumber != null ? invoiceNumber.equals(that.invoiceNumber) : that.invoiceNumber == null;

    }

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (rsMoveDataUid != null ? rsMoveDataUid.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0 );
        result = 31 * result + (invoiceNumber != null ? invoiceNumber.hashCode() : 0 );
		return result;
	}
}
