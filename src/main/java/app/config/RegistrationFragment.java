/*
 * Shows the device's registration and license details and lets the user register again with the
 * cloud service. bindRegistrationInfo copies values from Settings and AppSettings into the layout,
 * toggling pairs of views for debug and master-device state. The register button runs
 * RegistrationTask, which shows a progress dialog, calls CloudService.register off the main thread
 * and returns either null or an error message. On success the configuration is reloaded and the
 * details are rebound; otherwise the message is shown.
 */
package app.config;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiException;

import app.dialog.ProgressDialogFragment;
import app.enums.Country;
import app.config.AppSettings;
import app.config.ConfigController;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.CrashReporter;

import task.BackgroundTask;

public class RegistrationFragment extends HelpFragment {

    private void setButtonClickListener(View rootView, int buttonId, View.OnClickListener onClickListener) {
        ((Button) rootView.findViewById(buttonId)).setOnClickListener(onClickListener);
    }

    /**
     * A null argument falls back to getView, which is how onPostExecute rebinds; with no view at
     * all nothing is done.
     */
    private void bindRegistrationInfo(View rootView) {

        if (rootView == null) {
            rootView = getView();
        }
        if (rootView == null) {
            return;
        }

        // Each state has two views, one shown and the other gone, so exactly one view of each pair
        // is visible.
        rootView.findViewById(R.id.is_debug_on).setVisibility(Settings.isDebug() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.is_debug_off).setVisibility(Settings.isDebug() ? View.GONE : View.VISIBLE);

        ViewHelper.setTextById(rootView, R.id.site_ref, Settings.getSiteRef());
        ViewHelper.setTextById(rootView, R.id.device_number, "" + Settings.getDeviceNumber());

        rootView.findViewById(R.id.is_master_device).setVisibility(Settings.isMasterDevice() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.is_not_master_device).setVisibility(Settings.isMasterDevice() ? View.GONE : View.VISIBLE);

        // A missing license type shows ?? and a missing monthly invoice count shows empty text;
        // the cloud section is visible only on the master device.
        ViewHelper.setTextById(rootView, R.id.license_type, Settings.getLicenseType() != null ? Settings.getLicenseType().getName() : "??");
        ViewHelper.setTextById(rootView, R.id.license_invoice_monthly_count, Settings.getLicenseInvoiceMonthlyCount() != null ? Settings.getLicenseInvoiceMonthlyCount().toString() : "");
        ViewHelper.setTextById(rootView, R.id.license_expiry, Format.localDate(AppSettings.getPosDevice().expiryDate));
        rootView.findViewById(R.id.license_cloud).setVisibility(!Settings.isMasterDevice() ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_registration_detail, container, false);
        bindRegistrationInfo(rootView);
        setButtonClickListener(rootView, R.id.button_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier and device code become params[0] and params[1] in doInBackground.
                new RegistrationTask(getActivity(), "registration_work").execute(new String[]{Settings.getIdentifier(), Settings.getDeviceCode()});
            }
        });

        // Serbia and Kosovo hide the monthly bills layout.
        if(AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO ) {
            ViewHelper.setVisibilityById(rootView, R.id.bills_monthly_layout, View.GONE);
        }

        return rootView;
    }


    private class RegistrationTask extends BackgroundTask<String, Void, String> {

        public RegistrationTask(Activity activity, String tag) {
            super(activity, tag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The tag matches the one onPostExecute uses to find and dismiss this dialog.
            ProgressDialogFragment.newInstance(null, "registracija", false).show(getActivity().getFragmentManager(), "registration_work");
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null on success, so the return value doubles as the success flag for
            // onPostExecute.
            String messageError = null;
            String siteBefore = Site.getPrefix();
            try {
                CloudService.register(params[0], params[1], false, false, false, null);
            } catch (ApiException e) {
                CrashReporter.reportException(e);
                messageError = e.getMessage();
                JSONObject json = e.getBody();
                if (json != null && json.has("error_message")) {
                    try {
                        messageError = json.getString("error_message");
                    } catch (JSONException ex) {
                    }
                }
            } catch (AppException e) {
                CrashReporter.reportException(e);
                messageError = e.getMessage();
            }

            // the site prefix must not change during the registration check
            String siteAfter = Site.getPrefix();
            // A changed prefix is reported and the whole process exits with status 9 instead of
            // returning a result.
            if (!siteAfter.equals(siteBefore)) {
                CrashReporter.reportException(new RuntimeException("Site prefix se razlikuje prije i poslije provjere registracije"));
                System.exit(9);
            }

            return messageError;
        }

        @Override
        protected void onPostExecute(String messageError) {
            // After the superclass step, the progress dialog is found by the tag set in
            // onPreExecute and closed with dismissAllowingStateLoss, which works even after state
            // was saved.
            super.onPostExecute(messageError);
            ((DialogFragment) getActivity().getFragmentManager().findFragmentByTag("registration_work")).dismissAllowingStateLoss();
            if (messageError == null) {
                // Configuration is reloaded before rebinding so the views show the new
                // registration data.
                ConfigController.reload();
                bindRegistrationInfo(null);
            } else {
                ViewHelper.showLongMessage(messageError);
            }
        }
    }
}
