/*
 * Maps one print text row to an object and back, through database cursors, bundles, content
 * containers and cloud JSON, and lets callers read and change the options packed into the
 * parameters_json string. The get and query methods build SQL and pass it, with the table and id
 * column, to the inherited _get, _queryFirst and _queryAll helpers. save, markSent and delete go
 * through the inherited base methods. Each option getter parses parameters_json afresh. Each
 * setter parses it, changes one key and writes the whole string back, so options set by different
 * setters survive each other. A null or empty parameters_json reads as no options set.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BundleUtil;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A print text with its parameters stored as JSON.
 */
public class PrintText extends SyncableEntity implements IJsonifiable {

    /**
     * Table name shared by every query here and by the inherited save, delete and markSent
     * helpers.
     */
    public final static String TABLE = "tRA_ComPrintText";

    public final static String ID = "print_text_id";
    public String print_text_uid;
    public String text;
    /**
     * JSON object text whose invoice_types, canceled, payment_types and show_as_note keys are read
     * and written by the option methods below; it may be null or empty.
     */
    public String parameters_json;
    public boolean is_active;

    /**
     * Keys inside parameters_json; each getter and its matching setter use the same constant, so
     * both sides stay in step.
     */
    private static final String INVOICE_TYPES = "invoice_types";
    private static final String CANCELED = "canceled";
    private static final String PAYMENT_TYPES = "payment_types";
    private static final String SHOW_AS_NOTE = "show_as_note";

    /**
     * Load all data of a print text from its id.
     *
     * @param id  the identifier of the print text
     * @return  the class with all data loaded
     */
    public static PrintText get(long id) {
        return _get(TABLE, ID, PrintText.class, id);
    }

    @Override
    public PrintText get(String uid) {
        // The uid is bound as a parameter rather than joined into the SQL text.
        String sql = "SELECT * FROM " + TABLE + " WHERE print_text_uid = ?";
        String[] arg = {uid};
        return _queryFirst(TABLE, ID, PrintText.class, sql, arg);
    }

