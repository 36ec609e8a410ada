/*
 * Represents a print text template stored in tRA_ComPrintText, holding its text, an active flag
 * and a free-form parametersJson string. Paired getters and setters for canceled, invoice_types,
 * payment_types and show_as_note each parse that JSON and read or replace one key. The setters
 * then serialise the object back, leaving other keys untouched. Rows reach the object from a
 * Cursor, a Bundle or cloud JSON, and leave through writeValues, toJson and updateSyncStatus.
 * prepareSync and markSent move the sync status to READY and SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import api.JsonLoader;
import app.db.CursorReader;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import app.util.ParamReader;
import error.AppException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Predložak teksta za ispis na ispisnom mediju.
 */
public class PrintText extends SyncableEntity implements Entity2 {

    /**
     * Key used by findByUid and sent in toJson. fromJson reads it with a false last flag, unlike
     * text and parameters.
     */
    public String printTextUid;
    public String text;
    /**
     * JSON object text that may hold the keys canceled, invoice_types, payment_types and
     * show_as_note. When it is null or empty, each getter returns its default: 0, an empty list,
     * or false.
     */
    public String parametersJson;
    public boolean isActive;

    /**
     * Dohvaca sve predloske iz lokalne baze.
     */
    public static ArrayList<PrintText> findAll() {
        // Ordered by ascending row id, so repeated calls return templates in a stable order.
        return queryList("tRA_ComPrintText", "print_text_id", PrintText.class,
                "SELECT * FROM tRA_ComPrintText order by print_text_id",
                null);
    }

    /**
     * Dohvaca listu predložaka s odredenim statusom sinkronizacije.
     */
    public static ArrayList<PrintText> findByStatus(SyncStatus syncStatus) {
        // The status is bound as its string code, the same form that updateSyncStatus and
        // writeValues store.
        return queryList("tRA_ComPrintText", "print_text_id", PrintText.class,
                "SELECT * FROM tRA_ComPrintText WHERE sync_status = ?",
                new String[]{FormatUtil.syncStatusToString(syncStatus)});
    }

    /**
     * Priprema entitet za sinkronizaciju u centralnu bazu.
     */
    @Override
    public void prepareSync() {
        updateSyncStatus(SyncStatus.READY);
    }

    /**
     * Dohvaca objekt prema uid-u.
     */
    @Override
    public PrintText findByUid(String uid) {
        // Returns only the first row matching the given uid.
        return queryFirst("tRA_ComPrintText", "print_text_id", PrintText.class,
                "SELECT * FROM tRA_ComPrintText WHERE print_text_uid = ?",
                new String[]{uid});
    }

