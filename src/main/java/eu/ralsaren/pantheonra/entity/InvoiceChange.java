/*
 * Keeps an audit trail of changes to an invoice: each row names the changed parameter and keeps
 * its old and new values as strings, with the user and time of the change. The four-argument
 * constructor stamps a new uid, the current time and the logged-in user, so it can only run while
 * a user is logged in. Rows are read from a Cursor or Bundle, written to a container for the
 * database, and exchanged as JSON that leaves out the id, sync status and version time. Every save
 * refreshes version_uts before the row is written.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InvoiceChange Entity - records a change made on an Invoice
 *
 */
public class InvoiceChange extends SyncableEntity implements IJsonifiable {

    /**
     * payment text field parameters
     */
    public static final String PARAM_PAYMENT_AMOUNT = "Amount";
    /**
     * Key names for the parts of a payment value; PARAM_PAYMENT below is the change_parameter name
     * such a change is stored under.
     */
    public static final String PARAM_PAYMENT_TYPE_CODE = "PaymentTypeCode";
    public static final String PARAM_PAYMENT_TYPE_NAME = "PaymentTypeName";

    /**
     * changed parameter names
     */
    public static final String PARAM_PARTNER = "partner";
    public static final String PARAM_PAYMENT = "payment";

    /*
     * Standard DB entity variables
     */
    public static final String TABLE = "tRA_Move_Undo";
    public static final String ID = "invoice_change_id";

    /*
     * DB table column variables
     */

    public String invoice_change_uid;
    public Long invoice_id;
    public Date change_uts;
    public String change_parameter;
    public String old_value;
    public String new_value;
    public Long user_id;
    public String user_name;
    private Date version_uts; // Local version timestamp, set on every save

    /*
     * Constructor
     */
    public InvoiceChange() {
    }

    public InvoiceChange( Long invoice_id, String parameter, String old_value, String new_value) {
        this.invoice_id = invoice_id;
        this.change_parameter = parameter;
        this.old_value = old_value;
        this.new_value = new_value;
        // Each new change gets its own uid, and change_uts records the moment the object is built,
        // not the moment it is saved.
        this.invoice_change_uid = Format.getNewUid();
        this.change_uts = new Date();
        // Login.getCurrentUser() is dereferenced twice without a check, so a user must be logged
        // in.
        this.user_id = Login.getCurrentUser().id;
        this.user_name = Login.getCurrentUser().display_name;

    }
    /*
     * Getter static methods
     */

    public static InvoiceChange get(long id) {
        return _get(TABLE, ID, InvoiceChange.class, id);
    }

    @Override
    public InvoiceChange get(String uid) {
        // The concatenation yields the column name invoice_change_uid; the uid itself is bound as
        // a parameter.
        return _queryFirst(TABLE, ID, InvoiceChange.class, "SELECT * FROM " + TABLE + " WHERE " + "invoice_change" + "_uid = ?", new String[]{uid});
    }

    public static InvoiceChange getinvoice_changeByOib(String oib) {
        // Returns the first row whose oib column equals the argument, or whatever _queryFirst
        // gives when none matches.
        return _queryFirst(TABLE, ID, InvoiceChange.class, "SELECT * FROM " + TABLE + " WHERE " + "oib" + " = ?", new String[]{oib});
    }

    @Override
    public void loadFromCursor(Cursor extCursor) {
        Cursor cursor = extCursor;

        // The id is read directly by column index, while the other columns go through DbUtil
        // helpers.
        id = cursor.getLong(cursor.getColumnIndex("invoice_change_id"));
        invoice_change_uid = DbUtil.getString(cursor, "invoice_change_uid");
        invoice_id = DbUtil.getLong(cursor, "invoice_id");
        change_uts = DbUtil.getDate(cursor, "change_uts");
        change_parameter = DbUtil.getString(cursor, "change_parameter");
        old_value = DbUtil.getString(cursor, "old_value");
        new_value = DbUtil.getString(cursor, "new_value");
        user_id = DbUtil.getLong(cursor, "user_id");
        user_name = DbUtil.getString(cursor, "user_name");
        // version_uts is only loaded here and from Bundles; JSON never carries it.
        version_uts = DbUtil.getDate(cursor, "version_uts");
        sync_status = SyncStatus.fromCode(DbUtil.getString(cursor, "sync_status"));
    }

    /*
     * Data loading from containers
     */

