/*
 * Holds one fiscalization request and response record from the tRA_LogFiskal table, and moves it
 * between the local database, a cloud JSON payload and an optional XML file on disk. Field mapping
 * lives in readFields and writeFields. loadFromCursor, fromJson, toJson and writeValues all call
 * these two with different flags for the row id and the sync status. prepareSync first marks the
 * row READY and then writes the request out as an XML report, and markSent later sets SENT through
 * the same updateSyncStatus path. findPendingSync selects READY logs whose invoice is either
 * absent or already queued or sent.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Data model entiteta fiscal log.
 */
public class FiscalLog extends SyncableEntity implements Entity2 {
    /**
     * Set to a fresh UUID in the constructor. readFields passes the current value as the first
     * argument when it reads fiskal_log_uid.
     */
    public String uid;
    /**
     * saveReport recognises the codes E, P and R when it picks the report file name. R also needs
     * invoiceId, because the file name is built from that invoice's reference.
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
    /**
     * Holds either raw XML that begins with an XML declaration or JSON object text. saveReport
     * writes XML unchanged and converts JSON to XML first.
     */
    public String request;
    public String response;

    public FiscalLog() {
        uid = FormatUtil.newUuid();
    }

    /**
     * Snima fiskalni izvještaj.
     */
    private void saveReport() {
        // All file output is skipped unless report saving is enabled in settings. The target
        // directory comes from the configured path and is not created here.
        if (AppSettings.isFiskalLogSaveEnabled()) {
            File fiskalLogDir = new File(AppSettings.getFiskalLogSavePath());

            try {
                String fileName = "";
                // requestType is dereferenced directly, so a null type throws here and ends in the
                // warning log below instead of propagating to prepareSync.
                if (requestType.equals("E")) {
                    fileName = "Fiskal log ECHO TEST.xml";
                } else if (requestType.equals("P")) {
                    fileName = "Fiskal log Poslovni prostor.xml";
                } else if (requestType.equals("R")) {
                    // For invoice requests the file is named after the invoice reference, with
                    // slashes replaced by dashes so they are not read as directory separators. For
                    // example, ref 12/1/1 gives "Fiskal log invoice 12-1-1.xml".
                    Invoice2 invoice = Invoice2.findById(invoiceId);
                    fileName = "Fiskal log invoice " + invoice.ref.replace("/", "-") + ".xml";
                }

                Log.debug("FiskalLog", "Saving report " + fileName);

                File targetFile = new File(fiskalLogDir, fileName);
                String xml;
                // A request that already starts with the XML declaration is written as-is.
                // Anything else is parsed as a JSON object and converted with org.json
                // XML.toString.
                if (request.startsWith("<?xml")) {
                    xml = request;
                } else {
                    xml = XML.toString(new JSONObject(request));
                }
                Writer output = null;

                try {
                    // FileWriter overwrites an existing file of the same name, so saving again for
                    // the same invoice, or for another echo test, replaces the earlier report.
                    output = new BufferedWriter(new FileWriter(targetFile));
                    output.write(xml);
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }

            } catch (Exception e) {
                Log.warnWithThrowable("FiskalLog", "Error saving report", e);
            }
        }
    }

    /**
     * Copies each column from the container into the matching field. The id and the sync status
     * are optional because database rows carry them but the cloud JSON does not. The third
     * argument of each read is false only for the id, uid and sync-status keys.
     */
    private void readFields(ParamContainer valueHolder, boolean includeId, boolean includeSyncStatus) throws AppException {
        if (includeId) {
            entityId = valueHolder.getLong(entityId, "fiskal_log_id", false);
        }
        uid = valueHolder.getString(uid, "fiskal_log_uid", false);
        requestType = valueHolder.getString(requestType, "request_type", true);
        requestRef = valueHolder.getString(requestRef, "request_ref", true);
        responseRef = valueHolder.getString(responseRef, "response_ref", true);
        requestUts = valueHolder.getDate(requestUts, "request_uts", true);
        responseUts = valueHolder.getDate(responseUts, "response_uts", true);
        tz = valueHolder.getInt(tz, "tz", true);
        invoiceId = valueHolder.getLong(invoiceId, "invoice_id", true);
        zki = valueHolder.getString(zki, "zki", true);
        jir = valueHolder.getString(jir, "jir", true);
        errorCount = valueHolder.getInt(errorCount, "error_count", true);
        errorCode = valueHolder.getString(errorCode, "error_code", true);
        errorMessage = valueHolder.getString(errorMessage, "error_message", true);
        request = valueHolder.getString(request, "request", true);
        response = valueHolder.getString(response, "response", true);

        if (includeSyncStatus) {
            // Reads the sync status with a null first argument and decodes it from its stored
            // string code.
            syncStatus = SyncStatus.fromCode(valueHolder.getString(null, "sync_status", false));
        }
    }

    /**
     * Mirrors readFields with the same column keys, so any value written here reads back under the
     * same name. Both dates are formatted as SQL date strings. The same container is returned.
     */
    private ParamContainer writeFields(ParamContainer paramContainer, boolean includeId, boolean includeSyncStatus) throws JSONException {
        if (includeId) {
            paramContainer.putValue("fiskal_log_id", entityId);
        }
        paramContainer.putValue("fiskal_log_uid", uid);
        paramContainer.putValue("request_type", requestType);
        paramContainer.putValue("request_ref", requestRef);
        paramContainer.putValue("response_ref", responseRef);
        paramContainer.putValue("request_uts", FormatUtil.formatSqlDate(requestUts));
        paramContainer.putValue("response_uts", FormatUtil.formatSqlDate(responseUts));
        paramContainer.putValue("tz", tz);
        paramContainer.putValue("invoice_id", invoiceId);
        paramContainer.putValue("zki", zki);
        paramContainer.putValue("jir", jir);
        paramContainer.putValue("error_count", errorCount);
        paramContainer.putValue("error_code", errorCode);
        paramContainer.putValue("error_message", errorMessage);
        paramContainer.putValue("request", request);
        paramContainer.putValue("response", response);

        if (includeSyncStatus) {
            // Stores the SyncStatus object itself here, whereas updateSyncStatus writes its string
            // code under the same key.
            paramContainer.putValue("sync_status", syncStatus);
        }

        return paramContainer;
    }


