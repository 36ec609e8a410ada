/*
 * Records the party an invoice is issued to or received from, as a syncable row copied from a
 * Partner. from() links a new record to an invoice, copies the partner's name, address and VAT
 * number, and, for transaction invoices, builds a reference number. loadData and saveData hold the
 * one field mapping used for cursor, bundle and JSON, so a new column must be added to both.
 * save() takes its sync status from the linked invoice. Static and instance queries look records
 * up by sync status, invoice id or uid.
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
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For keeping info about the person to whom the {@link Invoice} is given/from.
 */
public class MoveSubject extends SyncableEntity implements IJsonifiable {

    /**
     * Log tag used when load or container errors are logged rather than rethrown.
     */
    public static final String LOG = "MoveSubject";

    public static final String TABLE = "tRA_MoveSubject";
    public static final String ID = "move_subject_id";

    public static final String UID = "move_subject_uid";

    public String name;
    public String address;
    /**
     * Generated by from() and written to JSON; the id column is not, so the uid is the only
     * identifier a JSON copy carries.
     */
    public String move_subject_uid;
    public Long partner_id;
    public Long invoice_id;
    public String vat_number;

    /**
     * Set only for transaction invoices; otherwise it keeps whatever value it already had.
     */
    public String transaction_reference_number;

    public static MoveSubject get(long id) {
        return _get(TABLE, ID, MoveSubject.class, id);
    }

    /**
     * Constructing {@link MoveSubject} from {@link Invoice} and {@link Partner}
     */
    public static MoveSubject from(Invoice invoice, Partner partner) {

        // If either argument is null, no record is built and the caller gets null.
        if (invoice != null && partner != null) {

            MoveSubject ms = new MoveSubject();
            ms.move_subject_uid = Format.getNewUUid();
            ms.invoice_id = invoice.getOrMakeId();
            // changePartner runs before the reference number is made; the invoice is passed
            // straight in, so no database lookup through invoice_id is needed here.
            ms.changePartner(partner);
            ms.updateTransactionCallNumber(invoice);

            return ms;
        }

        return null;
    }

    public static ArrayList<MoveSubject> queryBySyncStatus(SyncStatus syncStatus) {
        final String Q = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // The enum is bound as a parameter in its sqlEnum form.
        final String[] ARG = new String[]{Format.sqlEnum(syncStatus)};

        return _queryAll(TABLE, ID, MoveSubject.class, Q, ARG);
    }

    public static MoveSubject queryInvoiceSubjectForInvoice(long invoiceId) {
        // The id is concatenated, but as a long it can only hold digits and a sign; only the first
        // matching row is returned.
        final String Q = "SELECT * FROM " + TABLE + " WHERE invoice_id = " + String.valueOf(invoiceId);

        return (MoveSubject) _queryFirst(TABLE, ID, MoveSubject.class, Q, null);
    }

    /**
     * Overwrites partner_id, name, address and vat_number, and leaves the transaction reference
     * number untouched.
     */
    public void changePartner(Partner partner) {
        partner_id = partner.id;
        name = partner.name;

        // Example: street "Ilica", number "5", zip "10000", town "Zagreb" gives "Ilica 5\n10000
        // Zagreb". A street number without a street and a zip code without a town are dropped. A
        // null street with a non-null town makes the text start with "\n".
        final StringBuilder address = new StringBuilder();
        if (partner.street != null) {
            address.append(partner.street);
            if (partner.street_num != null) {
                address.append(" ").append(partner.street_num);
            }
        }

        if (partner.town != null) {
            if (partner.zip_code != null) {
                address.append("\n").append(partner.zip_code).append(" ");
                address.append(partner.town);
            } else {
                address.append("\n").append(partner.town);
            }
        }

        if (partner.region != null) {
            address.append("\n").append(partner.region);
        }

        // A partner with no street, town or region gives null rather than an empty string.
        this.address = address.length() > 0 ? address.toString() : null;
        vat_number = partner.oib;
    }

    public void updateTransactionCallNumber() {
        // invoice_id must be set, because longValue on a null Long throws NullPointerException.
        final Invoice invoice = Invoice.get(invoice_id.longValue());

        updateTransactionCallNumber(invoice);
    }

    private void updateTransactionCallNumber(Invoice invoice) {

        // For a non-transaction invoice the old reference number is kept, not cleared.
        if (invoice.isTransaction()) {
            transaction_reference_number = generateTransactionCallNumber(invoice).toString();
        }
    }

    public static StringBuilder generateTransactionCallNumber(Invoice invoice) {

        //o	Prefiks: model broja je uvijek 00 sa razmakom
        //o	<broj računa>: svi brojevi u računu uz dodatak vodećih nula do broja 5 (npr. 00008 ili 00245)
        //o	<godina>: godina datuma računa
        final StringBuilder callNumber = new StringBuilder("00 ");
        // Pads to at least five digits and adds no separator before the year, so number 245 gives
        // "00 00245" followed by the four-digit year. Numbers above 99999 are not cut. Locale.US
        // keeps the digits ASCII.
        callNumber.append(String.format(Locale.US, "%05d", invoice.invoice_num));

        // Calendar.getInstance uses the device's default time zone, so an invoice timestamp near
        // the turn of a year can give a different year on devices in different zones.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(invoice.invoice_uts);
        callNumber.append(cal.get(Calendar.YEAR));
        return callNumber;
    }

