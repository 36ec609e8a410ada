/*
 * Persists copies of invoices (a copy number and a timestamp tied to an invoice id) in the
 * tRA_MoveCopy table and converts them to and from JSON, database cursors and Bundles. Every
 * conversion goes through the paired loadData and saveData, whose id and sync flags decide whether
 * the row id and sync_status are included: JSON carries neither, cursor rows carry both. Saving
 * writes a sync status on the row, by default the parent invoice's. The static queries read rows
 * back by uid, sync status or invoice id.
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCopy extends SyncableEntity
    implements IJsonifiable
{
    public static final String LOG = "InvoiceCopyEntity";
    public static final String TABLE = "tRA_MoveCopy";
    public static final String ID = "anMoveCopyId";
    public static final String UID = "acMoveCopyUid";

    /**
     * Links the copy to its invoice; save() needs it to be non-null, because it is unboxed to look
     * that invoice up.
     */
    public Long invoice_id;
    public Integer anCopyNumber;
    public Date adCopyDatetime;
    String acMoveCopyUid;

    InvoiceCopy()
    {}

    /**
     * Reads the fields from the container, with id deciding whether the row id is read and sync
     * deciding whether sync_status is read; SyncStatus.fromCode decodes that status from its
     * stored string.
     */
    private void loadData(ContainerUtil con, boolean id, boolean sync) throws PantheonError
    {
        if (id) this.id = con.getLong(this.id, ID, false);
        this.acMoveCopyUid = con.getString(this.acMoveCopyUid, "acMoveCopyUid", false);
        this.invoice_id = con.getLong(this.invoice_id, "invoice_id", false);
        this.anCopyNumber = con.getInteger(this.anCopyNumber, "anCopyNumber", true);
        this.adCopyDatetime = con.getDate(this.adCopyDatetime, "adCopyDatetime", true);
        if (sync) this.sync_status = SyncStatus.fromCode(con.getString(null, "sync_status", false));
    }

    /**
     * Mirror of loadData that writes the same keys under the same flags, so a save followed by a
     * load with matching flags round-trips the fields; it returns the container it was given.
     */
    private ContainerUtil saveData(ContainerUtil con, boolean id, boolean sync) throws JSONException
    {
        if (id) con.put(ID, this.id);
        con.put("acMoveCopyUid", this.acMoveCopyUid);
        con.put("invoice_id", this.invoice_id);
        con.put("anCopyNumber", this.anCopyNumber);
        con.put("adCopyDatetime", this.adCopyDatetime);
        if (sync) con.put("sync_status", this.sync_status);
        return con;
    }

    @Override
    public void loadFromJson(JSONObject obj) throws PantheonError
    {
        try {
            // JSON never carries the row id or sync status, so both flags are false. A load
            // failure is rewrapped with the cloud-load message, keeping the original as the cause
            // and the message argument.
            ContainerUtil dtz = new ContainerUtil(obj);
            this.loadData(dtz, false, false);
        } catch (PantheonError pe) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError
    {
        try {
            // Builds a fresh JSONObject without the id or sync_status, the counterpart of
            // loadFromJson.
            ContainerUtil dtz = new ContainerUtil(new JSONObject());
            dtz = this.saveData(dtz, false, false);
            return dtz.getJsonObject();
        } catch (JSONException je) {
            throw new PantheonError(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean id, boolean foreingKeys)
    {
        /* TODO: mask exceptions! */
        try {
            // Sync status is always written here. A JSONException is only logged, so the container
            // may hold just the keys put before the failure.
            this.saveData(values, id, true);
        } catch (JSONException je) {
            Log.errorWithThrowable(LOG, je.getMessage(), je);
        }
    }

    @Override
    public InvoiceCopy get(String uid)
    {
        final String sql = "SELECT * FROM tRA_MoveCopy WHERE acMoveCopyUid = ?";
        String[] arg = new String[] { uid };
        return (InvoiceCopy) _queryFirst(TABLE, ID, InvoiceCopy.class, sql, arg);
    }

    public static ArrayList<InvoiceCopy> queryBySyncStatus(SyncStatus syncStatus)
    {
        final String sql = "SELECT * FROM tRA_MoveCopy WHERE sync_status = ?";
        // Format.sqlEnum is also how save(SyncStatus) writes this column, so the stored form and
        // the queried form match.
        String[] arg = new String[] { Format.sqlEnum(syncStatus) };
        return _queryAll(TABLE, ID, InvoiceCopy.class, sql, arg);
    }

    static InvoiceCopy getLast(Long invoice_id)
    {
        // Sorting by adCopyDatetime descending with LIMIT 1 keeps only the most recently dated
        // copy of that invoice.
        final String sql = "SELECT * FROM tRA_MoveCopy WHERE invoice_id = ? ORDER BY adCopyDatetime DESC LIMIT 1";
        String[] arg = new String[] {String.valueOf(invoice_id)};
        return (InvoiceCopy) _queryFirst(TABLE, ID, InvoiceCopy.class, sql, arg);
    }

    public static ArrayList<InvoiceCopy> get(Long invoice_id)
    {
        final String sql = "SELECT * FROM tRA_MoveCopy WHERE invoice_id = ?";
        String[] arg = new String[] {String.valueOf(invoice_id)};
        return _queryAll(TABLE, ID, InvoiceCopy.class, sql, arg);
    }

    @Override
    public void saveJson()
    {
        // Data received as JSON is stored as already SENT.
        this.save(SyncStatus.SENT);
    }

    @Override
    public void save()
    {
        // Takes the parent invoice's sync status, so the copy is saved in the same sync state as
        // its invoice.
        Invoice i = Invoice.get(this.invoice_id.longValue());
        this.save(i.sync_status);
    }

    public void save(SyncStatus sync_status)
    {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);
        // A null status leaves whatever sync value putContentValues produced. Otherwise the SQL
        // form of the given status replaces it, because ContentValues.put overwrites any earlier
        // sync_status entry.
        if (sync_status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(sync_status));
        }
        this._save(TABLE, ID, values);
    }

    @Override
    public void delete()
    {
        this._delete(TABLE, ID);
    }

    @Override
    public void markSent()
    {
        this.baseMarkSent(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor res)
    {
        // Cursor rows carry both the id and sync_status. A failed read is logged, not thrown, so
        // the fields read before the failure stay set.
        ContainerUtil db = new ContainerUtil(res);
        try {
            this.loadData(db, true, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public void loadFromBundle(Bundle obj, boolean id)
    {
        try {
            // sync_status is always read from the Bundle, while the caller decides whether the id
            // is read.
            this.loadData(new ContainerUtil(obj), id, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only for the same class, equal base state and equal uid, invoice id, copy number
        // and date, with two nulls counting as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InvoiceCopy that = (InvoiceCopy) o;

        if (acMoveCopyUid != null ? !acMoveCopyUid.equals(that.acMoveCopyUid) : that.acMoveCopyUid != null)
            return false;
        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
            return false;
        if (anCopyNumber != null ? !anCopyNumber.equals(that.anCopyNumber) : that.anCopyNumber != null)
            return false;
        return !(adCopyDatetime != null ? !adCopyDatetime.equals(that.adCopyDatetime) : that.adCopyDatetime != null);

    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields as equals, with null as 0, folded with the usual 31 multiplier so
        // that equal copies hash alike.
        int result = super.hashCode();
        result = 31 * result + (acMoveCopyUid != null ? acMoveCopyUid.hashCode() : 0);
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (anCopyNumber != null ? anCopyNumber.hashCode() : 0);
        result = 31 * result + (adCopyDatetime != null ? adCopyDatetime.hashCode() : 0);
        return result;
    }
}