    /**
     * Dohvaca vrijednost zastavice canceled iz parametara.
     */
    public byte getCanceled() throws AppException {
        // Defaults to 0 when there are no parameters or no canceled key. The int is narrowed to a
        // byte, which keeps only its low 8 bits: for example, 1 stays 1 while 257 becomes 1.
        byte value = 0;
        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject paramsJson = new JSONObject(parametersJson);
                if (paramsJson.has("canceled")) {
                    value = (byte) paramsJson.getInt("canceled");
                }
            } catch (JSONException e) {
                // Malformed parameters text, or a canceled value that is not a number, ends up
                // here as a decode error.
                throw new AppException(R.string.error_cloud_json_decode, e);
            }
        }

        return value;
    }

    /**
     * Dohvaca listu dozvoljenih tipova dokumenata za zadani predložak.
     */
    public ArrayList<InvoiceType> getInvoiceTypes() throws AppException {
        // Returns an empty list when the parameters or the key are absent. Otherwise each code is
        // mapped through InvoiceType.fromCode in array order.
        ArrayList<InvoiceType> resultList = new ArrayList<>();

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject paramsJson = new JSONObject(parametersJson);
                if (paramsJson.has("invoice_types")) {
                    JSONArray jsonArray = paramsJson.getJSONArray("invoice_types");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        resultList.add(InvoiceType.fromCode(jsonArray.getString(i)));
                    }
                }
            } catch (JSONException e) {
                // A non-array invoice_types value or a non-string element is also reported as a
                // decode error.
                throw new AppException(R.string.error_cloud_json_decode, e);
            }
        }
        return resultList;
    }

    /**
     * Dohvaca listu dozvoljenih nacina placanja.
     */
    public ArrayList<PaymentType> getPaymentTypes() throws AppException {
        ArrayList<PaymentType> resultList = new ArrayList<>();

        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject paramsJson = new JSONObject(parametersJson);
                if (paramsJson.has("payment_types")) {
                    JSONArray jsonArray = paramsJson.getJSONArray("payment_types");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Only codes are stored in the JSON. Each one is resolved to a payment
                        // object through PaymentType.findByCode, in array order.
                        resultList.add(PaymentType.findByCode(jsonArray.getString(i)));
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_json_decode, e);
            }
        }
        return resultList;
    }

    /**
     * Dohvaca vrijednost zastavice show_as_note iz parametara.
     */
    public boolean isShowAsNote() throws AppException {
        boolean value = false;
        if (!TextUtils.isEmpty(parametersJson)) {
            try {
                JSONObject paramsJson = new JSONObject(parametersJson);
                if (paramsJson.has("show_as_note")) {
                    // org.json getBoolean accepts a JSON boolean or the strings true and false.
                    // Any other value raises JSONException and is reported as a decode error.
                    value = paramsJson.getBoolean("show_as_note");
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_json_decode, e);
            }
        }

        return value;
    }

    /**
     * Snima promjenu statusa sinkronizacije.
     */
    public void updateSyncStatus(SyncStatus syncStatus) {
        // Builds the full column set through putToValues, removes any syncStatus key, and writes
        // the requested code under sync_status before saving. A null status saves the row with
        // whatever putToValues produced.
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.syncStatusToString(syncStatus));
        }

        saveRow("tRA_ComPrintText", "print_text_id", values);
    }

    /**
     * Postavlja vrijednost zastavice canceled u parametrima.
     */
    public void setCanceled(byte value) throws AppException {
        try {
            JSONObject paramsJson;
            // Starts from an empty object when there are no parameters, so the first setter call
            // creates the JSON. Otherwise the existing text is parsed and all of its other keys
            // are kept.
            if (TextUtils.isEmpty(parametersJson)) {
                paramsJson = new JSONObject();
            } else {
                paramsJson = new JSONObject(parametersJson);
            }

            paramsJson.put("canceled", value);

            parametersJson = paramsJson.toString();
        } catch (JSONException e) {
            // If parsing the old text fails, parametersJson keeps its previous value because the
            // assignment above is skipped.
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }

    /**
     * Postavlja listu dozvoljenih tipova dokumenata za zadani predložak.
     */
    public void setInvoiceTypes(ArrayList<InvoiceType> documentKindList) throws AppException {
        try {
            JSONObject paramsJson;
            if (TextUtils.isEmpty(parametersJson)) {
                paramsJson = new JSONObject();
            } else {
                paramsJson = new JSONObject(parametersJson);
            }

            // Replaces the whole array. Passing an empty list therefore stores [] instead of
            // removing the key, and getInvoiceTypes returns an empty list in both cases.
            JSONArray jsonArray = new JSONArray();
            for (InvoiceType documentKind : documentKindList) {
                jsonArray.put(documentKind.getCode());
            }

            paramsJson.put("invoice_types", jsonArray);
            parametersJson = paramsJson.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }

    /**
     * Postavlja listu dozvoljenih nacina placanja.
     */
    public void setPaymentTypes(ArrayList<PaymentType> paymentTypeList) throws AppException {
        try {
            JSONObject paramsJson;
            if (TextUtils.isEmpty(parametersJson)) {
                paramsJson = new JSONObject();
            } else {
                paramsJson = new JSONObject(parametersJson);
            }

            JSONArray jsonArray = new JSONArray();
            for (PaymentType paymentType : paymentTypeList) {
                // Stores the code field, the same value that getPaymentTypes later resolves
                // through findByCode.
                jsonArray.put(paymentType.code);
            }

            paramsJson.put("payment_types", jsonArray);
            parametersJson = paramsJson.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }

    /**
     * Postavlja vrijednost zastavice show_as_note u parametrima.
     */
    public void setShowAsNote(boolean value) throws AppException {
        try {
            JSONObject paramsJson;
            if (TextUtils.isEmpty(parametersJson)) {
                paramsJson = new JSONObject();
            } else {
                paramsJson = new JSONObject(parametersJson);
            }

            // Overwrites any earlier show_as_note value and leaves the other parameter keys as
            // they were.
            paramsJson.put("show_as_note", value);

            parametersJson = paramsJson.toString();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_json_decode, e);
        }
    }

    /**
     * Generira JSON objekt iz atributa zadane instance.
     */
    @Override
    public JSONObject toJson() throws AppException {
        // Null strings are written as JSONObject.NULL, so the keys are present with a null value
        // instead of being dropped. The row id and sync status are not sent, while isActive is
        // always written as a boolean.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("print_text_uid", printTextUid != null ? printTextUid : JSONObject.NULL);
            jsonObject.put("text", text != null ? text : JSONObject.NULL);
            jsonObject.put("parameters_json", parametersJson != null ? parametersJson : JSONObject.NULL);
            jsonObject.put("is_active", isActive);
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }

        return jsonObject;
    }

    /**
     * Popunjava atribute instance iz zadanog JSON objekta.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws AppException {
        // Each reader receives the current field value as its first argument. Any read failure is
        // rethrown as a load error that carries the original message.
        try {
            printTextUid = JsonLoader.readString(printTextUid, "print_text_uid", jsonObject, false);
            text = JsonLoader.readString(text, "text", jsonObject, true);
            parametersJson = JsonLoader.readString(parametersJson, "parameters_json", jsonObject, true);
            isActive = JsonLoader.readOptionalBoolean(isActive, "is_active", jsonObject);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void deleteEntity() {
        deleteRowById("tRA_ComPrintText", "print_text_id");
    }

    /**
     * Checks base-class equality first, then compares isActive, parameters, uid and text, treating
     * null as equal only to null. hashCode combines the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (PrintText.class != o.getClass()) return false;
        PrintText other = (PrintText) o;
        if (isActive != other.isActive) return false;
        if (parametersJson == null) {
            if (other.parametersJson != null) return false;
        } else if (!parametersJson.equals(other.parametersJson)) return false;
        if (printTextUid == null) {
            if (other.printTextUid != null) return false;
        } else if (!printTextUid.equals(other.printTextUid)) return false;
        if (text == null) {
            return other.text == null;
        } else return text.equals(other.text);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isActive ? 1231 : 1237);
        result = prime * result + ((parametersJson == null) ? 0 : parametersJson.hashCode());
        result = prime * result + ((printTextUid == null) ? 0 : printTextUid.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public void removeRow() {
        deleteRow("tRA_ComPrintText", "print_text_id");
    }

    /**
     * Vraca tekstualni opis instance.
     */
    @Override
    public String toString() {
        // Returns only the template text, which is null when no text is set.
        return text;
    }

    /**
     * Demarshalling iz Bundle objekta.
     */
    @Override
    public void readBundle(Bundle bundle, boolean isNested) {
        // The row id is read only for nested bundles. is_active arrives as a string and is parsed,
        // and the sync status is decoded from its code.
        ParamReader paramReader = new ParamReader(bundle);
        if (isNested) {
            entityId = paramReader.getLong("print_text_id");
        }
        printTextUid = paramReader.getString("print_text_uid");
        text = paramReader.getString("text");
        parametersJson = paramReader.getString("parameters_json");
        isActive = FormatUtil.parseBoolean(paramReader.getString("is_active"));
        syncStatus = SyncStatus.fromCode(paramReader.getString("sync_status"));
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Reads the id straight from the cursor while the other columns go through CursorReader.
        // The SELECT * queries in this class supply every one of them.
        entityId = cursor.getLong(cursor.getColumnIndex("print_text_id"));
        printTextUid = CursorReader.getString(cursor, "print_text_uid");
        text = CursorReader.getString(cursor, "text");
        parametersJson = CursorReader.getString(cursor, "parameters_json");
        isActive = CursorReader.getBoolean(cursor, "is_active");
        syncStatus = SyncStatus.fromCode(CursorReader.getString(cursor, "sync_status"));
    }

    @Override
    protected void writeValues(ParamContainer paramContainer, boolean writeId, boolean forSync) {
        try {
            if (writeId) {
                paramContainer.putValue("print_text_id", entityId);
            }
            paramContainer.putValue("print_text_uid", printTextUid);
            paramContainer.putValue("text", text);
            paramContainer.putValue("parameters_json", parametersJson);
            // is_active and sync_status are written as string codes, the forms that readBundle and
            // loadFromCursor decode.
            paramContainer.putValue("is_active", FormatUtil.boolToString(isActive));
            paramContainer.putValue("sync_status", FormatUtil.syncStatusToString(syncStatus));
        } catch (JSONException e) {
            // A JSON error is only logged, so the caller keeps the container with whatever keys
            // were put before the failure.
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }
}
