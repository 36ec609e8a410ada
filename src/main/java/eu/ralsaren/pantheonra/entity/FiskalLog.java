/*
 * Stores one logged request and its response, with zki, jir, timestamps and error details, as a
 * row of tRA_LogFiskal, and moves it between a cursor, JSON and a ContainerUtil through the shared
 * loadData and saveData pair. JSON reads and writes leave out the local id and sync_status, while
 * cursor reads and container writes include sync_status. Saving writes the row with a SyncStatus
 * and then, if AppSettings enables it, also writes the request body to an XML file named after the
 * request type. The static queries select rows by status, by invoice, or as a batch ready to be
 * sent.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class FiskalLog extends SyncableEntity implements IJsonifiable {
    public static final String LOG = "FiskalLog";
    public static final String TABLE = "tRA_LogFiskal";
    public static final String ID = "fiskal_log_id";
    public static final String UID = "fiskal_log_uid";
    /**
     * Each new object gets a fresh UUID from Format.getNewUUid before any load runs.
     */
    public String fiskal_log_uid = Format.getNewUUid();
    public String request_type;
    public String request_ref;
    public String response_ref;
    public Date request_uts;
    public Date response_uts;
    public Integer tz;
    public Long invoice_id;
    public String zki;
    public String jir;
    public Integer error_count;
    public String error_code;
    public String error_message;
    public String request;
    public String response;


    public static FiskalLog get(long id) {
        return _get(FiskalLog.TABLE, FiskalLog.ID, FiskalLog.class, id);
    }

    @Override
    public FiskalLog get(String uid) {
        return null;
    }

    /**
     * Reads the fields from a container in a fixed order, handing each getter the field's current
     * value and key; a PantheonError thrown partway leaves the earlier fields already replaced.
     * The id flag adds fiskal_log_id and the sync flag adds sync_status.
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        if (id) {
            this.id = cu.getLong(this.id, FiskalLog.ID, false);
        }

        this.fiskal_log_uid = cu.getString(this.fiskal_log_uid, FiskalLog.UID, false);
        this.request_type = cu.getString(this.request_type, "request_type", true);
        this.request_ref = cu.getString(this.request_ref, "request_ref", true);
        this.response_ref = cu.getString(this.response_ref, "response_ref", true);
        this.request_uts = cu.getDate(this.request_uts, "request_uts", true);
        this.response_uts = cu.getDate(this.response_uts, "response_uts", true);
        this.tz = cu.getInteger(this.tz, "tz", true);
        this.invoice_id = cu.getLong(this.invoice_id, "invoice_id", true);
        this.zki = cu.getString(this.zki, "zki", true);
        this.jir = cu.getString(this.jir, "jir", true);
        this.error_count = cu.getInteger(this.error_count, "error_count", true);
        this.error_code = cu.getString(this.error_code, "error_code", true);
        this.error_message = cu.getString(this.error_message, "error_message", true);
        this.request = cu.getString(this.request, "request", true);
        this.response = cu.getString(this.response, "response", true);

        if (sync) {
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }

    /**
     * Mirror of loadData, and its key list must stay in step with it. The two timestamps are
     * converted with Format.sqlDate before being put, while every other field is put as it is.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id) {
            cu.put(FiskalLog.ID, this.id);
        }

        cu.put(FiskalLog.UID, this.fiskal_log_uid);
        cu.put("request_type", this.request_type);
        cu.put("request_ref", this.request_ref);
        cu.put("response_ref", this.response_ref);
        cu.put("request_uts", Format.sqlDate(this.request_uts));
        cu.put("response_uts", Format.sqlDate(this.response_uts));
        cu.put("tz", this.tz);
        cu.put("invoice_id", this.invoice_id);
        cu.put("zki", this.zki);
        cu.put("jir", this.jir);
        cu.put("error_count", this.error_count);
        cu.put("error_code", this.error_code);
        cu.put("error_message", this.error_message);
        cu.put("request", this.request);
        cu.put("response", this.response);
        if (sync) {
            cu.put("sync_status", this.sync_status);
        }
        return cu;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            // Errors are logged under the FiskalLog tag and swallowed, so the object may be only
            // partly loaded.
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable("FiskalLog", pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromJson(JSONObject object) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(object);
            // JSON leaves the id and sync_status untouched; a PantheonError is rewrapped with the
            // cloud-load message, keeping the cause.
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean idRef, boolean related) {
        try {
            // The id is written only when idRef is set, and sync_status is always written.
            saveData(cu, idRef, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("FiskalLog", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // Produces a new JSONObject without id or sync_status.
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public void markSent() {
        baseMarkSent("tRA_LogFiskal", ID);
    }

    @Override
    public void save() {
        // The row is written first and the report afterwards, and autoTestLog catches all of its
        // own exceptions, so a failed report never stops the row from being stored.
        save(SyncStatus.READY);
        autoTestLog();
    }

    // When enabled in the config, writes the request as an XML report file.
    private void autoTestLog() {
        // The setting is checked again on each save.
        if (AppSettings.isFiskalLogSaveYn()) {
            File dir =new File(  AppSettings.getFiskalLogSavePath());
            try {
                // The file name depends on request_type. E and P map to fixed names, so each such
                // report overwrites the previous one, while R embeds the invoice reference. For
                // example, an invoice_ref of 12/1/1 gives Fiskal log invoice 12-1-1.xml; the
                // slashes are replaced because they would otherwise be read as directory
                // separators.
                String fileName = "";
                if(this.request_type.equals("E"))
                    fileName = "Fiskal log ECHO TEST.xml";
                else if(this.request_type.equals("P"))
                    fileName = "Fiskal log Poslovni prostor.xml";
                else if(this.request_type.equals("R"))
                    fileName = "Fiskal log invoice " + Invoice.get(this.invoice_id).invoice_ref.replace("/", "-") + ".xml";

                Log.debug(FiskalLog.LOG, "Saving report " + fileName);
                File report = new File(dir, fileName);

                // A request that does not already start with an XML declaration is taken to be
                // JSON text, parsed, and converted with the org.json XML.toString; a body that is
                // neither throws, and the exception is logged below.
                String strInput = this.request;
                if (!strInput.startsWith("<?xml")) {
                    JSONObject json = new JSONObject(this.request);
                    strInput = XML.toString(json);
                }
                // The writer is closed in finally so the file handle is released even when the
                // write fails; the write error still reaches the catch below.
                BufferedWriter bf = new BufferedWriter(new FileWriter(report));
                try {
                    bf.write(strInput);
                } finally {
                    bf.close();
                }
            } catch (Exception e) {
                // Any exception, such as an unparseable request or an unwritable path, only logs a
                // warning.
                Log.warnWithThrowable(FiskalLog.LOG, "Error saving report", e);
            }
        }
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        // A null syncStatus leaves whatever sync_status putContentValues supplied; otherwise it is
        // overwritten with the enum's stored text.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(FiskalLog.TABLE, FiskalLog.ID, values);
    }

    @Override
    public void saveJson() {
        // The row is stored as SENT instead of READY, so queryForSending and READY queries skip
        // it.
        this.save(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(FiskalLog.TABLE, FiskalLog.ID);
    }

    public static ArrayList<FiskalLog> query() {
        // Returns every row, unfiltered and without a limit.
        return _queryAll(FiskalLog.TABLE, FiskalLog.ID, FiskalLog.class, "SELECT * FROM " + FiskalLog.TABLE, null);
    }

    public static ArrayList<FiskalLog> queryBySyncStatus(SyncStatus syncStatus, Long limit) {
        String sql = "SELECT * FROM " + FiskalLog.TABLE + " WHERE sync_status = ?";
        if (limit != null) {
            // The limit is a Long, so only a number is appended; a null limit returns all matching
            // rows.
            sql += " LIMIT " + limit.toString();
        }

        return _queryAll(FiskalLog.TABLE, FiskalLog.ID, FiskalLog.class, sql, new String[]{Format.sqlEnum(syncStatus)});
    }

    // Ready logs that have no invoice or whose invoice is ready or already sent.
    public static ArrayList<FiskalLog> queryForSending(Long limit) {
        // A READY log is picked only if it has no invoice or its invoice row in tRA_Move is READY
        // or SENT. The three parameters bind in order: first the log's own status, then the two
        // allowed invoice statuses, so a log whose invoice has any other status waits. For
        // example, with limit 10 the query ends in LIMIT 10 and returns at most ten such logs.
        String sql = "SELECT * FROM " + FiskalLog.TABLE + " WHERE sync_status = ? AND (invoice_id is null OR invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE sync_status = ? OR sync_status = ?))";
        if (limit != null) {
            sql += " LIMIT " + limit.toString();
        }

        return _queryAll(FiskalLog.TABLE, FiskalLog.ID, FiskalLog.class, sql, new String[]{Format.sqlEnum(SyncStatus.READY), Format.sqlEnum(SyncStatus.READY), Format.sqlEnum(SyncStatus.SENT)});
    }

    public static ArrayList<FiskalLog> queryByInvoiceId(long invoiceId){
        // The id is a primitive long, so it is appended directly to the SQL instead of being bound
        // as a parameter.
        return _queryAll(FiskalLog.TABLE, FiskalLog.ID, FiskalLog.class, "SELECT * FROM " + FiskalLog.TABLE +" WHERE invoice_id = " + String.valueOf(invoiceId), null);
    }

    @Override
    public String toString() {
        // Leaves out the uid, timestamps, tz and the request and response bodies, which keeps the
        // output short.
        return "FiskalLog " +
                "request_type=" + request_type +
                ", request_ref=" + request_ref +
                ", response_ref=" + response_ref +
                ", invoice_id=" + invoice_id +
                ", zki=" + zki +
                ", jir=" + jir +
                ", error_count=" + error_count +
                ", error_code=" + error_code +
                ", error_message=" + error_message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares base-class state first, then every declared field, with two nulls counting as
        // equal.
        if (!super.equals(o)) return false;

        FiskalLog fiskalLog = (FiskalLog) o;

        if (fiskal_log_uid != null ? !fiskal_log_uid.equals(fiskalLog.fiskal_log_uid) : fiskalLog.fiskal_log_uid != null)
            return false;
        if (request_type != null ? !request_type.equals(fiskalLog.request_type) : fiskalLog.request_type != null)
            return false;
        if (request_ref != null ? !request_ref.equals(fiskalLog.request_ref) : fiskalLog.request_ref != null)
            return false;
        if (response_ref != null ? !response_ref.equals(fiskalLog.response_ref) : fiskalLog.response_ref != null)
            return false;
        if (request_uts != null ? !request_uts.equals(fiskalLog.request_uts) : fiskalLog.request_uts != null)
            return false;
        if (response_uts != null ? !response_uts.equals(fiskalLog.response_uts) : fiskalLog.response_uts != null)
            return false;
        if (tz != null ? !tz.equals(fiskalLog.tz) : fiskalLog.tz != null) return false;
        if (invoice_id != null ? !invoice_id.equals(fiskalLog.invoice_id) : fiskalLog.invoice_id != null)
            return false;
        if (zki != null ? !zki.equals(fiskalLog.zki) : fiskalLog.zki != null) return false;
        if (jir != null ? !jir.equals(fiskalLog.jir) : fiskalLog.jir != null) return false;
        if (error_count != null ? !error_count.equals(fiskalLog.error_count) : fiskalLog.error_count != null)
            return false;
        if (error_code != null ? !error_code.equals(fiskalLog.error_code) : fiskalLog.error_code != null)
            return false;
        if (error_message != null ? !error_message.equals(fiskalLog.error_message) : fiskalLog.error_message != null)
            return false;
        if (request != null ? !request.equals(fiskalLog.request) : fiskalLog.request != null)
            return false;
        return response != null ? response.equals(fiskalLog.response) : fiskalLog.response == null;

    }

    @Override
    public int hashCode() {
        // Folds each field compared in equals into the base hash with the multiply-by-31 step,
        // with null fields adding 0, so equal objects hash alike.
        int result = super.hashCode();
        result = 31 * result + (fiskal_log_uid != null ? fiskal_log_uid.hashCode() : 0);
        result = 31 * result + (request_type != null ? request_type.hashCode() : 0);
        result = 31 * result + (request_ref != null ? request_ref.hashCode() : 0);
        result = 31 * result + (response_ref != null ? response_ref.hashCode() : 0);
        result = 31 * result + (request_uts != null ? request_uts.hashCode() : 0);
        result = 31 * result + (response_uts != null ? response_uts.hashCode() : 0);
        result = 31 * result + (tz != null ? tz.hashCode() : 0);
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (zki != null ? zki.hashCode() : 0);
        result = 31 * result + (jir != null ? jir.hashCode() : 0);
        result = 31 * result + (error_count != null ? error_count.hashCode() : 0);
        result = 31 * result + (error_code != null ? error_code.hashCode() : 0);
        result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
        result = 31 * result + (request != null ? request.hashCode() : 0);
        result = 31 * result + (response != null ? response.hashCode() : 0);
        return result;
    }
}
