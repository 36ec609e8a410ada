/*
 * Holds partner details copied onto an invoice as a tRA_MoveSubject row tied to that invoice, and
 * converts them to and from a cursor, a Bundle, ContentValues and cloud JSON through the shared
 * readFields and writeFields. createFromInvoice builds a new one: it gets a fresh UID, takes the
 * invoice id, copies the partner's name, address and tax number, and, for invoices with an account
 * payment, sets a transaction reference built from the invoice number and year. When marked ready
 * its sync status follows the invoice's.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Locale;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa perzistentnog modela tablice tRA_MoveSubject
 *
 * {
 *     "move_subject_uid": "",
 *     "invoice_id": 12345,
 *     "partner_id": 1233,
 *     "name": "random",
 *     "address": "random",
 *     "vat_number": 12312312312
 * }
 */
public class MoveSubject extends SyncableEntity implements CloudEntity {

    // Identifikator lokalno generiran
    public String moveSubjectUid;

    // Identifikator računa
    public Long invoiceId;

    // Identifikator partnera
    public Long partnerId;

    // Ime predmeta
    public String name;

    // Adresa predmeta
    public String address;

    // OIB predmeta
    public String vatNumber;

    // Referentni broj transakcije
    public String transactionReferenceNumber;


    /**
     * Database writes include move_subject_id when addId is set, plus sync_status; a JSONException
     * is only logged under the MoveSubject tag, leaving keys put before it in cv.
     */
    @Override
    protected void writeTo(ParamContainer cv, boolean addId, boolean addSyncStatus) {
        try {
            writeFields(cv, addId, true);
        } catch (JSONException ex) {
            Log.debugWithThrowable("MoveSubject", ex.getMessage(), ex);
        }
    }

