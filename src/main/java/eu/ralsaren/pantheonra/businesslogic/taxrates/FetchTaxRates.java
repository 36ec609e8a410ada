/*
 * Runs a status request to the fiscalization service in the background and passes the response to
 * TaxRateUpdater, which updates the tax rates. A progress dialog is shown before the request and
 * dismissed afterwards, followed by a success or failure toast. The result string is null on
 * success and an error message otherwise; it is handed to the hosting activity through
 * IFetchTaxRates. Request and response times are recorded as a FiskalLog entry through
 * DbSession.runInThread.
 */
package eu.ralsaren.pantheonra.businesslogic.taxrates;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.fiscalization.hr.FiskalServiceFactory;
import eu.ralsaren.fiscalization.hr.IFiskalService;
import eu.ralsaren.fiscalization.rs.TaxRateUpdater;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;

import java.util.Date;

public class FetchTaxRates extends BackgroundTask<Void, Void, String> {

	public FetchTaxRates(Activity activity, String fragmentTag) {
		super(activity, fragmentTag);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			IFiskalService fiskalService = FiskalServiceFactory.create(new Fiskal.ParamsRS());
			Date requestDate = new Date();
			eu.ralsaren.fiscalization.rs.Status.StatusResponse response = fiskalService.invokeStatus();
			Date responseDate = new Date();
			// Logged before the null check, so a call that returns no response is still recorded.
			logEchoIsideAutonomousTransaction(requestDate, responseDate);
			if (response == null) {
                throw new BusinessError(R.string.error_fiskal_fetch_tax_rates);
            }
			TaxRateUpdater tru = new TaxRateUpdater();
			tru.Update(response);
		} catch (final Exception e) {
			// On failure the result is never null, which is what onPostExecute relies on to tell
			// failure from success.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SimpleProgressBarDialogFragmentCompat f = SimpleProgressBarDialogFragmentCompat.getInstance(null, getActivity().getString(R.string.label_fetching_tax_rates), false);
		// The tag must match the one onPostExecute looks up to dismiss the dialog.
		f.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "cert_work");
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		super.onPostExecute(errorMessage);

		DialogFragment f = (DialogFragment) ((AppCompatActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("cert_work");
		// dismissAllowingStateLoss avoids an exception if the activity state was already saved.
		if (f!=null) f.dismissAllowingStateLoss();

		if (errorMessage == null) {
			ViewUtil.toastLong(R.string.toast_tax_rates_fetched);
		} else {
			ViewUtil.toastLong(R.string.toast_tax_rates_fetch_failed);
		}

		// The activity must implement IFetchTaxRates, or this cast throws ClassCastException.
		IFetchTaxRates responseHandler = (IFetchTaxRates)getActivity();
		responseHandler.afterTaxRateFetch(errorMessage);
	}

	private void logEchoIsideAutonomousTransaction(final Date requestDate, final Date responseDate) {
		DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();
                fl.request_type = "S";
                // A status request belongs to no invoice, so the reference and invoice fields stay
                // null.
                fl.request_ref = null;
                fl.request_uts = requestDate;
                fl.response_ref = null;
                fl.response_uts = responseDate;
                fl.invoice_id = null;
                fl.zki = null;
                fl.jir = null;
                fl.error_count = 0;
                Log.info(Fiskal.class.getSimpleName(), fl.toString());
                fl.save();
                Log.debug(Fiskal.class.getSimpleName(), "saved log");

            }
        });
	}

}