    /**
     * Priprema entitet za sinkronizaciju u centralnu bazu.
     */
    @Override
    public void prepareSync() {
        // The status is saved before the report is written, so a file failure in saveReport cannot
        // stop the row from being queued for sync.
        updateSyncStatus(SyncStatus.READY);

        this.saveReport();
    }

    /**
     * Builds the full column set through putToValues, removes any syncStatus key, and writes the
     * requested status code under sync_status before saving the row. A null argument saves the row
     * with whatever putToValues produced.
     */
    public void updateSyncStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.syncStatusToString(syncStatus));
        }

        saveRow("tRA_LogFiskal", "fiskal_log_id", values);
    }

    /**
     * The cloud payload leaves out the local row id and the sync status. A JSON error is rethrown
     * as an AppException carrying the save-error message.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer paramContainer = new ParamContainer(new JSONObject());
            writeFields(paramContainer, false, false);

            return paramContainer.getJson();
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    /**
     * Reads the same keys without the id or status. Any read failure is wrapped in a load error
     * that carries the original message as its argument.
     */
    @Override
    public void fromJson(JSONObject jsonObject) throws AppException {
        try {
            ParamContainer valueHolder = new ParamContainer(jsonObject);
            readFields(valueHolder, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        updateSyncStatus(SyncStatus.SENT);
    }

    /**
     * deleteEntity and removeRow target the same table and key column, but each delegates to a
     * different base-class helper.
     */
    @Override
    public void deleteEntity() {
        deleteRowById("tRA_LogFiskal", "fiskal_log_id");
    }

    /**
     * Checks base-class equality first, then compares every own field, treating null as equal only
     * to null. hashCode below mixes the same fields in the same order, so equal objects get equal
     * hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || FiscalLog.class != o.getClass()) return false;

        if (!super.equals(o)) return false;

        FiscalLog that = (FiscalLog) o;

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

    /**
     * Starts from the base hash and folds in each field as 31 * result + hash, with a null field
     * counting as 0.
     */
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
    public void removeRow() {
        deleteRow("tRA_LogFiskal", "fiskal_log_id");
    }

    /**
     * Leaves out the uid, timestamps, tz and the request and response bodies, which keeps log
     * lines short.
     */
    @Override
    public String toString() {
        return "FiskalLog request_type=" + requestType + ", "
                + "request_ref=" + requestRef + ", "
                + "response_ref=" + responseRef + ", "
                + "invoice_id=" + invoiceId + ", "
                + "zki=" + zki + ", "
                + "jir=" + jir + ", "
                + "error_count=" + errorCount + ", "
                + "error_code=" + errorCode + ", "
                + "error_message=" + errorMessage;
    }


    /**
     * Reads the id and sync status as well, since database rows hold both. A read failure is only
     * logged, so fields read before the failing key keep their new values.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ParamContainer valueHolder = new ParamContainer(cursor);
        try {
            readFields(valueHolder, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("FiskalLog", e.getMessage(), e);
        }
    }

    /**
     * Passes writeId through for the row id and always includes the sync status. JSON errors are
     * logged, not thrown.
     */
    @Override
    protected void writeValues(ParamContainer paramContainer, boolean writeId, boolean forCloud) {
        try {
            writeFields(paramContainer, writeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("FiskalLog", e.getMessage(), e);
        }
    }

    @Override
    public FiscalLog findByUid(String uid) {
        return null;
    }

    /**
     * Dohvaca listu logova za zadani racun.
     */
    public static ArrayList<FiscalLog> findByInvoiceId(long invoiceId) {
        // The id is a primitive long formatted straight into the SQL, so no bind arguments are
        // passed. The result holds every log of that invoice and may be empty.
        return queryList("tRA_LogFiskal", "fiskal_log_id", FiscalLog.class,
                "SELECT * FROM tRA_LogFiskal WHERE invoice_id = " + String.valueOf(invoiceId),
                null);
    }

    /**
     * Dohvaca listu logova cekajucih sinkronizaciju.
     */
    public static ArrayList<FiscalLog> findPendingSync(Long limit) {
        // Selects READY logs that either have no invoice or whose invoice row in tRA_Move is READY
        // or SENT, so a log is sent only once its invoice is queued or already sent. The three
        // placeholders bind in order: READY for the log, then READY and SENT for the move.
        String sql = "SELECT * FROM tRA_LogFiskal WHERE sync_status = ?"
                + " AND (invoice_id is null OR invoice_id IN (SELECT invoice_id FROM tRA_Move"
                + " WHERE sync_status = ? OR sync_status = ?))";

        // A null limit returns every match. For example, a limit of 50 appends " LIMIT 50" after
        // the closing parenthesis of the subquery condition.
        if (limit != null) {
            sql = sql + " LIMIT " + limit.toString();
        }

        return queryList("tRA_LogFiskal", "fiskal_log_id", FiscalLog.class, sql,
                new String[] { FormatUtil.syncStatusToString(SyncStatus.READY), FormatUtil.syncStatusToString(SyncStatus.READY), FormatUtil.syncStatusToString(SyncStatus.SENT) });
    }

}
