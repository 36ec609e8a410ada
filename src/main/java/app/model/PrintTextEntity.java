/*
 * Maps rows of table tRA_ComPrintText to a print text with an active flag and a free-form
 * parameters JSON string. Accessor pairs for canceled, invoice_types, payment_types and
 * show_as_note each parse that string, then read one key or replace it and serialise the object
 * back, so keys they do not touch survive. Each source is converted by its own code: cursors
 * through CursorValues, bundles through ValueSource and JSON through JsonHelper. putToContainer
 * writes booleans and status through Format.sqlBoolean and Format.sqlEnum. save and sync go
 * through updateSyncStatus, which upserts on print_text_id.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.JsonHelper;
import db.CursorValues;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import app.util.ValueSource;

public class PrintTextEntity extends SyncableEntity implements Entity2 {


    /**
     * Stored as the is_active column and as the JSON key is_active.
     */
    public boolean active;
    /**
     * Holds a JSON object as text; null or empty means no parameters, and each getter then returns
     * its default.
     */
    public String parametersJson;
    public String printTextUid;
    public String text;

    /**
     * Lists every row, active or not, ordered by id; no arguments are bound.
     */
    public static ArrayList<PrintTextEntity> findAll() {
        return Entity.queryList("tRA_ComPrintText",
                "print_text_id",
                PrintTextEntity.class,
                "SELECT * FROM tRA_ComPrintText order by print_text_id", null);
    }

    /**
     * The enum goes through Format.sqlEnum, matching what putToContainer and updateSyncStatus
     * write.
     */
    public static ArrayList<PrintTextEntity> findBySyncStatus(SyncStatus syncStatus) {
        String[] args = new String[]{
                Format.sqlEnum(syncStatus)
        };
        return Entity.queryList("tRA_ComPrintText", "print_text_id",
                PrintTextEntity.class,
                "SELECT * FROM tRA_ComPrintText WHERE sync_status = ?",
                args);
    }

    /**
     * Looks a print text up by print_text_uid and returns the first match.
     */
    @Override
    public PrintTextEntity get(String uuid) {
        String[] args = new String[]{
                uuid
        };
        return Entity.queryFirst("tRA_ComPrintText",
                "print_text_id",
                PrintTextEntity.class,
                "SELECT * FROM tRA_ComPrintText WHERE print_text_uid = ?",
                args);
    }

    /**
     * Reads the "canceled" value from the parameters JSON; 0 when not set.
     */
    public byte getCanceled() throws AppException {
        byte canceled = 0;

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject jo = new JSONObject(parametersJson);
                if (jo.has("canceled")) {
                    // The int is narrowed to a byte, which keeps only the low 8 bits; for example,
                    // 300 becomes 44. A value that is not numeric raises a JSONException, reported
                    // as an AppException.
                    canceled = (byte) jo.getInt("canceled");
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cannot_process_params_json, e);
            }
        }
        return canceled;
    }

    /**
     * Converts each string in invoice_types through InvoiceType.fromCode, keeping array order. The
     * result is empty when the JSON or the key is absent, and malformed JSON raises an
     * AppException.
     */
    public ArrayList<InvoiceType> getInvoiceTypes() throws AppException {
        ArrayList<InvoiceType> invoiceTypes = new ArrayList<>();

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject jo = new JSONObject(parametersJson);
                if (jo.has("invoice_types")) {
                    JSONArray jaInvTypes = jo.getJSONArray("invoice_types");
                    for (int i = 0; i < jaInvTypes.length(); i++) {
                        invoiceTypes.add(InvoiceType.fromCode(jaInvTypes.getString(i)));
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cannot_process_params_json, e);
            }
        }

        return invoiceTypes;
    }

    /**
     * Same pattern as getInvoiceTypes, but resolves each code through PaymentType.findByCode.
     */
    public ArrayList<PaymentType> getPaymentTypes() throws AppException {
        ArrayList<PaymentType> result = new ArrayList<>();

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject jo = new JSONObject(parametersJson);
                if (jo.has("payment_types")) {
                    JSONArray jaPaymTypeCodes = jo.getJSONArray("payment_types");
                    for (int i = 0; i < jaPaymTypeCodes.length(); i++) {
                        result.add(PaymentType.findByCode(jaPaymTypeCodes.getString(i)));
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cannot_process_params_json, e);
            }
        }

        return result;
    }

    /**
     * Reads the "show_as_note" flag from the parameters JSON; false when not set.
     */
    public boolean isShowAsNote() throws AppException {
        boolean showAsNote = false;

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject jo = new JSONObject(parametersJson);
                if (jo.has("show_as_note")) {
                    // A value that cannot be read as a boolean raises a JSONException, which is
                    // reported as an AppException.
                    showAsNote = jo.getBoolean("show_as_note");
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cannot_process_params_json, e);
            }
        }
        return showAsNote;
    }


    /**
     * toContainer fills the ContentValues. A non-null status then replaces sync_status in SQL form
     * before the upsert on print_text_id.
     */
    public void updateSyncStatus(SyncStatus newSyncStatus) {
        ContentValues contentValues = new ContentValues();
        toContainer(contentValues, false);
        if (newSyncStatus != null) {
            contentValues.remove("syncStatus");
            contentValues.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_ComPrintText", "print_text_id", contentValues);
    }

    /**
     * Stores the "canceled" value in the parameters JSON.
     */
    public void setCanceled(byte canceled) throws AppException {
        // Parses the existing object, or starts an empty one, so that other keys are kept. For
        // example, {"show_as_note":true} with setCanceled(1) becomes an object holding both keys.
        try {
            JSONObject jo;
            if (TextUtils.isEmpty(parametersJson)) {
                jo = new JSONObject();
            } else {
                jo = new JSONObject(parametersJson);
            }
            jo.put("canceled", canceled);
            parametersJson = jo.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cannot_process_params_json, e);
        }
    }

    /**
     * Replaces the whole invoice_types array with the codes in list order; an empty list stores
     * []. The list must not be null, because the loop iterates it directly.
     */
    public void setInvoiceTypes(ArrayList<InvoiceType> invoiceTypes) throws AppException {
        try {
            JSONObject jo;
            if (TextUtils.isEmpty(parametersJson)) {
                jo = new JSONObject();
            } else {
                jo = new JSONObject(parametersJson);
            }
            JSONArray jaInvTypes = new JSONArray();
            for (InvoiceType invType : invoiceTypes) {
                jaInvTypes.put(invType.getCode());
            }
            jo.put("invoice_types", jaInvTypes);
            parametersJson = jo.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cannot_process_params_json, e);
        }
    }

    /**
     * Replaces payment_types with each type's code field, in list order. The list must not be
     * null.
     */
    public void setPaymentTypes(ArrayList<PaymentType> paymentTypes) throws AppException {
        try {
            JSONObject jo;
            if (TextUtils.isEmpty(parametersJson)) {
                jo = new JSONObject();
            } else {
                jo = new JSONObject(parametersJson);
            }
            JSONArray jaPaymTypes = new JSONArray();
            for (PaymentType pt : paymentTypes) {
                jaPaymTypes.put(pt.code);
            }
            jo.put("payment_types", jaPaymTypes);
            parametersJson = jo.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cannot_process_params_json, e);
        }
    }

    /**
     * Stores the "show_as_note" flag in the parameters JSON.
     */
    public void setShowAsNote(boolean showAsNote) throws AppException {
        try {
            JSONObject jo;
            if (TextUtils.isEmpty(parametersJson)) {
                jo = new JSONObject();
            } else {
                jo = new JSONObject(parametersJson);
            }
            jo.put("show_as_note", showAsNote);
            parametersJson = jo.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cannot_process_params_json, e);
        }
    }

    /**
     * Writes JSONObject.NULL for null strings, so all four keys are always present. The row id and
     * sync status are not included.
     */
    @Override
    public JSONObject toJson() throws AppException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("print_text_uid", printTextUid == null ? JSONObject.NULL : printTextUid);
            jo.put("text", text == null ? JSONObject.NULL : text);
            jo.put("parameters_json", parametersJson == null ? JSONObject.NULL :
                    parametersJson);
            jo.put("is_active", active);
        } catch (JSONException e) {
            throw new AppException(R.string.error_serialize_object_to_json, e);
        }

        return jo;
    }

    /**
     * JsonHelper receives each field's current value first. rowId and syncStatus are left
     * untouched, and a failure is rewrapped as a deserialisation AppException.
     */
    @Override
    public void fromJson(JSONObject jo) throws AppException {
        try {
            printTextUid = JsonHelper.optString(printTextUid, "print_text_uid", jo, false);
            text = JsonHelper.optString(text, "text", jo, true);
            parametersJson = JsonHelper.optString(parametersJson, "parameters_json", jo, true);
            active = JsonHelper.optBoolean(active, "is_active", jo);
        } catch (AppException e) {
            throw new AppException(R.string.error_deserialize_json_to_db_object, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Marks the row SENT and upserts every column.
     */
    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }


    /**
     * Uses the inherited deleteRecord; delete() uses deleteRow with the same table and key.
     */
    @Override
    public void delete2() {
        deleteRecord("tRA_ComPrintText", "print_text_id");
    }

    /**
     * Compares the superclass state first, then active, then the three strings, treating null as
     * equal to null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        PrintTextEntity other = (PrintTextEntity) obj;
        if (active != other.active) return false;
        if (parametersJson == null) {
            if (other.parametersJson != null) return false;
        } else if (!parametersJson.equals(other.parametersJson)) return false;
        if (printTextUid == null) {
            if (other.printTextUid != null) return false;
        } else if (!printTextUid.equals(other.printTextUid)) return false;
        if (text == null) {
            if (other.text != null) return false;
        } else if (!text.equals(other.text)) return false;
        return true;
    }

    /**
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false. The fields are the
     * same ones equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + ((parametersJson == null) ? 0 : parametersJson.hashCode());
        result = prime * result + ((printTextUid == null) ? 0 : printTextUid.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_ComPrintText", "print_text_id");
    }

    /**
     * Returns the raw text, which may be null.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Reads every value through ValueSource. is_active is parsed from its string form with
     * Format.sqlBoolean, the same form putToContainer writes. rowId is replaced only when
     * setModelId is true.
     */
    @Override
    public void loadFromBundle(Bundle mpb, boolean setModelId) {
        ValueSource vs = new ValueSource(mpb);
        if (setModelId) {
            this.rowId = vs.getLong("print_text_id");
        }
        this.printTextUid = vs.getString("print_text_uid");
        this.text = vs.getString("text");
        this.parametersJson = vs.getString("parameters_json");
        this.active = Format.sqlBoolean(vs.getString("is_active"));
        this.syncStatus = SyncStatus.fromString(vs.getString("sync_status"));
    }

    /**
     * rowId is read by column index, and every other column goes through CursorValues. The id and
     * sync status are always replaced.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("print_text_id"));
        printTextUid = CursorValues.readString(cursor, "print_text_uid");
        text = CursorValues.readString(cursor, "text");
        parametersJson = CursorValues.readString(cursor, "parameters_json");
        active = CursorValues.readBoolean(cursor, "is_active");
        syncStatus = SyncStatus.fromString(CursorValues.readString(cursor, "sync_status"));
    }

    /**
     * Writes sync_status in every case, and the boolean in SQL form, so the bundle and cursor
     * readers can parse both back. A JSONException is logged, not rethrown.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeSyncFields) {
        try {
            if (includeId) {
                values.put("print_text_id", rowId);
            }
            values.put("print_text_uid", printTextUid);
            values.put("text", text);
            values.put("parameters_json", parametersJson);
            values.put("is_active", Format.sqlBoolean(active));
            values.put("sync_status", Format.sqlEnum(syncStatus));
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Marks the row READY and upserts all columns.
     */
    @Override
    public void save() {
        updateSyncStatus(SyncStatus.READY);
    }
}
