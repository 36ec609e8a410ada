/*
 * Shows this device's registration and license data and lets the user run registration again with
 * a button. A click goes to RegistrationWorker, which starts a Registration background task and
 * reports status changes back to the fragment through IStatusChangedListener. The task shows a
 * progress dialog tagged "registration_work" and closes it when it finishes. On success it reloads
 * the configuration and redraws the view. writeToView reads every value from Settings and
 * AppSettings on each call, so it can be called again after any change.
 */
package eu.ralsaren.pantheonra.view.config;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.ApiError;
import eu.ralsaren.pantheonra.cloud.CloudController;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.config.ConfigController;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRegistrationFragment extends HelpFragment {
    /**
     * Status codes sent to IStatusChangedListener; handleStatusChanged acts only on REGISTERED and
     * ERROR, so WAITING and WORKING produce no visible reaction.
     */
    private static final int STATUS_WAITING = 0;
    private static final int STATUS_WORKING = 1;
    private static final int STATUS_REGISTERED = 2;
    private static final int STATUS_ERROR = 3;

    private RegistrationWorker mRegistrationWorker;

    public ConfigRegistrationFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_registration_detail, container, false);

        writeToView(rootView);

        // A new worker is made each time the view is created, and its status changes go to
        // handleStatusChanged.
        mRegistrationWorker = new RegistrationWorker();
        mRegistrationWorker.setListener(new IStatusChangedListener() {
            @Override
            public void statusChanged(int status) {
                handleStatusChanged(status);
            }
        });

        clicker(rootView, R.id.button_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationWorker.register();
            }
        });

        if(AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            // Skriti 'bills_monthly_layout' za Srbiju i Kosovo
            ViewUtil.setVisibility(rootView, R.id.bills_monthly_layout, View.GONE);
        }

        return rootView;
    }

    /**
     * Called after the task's own onPostExecute has run. REGISTERED redraws the view and shows a
     * success toast, while ERROR shows the worker's error text only when one was stored.
     */
    private void handleStatusChanged(int status) {
        switch(status) {
            case ConfigRegistrationFragment.STATUS_REGISTERED: {
                writeToView(null);
                ViewUtil.toastLong(R.string.toast_check_registration_success);
                break;
            }
            case ConfigRegistrationFragment.STATUS_ERROR: {
                String error = mRegistrationWorker.getError();
                if(error != null) {
                    ViewUtil.toastErrorLong(error);
                }
                break;
            }
        }

    }

    /**
     * A null argument means the fragment's current view is used; if the fragment has no view yet,
     * or it is gone, the call does nothing.
     */
    private void writeToView(View view) {
        if(view == null) { view = getView(); }
        if(view == null) { return; }

        view.findViewById(R.id.is_debug_on).setVisibility(Settings.isDebug() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.is_debug_off).setVisibility(Settings.isDebug() ? View.GONE : View.VISIBLE);
        ViewUtil.setText(view, R.id.site_ref, Settings.getSiteRef());
        // Concatenating with an empty string turns the numeric device number into text for the
        // label.
        ViewUtil.setText(view, R.id.device_number, Settings.getDeviceNumber() + "");

        view.findViewById(R.id.is_master_device).setVisibility(Settings.isMasterDevice() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.is_not_master_device).setVisibility(Settings.isMasterDevice() ? View.GONE : View.VISIBLE);

        // A missing license type shows "??" and a missing monthly invoice count shows an empty
        // label, so neither null reaches the view.
        ViewUtil.setText(view, R.id.license_type, Settings.getLicenseType() != null ? Settings.getLicenseType().getName() : "??");
        ViewUtil.setText(view, R.id.license_invoice_monthly_count, Settings.getLicenseInvoiceMonthlyCount() != null ? Settings.getLicenseInvoiceMonthlyCount().toString() : "");
        ViewUtil.setText(view, R.id.license_expiry, Format.localDate(AppSettings.getPosDevice().expiryDate));
        // The cloud license section is shown only on the master device and hidden on every other
        // device.
        view.findViewById(R.id.license_cloud).setVisibility(!Settings.isMasterDevice() ? View.GONE : View.VISIBLE);
    }

    private void clicker(View view, int button, View.OnClickListener listener) {
        Button btn = (Button)view.findViewById(button);
        btn.setOnClickListener(listener);
    }

    private class RegistrationWorker {
        private int mStatus = STATUS_WAITING;
        private Registration mRegistrationTask;
        private IStatusChangedListener mListener;
        private String mErrorText;

        void setListener(IStatusChangedListener listener) {
            mListener = listener;
        }

        /**
         * While a task is running, a second click starts nothing and only reports the WORKING
         * status again. Otherwise WORKING is reported before the task is created and executed.
         */
        void register() {
            if(mStatus != STATUS_WORKING) {
                mStatus = STATUS_WORKING;
                returnStatus();
                mRegistrationTask = new Registration(getActivity(), "registration_work") {
                    @Override
                    protected void onPostExecute(String result) {
                        // super.onPostExecute runs first, so the dialog is already closed and, on
                        // success, the configuration is reloaded before the listener sees the new
                        // status. A null result means success, and any other result is the error
                        // message.
                        super.onPostExecute(result);
                        if(result == null) {
                            mStatus = STATUS_REGISTERED;
                            mErrorText = null;
                        }
                        else {
                            mStatus = STATUS_ERROR;
                            mErrorText = result;
                        }
                        returnStatus();
                    }
                };
                mRegistrationTask.execute(Settings.getIdentifier(), Settings.getDeviceCode());
            }
            else {
                returnStatus();
            }
        }

        String getError() {
            return mErrorText;
        }

        private void returnStatus() {
            if(mListener != null) {
                mListener.statusChanged(mStatus);
            }
        }
    }

    private class Registration extends BackgroundTask<String, Void, String> {

        public Registration(Activity activity, String fragmentTag) {
            super(activity, fragmentTag);
        }

        @Override
        protected String doInBackground(String... params) {
            // errorMessage stays null only when checkLicense returns normally; that null is the
            // success signal read by both onPostExecute methods.
            String errorMessage = null;

            // Site prefix za provjeru
            String oldSitePrefix = Site.getPrefix();

            try {
                // Za registraciju koristi se CloudController.checkLicense()
                CloudController.checkLicense();
            } catch (ApiError e) {
                Monitor.signal(e);
                errorMessage = e.getMessage();
                // For an ApiError, a readable "error_message" field in its JSON body replaces the
                // exception message. If the field cannot be read as a string, the exception
                // message is kept.
                JSONObject jsonObject = e.getJson();
                if(jsonObject != null && jsonObject.has("error_message")) {
                    try {
                        errorMessage = jsonObject.getString("error_message");
                    } catch (JSONException ignored) { }
                }
            } catch (PantheonError e) {
                Monitor.signal(e);
                errorMessage = e.getMessage();
            }

            // Provjera site prefixa
            String newSitePrefix = Site.getPrefix();
            // If the license check changed the site prefix, the error is signalled to Monitor and
            // the whole process is ended with exit status 9 instead of going on with the new
            // prefix.
            if(!newSitePrefix.equals(oldSitePrefix)) {
                Monitor.signal(new RuntimeException("Site prefix se razlikuje prije i poslije provjere registracije"));
                System.exit(9);
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SimpleProgressBarDialogFragment f = SimpleProgressBarDialogFragment.getInstance(null, "registracija", false);
            // The tag must match the lookup in onPostExecute, which finds and closes this dialog.
            f.show(getFragmentManager(), "registration_work");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Gasenje dijaloga
            DialogFragment f = null;
            // The lookup finds the dialog that onPreExecute showed under the same tag.
            f = (DialogFragment) getFragmentManager().findFragmentByTag("registration_work");
            f.dismissAllowingStateLoss();

            // Ako je rezultat ok, ucitati konfiguraciju i update-ovati prikaz
            if(result == null) {
                ConfigController.reload();
                writeToView(null);
            }
            else {
                // A failed registration is reported here as a toast carrying the message from
                // doInBackground.
                ViewUtil.toastErrorLong(result);
            }
        }
    }

}
