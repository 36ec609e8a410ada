/*
 * Fetches tax rates in the background and reports the outcome to the launching activity.
 * onPreExecute shows a progress dialog tagged cert_work. doInBackground calls the tax rate
 * service, logs the request timing and processes the response. onPostExecute dismisses the dialog
 * by the same tag, shows a toast and notifies the activity. The background result is null on
 * success and an error message otherwise, and the casts need the activity to be an
 * AppCompatActivity that implements TaxRatesListener.
 */
package app.fiscal;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;

import app.entity.FiscalLog;

import java.util.Date;

import app.fiscal4.FiscalServiceFactory;
import app.fiscal4.TaxRateService;

import fiscal.FiscalContext;
import fiscal.FiscalTransaction;

import app.dialog.CompatProgressDialogFragment;

import app.money.BillingException;
import app.money.FiscalService;

import app.util.ViewUtils;

import task.BackgroundTask;

public class FetchTaxRatesTask extends BackgroundTask<Void, Void, String> {

    public FetchTaxRatesTask(Activity act, String title) {
        super(act, title);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        CompatProgressDialogFragment
                .newInstance(null, getActivity().getString(R.string.label_fetching_tax_rates), false)
                .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "cert_work");
    }

    /**
     * Records the request and response times on a DbSession thread, with request type S, no
     * invoice or references and an error count of zero, then calls prepareSync on the log.
     */
    private void logFiscalRequest(final Date requestUts, final Date responseUts) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = "S";
                log.requestRef = null;
                log.requestUts = requestUts;
                log.responseRef = null;
                log.responseUts = responseUts;
                log.invoiceId = null;
                log.zki = null;
                log.jir = null;
                log.errorCount = 0;
                Log.info("Fiskal", log.toString());
                log.prepareSync();
                Log.debug("Fiskal","saved log");
            }
        });
    }

    @Override
    protected String doInBackground(Void... args) {
        try {
            TaxRateService service = FiscalServiceFactory.create(new FiscalService.SerbiaProvider());
            // The two timestamps bracket only the service call. The log is written before the null
            // check, so a fetch that returns nothing is still logged.
            Date requestUts = new Date();
            FiscalContext request = service.fetchTaxRates();
            logFiscalRequest(requestUts, new Date());
            if (request == null) {
                // Thrown into the catch below, so an empty response always ends as a non-null
                // result rather than as a success.
                throw new BillingException(R.string.error_fiskal_fetch_tax_rates);
            }
            FiscalTransaction transaction = new FiscalTransaction();
            transaction.processTransaction(request);
        } catch (Exception ex) {
            // a failed fetch is reported as an error result
            Log.error("Fiskal", ex.toString());
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }

        // Only a successful fetch reaches here and returns null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Dismissal is guarded because the tagged dialog may no longer be in the fragment manager.
        DialogFragment df = (DialogFragment) ((AppCompatActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("cert_work");
        if (df != null) {
            df.dismiss();
        }
        if (result == null) {
            ViewUtils.showLongToastById(R.string.toast_tax_rates_fetched);
        } else {
            ViewUtils.showLongToastById(R.string.toast_tax_rates_fetch_failed);
        }
        ((TaxRatesListener) getActivity()).onTaxRatesFetched(result);
    }
}
