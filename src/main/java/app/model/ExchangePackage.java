/*
 * Represents one row of tRA_ExchangePackage, created either empty or from an invoice, and ties it
 * to the streams and invoice links that hang off it. create fills in a new uid, the time and WORK
 * status, then saves at once. save keeps whatever syncStatus is set, while sync switches it to
 * SENT. writeFields and readFields share the column mapping used by the database, bundle, cursor
 * and JSON paths. toJson builds a nested payload with the first invoice link and all linked
 * streams. deleteWithChildren removes the links, the orphaned streams and the invoice links before
 * the package row.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.api.CloudPayloadHelper;
import error.AppException;
import app.money.BillingException;
import app.money.DocumentScanNumber;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePackage extends SyncableEntity implements Entity2 {

    public String uid;

    public Date creationTime;

    public String type;

    /**
     * Filled from the invoice in create or by assignDocumentNumber; findUnlinked lists rows
     * without one first.
     */
    public Long documentNum;

    public String documentRef;

    /**
     * Copied from the invoice in create. setPartnerId can change it but cannot clear it, because
     * it takes a primitive long.
     */
    public Long partnerId;

    public String name;

    public String note;

    /**
     * Starts false in create, is stored in sync_to_pantheon, and takes part in equals and
     * hashCode.
     */
    public boolean syncToPantheon;

    /**
     * Both entry points end in create, so each call writes a new row at once.
     */
    public static ExchangePackage createEmpty() { return create(null); }
    public static ExchangePackage createFrom(Invoice2 inv) { return create(inv); }

    public static ExchangePackage create(Invoice2 inv) {
        ExchangePackage package1 = new ExchangePackage();
        package1.uid = Format.getNewUid();
        package1.creationTime = new Date();
        package1.syncToPantheon = false;

        // Without an invoice the package gets type A and no document, partner or reference. With
        // an invoice it gets type B, and the invoice's reference, number and partner are copied
        // over.
        if (inv == null) {
            package1.type = "A";
        } else {
            package1.type = "B";
            package1.documentRef = inv.invoiceRef;
            package1.documentNum = inv.invoiceNum;
            package1.partnerId = inv.partnerId;
        }

        // New packages start in WORK, and save keeps this status until sync or saveWithSyncStatus
        // changes it.
        package1.syncStatus = SyncStatus.WORK;
        // The row is written before the object is returned.
        package1.saveInTransaction();
        return package1;
    }

    @Override
    protected void putToContainer(ContainerUtil cv, boolean targetRaw, boolean sync) {
        try {
            // Passes true for sync, so sync_status goes into every container written here. A
            // JSONException is only logged, and the caller is not told.
            writeFields(cv, targetRaw, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    private ContainerUtil writeFields(ContainerUtil cv, boolean targetRaw, boolean sync) throws JSONException
    {
        if (targetRaw) {
            cv.put("exchange_package_id", rowId);
        }

        cv.put("exchange_package_uid", uid);
        cv.put("creation_time", creationTime);
        cv.put("type", type);
        cv.put("name", name);
        cv.put("note", note);
        cv.put("sync_to_pantheon", syncToPantheon);
        cv.put("partner_id", partnerId);
        cv.put("document_ref", documentRef);
        cv.put("document_num", documentNum);

        if (sync) {
            cv.put("sync_status", syncStatus);
        }

        return cv;
    }

    @Override
    public void loadFromBundle(Bundle values, boolean fromRaw) {
        try {
            readFields(new ContainerUtil(values), fromRaw, true);
        }
        catch(AppException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // read all fields from the cursor
        ContainerUtil ca = new ContainerUtil(c);
        try {
            readFields(ca, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    private void readFields(ContainerUtil cv, boolean sourceRaw, boolean sync) throws AppException
    {
        if (sourceRaw) {
            // Only raw sources carry exchange_package_id, so JSON loads keep the current rowId.
            rowId = cv.getLong(rowId, "exchange_package_id", false);
        }

        uid = cv.getString(uid, "exchange_package_uid", false);
        creationTime = cv.getDate(creationTime, "creation_time", false);
        type = cv.getString(type, "type", false);
        name = cv.getString(name, "name", true);
        note = cv.getString(note, "note", true);
        syncToPantheon = cv.getBoolean(syncToPantheon, "sync_to_pantheon");
        partnerId = cv.getLong(partnerId, "partner_id", true);
        documentNum = cv.getLong(documentNum, "document_num", false);
        documentRef = cv.getString(documentRef, "document_ref", false);

        if (sync) {
            syncStatus = SyncStatus.fromString(cv.getString(null, "sync_status", false));
        }
    }

    public static ExchangePackage findById(long id)
    {
        return Entity.findById("tRA_ExchangePackage", "exchange_package_id", ExchangePackage.class, id);
    }

    public void saveWithSyncStatus(SyncStatus status) {
        // The field is set first, even to null, so the object and the written row carry the same
        // status after the save.
        syncStatus = status;

        ContentValues cv = new ContentValues();
        toContainer(cv, false);

        // A non-null status is stored in its Format.sqlEnum form, the same form that
        // findBySyncStatus binds.
        if (status != null) {
            cv.remove("syncStatus");

            cv.put("sync_status", Format.sqlEnum(status));
        }

        upsertRow("tRA_ExchangePackage", "exchange_package_id", cv);
    }

    @Override
    public void save() {
        // Re-saves with the current status, so a package created in WORK stays in WORK until sync
        // marks it SENT.
        saveWithSyncStatus(syncStatus);
    }

    public static ArrayList<ExchangePackage> findBySyncStatus(SyncStatus status) {
        String query = "SELECT * FROM tRA_ExchangePackage WHERE sync_status = ?";
        String accounts[] = new String[1];
        accounts[0] = Format.sqlEnum(status);
        return Entity.queryList("tRA_ExchangePackage", "exchange_package_id", ExchangePackage.class, query, accounts);
    }

    @Override
    public ExchangePackage get(String id) {
        // Exact match on the uid, without the NOCASE collation that DocType.get uses.
        String query = "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_uid = ?";
        String accounts[] = new String[1];
        accounts[0] = id;
        return Entity.queryFirst("tRA_ExchangePackage", "exchange_package_id", ExchangePackage.class, query, accounts);
    }

    @Override
    public void sync() {
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_ExchangePackage", "exchange_package_id");
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(new JSONObject());
            // Both flags are false, so neither the row id nor sync_status goes into the JSON.
            writeFields(cva, false, false);

            JSONObject json = cva.getJsonObject();
            // CloudPayloadHelper.replaceIdsWithUids is applied to each JSON object built here: the
            // package, its invoice link and every stream.
            CloudPayloadHelper.replaceIdsWithUids(json);

            // Only the first invoice link found is sent, even if several exist. With no link, the
            // key package_invoice_link is left out.
            LinkPackageInvoiceEntity package2 = LinkPackageInvoiceEntity.findFirstByExchangePackageId(this.rowId);

            if (package2 != null) {
                JSONObject json2 = package2.toJson();
                // The link's own exchange_package_id is dropped, since the link is nested under
                // the package.
                json2.remove("exchange_package_id");

                CloudPayloadHelper.replaceIdsWithUids(json2);

                json.put("package_invoice_link", json2);
            }

            // The streams key is always present, as an empty array when no stream is linked.
            JSONArray streams = new JSONArray();

            for (ExchangeStream stream : ExchangeStream.findByPackageId(this.rowId)) {
                // Each stream's JSON comes from ExchangeStream.toJson, which drops url.
                JSONObject json3 = stream.toJson();
                CloudPayloadHelper.replaceIdsWithUids(json3);
                streams.put(json3);
            }

            json.put("streams", streams);

            return json;
        }
        catch(JSONException e) { throw new AppException(R.string.error_json_write, e); }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(json);
            readFields(cva, false, false);
        }
        catch(AppException e) { throw new AppException(R.string.error_json_load_arg, e, new Object[]{e.getMessage()}); }
    }

    public void deleteWithChildren() {
        // The streams are found through the links, so they are looked up before the links go.
        ArrayList<ExchangeStream> streams = ExchangeStream.findByPackageId(this.rowId);

        // delete all links
        List<LinkPackageStream> packageLinks = LinkPackageStream.findAllByPackage(rowId);
        for (LinkPackageStream x : packageLinks) {
            x.delete();
        }

        // delete all streams not linked anywhere else
        for (ExchangeStream stream : streams) {
            // A stream still linked to another package keeps its row, and only streams left with
            // no link are deleted. This check depends on this package's links having been removed
            // above.
            List<LinkPackageStream> streamLinks = LinkPackageStream.findAllByStreams(stream.rowId);
            if (streamLinks.size() == 0) {
                stream.delete();
            }
        }

        // delete all links with invoice
        List<LinkPackageInvoiceEntity> links = LinkPackageInvoiceEntity.findByExchangePackageId(this.rowId);
        // The invoice links are removed before the package row.
        for (LinkPackageInvoiceEntity link : links) {
            link.delete();
        }

        // The package row itself is deleted last, after every row found above that points to it.
        delete();
    }

    /*******************************************************************************************************
     override equals and hascode
     *******************************************************************************************************/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ExchangePackage that = (ExchangePackage) o;

        // The primitive flag is compared directly, before the null-safe reference checks.
        if (syncToPantheon != that.syncToPantheon) return false;
        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (creationTime != null ? !creationTime.equals(that.creationTime) : that.creationTime != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (note != null ? !note.equals(that.note) : that.note != null) return false;
        if (documentNum != null ? !documentNum.equals(that.documentNum) : that.documentNum != null)
            return false;
        if (documentRef != null ? !documentRef.equals(that.documentRef) : that.documentRef != null)
            return false;
        return partnerId != null ? partnerId.equals(that.partnerId) : that.partnerId == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares. The boolean adds 1 or 0, and int
        // multiplication wraps on overflow.
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (creationTime != null ? creationTime.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (syncToPantheon ? 1 : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (documentNum != null ? documentNum.hashCode() : 0);
        result = 31 * result + (documentRef != null ? documentRef.hashCode() : 0);

        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_ExchangePackage", "exchange_package_id");
    }

    public static ExchangePackage findByInvoiceId(long invoiceId)
    {
        // invoiceId is a long, so concatenation adds digits only. ORDER BY exchange_package_id
        // desc makes queryFirst return the package with the highest id linked to that invoice.
        String query = "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_id IN (SELECT exchange_package_id FROM tRA_LinkPackageInvoice WHERE invoice_id = " + invoiceId + ") ORDER BY exchange_package_id desc ";
        return Entity.queryFirst("tRA_ExchangePackage", "exchange_package_id", ExchangePackage.class, query, null);
    }

    public static ArrayList<ExchangePackage> findUnlinked()
    {
        // document_num IS NULL gives 1 for rows without a number, so desc lists those first, then
        // higher ids first within each group.
        String query = "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_id NOT IN (SELECT exchange_package_id FROM tRA_LinkPackageInvoice) ORDER BY document_num IS NULL desc, exchange_package_id desc";

        return Entity.queryList("tRA_ExchangePackage", "exchange_package_id", ExchangePackage.class, query, null);
    }

    public void assignDocumentNumber() {
        // On a BillingException the message is shown and logged, and both document fields keep
        // their old values. Nothing is saved here, so the caller must save to persist the number.
        try {
            DocumentScanNumber dsn = DocumentScanNumber.next();
            // Both document fields come from the same DocumentScanNumber: the reference is its
            // string form and documentNum is its sequence.
            documentRef = dsn.toString();
            documentNum = dsn.getSequence();
        }
        catch(BillingException e) {
            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
            Log.debugWithThrowable("Document", "Error creating document", e);
        }
    }

    public void setPartnerId(long id) {
        partnerId = id;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

}
