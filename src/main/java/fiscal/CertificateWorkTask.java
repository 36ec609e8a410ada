/*
 * Runs a fiscal status request off the main thread and applies the returned status to tax rates,
 * with a progress dialog shown meanwhile. onPreExecute shows the dialog under the tag "cert_work".
 * doInBackground builds a service, calls invokeStatus, logs the request and response times and
 * passes the status to TaxRateUpdater. onPostExecute then finds the dialog by that same tag,
 * dismisses it, shows a toast and reports the result to the activity. The result string is null on
 * success and holds an error message otherwise. The host activity must be an AppCompatActivity
 * that implements CertificateCallback, because both casts depend on it.
 */
package fiscal;

import db.DbSession;
import app.dialog.ProgressSupportDialogFragment;
import app.model.FiskalLog;
import app.money.BillingException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.util.ViewHelper;

import task.BackgroundTask;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import eu.ralsaren.fiscalization.hr.FiskalServiceFactory;
import eu.ralsaren.fiscalization.hr.IFiskalService;
import eu.ralsaren.fiscalization.rs.TaxRateUpdater;
import eu.ralsaren.pantheonra.R;

public class CertificateWorkTask extends BackgroundTask<Void, Void, String> {

    public CertificateWorkTask(Activity activity, String message) {
        super(activity, message);
    }

    /**
     * Builds a log row of request type "S" in which only the two timestamps are set, and hands the
     * save to DbSession.runInThread instead of saving inline.
     */
    private void saveFiscalLog(final Date requestUts, final Date responseUts) {
        DbSession.runInThread(new Runnable() {
            @java.lang.Override
            public void run() {
                FiskalLog fiskalLog = new FiskalLog();
                fiskalLog.requestType = "S";
                fiskalLog.requestRef = null;
                fiskalLog.requestUts = requestUts;
                fiskalLog.responseRef = null;
                fiskalLog.responseUts = responseUts;
                fiskalLog.invoiceId = null;
                fiskalLog.zki = null;
                fiskalLog.jir = null;
                fiskalLog.errorCount = 0;

                Log.info("Fiskal", fiskalLog.toString());

                fiskalLog.save();
                Log.debug("Fiskal", "saved log");
            }
        });
    }

    @java.lang.Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressSupportDialogFragment
                .newInstance(null, getActivity().getString(R.string.label_certificate_work_progress), false)
                .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "cert_work");
    }

    @java.lang.Override
    protected String doInBackground(Void... params) {

        try {

            IFiskalService service = FiskalServiceFactory.create(new Fiskal.ParamsRS());
            // The request time is taken just before the call and the response time just after it,
            // so the two timestamps bracket invokeStatus.
            Date requestUts = new Date();
            eu.ralsaren.fiscalization.rs.Status.StatusResponse status = service.invokeStatus();
            // The log is written after invokeStatus returns and before the null check, so a null
            // status is still logged. If invokeStatus throws, nothing is logged.
            saveFiscalLog(requestUts, new Date());
            if (status == null) {
                // A null status is turned into an exception, so the catch below converts it into a
                // failure result.
                throw new BillingException(R.string.error_certificate_keystore_missing);
            }

            TaxRateUpdater updater = new TaxRateUpdater();
            updater.Update(status);

        } catch (Exception e) {
            // a failure must not yield null, which onPostExecute reads as success
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }


        return null;
    }

    @java.lang.Override
    protected void onPostExecute(String msg) {
        super.onPostExecute(msg);

        // dismiss progress dialog
        DialogFragment prev = (DialogFragment) ((AppCompatActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("cert_work");
        if (prev != null) {
            // dismissAllowingStateLoss lets the dismissal proceed even if the activity has already
            // saved its state.
            prev.dismissAllowingStateLoss();
        }

        if (msg == null) {
            ViewHelper.showLongToastById(R.string.toast_certificate_loaded);
        } else {
            ViewHelper.showLongToastById(R.string.toast_certificate_load_failed);
        }

        ((CertificateCallback) getActivity()).onResult(msg);
    }

}
