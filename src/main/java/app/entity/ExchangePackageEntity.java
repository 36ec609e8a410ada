/*
 * Stores exchange packages in the tRA_ExchangePackage table and converts them to and from JSON for
 * cloud sync. Bundle, cursor and JSON input all go through readFields. fillValues and toJson both
 * go through writeFields, so the column names stay in one pair of methods. The static finders run
 * SQL through EntityDao, and two of them reach the tRA_LinkPackageInvoice link table to tell
 * linked packages from unlinked ones. deleteWithLinks and toJson also visit the linked streams and
 * invoice links, while setSyncStatus writes status changes straight to the row.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.CloudJsonUtil;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ViewUtils;
import app.money.BillingException;
import app.money.DocumentScanNumber;
import error.AppException;

public class ExchangePackageEntity extends BaseEntity implements CloudEntity {
    /**
     * Random uid set in create; findByUid matches on it, and it is what identifies the package
     * across sync.
     */
    public String exchangePackageUid;
    /**
     * Set by create to "A" when there is no payload and to "B" when there is one.
     */
    public String type;
    public Date creationTime;
    public String name;
    public String note;
    public boolean syncToPantheon;
    /**
     * Filled from an Invoice3 payload in create or later by assignDocumentNumber; null until one
     * of them runs.
     */
    public Long documentNum;
    public String documentRef;
    public Long partnerId;


    /**
     * Persists a new package with no document data, so even this default carries a uid, a creation
     * time and WORK status in the database.
     */
    public static ExchangePackageEntity createDefault() {
       return create(null);
    }

    public static ExchangePackageEntity createFrom(Invoice3 payload) {
        return create(payload);
    }

    /**
     * Builds and saves the entity in one step, so every entity this returns already has a row.
     * With a payload, the document reference, number and partner are copied from it; without one
     * they stay null. The row is written inside a transaction with status WORK and syncToPantheon
     * false.
     */
    public static ExchangePackageEntity create(Invoice3 payload) {
        ExchangePackageEntity entity = new ExchangePackageEntity();
        entity.exchangePackageUid = FormatUtil.newUuid();
        entity.creationTime = new Date();
        entity.syncToPantheon = false;
        if (payload == null) { entity.type = "A"; }
        else { entity.type = "B"; }

        if (payload != null) {
            entity.documentRef = payload.ref;
            entity.documentNum = payload.number;
            entity.partnerId = payload.partnerId;
        }

        entity.syncStatus = SyncStatus.WORK;
        entity.saveInTransaction();
        return entity;
    }


    public static ExchangePackageEntity findById(long entityId) {
        return EntityDao.findById("tRA_ExchangePackage", "exchange_package_id", ExchangePackageEntity.class, entityId);
    }

    @Override
    protected void fillValues(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) {
        try {
            writeFields(paramContainer, withId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    @Override
    public void readBundle(Bundle bundle, boolean withId) {
        try {
            // Failures are logged and swallowed; fields read before the failure keep their new
            // values and the rest keep their old ones.
            readFields(new ParamContainer(bundle), withId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    @Override
    public void readCursor(Cursor cursor) {
        ParamContainer paramContainer = new ParamContainer(cursor);
        try {
            // Cursor rows always carry the id and the sync status, so both are read.
            readFields(paramContainer, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Document", e.getMessage(), e);
        }
    }

    @Override
    public void saveChanges() {
        setSyncStatus(syncStatus);
    }

    /**
     * Keys are the table's column names and are shared by the database and JSON paths. The id and
     * sync status are left out when the flags are false, which toJson uses to send neither.
     */
    private ParamContainer writeFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws JSONException {


        if (withId) { paramContainer.putValue("exchange_package_id", this.entityId); }
        paramContainer.putValue("exchange_package_uid", this.exchangePackageUid);
        paramContainer.putValue("creation_time", this.creationTime);
        paramContainer.putValue("type", this.type);
        paramContainer.putValue("name", this.name);
        paramContainer.putValue("note", note);
        paramContainer.putValue("sync_to_pantheon", this.syncToPantheon);
        paramContainer.putValue("partner_id", this.partnerId);
        paramContainer.putValue("document_ref", this.documentRef);
        paramContainer.putValue("document_num", this.documentNum);
        if (withSyncStatus) { paramContainer.putValue("sync_status", this.syncStatus); }
        return paramContainer;
    }

    /**
     * Each getter gets the current field value as its first argument along with the column key.
     * The sync status is decoded from its string code by SyncStatus.fromCode.
     */
    private void readFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws AppException {

        if (withId) { this.entityId = paramContainer.getLong(entityId, "exchange_package_id", false); }
        this.exchangePackageUid = paramContainer.getString(exchangePackageUid, "exchange_package_uid", false);
        this.creationTime = paramContainer.getDate(creationTime, "creation_time", false);
        this.type = paramContainer.getString(type, "type", false);
        this.name = paramContainer.getString(name, "name", true);
        this.note = paramContainer.getString(note, "note", true);
        this.syncToPantheon = paramContainer.getBoolean(syncToPantheon, "sync_to_pantheon");
        this.partnerId = paramContainer.getLong(partnerId, "partner_id", true);
        this.documentNum = paramContainer.getLong(documentNum, "document_num", true);
        this.documentRef = paramContainer.getString(documentRef, "document_ref", true);
        if (withSyncStatus) { this.syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false)); }
    }


    public static ArrayList<ExchangePackageEntity> findAllByStatus(SyncStatus syncStatus) {
        // The status is stored as the string from FormatUtil.stateToString, so the query parameter
        // is built the same way.
        return EntityDao.queryList(
                "tRA_ExchangePackage",
                "exchange_package_id",
                ExchangePackageEntity.class,
                "SELECT * FROM tRA_ExchangePackage WHERE sync_status = ?",
                new String[]{FormatUtil.stateToString(syncStatus)}
        );
    }

    public static ExchangePackageEntity findByInvoiceId(long invoiceId) {
        // A package can have several invoice links. Ordering by id descending makes queryFirst
        // return the newest package linked to the invoice. The id is a long, so concatenating it
        // yields only digits.
        return EntityDao.queryFirst("tRA_ExchangePackage",
                "exchange_package_id",
                ExchangePackageEntity.class,
                "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_id IN (SELECT exchange_package_id FROM tRA_LinkPackageInvoice WHERE invoice_id = "+invoiceId+") ORDER BY exchange_package_id desc ",
                null
        );
    }

    public static ArrayList<ExchangePackageEntity> findUnlinked() {
        // Only packages that appear in no tRA_LinkPackageInvoice row are returned. Packages
        // without a document number sort first (the IS NULL test gives 1, and the order is
        // descending), then the newest id comes first in each group.
        return EntityDao.queryList(
                "tRA_ExchangePackage",
                "exchange_package_id",
                ExchangePackageEntity.class,
                "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_id NOT IN (SELECT exchange_package_id FROM tRA_LinkPackageInvoice) ORDER BY document_num IS NULL desc, exchange_package_id desc",
                null
        );
    }

    public void deleteWithLinks() {

        // The streams are found through the links, so they are looked up before the links go.
        List<ExchangeStream> streams = ExchangeStream.listByPackage(this.entityId);

        //link
        List<LinkPackageStreams> links = LinkPackageStreams.findAllByPackage(this.entityId);
        // Links to this package are removed first, so the check below sees only other packages'
        // links.
        for (LinkPackageStreams linkStreams : links) { linkStreams.delete(); }

        // streams are deleted only when no other package links them
        for (ExchangeStream s : streams) {
            // Any link that remains belongs to another package, so a stream that still has one
            // stays.
            List<LinkPackageStreams> listLinks = LinkPackageStreams.findAllByStreams(s.entityId);
            if (listLinks.size() == 0) {
                s.delete();
            }
        }

        List<LinkPackageInvoiceEntity> list = LinkPackageInvoiceEntity.findByExchangePackageId(this.entityId);
        // Invoice links go before the package row, so no link is left pointing at a deleted
        // package.
        for (LinkPackageInvoiceEntity entity : list) {entity.delete();}

        delete();
    }

    @Override
    public ExchangePackageEntity findByUid(String uid) {
        return EntityDao.queryFirst(
                "tRA_ExchangePackage",
                "exchange_package_id",
                ExchangePackageEntity.class,
                "SELECT * FROM tRA_ExchangePackage WHERE exchange_package_uid = ?",
                new String[]{uid}
        );
    }

    /**
     * Sets the field and saves the full row. When the status is not null, any "syncStatus" key is
     * dropped and "sync_status" is set to its string code, which is the form findAllByStatus
     * queries with.
     */
    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.stateToString(syncStatus));
        }
        saveRow("tRA_ExchangePackage", "exchange_package_id", values);
    }

    /**
     * Only the in-memory fields change; the caller must save afterwards. If numbering throws
     * BillingException, the user sees a toast, the error is logged, and documentRef and
     * documentNum keep their old values.
     */
    public void assignDocumentNumber() {
        try {
            DocumentScanNumber docNumber = DocumentScanNumber.nextDocumentScan();
            this.documentRef = docNumber.toString();
            this.documentNum = docNumber.getNumber();
        } catch (BillingException ex) {
            ViewUtils.showShortCharSequenceToast(ex.getLocalizedMessage());
            Log.debugWithThrowable("Document", "Error creating document", ex);
        }
    }

    /**
     * Only the field changes; nothing is written until a save.
     */
    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    public SyncStatus getSyncStatus() {return syncStatus;}

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer paramContainer = new ParamContainer(new JSONObject());
            JSONObject obj = writeFields(paramContainer, false, false).getJson();
            CloudJsonUtil.replaceIdsWithUids(obj);


            LinkPackageInvoiceEntity packageInvoiceEntity = LinkPackageInvoiceEntity.findFirstByExchangePackageId(this.entityId);
            if (packageInvoiceEntity != null) {
                JSONObject object = packageInvoiceEntity.toJson();
                object.remove("exchange_package_id");
                CloudJsonUtil.replaceIdsWithUids(object);
                obj.put("package_invoice_link", object);
            }

            JSONArray jsonArray = new JSONArray();
            for (ExchangeStream stream : ExchangeStream.listByPackage(this.entityId)) {
                JSONObject object = stream.toJson();
                CloudJsonUtil.replaceIdsWithUids(object);
                jsonArray.put(object);
            }
            // "streams" is always present; it is an empty array when no stream is linked.
            obj.put("streams", jsonArray);


            return obj;
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void fromJson(JSONObject payload) throws AppException {
        try {
            ParamContainer paramContainer = new ParamContainer(payload);
            readFields(paramContainer, false, false);

        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        setSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void deleteWithRelations() {
        deleteAllRelations("tRA_ExchangePackage", "exchange_package_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ExchangePackageEntity that = (ExchangePackageEntity) o;

        if (syncToPantheon != that.syncToPantheon) return false;
        if (exchangePackageUid != null ? !exchangePackageUid.equals(that.exchangePackageUid) : that.exchangePackageUid != null)
            return false;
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
        int result = super.hashCode();
        result = 31 * result + (exchangePackageUid != null ? exchangePackageUid.hashCode() : 0);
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

}