    /**
     * Reads all fields, id and sync status included, from the row; on AppException fields read
     * before the failure keep new values and the error is only logged.
     */
    @Override
    public void readFromCursor(Cursor cursor) {
        ParamContainer cv = new ParamContainer(cursor);
        try {
            readFields(cv, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("MoveSubject", ex.getMessage(), ex);
        }
    }

    /**
     * addId decides whether move_subject_id is taken from the Bundle.
     */
    @Override
    public void readFromBundle(Bundle args, boolean addId) {
        try {
            readFields(new ParamContainer(args), addId, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("MoveSubject", ex.getMessage(), ex);
        }
    }

    /**
     * Dohvat aktualnog predmeta za zadani račun.
     *
     * @param invoiceId Identifikator računa
     * @return Dohvat predmeta
     */
    public static MoveSubject findByInvoiceId(long invoiceId) {
        // The id is a long, so it is written straight into the SQL and no bind arguments are
        // passed; the result is what Entity.queryFirst returns.
        String sql = "SELECT * FROM tRA_MoveSubject WHERE invoice_id = " + String.valueOf(invoiceId);
        return Entity.queryFirst("tRA_MoveSubject", "move_subject_id", MoveSubject.class, sql, null);
    }

    /**
     * Kreiranje predmeta iz računa i partnera.
     */
    public static MoveSubject createFromInvoice(Invoice invoice, PartnerEntity subject) {
        // Returns null when either input is missing. The invoice id comes from getOrCreateId, and
        // the address is copied before the reference number is set.
        if (invoice == null || subject == null) {
            return null;
        }
        MoveSubject model = new MoveSubject();
        model.moveSubjectUid = FormatUtil.newUuid();
        model.invoiceId = invoice.getOrCreateId();
        model.copyAddress(subject);
        model.updateInvoiceNumber(invoice);
        return model;
    }

    /**
     * Kopiranje podataka partnera na predmet
     *
     * @param partner Partner
     */
    public void copyAddress(PartnerEntity partner) {
        // Links to the partner's local id and copies name and tax number as they are, nulls
        // included.
        partnerId = partner.entityId;
        name = partner.name;
        StringBuilder adr = new StringBuilder();

        // Lines are joined with newlines: street with house number, then zip code with town, then
        // region. For example street Ilica, number 5, zip 10000, town Zagreb and region R give
        // "Ilica 5", "10000 Zagreb" and "R" on three lines. A number without a street and a zip
        // without a town are dropped, and with no street the text starts with a newline when a
        // town or region follows.
        if (partner.street != null) {
            adr.append(partner.street);
            if (partner.streetNum != null) {
                adr.append(" ");
                adr.append(partner.streetNum);
            }
        }
        if (partner.town != null) {
            if (partner.zipCode != null) {
                adr.append("\n");
                adr.append(partner.zipCode);
                adr.append(" ");
                adr.append(partner.town);
            } else {
                adr.append("\n");
                adr.append(partner.town);
            }
        }
        if (partner.region != null) {
            adr.append("\n");
            adr.append(partner.region);
        }
        // Spremanje adrese, prazna adresa postaje null
        address = adr.length() > 0 ? adr.toString() : null;
        vatNumber = partner.oib;
    }

    /**
     * Upis referentnog broja transakcije ako račun ima plaćanje na račun
     *
     * @param invoice Račun
     */
    private void updateInvoiceNumber(Invoice invoice) {
        // Only invoices with an account payment get a reference; otherwise the current
        // transactionReferenceNumber stays as it is, which for a new subject is null.
        if (invoice.hasAccountPayment()) {
            StringBuilder invoiceNumber = buildInvoiceNumber(invoice);
            transactionReferenceNumber = invoiceNumber.toString();
        }
    }

    /**
     * Kreiranje referentnog broja transakcije iz broja i godine računa
     *
     * @param invoice Račun
     * @return Referentni broj
     */
    public static StringBuilder buildInvoiceNumber(Invoice invoice) {
        // The result is the fixed prefix "00 ", the invoice number zero-padded to at least five
        // digits, then the year of the invoice date in the default calendar and time zone. For
        // example number 42 gives "00 00042" followed directly by the year; number 123456 keeps
        // all six digits. Locale.US keeps the digits ASCII.
        StringBuilder sb = new StringBuilder();
        // 2 nule + razmak
        sb.append("00").append(" ");
        sb.append(String.format(Locale.US, "%05d", invoice.number));
        Calendar cl = Calendar.getInstance();
        cl.setTime(invoice.date);
        sb.append(cl.get(Calendar.YEAR));
        return sb;
    }

    /**
     * Osvježavanje broja računa
     */
    public void refreshInvoiceNumber() {
        // Reloads the invoice by invoiceId and recomputes the reference from its current number
        // and date.
        updateInvoiceNumber(Invoice.findById(invoiceId));
    }

    /**
     * @return Dohvat predmeta prema UID-u
     */
    @Override
    public MoveSubject findByUid(String uuid) {
        String sql = "SELECT * FROM tRA_MoveSubject WHERE move_subject_uid = ?";
        return Entity.queryFirst("tRA_MoveSubject", "move_subject_id", MoveSubject.class, sql, new String[] {uuid});
    }

    /**
     * Spašavanje predmeta. Za promjenu statusa.
     */
    public void saveWithStatus(SyncStatus newState) {
        // Collects all columns but the id; when newState is given its code replaces any
        // sync_status entry, and a null state saves the values as putToValues produced them.
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        // Promjena statusa
        if (newState != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", FormatUtil.codeOf(newState));
        }
        saveRow("tRA_MoveSubject", "move_subject_id", cv);
    }

    /**
     * Promjena statusa prema statusu računa, bez računa u radni status.
     */
    @Override
    public void markReady() {
        // With an invoice the subject takes that invoice's current sync status; without one it is
        // saved as WORK.
        if (invoiceId != null) {
            Invoice invoice = Invoice.findById(invoiceId);
            saveWithStatus(invoice.syncStatus);
        } else {
            saveWithStatus(SyncStatus.WORK);
        }
    }

    /**
     * Promjena statusa u uspješno poslan na server.
     */
    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }


    @Override
    public void deleteRecord() {
        deleteRow("tRA_MoveSubject", "move_subject_id");
    }

    @Override
    public void delete() {
        deleteEntity("tRA_MoveSubject", "move_subject_id");
    }

    @Override
    public JSONObject toJson() throws AppException {
        // Cloud JSON omits move_subject_id and sync_status; a JSONException is rethrown as
        // AppException with the cloud save message.
        try {
            JSONObject json = new JSONObject();
            ParamContainer cv = new ParamContainer(json);
            writeFields(cv, false, false);
            return cv.getJson();
        } catch (JSONException ex) {
            throw  new AppException(R.string.error_cloud_entity_save, ex);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        // Keeps the local id and status, and rewraps read errors with their message as a format
        // argument.
        try {
            ParamContainer cv = new ParamContainer(json);
            readFields(cv, false, false);
        } catch (AppException ae) {
            throw  new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[] {ae.getMessage()});
        }
    }

    /**
     * Postavljanje kontejnera prema polju entiteta
     */
    private ParamContainer writeFields(ParamContainer cv, boolean addId, boolean addSyncStatus) throws JSONException {
        if (addId) {
            cv.putValue("move_subject_id", entityId);
        }
        cv.putValue("move_subject_uid", moveSubjectUid);
        cv.putValue("invoice_id", invoiceId);
        cv.putValue("partner_id", partnerId);
        cv.putValue("name", name);
        cv.putValue("address", address);
        cv.putValue("vat_number", vatNumber);
        cv.putValue("transaction_reference_number", transactionReferenceNumber);
        if (addSyncStatus) {
            cv.putValue("sync_status", syncStatus);
        }
        return cv;
    }

    /**
     * Postavljanje polja entiteta prema ContentValues kontejneru
     */
    private void readFields(ParamContainer cv, boolean withId, boolean withSyncStatus) throws AppException {
        entityId = withId ? cv.getLong(entityId, "move_subject_id", false) : entityId;
        moveSubjectUid = cv.getString(moveSubjectUid, "move_subject_uid", false);
        invoiceId = cv.getLong(invoiceId, "invoice_id", false);
        partnerId = cv.getLong(partnerId, "partner_id", true);
        name = cv.getString(name, "name", true);
        address = cv.getString(address, "address", true);
        vatNumber = cv.getString(vatNumber, "vat_number", true);
        transactionReferenceNumber = cv.getString(transactionReferenceNumber, "transaction_reference_number", true);
        syncStatus = withSyncStatus ? SyncStatus.fromCode(cv.getString(null, "sync_status", false)) : syncStatus;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class match and super.equals first, then all seven own fields, with null equal
        // only to null.
        if (obj == null || MoveSubject.class != obj.getClass()) return false;
        if (!super.equals(obj)) return false;

        MoveSubject that = (MoveSubject) obj;

        if (moveSubjectUid != null ? !moveSubjectUid.equals(that.moveSubjectUid) : that.moveSubjectUid != null)
            return false;
        if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null) return false;
        if (partnerId != null ? !partnerId.equals(that.partnerId) : that.partnerId != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (vatNumber != null ? !vatNumber.equals(that.vatNumber) : that.vatNumber != null) return false;
        return transactionReferenceNumber != null ? transactionReferenceNumber.equals(that.transactionReferenceNumber) : that.transactionReferenceNumber == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, null as 0.
        int result = super.hashCode();
        result = 31 * result + (moveSubjectUid != null ? moveSubjectUid.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (vatNumber != null ? vatNumber.hashCode() : 0);
        result = 31 * result + (transactionReferenceNumber != null ? transactionReferenceNumber.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prefers a name with non-whitespace text, then any non-empty tax number, then the fixed
        // label "Partner"; the tax number is not trimmed, so one made of spaces is still returned.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        if (vatNumber != null && !vatNumber.isEmpty()) {
            return vatNumber;
        }
        return "Partner";
    }
}
