/*
 * Records one fiscalization request and its response as a row in tRA_LogFiskal and moves that row
 * through sync states. save() stores the row as READY and, when the setting is on, writes the
 * request to an XML file; sync() stores it as SENT. writeFields and readFields hold the single
 * column mapping, shared by the database path (putToContainer, loadFromCursor) and the JSON path
 * (toJson, fromJson). findUnsynced selects READY logs whose invoice, if any, is itself READY or
 * SENT in tRA_Move.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class FiskalLog extends SyncableEntity implements Entity2 {

    /**
     * Each new instance gets a fresh uid; readFields replaces it when a row or JSON object carries
     * fiskal_log_uid.
     */
    public String uid = Format.getNewUid();
    /**
     * saveReport compares this with "E", "P" and "R" to choose the report file name, and "R" also
     * needs invoiceId.
     */
    public String requestType;
    public String requestRef;
    public String responseRef;
    public Date requestUts;
    public Date responseUts;
    public Integer tz;
    public Long invoiceId;

    public String zki;
    public String jir;

    public Integer errorCount;
    public String errorCode;
    public String errorMessage;

    public String request;
    public String response;

    /**
     * Writes the whole entity without its row id, with the sync_status value replaced by the given
     * status. The in-memory syncStatus field is not changed, so after save() or sync() it can
     * differ from the stored row. With a null status the row keeps the field's current status,
     * because putToContainer always writes it.
     */
    public void markSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if(syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }

        upsertRow("tRA_LogFiskal", "fiskal_log_id", values);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_LogFiskal", "fiskal_log_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_LogFiskal", "fiskal_log_id");
    }

    @Override
    public void save() {
        // The row is stored before the report is written, so a failing report cannot keep the row
        // from being saved.
        markSyncStatus(SyncStatus.READY);

        saveReport();
    }

    /**
     * Runs only when the save setting is on. Exceptions raised inside the try, such as a missing
     * invoice or a write failure, are logged as a warning and not rethrown.
     */
    private void saveReport() {
        if (!AppSettings.isFiskalLogSaveYn()) {
            return;
        }

        File saveDir = new File(AppSettings.getFiskalLogSavePath());
        try {
            String fileName = "";
            if (requestType.equals("E")) {
                fileName = "Fiskal log ECHO TEST.xml";
            } else if (requestType.equals("P")) {
                fileName = "Fiskal log Poslovni prostor.xml";
            } else if (requestType.equals("R")) {
                // Slashes in the invoice ref become dashes so the ref stays a single file name;
                // for example, ref 15/1/1 gives "Fiskal log invoice 15-1-1.xml".
                Invoice2 i = Invoice2.findById(invoiceId);
                fileName = "Fiskal log invoice " + i.invoiceRef.replace("/", "-") + ".xml";
            }

            Log.debug("FiskalLog", "Saving report " + fileName);
            File file = new File(saveDir, fileName);

            String xml = request;
            // A request stored as JSON is converted to XML with org.json's XML.toString before it
            // is written.
            if(!xml.startsWith("<?xml")) {
                xml = XML.toString(new JSONObject(request));
            }

            Writer output = null;
            try {
                output = new BufferedWriter(new FileWriter(file));
                output.write(xml);
            } finally {
                if(output != null) {
                    output.close();
                }
            }
        } catch (Exception e) {
            Log.warnWithThrowable("FiskalLog", "Error saving report", e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil a = new ContainerUtil(cursor);
        try {
            readFields(a, true, true);

        } catch (AppException e) {
            Log.debugWithThrowable("FiskalLog", e.getMessage(), e);
        }
    }

    /**
     * Single output mapping: withId adds fiskal_log_id and checkSyncStatus adds sync_status. Dates
     * pass through Format.sqlDate for both database and JSON output. The container is returned so
     * that toJson can take the object from it.
     */
    private ContainerUtil writeFields(ContainerUtil a, boolean withId, boolean checkSyncStatus) throws JSONException {
        if(withId) {
            a.put("fiskal_log_id", rowId);
        }
        a.put("fiskal_log_uid", uid);
        a.put("request_type", requestType);
        a.put("request_ref", requestRef);
        a.put("response_ref", responseRef);
        a.put("request_uts", Format.sqlDate(requestUts));
        a.put("response_uts", Format.sqlDate(responseUts));
        a.put("tz", tz);
        a.put("invoice_id", invoiceId);

        a.put("zki", zki);
        a.put("jir", jir);

        a.put("error_count", errorCount);
        a.put("error_code", errorCode);
        a.put("error_message", errorMessage);

        a.put("request", request);
        a.put("response", response);

        if(checkSyncStatus) {
            a.put("sync_status", syncStatus);
        }
        return a;
    }

    /**
     * Mirror of writeFields. Each getter receives the current field value as its first argument.
     * The id and uid reads pass false as the last argument, while the other columns pass true.
     */
    private void readFields(ContainerUtil a, boolean withId, boolean checkSyncStatus) throws AppException {
        if(withId) {
            rowId = a.getLong(rowId, "fiskal_log_id", false);
        }
        uid = a.getString(uid, "fiskal_log_uid", false);
        requestType = a.getString(requestType, "request_type", true);
        requestRef = a.getString(requestRef, "request_ref", true);
        responseRef = a.getString(responseRef, "response_ref", true);
        requestUts = a.getDate(requestUts, "request_uts", true);
        responseUts = a.getDate(responseUts, "response_uts", true);
        tz = a.getInteger(tz, "tz", true);
        invoiceId = a.getLong(invoiceId, "invoice_id", true);

        zki = a.getString(zki, "zki", true);
        jir = a.getString(jir, "jir", true);

        errorCount = a.getInteger(errorCount, "error_count", true);
        errorCode = a.getString(errorCode, "error_code", true);
        errorMessage = a.getString(errorMessage, "error_message", true);

        request = a.getString(request, "request", true);
        response = a.getString(response, "response", true);

        if(checkSyncStatus) {
            syncStatus = SyncStatus.fromString(a.getString(null, "sync_status", false));
        }
    }

    @Override
    protected void putToContainer(ContainerUtil valueAccessor, boolean useRowId, boolean useSyncStatus) {
        // sync_status is always written, whatever useSyncStatus says
        try {
            writeFields(valueAccessor, useRowId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("FiskalLog", e.getMessage(), e);
        }
    }

    @Override
    public FiskalLog get(String uid) {
        return null;
    }

    @Override
    public JSONObject toJson() throws AppException {
        JSONObject json;
        try {
            json = new JSONObject();
            ContainerUtil a = writeFields(new ContainerUtil(json), false, false);
            return a.getJsonObject();

        } catch (JSONException e) {
            throw new AppException(R.string.error_json_object, e);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil a = new ContainerUtil(json);
            readFields(a, false, false);

        } catch (AppException e) {
            throw new AppException(R.string.error_handling_json_object, e, e.getMessage());
        }
    }

    @Override
    public void sync() {
        markSyncStatus(SyncStatus.SENT);
    }

    /**
     * invoiceId is a primitive long, so the concatenated SQL can only gain digits and a minus
     * sign.
     */
    public static ArrayList<FiskalLog> findByInvoiceId(long invoiceId) {
        String sql = "SELECT * FROM tRA_LogFiskal WHERE invoice_id = " + invoiceId;
        return Entity.<FiskalLog>queryList("tRA_LogFiskal", "fiskal_log_id", FiskalLog.class, sql, null);
    }

    /**
     * A log with no invoice is picked up as soon as it is READY. A log with an invoice also needs
     * that invoice's tRA_Move row to be READY or SENT, so its log waits until then. A null limit
     * returns every match, while a limit of 50 appends "LIMIT 50".
     */
    public static ArrayList<FiskalLog> findUnsynced(Long limit) {
        String sql = "SELECT * FROM tRA_LogFiskal WHERE sync_status = ? AND " +
                "(invoice_id is null OR invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE sync_status = ? OR sync_status = ?))";
        if(limit != null) {
            sql = sql + " LIMIT " + limit.toString();
        }

        // The bind values follow the placeholders in order: first the log's own status, then the
        // two allowed tRA_Move statuses.
        return Entity.<FiskalLog>queryList("tRA_LogFiskal", "fiskal_log_id", FiskalLog.class, sql,
                new String[]{
                        Format.sqlEnum(SyncStatus.READY),
                        Format.sqlEnum(SyncStatus.READY),
                        Format.sqlEnum(SyncStatus.SENT)
                }
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FiskalLog that = (FiskalLog) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (requestType != null ? !requestType.equals(that.requestType) : that.requestType != null)
            return false;
        if (requestRef != null ? !requestRef.equals(that.requestRef) : that.requestRef != null)
            return false;
        if (responseRef != null ? !responseRef.equals(that.responseRef) : that.responseRef != null)
            return false;
        if (requestUts != null ? !requestUts.equals(that.requestUts) : that.requestUts != null)
            return false;
        if (responseUts != null ? !responseUts.equals(that.responseUts) : that.responseUts != null)
            return false;
        if (tz != null ? !tz.equals(that.tz) : that.tz != null) return false;
        if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null)
            return false;
        if (zki != null ? !zki.equals(that.zki) : that.zki != null) return false;
        if (jir != null ? !jir.equals(that.jir) : that.jir != null) return false;
        if (errorCount != null ? !errorCount.equals(that.errorCount) : that.errorCount != null)
            return false;
        if (errorCode != null ? !errorCode.equals(that.errorCode) : that.errorCode != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
            return false;
        if (request != null ? !request.equals(that.request) : that.request != null) return false;
        return response != null ? response.equals(that.response) : that.response == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (requestType != null ? requestType.hashCode() : 0);
        result = 31 * result + (requestRef != null ? requestRef.hashCode() : 0);
        result = 31 * result + (responseRef != null ? responseRef.hashCode() : 0);
        result = 31 * result + (requestUts != null ? requestUts.hashCode() : 0);
        result = 31 * result + (responseUts != null ? responseUts.hashCode() : 0);
        result = 31 * result + (tz != null ? tz.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (zki != null ? zki.hashCode() : 0);
        result = 31 * result + (jir != null ? jir.hashCode() : 0);
        result = 31 * result + (errorCount != null ? errorCount.hashCode() : 0);
        result = 31 * result + (errorCode != null ? errorCode.hashCode() : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (request != null ? request.hashCode() : 0);
        result = 31 * result + (response != null ? response.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FiskalLog " +
                "request_type=" + requestType +
                ", request_ref=" + requestRef +
                ", response_ref=" + responseRef +
                ", invoice_id=" + invoiceId +
                ", zki=" + zki +
                ", jir=" + jir +
                ", error_count=" + errorCount +
                ", error_code=" + errorCode +
                ", error_message=" + errorMessage;
    }
}