    @Override
    protected void putToContainer(ContainerUtil b, boolean includeId, boolean idrefs) {
        // A JSONException is logged under the base-class tag, and the keys after the failing one
        // are not written.
        try {
            if (includeId) b.put(ID, id);
            b.put("invoice_change_uid", invoice_change_uid);
            b.put("invoice_id", invoice_id);
            // Dates are written as SQL date strings, the same form loadFromBundle parses back with
            // Format.sqlDate.
            b.put("change_uts", Format.sqlDate(change_uts));
            b.put("change_parameter", change_parameter);
            b.put("old_value", old_value);
            b.put("new_value", new_value);
            b.put("user_id", user_id);
            b.put("user_name", user_name);
            b.put("sync_status", Format.sqlEnum(sync_status));
            b.put("version_uts", Format.sqlDate(version_uts));

        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bun, boolean includeId) {
        BundleUtil b = new BundleUtil(bun);
        // Mirror of putToContainer: the same keys are read back, and the id only when includeId is
        // set.
        if (includeId) id = b.getLong(ID);
        invoice_change_uid = b.getString("invoice_change_uid");
        invoice_id = b.getLong("invoice_id");
        change_uts = Format.sqlDate(b.getString("change_uts"));
        change_parameter = b.getString("change_parameter");
        old_value = b.getString("old_value");
        new_value = b.getString("new_value");
        user_id = b.getLong("user_id");
        user_name = b.getString("user_name");
        version_uts = Format.sqlDate(b.getString("version_uts"));
        sync_status = SyncStatus.fromCode(b.getString("sync_status"));

    }

    /*
     * Methods for saving/loading JSON objects
     */
    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {

            // Only the eight change fields are read; id, version_uts and sync_status keep their
            // current values.
            invoice_change_uid = JsonLoader.getItem(invoice_change_uid, "invoice_change_uid", json, false);
            invoice_id = JsonLoader.getItem(invoice_id, "invoice_id", json, false);
            change_uts = JsonLoader.getItem(change_uts, "change_uts", json, false);
            change_parameter = JsonLoader.getItem(change_parameter, "change_parameter", json, false);
            old_value = JsonLoader.getItem(old_value, "old_value", json, true);
            new_value = JsonLoader.getItem(new_value, "new_value", json, true);
            user_id = JsonLoader.getItem(user_id, "user_id", json, false);
            user_name = JsonLoader.getItem(user_name, "user_name", json, false);
        } catch (PantheonError e) {
            // Any load error is wrapped in a PantheonError with the cloud load message and the
            // cause's text.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key when put with a Java null, so JSONObject.NULL keeps each key
            // present with an explicit null.
            json.put("invoice_change_uid", invoice_change_uid == null ? JSONObject.NULL : invoice_change_uid);
            json.put("invoice_id", invoice_id == null ? JSONObject.NULL : invoice_id);
            // change_uts has no null substitute and goes straight through Format.jsonDateTime.
            json.put("change_uts", Format.jsonDateTime(change_uts));
            json.put("change_parameter", change_parameter == null ? JSONObject.NULL : change_parameter);
            json.put("old_value", old_value == null ? JSONObject.NULL : old_value);
            json.put("new_value", new_value == null ? JSONObject.NULL : new_value);
            json.put("user_id", user_id == null ? JSONObject.NULL : user_id);
            json.put("user_name", user_name == null ? JSONObject.NULL : user_name);
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
        return json;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /*
     * Methods for saving/deleting data
     */

    @Override
    public void save() {
        // A plain save marks the change READY.
        this.version_uts = new Date();
        save(SyncStatus.READY);
    }

    public void save(SyncStatus status) {
        // Automatically set version to now
        this.version_uts = new Date();

        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            // With a non-null status the given status replaces whatever sync_status
            // putContentValues wrote; with null the entity's own status is kept.
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        // Changes loaded from JSON are stored as SENT, so a READY status query does not return
        // them.
        save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /*
     * static query methods
     */
    public static ArrayList<InvoiceChange> query() {
        return _queryAll(TABLE, ID, InvoiceChange.class, "SELECT * FROM " + TABLE, null);
    }

    public static ArrayList<InvoiceChange> queryBySyncStatus(SyncStatus status) {
        return _queryAll(TABLE, ID, InvoiceChange.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{Format.sqlEnum(status)});
    }

    public static ArrayList<InvoiceChange> queryByInvoice(Long invoice_id) {
        // A null id returns null rather than an empty list, so callers must check for it.
        if (invoice_id == null) return null;
        // Rows come back oldest change first, ordered by change_uts.
        return _queryAll(TABLE, ID, InvoiceChange.class, "SELECT * FROM " + TABLE + " WHERE " + "invoice_id" + " = ? " + " ORDER BY change_uts ", new String[]{String.valueOf(invoice_id)});
    }

    /*
     * Static methods for getting next available code
     */
    public static String getNextCode(Character sales_invoice_type_special_chr) {
        // Delegates to DbQuery with this table, the given character and the fixed character S.
        return DbQuery.getNextCode(TABLE, sales_invoice_type_special_chr, 'S');
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same eight fields that equals compares; version_uts is left out of both, so
        // saving again changes neither.
        int result = super.hashCode();
        result = prime * result + ((change_parameter == null) ? 0 : change_parameter.hashCode());
        result = prime * result + ((change_uts == null) ? 0 : change_uts.hashCode());
        result = prime * result + ((invoice_change_uid == null) ? 0 : invoice_change_uid.hashCode());
        result = prime * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = prime * result + ((new_value == null) ? 0 : new_value.hashCode());
        result = prime * result + ((old_value == null) ? 0 : old_value.hashCode());
        result = prime * result + ((user_name == null) ? 0 : user_name.hashCode());
        result = prime * result + ((user_id == null) ? 0 : user_id.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base-class comparison runs before the class check, then each field is compared with
        // two nulls counting as equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        InvoiceChange other = (InvoiceChange) obj;
        if (change_parameter == null) {
            if (other.change_parameter != null)
                return false;
        } else if (!change_parameter.equals(other.change_parameter))
            return false;
        if (change_uts == null) {
            if (other.change_uts != null)
                return false;
        } else if (!change_uts.equals(other.change_uts))
            return false;
        if (invoice_change_uid == null) {
            if (other.invoice_change_uid != null)
                return false;
        } else if (!invoice_change_uid.equals(other.invoice_change_uid))
            return false;
        if (invoice_id == null) {
            if (other.invoice_id != null)
                return false;
        } else if (!invoice_id.equals(other.invoice_id))
            return false;
        if (new_value == null) {
            if (other.new_value != null)
                return false;
        } else if (!new_value.equals(other.new_value))
            return false;
        if (old_value == null) {
            if (other.old_value != null)
                return false;
        } else if (!old_value.equals(other.old_value))
            return false;
        if (user_name == null) {
            if (other.user_name != null)
                return false;
        } else if (!user_name.equals(other.user_name))
            return false;
        if (user_id == null) {
            if (other.user_id != null)
                return false;
        } else if (!user_id.equals(other.user_id))
            return false;

        return true;
    }

}
