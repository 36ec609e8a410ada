/*
 * Produces the unfiscalized-invoice report as a WorkManager job. doWork reads the action that
 * FiscalizationReportService.scheduleReport placed in the input data; for the check-and-send
 * action with a valid license, it counts paid invoices older than 48 hours that have no fiscal
 * code and posts that count to the server. Sends are limited to one per 24 hours through the
 * report time kept in AppSettings, which is updated only after a successful post.
 */
package eu.ralsaren.pantheonra.fiscalization;

import app.api.ApiClient;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.Format;

import db.DbSession;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "Worker" subclass for handling asynchronous task requests operating in Android WorkManager.
 */
public class FiscalizationReportWorker extends Worker {
    private static final String ACTION_CHECK_AND_SEND_REPORT =
            "eu.ralsaren.pantheonra.fiscalization.action.CHECK_AND_SEND_REPORT";

    public FiscalizationReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        try {

            String action = getInputData().getString("action");

            if (ACTION_CHECK_AND_SEND_REPORT.equals(action) && AppSettings.isLicenseValidForCountry()) {
                sendUnfiscalizedReport();
            }

            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }

    private void sendUnfiscalizedReport() {

        if (Site.isDisabled()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -24);
        // No recorded time, or one more than 24 hours old, lets the report proceed.
        if ((AppSettings.getFiskalReportDatetime() == null) || calendar.getTime().after(AppSettings.getFiskalReportDatetime())) {
            calendar = Calendar.getInstance();
            // Cutoff is 48 hours before now, so an invoice stamped 47 hours ago is left out of the
            // count.
            calendar.add(Calendar.HOUR, -48);

            Date date = calendar.getTime();
            int unfiscalizedInvoices;
            SQLiteDatabase db = DbSession.getSession().openDatabase();
            Cursor crsr = db.rawQuery(
                    "SELECT count(*) FROM tRA_Move WHERE invoice_type = 'I' AND invoice_uts >= '2016-01-01' AND invoice_uts < ? " +
                            "AND is_paid = 'Y' AND jir_code IS NULL ",
                    new String[]{Format.sqlDate(date)});
            try {
                unfiscalizedInvoices = crsr.moveToFirst() ? crsr.getInt(0) : 0;
            } finally {
                // Closing in finally releases the cursor even if getInt throws.
                crsr.close();
            }

            ApiClient apiClient = new ApiClient("error_report/fiscal_report", true);
            JSONObject json = new JSONObject();
            try {
                json.put("unfiscalized_invoices", unfiscalizedInvoices);
                apiClient.postJson(json);
                // Stored only after postJson returns without an AppException; JSON and send errors
                // are logged and not rethrown, so doWork still returns success.
                AppSettings.setFiskalReportDatetime(Calendar.getInstance().getTime(), true);
                Log.debug("Config Fiscal", "Fiscal Report Time" + AppSettings.getFiskalReportDatetime());

            } catch (JSONException e) {
                Log.errorWithThrowable("FiscalizationReportWorker", "Error creating report", e);
            }
            catch (AppException e) {
                Log.errorWithThrowable("FiscalizationReportWorker", "Error sending report", e);
            }
        }
    }
}