    @Override
    public void loadFromCursor(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(ID));
        this.print_text_uid = DbUtil.getString(c, "print_text_uid");
        this.text = DbUtil.getString(c, "text");
        this.parameters_json = DbUtil.getString(c, "parameters_json");
        this.is_active = DbUtil.getBoolean(c, "is_active");
        // Sync status is stored as a code string and turned back into the enum here;
        // putToContainer writes it with Format.sqlEnum.
        this.sync_status = SyncStatus.fromCode(DbUtil.getString(c, "sync_status"));
    }

    /**
     * Writes the same column names that loadFromCursor reads; the id column is added only when
     * includeId is set.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            if (includeId) {
                values.put(ID, this.id);
            }
            values.put("print_text_uid", this.print_text_uid);
            values.put("text", this.text);
            values.put("parameters_json", this.parameters_json);
            // The boolean goes through Format.sqlBoolean; loadFromBundle turns the stored string
            // back with the other overload.
            values.put("is_active", Format.sqlBoolean(this.is_active));
            values.put("sync_status", Format.sqlEnum(this.sync_status));
        } catch (JSONException e) {
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Bundle counterpart of loadFromCursor; is_active arrives as a string and is converted with
     * Format.sqlBoolean.
     */
    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        BundleUtil b = new BundleUtil(values);
        if (includeId) {
            this.id = b.getLong(ID);
        }
        this.print_text_uid = b.getString("print_text_uid");
        this.text = b.getString("text");
        this.parameters_json = b.getString("parameters_json");
        this.is_active = Format.sqlBoolean(b.getString("is_active"));
        this.sync_status = SyncStatus.fromCode(b.getString("sync_status"));
    }

    /**
     * Only the four data fields are read, so the local id and sync_status stay as they are; a
     * PantheonError is rewrapped with the cloud load message, and the original message is passed
     * as its argument.
     */
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            this.print_text_uid = JsonLoader.getItem(this.print_text_uid, "print_text_uid", json, false);
            this.text = JsonLoader.getItem(this.text, "text", json, true);
            this.parameters_json = JsonLoader.getItem(this.parameters_json, "parameters_json", json, true);
            this.is_active = JsonLoader.getItem(this.is_active, "is_active", json);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    public JSONObject putToJson() throws PantheonError {
        JSONObject json = new JSONObject();
        try {
            // Null fields are written as JSONObject.NULL because org.json's put with a null value
            // removes the key, and the receiver would then get no explicit null.
            json.put("print_text_uid", this.print_text_uid == null ? JSONObject.NULL : this.print_text_uid);
            json.put("text", this.text == null ? JSONObject.NULL : this.text);
            json.put("parameters_json", this.parameters_json == null ? JSONObject.NULL : this.parameters_json);
            json.put("is_active", this.is_active);
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
        return json;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        // The false flag leaves the id out of values.
        this.putContentValues(values, false);
        // ContentValues.put replaces any sync_status already in values, so save() stores READY and
        // saveJson() stores SENT; a null syncStatus keeps whatever putContentValues wrote.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    /**
     * Same as save(), but the row is stored with status SENT instead of READY.
     */
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Returns every row ordered by id; there is no is_active filter, so inactive texts are
     * included.
     */
    public static ArrayList<PrintText> query() {
        String sql = "SELECT * FROM " + TABLE + " order by " + ID;
        return _queryAll(TABLE, ID, PrintText.class, sql, null);
    }

    public static ArrayList<PrintText> queryBySyncStatus(SyncStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // The status is compared in its sqlEnum form, the same form putToContainer writes to the
        // column.
        String[] arg = {Format.sqlEnum(syncStatus)};
        return _queryAll(TABLE, ID, PrintText.class, sql, arg);
    }

    @Override
    public String toString() {
        // Returns null when text has not been set.
        return this.text;
    }

    /**
     * Returns an empty list when parameters_json is null or empty or has no invoice_types key;
     * otherwise one InvoiceType per array element, in array order. Malformed JSON or a non-array
     * value raises PantheonError with the decode message.
     */
    public ArrayList<InvoiceType> getInvoiceTypes() throws PantheonError {
        ArrayList<InvoiceType> result = new ArrayList<InvoiceType>();
        if (!TextUtils.isEmpty(this.parameters_json)) {
            try {
                JSONObject param = new JSONObject(this.parameters_json);
                if (param.has(INVOICE_TYPES)) {
                    JSONArray types = param.getJSONArray(INVOICE_TYPES);
                    for(int i = 0; i < types.length(); i++) {
                        result.add(InvoiceType.fromCode(types.getString(i)));
                    }
                }
            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_json_decode, e);
            }
        }
        return result;
    }

    /**
     * Returns 0 when the key is absent. org.json getInt also accepts numeric strings, and the byte
     * cast keeps only the low 8 bits, so 300 becomes 44.
     */
    public byte getCanceled() throws PantheonError {
        byte result = 0;
        if (!TextUtils.isEmpty(this.parameters_json)) {
            try {
                JSONObject param = new JSONObject(this.parameters_json);
                if (param.has(CANCELED)) {
                    result = (byte) param.getInt(CANCELED);
                }
            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_json_decode, e);
            }
        }
        return result;
    }

    /**
     * Same steps as getInvoiceTypes, but each code is resolved through PaymentType.getByCode.
     */
    public ArrayList<PaymentType> getPaymentTypes() throws PantheonError {
        ArrayList<PaymentType> result = new ArrayList<PaymentType>();
        if (!TextUtils.isEmpty(this.parameters_json)) {
            try {
                JSONObject param = new JSONObject(this.parameters_json);
                if (param.has(PAYMENT_TYPES)) {
                    JSONArray types = param.getJSONArray(PAYMENT_TYPES);
                    for(int i = 0; i < types.length(); i++) {
                        result.add(PaymentType.getByCode(types.getString(i)));
                    }
                }
            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_json_decode, e);
            }
        }
        return result;
    }

    /**
     * Returns false when unset; org.json getBoolean accepts a JSON boolean or the strings true and
     * false.
     */
    public boolean getShowAsNote() throws PantheonError {
        boolean result = false;
        if (!TextUtils.isEmpty(this.parameters_json)) {
            try {
                JSONObject param = new JSONObject(this.parameters_json);
                if (param.has(SHOW_AS_NOTE)) {
                    result = param.getBoolean(SHOW_AS_NOTE);
                }
            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_json_decode, e);
            }
        }
        return result;
    }

    /**
     * Starts from the existing object so other keys are kept: with parameters_json {"canceled":1},
     * setting two invoice types gives an object holding canceled 1 and an invoice_types array of
     * two codes. An empty list writes [], which getInvoiceTypes reads back as an empty list. If
     * the existing text is not valid JSON, PantheonError is thrown before the field is assigned,
     * so parameters_json stays unchanged.
     */
    public void setInvoiceTypes(ArrayList<InvoiceType> values) throws PantheonError {
        try {
            JSONObject param;

            if (TextUtils.isEmpty(this.parameters_json)) {
                param = new JSONObject();
            } else {
                param = new JSONObject(this.parameters_json);
            }
            JSONArray types = new JSONArray();
            for (InvoiceType t : values) {
                types.put(t.getCode());
            }
            param.put(INVOICE_TYPES, types);
            this.parameters_json = param.toString();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }

    /**
     * Stored as a number, which getCanceled reads back with getInt.
     */
    public void setCanceled(byte value) throws PantheonError {
        try {
            JSONObject param;

            if (TextUtils.isEmpty(this.parameters_json)) {
                param = new JSONObject();
            } else {
                param = new JSONObject(this.parameters_json);
            }
            param.put(CANCELED, value);
            this.parameters_json = param.toString();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }

    public void setPaymentTypes(ArrayList<PaymentType> values) throws PantheonError {
        try {
            JSONObject param;

            if (TextUtils.isEmpty(this.parameters_json)) {
                param = new JSONObject();
            } else {
                param = new JSONObject(this.parameters_json);
            }
            JSONArray types = new JSONArray();
            for (PaymentType t : values) {
                // Stores each payment type's code field, the value getPaymentTypes later passes to
                // getByCode.
                types.put(t.code);
            }
            param.put(PAYMENT_TYPES, types);
            this.parameters_json = param.toString();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }

    public void setShowAsNote(boolean value) throws PantheonError {
        try {
            JSONObject param;

            if (TextUtils.isEmpty(this.parameters_json)) {
                param = new JSONObject();
            } else {
                param = new JSONObject(this.parameters_json);
            }
            param.put(SHOW_AS_NOTE, value);
            this.parameters_json = param.toString();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_json_decode, e);
        }
    }

    @Override
    public int hashCode() {
        // Combines super.hashCode with the same four fields that equals compares, using factor 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (this.is_active ? 1231 : 1237);
        result = prime * result
                + ((this.parameters_json == null) ? 0 : this.parameters_json.hashCode());
        result = prime * result
                + ((this.print_text_uid == null) ? 0 : this.print_text_uid.hashCode());
        result = prime * result + ((this.text == null) ? 0 : this.text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass state is compared first, then the exact class, then each field with null-safe
        // checks.
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        PrintText other = (PrintText) obj;
        if (this.is_active != other.is_active) {
            return false;
        }
        if (this.parameters_json == null) {
            if (other.parameters_json != null) {
                return false;
            }
        } else if (!this.parameters_json.equals(other.parameters_json)) {
            return false;
        }
        if (this.print_text_uid == null) {
            if (other.print_text_uid != null) {
                return false;
            }
        } else if (!this.print_text_uid.equals(other.print_text_uid)) {
            return false;
        }
        if (this.text == null) {
            if (other.text != null) {
                return false;
            }
        } else if (!this.text.equals(other.text)) {
            return false;
        }
        return true;
    }

}
