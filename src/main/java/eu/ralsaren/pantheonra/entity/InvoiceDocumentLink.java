/*
 * Stores links that pair an invoice id with an exchange package id in tRA_LinkPackageInvoice, so
 * either side can find its partners. Static finders query by row id, package id, invoice id or the
 * exact pair, and createInvoiceDocumentLink builds and persists a new pair. Conversions to and
 * from JSON, cursors and Bundles go through loadData and saveData, which carry the two ids and,
 * when asked, the row id. They ignore the sync flag passed to them; save(SyncStatus) marks a row
 * sent afterwards instead.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDocumentLink extends SyncableEntity implements IJsonifiable {
    /**
     * Log tag used for every error this class logs.
     */
    public static final String LOG = "LinkPackageInvoice";
    public static final String TABLE = "tRA_LinkPackageInvoice";
    public static final String ID = "link_package_invoice_id";
    public static final String UID = "link_package_invoice_uid";

    public Long invoice_id;
    public Long exchange_package_id;

    public static InvoiceDocumentLink get(final long id) {
        return (InvoiceDocumentLink) _get(TABLE, ID, InvoiceDocumentLink.class, id);
    }

    public static ArrayList<InvoiceDocumentLink> queryByDocumentId(final long documentId) {
        // documentId is a long and is appended to the SQL as a decimal literal, which is why no
        // bind arguments are passed.
        final String sql = "SELECT * FROM " + TABLE + " WHERE exchange_package_id = " + documentId;
        return _queryAll(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    /**
     * Returns only the first matching row, so when several invoices are linked to one package,
     * which link comes back depends on _queryFirst and row order.
     */
    public static InvoiceDocumentLink queryFirstByDocumentId(final long id) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE exchange_package_id = " + id;
        return (InvoiceDocumentLink) _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    public static ArrayList<InvoiceDocumentLink> queryByInvoiceId(final long invoiceId) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = " + invoiceId;
        return _queryAll(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    public static InvoiceDocumentLink getInvoiceDocumentLink(final long documentId, final long invoiceId) {

        // Matches one package-invoice pair. For example, package 7 and invoice 42 give "... WHERE
        // exchange_package_id = 7 AND invoice_id = 42".
        final String sql = "SELECT * FROM " + TABLE + " WHERE exchange_package_id = " + documentId + " AND invoice_id = " + invoiceId;
        return (InvoiceDocumentLink) _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    public static InvoiceDocumentLink createInvoiceDocumentLink(final long documentId, final long invoiceId) {
        // The new link gets only the two ids, and saveAndCommit persists it before the instance is
        // returned. No lookup for an existing identical pair is made first.
        InvoiceDocumentLink invoiceDocument = new InvoiceDocumentLink();
        invoiceDocument.exchange_package_id = documentId;
        invoiceDocument.invoice_id = invoiceId;
        invoiceDocument.saveAndCommit();
        return invoiceDocument;
    }

    /**
     * The sync argument is never read. Both ids are read from every source, and the row id is read
     * only when id is true.
     */
    private void loadData(ContainerUtil con, boolean id, boolean sync) throws PantheonError {
        if (id) this.id = con.getLong(this.id, ID, false);
        this.invoice_id = con.getLong(this.invoice_id, "invoice_id", true);
        this.exchange_package_id = con.getLong(this.exchange_package_id, "exchange_package_id", true);
    }

    private ContainerUtil saveData(ContainerUtil con, boolean id, boolean sync) throws JSONException {
        if (id) con.put(ID, this.id);
        con.put("invoice_id", this.invoice_id);
        con.put("exchange_package_id", this.exchange_package_id);
        return con;
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean id, boolean foreingKeys) {
        /* TODO: mask exceptions! */
        try {
            // A JSONException is logged and swallowed, so the container may hold only the keys
            // written before the failure.
            this.saveData(values, id, true);
        } catch (JSONException je) {
            Log.errorWithThrowable(LOG, je.getMessage(), je);
        }
    }

    @Override
    public void loadFromJson(JSONObject obj) throws PantheonError {
        // JSON payloads exclude the row id. A load failure is rethrown as a PantheonError with the
        // cloud-load message.
        try {
            ContainerUtil dtz = new ContainerUtil(obj);
            this.loadData(dtz, false, false);
        } catch (PantheonError pe) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // Serialises only invoice_id and exchange_package_id into a new JSONObject.
            ContainerUtil dtz = new ContainerUtil(new JSONObject());
            dtz = this.saveData(dtz, false, false);
            return dtz.getJsonObject();
        } catch (JSONException je) {
            throw new PantheonError(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    public InvoiceDocumentLink get(String uid) {
        // The uid is bound as a parameter, unlike the numeric finders above.
        final String sql = "SELECT * FROM tRA_LinkPackageInvoice WHERE link_package_invoice_uid = ?";
        final String[] arg = new String[] { uid };
        return (InvoiceDocumentLink) _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, arg);
    }

    @Override
    public void saveJson() {
        // Records received as JSON are stored and then marked SENT.
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        // Unlike save(SyncStatus), no markSent follows the store.
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);
        this._save(TABLE, ID, values);
    }

    public void save(SyncStatus status) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);
        this._save(TABLE, ID, values);
        // Only SENT triggers a follow-up baseMarkSent once the row is stored; any other status,
        // including null, leaves the row as saved.
        if (status == SyncStatus.SENT) this.markSent();
    }

    @Override
    public void markSent() {
        this.baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        this._delete(TABLE, ID);
    }


    @Override
    public void loadFromCursor(Cursor res) {
        ContainerUtil db = new ContainerUtil(res);
        try {
            // Cursor rows supply the row id. Read errors are logged rather than thrown.
            this.loadData(db, true, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public void loadFromBundle(Bundle obj, boolean id) {
        try {
            // The caller decides whether the id in the Bundle is applied.
            this.loadData(new ContainerUtil(obj), id, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class, equal base state and equal invoice and package ids, where
        // a null matches only a null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InvoiceDocumentLink that = (InvoiceDocumentLink) o;

        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
            return false;
        return !(exchange_package_id != null ? !exchange_package_id.equals(that.exchange_package_id) : that.exchange_package_id != null);

    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so two equal links share a hash. For example,
        // invoice id 42 and package id 7 fold to 31*(31*base+42)+7, since a Long this small hashes
        // to its own value.
        int result = super.hashCode();
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (exchange_package_id != null ? exchange_package_id.hashCode() : 0);
        return result;
    }
}
