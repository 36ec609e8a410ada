/*
 * Retained fragment that runs device activation, activation lookup, device registration and lead
 * submission as AsyncTasks, and reports progress through an integer state. Each public start
 * method sets LOADING. Its task then makes the cloud call in the background, and in onPostExecute
 * either sets SYNCING or DONE on success, or shows the error and sets RESET. setState notifies the
 * listener, so the host reacts to every change. Because the instance is retained, a task that
 * finishes during a configuration change still updates this same fragment, and the new host must
 * call setListener.
 */
package eu.ralsaren.pantheonra.view.startup;

import app.api.ApiException;
import error.AppException;
import app.util.ViewHelper;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {

    public interface RegistrationStateListener {

        void onStateChanged(int state);

    }

    /**
     * State values passed to the listener: SYNCING follows a successful activation, DONE a
     * successful registration or lead, and RESET any failure.
     */
    public static final int START = 0;
    public static final int LOADING = 1;
    public static final int SYNCING = 2;
    public static final int DONE = 3;
    public static final int RESET = 4;
    private int state = START;
    private RegistrationStateListener listener = null;
    /**
     * Holds the last successful activation result and is set back to null on failure.
     */
    private ActivationInfo activationInfo = null;

    private class ActivateDeviceTask extends AsyncTask<String, Void, ActivationInfo> {

        @Override
        protected ActivationInfo doInBackground(String... params) {
            try {
                // The parameter order matches activateDevice: code, tax id, first name, last name.
                return CloudService.activateLicense(params[0], params[1], params[2], params[3]);
            } catch (AppException ex) {
                Log.debugWithThrowable("RegistrationFragment",
                        "error registering device", ex);
                ActivationInfo info = new ActivationInfo();
                info.error = ex.getMessage();
                return info;
            }
        }

        @Override
        protected void onPostExecute(ActivationInfo info) {
            super.onPostExecute(info);
            if (info.error == null) {
                activationInfo = info;
                setState(SYNCING);
            } else {
                ViewHelper.showLongMessage(info.error);
                activationInfo = null;
                setState(RESET);
            }
        }
    }

    private class ActivationLookupTask extends AsyncTask<String, Void, ActivationInfo> {

        @Override
        protected ActivationInfo doInBackground(String... params) {
            try {
                // The parameter order matches lookupActivation: activation number first, then
                // identification number.
                return CloudService.activateShortLicense(params[0], params[1]);
            } catch (AppException ex) {
                Log.debugWithThrowable("RegistrationFragment",
                        "error registering device", ex);
                ActivationInfo info = new ActivationInfo();
                info.error = ex.getMessage();
                return info;
            }
        }

        @Override
        protected void onPostExecute(ActivationInfo info) {
            super.onPostExecute(info);
            if (info.error == null) {
                activationInfo = info;
                setState(SYNCING);
            } else {
                ViewHelper.showLongMessage(info.error);
                activationInfo = null;
                setState(RESET);
            }
        }

    }

    private class LeadSubmitTask extends AsyncTask<LeadRegistration, Void, String> {

        @Override
        protected String doInBackground(LeadRegistration... params) {
            try {
                // register the lead to Cloud
                final LeadRegistration data = params[0];
                // Registration must succeed or the whole task fails; a failure in postLead is only
                // logged and still counts as success.
                CloudService.register(data.taxNumber, "", false, true, true, null);
                try {
                    CloudService.postLead(data);
                } catch (AppException ex) {
                    Log.errorWithThrowable("RegistrationFragment",
                            "error sending lead data", ex);
                }
                return null;
            } catch (AppException ex) {
                Log.errorWithThrowable("RegistrationFragment",
                        "error registering device", ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                setState(DONE);
            } else {
                ViewHelper.showLongMessage(result);
                setState(RESET);
            }
        }
    }

    private class RegisterDeviceTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // The fiscalization flag arrives as a string: "true" gives true, and "false" or
                // anything else gives false.
                final boolean fiscalization = "true".equals(params[3]);
                CloudService.register(params[0], params[1], false, false, fiscalization, params[2]);
                return null;
            } catch (ApiException ex) {
                CrashReporter.reportException(ex);
                String message = ex.getMessage();
                final JSONObject body = ex.getBody();
                if (body != null && body.has("error_message")) {
                    try {
                        message = body.getString("error_message");
                    } catch (JSONException je) {
                        message = ex.getMessage();
                    }
                }
                return message;
            } catch (AppException ex) {
                Log.errorWithThrowable("RegistrationFragment",
                        "error registering device", ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                setState(DONE);
            } else {
                ViewHelper.showLongMessage(result);
                setState(RESET);
            }
        }
    }

    public RegistrationFragment() {

    }

    /**
     * LOADING is set before the task starts, so the listener sees LOADING first and then SYNCING
     * or RESET.
     */
    public void activateDevice(String taxId, String code, String firstName, String lastName) {
        setState(LOADING);
        ActivateDeviceTask task = new ActivateDeviceTask();
        task.execute(code, taxId, firstName, lastName);
    }

    public void lookupActivation(String identificationNumber, String activationNumber) {
        setState(LOADING);
        ActivationLookupTask task = new ActivationLookupTask();
        task.execute(activationNumber, identificationNumber);
    }

    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }

    public int getState() {
        return state;
    }

    public void registerDevice(String apiKey, String name, String mobileNumber, boolean fiscalization) {
        setState(LOADING);
        RegisterDeviceTask task = new RegisterDeviceTask();
        // The boolean travels as "true" or "false" because the task takes only strings.
        task.execute(apiKey, name, mobileNumber, String.valueOf(fiscalization));
    }

    public void submitLead(LeadRegistration data) {
        setState(LOADING);
        LeadSubmitTask task = new LeadSubmitTask();
        task.execute(data);
    }

    /**
     * Unlike setState, this does not notify the listener.
     */
    public void reset() {
        state = START;
    }

    public void setListener(RegistrationStateListener listener) {
        this.listener = listener;
    }

    /**
     * Public, so the host can also move the state itself; a set listener is called synchronously
     * with the new value.
     */
    public void setState(final int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(this.state);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // don't destroy fragment on activity changes
        setRetainInstance(true);
    }

}
