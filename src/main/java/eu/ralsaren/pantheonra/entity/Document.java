/*
 * Maps one package row of tRA_ExchangePackage to and from SQLite cursors, Android bundles,
 * ContentValues and cloud JSON. The private loadData and saveData methods hold the single
 * field-to-key list that every loader and writer shares. New packages are built by
 * generateDocument, which saves them at once with WORK status. putToJson also reads the package's
 * invoice link and its stream items and nests them into one payload. deleteCascade removes the
 * links first, then any items no longer referenced, then the package row.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.DocumentScanNumber;
import eu.ralsaren.pantheonra.cloud.JsonWriter;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Document extends SyncableEntity implements IJsonifiable {

    public static final String LOG = "Document";
    public static final String TABLE = "tRA_ExchangePackage";
    public static final String ID = "exchange_package_id";
    public static final String UID = "exchange_package_uid";

    /**
     * Unique key that get(String) looks rows up by; it is the only identifier sent in JSON, since
     * putToJson omits the local id.
     */
    public String exchange_package_uid;
    public Date creation_time;
    public String type;
    public String name;
    public String note;
    public boolean sync_to_pantheon;
    public Long partner_id;
    public String document_ref;
    /**
     * Nullable. queryRegularScan lists packages whose number is still null before numbered ones.
     */
    public Long document_num;

    public Document() {
    }

    /**
     * Assigns only the fields declared in this class, so inherited state such as id and
     * sync_status stays as the superclass constructor leaves it.
     */
    public Document(Document orig) {
        this.exchange_package_uid = orig.exchange_package_uid;
        this.creation_time = orig.creation_time;
        this.type = orig.type;
        this.name = orig.name;
        this.note = orig.note;
        this.sync_to_pantheon = orig.sync_to_pantheon;
        this.partner_id = orig.partner_id;
        this.document_ref = orig.document_ref;
        this.document_num = orig.document_num;
    }

    public static Document get(long exchange_package_id) {
        return _get(TABLE, ID, Document.class, exchange_package_id);
    }

    /**
     * The status is bound as its Format.sqlEnum code, the same encoding that save(SyncStatus)
     * writes.
     */
    public static ArrayList<Document> queryBySyncStatus(SyncStatus sync_status) {
        String sql = "SELECT * FROM " + Document.TABLE +
                " WHERE sync_status = ?";
        String[] arg = {Format.sqlEnum(sync_status)};
        return _queryAll(TABLE, ID, Document.class, sql, arg);
    }

    public static ArrayList<Document> queryAll() {
        String sql = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ";
        return _queryAll(TABLE, ID, Document.class, sql, null);
    }

    /**
     * Returns only packages with at least one row in the invoice link table, newest id first.
     */
    public static ArrayList<Document> queryInvoiceScan() {
        String sql = "SELECT * FROM " + TABLE + " WHERE " + ID + " IN " +
                "(SELECT " + ID + " FROM tRA_LinkPackageInvoice) " +
                "ORDER BY " + ID + " desc ";
        return _queryAll(TABLE, ID, Document.class, sql, null);
    }

    /**
     * If several packages link to the invoice, the descending order makes the highest id the one
     * returned.
     */
    public static Document queryInvoiceScanDocument(long invoice_id) {
        String sql = "SELECT * FROM " + TABLE + " WHERE " + ID + " IN " +
                "(SELECT " + ID + " FROM tRA_LinkPackageInvoice WHERE invoice_id = " + invoice_id + ") " +
                "ORDER BY " + ID + " desc ";
        return (Document) _queryFirst(TABLE, ID, Document.class, sql, null);
    }

    /**
     * "document_num IS NULL" evaluates to 1 for null and 0 otherwise, so sorting it descending
     * lists unnumbered packages first. For example, ids 5 (num null), 7 (num 3) and 9 (num null)
     * come out as 9, 5, 7.
     */
    public static ArrayList<Document> queryRegularScan() {
        String sql = "SELECT * FROM " + TABLE + " WHERE " + ID + " NOT IN " +
                "(SELECT " + ID + " FROM tRA_LinkPackageInvoice) " +
                "ORDER BY document_num IS NULL desc, " + ID + " desc";
        return _queryAll(TABLE, ID, Document.class, sql, null);
    }

    public SyncStatus status() {
        return this.sync_status;
    }

    /**
     * Shared by the cursor, bundle and JSON loaders. The JSON path passes false for both flags, so
     * a cloud payload never overwrites the local id or sync_status.
     */
    private void loadData(ContainerUtil cu, boolean includeId, boolean loadStatus) throws PantheonError {
        if (includeId) id = cu.getLong(id, ID, false);
        exchange_package_uid = cu.getString(exchange_package_uid, UID, false);
        creation_time = cu.getDate(creation_time, "creation_time", false);
        type = cu.getString(type, "type", false);
        name = cu.getString(name, "name", true);
        note = cu.getString(note, "note", true);
        sync_to_pantheon = cu.getBoolean(sync_to_pantheon, "sync_to_pantheon");
        partner_id = cu.getLong(partner_id, "partner_id", true);
        document_num = cu.getLong(document_num, "document_num", true);
        document_ref = cu.getString(document_ref, "document_ref", true);
        if (loadStatus) {
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Must use the same keys as loadData so a saved container loads back unchanged. The JSON path
     * passes false for both flags, so the id and status stay out of the payload.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId) cu.put(ID, id);
        cu.put(UID, exchange_package_uid);
        cu.put("creation_time", creation_time);
        cu.put("type", type);
        cu.put("name", name);
        cu.put("note", note);
        cu.put("sync_to_pantheon", sync_to_pantheon);
        cu.put("partner_id", partner_id);
        cu.put("document_ref", document_ref);
        cu.put("document_num", document_num);
        if (includeStatus) cu.put("sync_status", sync_status);
        return cu;
    }

    //--- Constructor

    public static Document createDocument() {
        return generateDocument(null);
    }

    public static Document createDocument(Invoice invoice) {
        return generateDocument(invoice);
    }

    /**
     * Both createDocument overloads end here. With an invoice, the type becomes "B" and the
     * reference, number and partner are copied from it; without one, the type is "A" and those
     * fields stay null. The row is saved and committed before returning, so the caller gets a
     * stored package. This method writes no tRA_LinkPackageInvoice row.
     */
    public static Document generateDocument(Invoice linkedInvoice) {
        Document document = new Document();
        document.exchange_package_uid = Format.getNewUUid();
        document.creation_time = new Date();
        document.sync_to_pantheon = false;
        if (linkedInvoice == null) {
            document.type = "A";
        } else {
            document.type = "B";
            document.document_ref = linkedInvoice.invoice_ref;
            document.document_num = linkedInvoice.invoice_num;
            document.partner_id = linkedInvoice.partner_id;
        }
        document.sync_status = SyncStatus.WORK;
        document.saveAndCommit();
        return document;
    }

    //--- Update methods

    public void setDocumentName() {
        try {
            DocumentScanNumber lastScanNumber = DocumentScanNumber.getNextDocumentScanNumber();
            this.document_ref = lastScanNumber.toString();
            this.document_num = lastScanNumber.getNumber();
        } catch (BusinessError businessError) {
            ViewUtil.toastError(businessError.getLocalizedMessage());
            Log.errorWithThrowable(LOG, "Error creating document", businessError);
        }
    }

    /**
     * Changes only the in-memory value; it is persisted on the next save.
     */
    public void setPartner(long partner_id) {
        this.partner_id = partner_id;
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean fromJson) {
        try {
            saveData(cu, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    //--- Saving methods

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
            saveData(cu, false, false);
            JSONObject json = cu.getJsonObject();
            JsonWriter.fixUidMappings(json);
            InvoiceDocumentLink invoiceLink = InvoiceDocumentLink.queryFirstByDocumentId(id);
            if (invoiceLink != null) {
                JSONObject linkJson = invoiceLink.putToJson();
                // The link's package id column has the same name as this table's local id key, so
                // it is dropped to keep local ids out of the payload.
                linkJson.remove(ID);
                JsonWriter.fixUidMappings(linkJson);
                json.put("package_invoice_link", linkJson);
            }
            JSONArray array = new JSONArray();
            for (DocumentItem item : DocumentItem.queryAll(id)) {
                JSONObject itemJson = item.putToJson();
                JsonWriter.fixUidMappings(itemJson);
                array.put(itemJson);
            }
            json.put("streams", array);
            return json;
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public Document get(String uid) {
        String sql = "SELECT * FROM " + TABLE +
                " WHERE " + UID + " = ?";
        String[] arg = {uid};
        return (Document) _queryFirst(TABLE, ID, Document.class, sql, arg);
    }

    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        save(sync_status);
    }

    /**
     * Sets the field before building the values, so the object and the row end up with the same
     * status. For a null status, the values are written exactly as putContentValues produced them.
     */
    public void save(SyncStatus syncStatus) {
        sync_status = syncStatus;
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            // Drops a "syncStatus" key if putContentValues added one, so only the sync_status
            // column carries the status, in its SQL code form.
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * An item shared with another package survives. For example, if item 4 is linked to packages 1
     * and 2, deleting package 1 removes only its link row, and item 4 remains for package 2.
     */
    public void deleteCascade() {
        // The items are found through the links, so they are looked up before the links go.
        ArrayList<DocumentItem> items = DocumentItem.queryAll(id);
        for (DocumentItemLink itemLink : DocumentItemLink.queryByDocumentId(id)) {
            itemLink.delete();
        }
        for (DocumentItem item : items) {
            // This runs after this package's links are gone, so a count of zero means no remaining
            // package references the item.
            if (DocumentItemLink.queryByDocumentItemId(item.id).size() == 0) {
                item.delete();
            }
        }
        for (InvoiceDocumentLink invoiceLink : InvoiceDocumentLink.queryByDocumentId(id)) {
            invoiceLink.delete();
        }
        // The package row is removed last, after every row that refers to it.
        this.delete();
    }


    @Override
    public void loadFromCursor(Cursor cur) {
        ContainerUtil cu = new ContainerUtil(cur);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle extras, boolean includeId) {
        try {
            ContainerUtil cu = new ContainerUtil(extras);
            loadData(cu, includeId, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    //--- Object generated methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Document document = (Document) o;

        if (sync_to_pantheon != document.sync_to_pantheon) return false;
        if (exchange_package_uid != null ? !exchange_package_uid.equals(document.exchange_package_uid) : document.exchange_package_uid != null)
            return false;
        if (creation_time != null ? !creation_time.equals(document.creation_time) : document.creation_time != null)
            return false;
        if (type != null ? !type.equals(document.type) : document.type != null) return false;
        if (name != null ? !name.equals(document.name) : document.name != null) return false;
        if (note != null ? !note.equals(document.note) : document.note != null) return false;
        if (document_num != null ? !document_num.equals(document.document_num) : document.document_num != null)
            return false;
        if (document_ref != null ? !document_ref.equals(document.document_ref) : document.document_ref != null)
            return false;
        return partner_id != null ? partner_id.equals(document.partner_id) : document.partner_id == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (exchange_package_uid != null ? exchange_package_uid.hashCode() : 0);
        result = 31 * result + (creation_time != null ? creation_time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (sync_to_pantheon ? 1 : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (document_num != null ? document_num.hashCode() : 0);
        result = 31 * result + (document_ref != null ? document_ref.hashCode() : 0);
        return result;
    }


}
