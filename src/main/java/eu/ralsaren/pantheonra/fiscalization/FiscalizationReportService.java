/*
 * Sends the server a count of paid invoices that still lack a fiscal code, at most once per 24
 * hours. scheduleReport queues a one-time WorkManager job that needs a network connection and runs
 * FiscalizationReportWorker. The IntentService path in onHandleIntent reaches the same logic when
 * it is started with the CHECK_AND_SEND_REPORT action and a license valid for the country. The
 * last successful send time, kept in AppSettings, is what throttles repeated calls.
 */
package eu.ralsaren.pantheonra.fiscalization;

import app.api.ApiClient;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.Format;
import app.util.WorkerGuard;

import db.DbSession;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FiscalizationReportService extends IntentService {
    /**
     * Must equal the action string the worker checks, since scheduleReport passes it as input data
     * and the worker compares it with equals.
     */
    private static final String ACTION_CHECK_AND_SEND_REPORT =
            "eu.ralsaren.pantheonra.fiscalization.action.CHECK_AND_SEND_REPORT";

    private final String reportTag = "FiscalizationReportService";

    public FiscalizationReportService() {
        super("FiscalizationReportService");
    }

    private void sendUnfiscalizedReport() {

        if (Site.isDisabled()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -24);
        // Proceeds when no report was ever recorded or the last one is older than 24 hours; with
        // the last report at 09:00 yesterday and now 10:00, the cutoff of 10:00 yesterday is after
        // it, so a new report goes out.
        if ((AppSettings.getFiskalReportDatetime() == null) || calendar.getTime().after(AppSettings.getFiskalReportDatetime())) {
            calendar = Calendar.getInstance();
            // Counts only invoices dated more than 48 hours ago, a 48-hour grace period; at 10:00
            // the cutoff is 10:00 two days earlier.
            calendar.add(Calendar.HOUR, -48);

            Date date = calendar.getTime();
            int unfiscalized_invoices;
            SQLiteDatabase db = DbSession.getSession().openDatabase();
            Cursor crsr = db.rawQuery(
                    "SELECT count(*) FROM tRA_Move WHERE invoice_type = 'I' AND invoice_uts >= '2016-01-01' AND invoice_uts < ? " +
                            "AND is_paid = 'Y' AND jir_code IS NULL ",
                    new String[]{Format.sqlDate(date)});
            try {
                // count(*) yields one row, the fallback of 0 covers an empty cursor, and the
                // finally block closes the cursor even if reading fails.
                unfiscalized_invoices = crsr.moveToFirst() ? crsr.getInt(0) : 0;
            } finally {
                crsr.close();
            }

            ApiClient apiClient = new ApiClient("error_report/fiscal_report", true);
            JSONObject json = new JSONObject();
            try {
                json.put("unfiscalized_invoices", unfiscalized_invoices);
                apiClient.postJson(json);
                // Recorded only after postJson returns, so a failed send keeps the old time and
                // the next call tries again.
                AppSettings.setFiskalReportDatetime(Calendar.getInstance().getTime(), true);

            } catch (JSONException e) {
                Log.errorWithThrowable(reportTag, "error creating unfiscalized invoices server report", e);
            }
            catch (AppException e) {
                Log.errorWithThrowable(reportTag, "error sending unfiscalized invoices server report", e);
            }
        }
    }

    public static void scheduleReport(Context context) {

        Data inputData = new Data.Builder()
                .putString("action", ACTION_CHECK_AND_SEND_REPORT).build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(FiscalizationReportWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()).build();

        // Uses the unique name fiscal_report with REPLACE, so a new request replaces one still
        // pending under that name.
        WorkerGuard.enqueueUniqueWork(context, "fiscal_report", ExistingWorkPolicy.REPLACE,
                work, "FiscalizationReportWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, and devices without a valid license, are ignored.
            if (ACTION_CHECK_AND_SEND_REPORT.equals(action) && AppSettings.isLicenseValidForCountry()) {
                sendUnfiscalizedReport();
            }
        }
    }
}