    /**
     * Reads the same keys that saveData writes. A PantheonError thrown partway leaves the fields
     * read before it already assigned.
     */
    private void loadData(ContainerUtil cu, boolean withId, boolean withSync) throws PantheonError {

        if (withId) {
            id = cu.getLong(id, ID, false);
        }

        move_subject_uid = cu.getString(move_subject_uid, UID, false);
        invoice_id = cu.getLong(invoice_id, "invoice_id", false);

        partner_id = cu.getLong(partner_id, "partner_id", true);
        name = cu.getString(name, "name", true);
        address = cu.getString(address, "address", true);
        vat_number = cu.getString(vat_number, "vat_number", true);

        transaction_reference_number = cu.getString(transaction_reference_number, "transaction_reference_number", true);

        // Only the cursor and bundle paths read sync_status; a JSON load leaves it unchanged.
        if (withSync) {
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean withSync) throws JSONException {

        if (withId) {
            cu.put(ID, id);
        }

        cu.put(UID, move_subject_uid);
        cu.put("invoice_id", invoice_id);

        cu.put("partner_id", partner_id);
        cu.put("name", name);
        cu.put("address", address);
        cu.put("vat_number", vat_number);
        cu.put("transaction_reference_number", transaction_reference_number);

        if (withSync) {
            cu.put("sync_status", sync_status);
        }
        return cu;
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean withLists) {

        try {
            // The withLists flag is ignored and sync_status is always written. A JSONException is
            // only logged, so the container may end up partly filled.
            saveData(cu, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            final ContainerUtil cu = new ContainerUtil(json);

            loadData(cu, false, false);

        } catch (PantheonError pe) {
            // The cause is wrapped in the cloud-load error message, keeping the original message
            // as its argument.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {

        try {
            final ContainerUtil cu = new ContainerUtil(new JSONObject());

            // JSON carries neither id nor sync_status.
            saveData(cu, false, false);

            return cu.getJsonObject();

        } catch (JSONException je) {
            throw new PantheonError(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    public MoveSubject get(String uid) {
        final String Q = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        final String[] ARG = {uid};

        return (MoveSubject) _queryFirst(TABLE, ID, MoveSubject.class, Q, ARG);
    }

    public static MoveSubject getMoveSubjectByUid(String uid) {

        final String Q = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        final String[] ARG = {uid};

        return (MoveSubject) _queryFirst(TABLE, ID, MoveSubject.class, Q, ARG);
    }

    @Override
    public void saveJson() {
        // Records saved from incoming JSON are stored as already SENT.
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {

        // A linked invoice passes its own sync status on, so the subject syncs alongside it. A
        // record without invoice_id is saved as WORK.
        if (invoice_id != null) {
            final Invoice invoice = Invoice.get(invoice_id.longValue());
            save(invoice.sync_status);
        } else {
            save(SyncStatus.WORK);
        }
    }

    public void save(SyncStatus sync) {
        final ContentValues cv = new ContentValues();
        putContentValues(cv, false);

        // With a non-null status, the "syncStatus" key is removed and sync_status is set in its
        // sqlEnum form. With null, whatever putContentValues wrote is kept.
        if (sync != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", Format.sqlEnum(sync));
        }

        _save(TABLE, ID, cv);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {

        final ContainerUtil cu = new ContainerUtil(cursor);

        try {
            loadData(cu, true, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {

        try {
            loadData(new ContainerUtil(bundle), withId, true);
        } catch (PantheonError pe) {
            Log.errorWithThrowable(LOG, pe.getMessage(), pe);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs the superclass check and all seven fields to match, with two nulls
        // counting as equal; hashCode uses the same fields, so equal objects hash alike.
        if (!super.equals(o)) return false;

        MoveSubject that = (MoveSubject) o;

        if (move_subject_uid != null ? !move_subject_uid.equals(that.move_subject_uid) : that.move_subject_uid != null)
            return false;
        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null) return false;
        if (partner_id != null ? !partner_id.equals(that.partner_id) : that.partner_id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (vat_number != null ? !vat_number.equals(that.vat_number) : that.vat_number != null) return false;
        return transaction_reference_number != null ? transaction_reference_number.equals(that.transaction_reference_number) : that.transaction_reference_number == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (move_subject_uid != null ? move_subject_uid.hashCode() : 0);
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (vat_number != null ? vat_number.hashCode() : 0);
        result = 31 * result + (transaction_reference_number != null ? transaction_reference_number.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The name is used only if it is non-blank after trimming, but the VAT number is checked
        // only for emptiness; if neither applies, the literal "Partner" is shown.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        } else if (vat_number != null && !vat_number.isEmpty()) {
            return vat_number;
        } else return "Partner";
    }
}
