/*
 * Runs three cloud jobs (registration check, activation and setup) on background AsyncTasks and
 * reports their progress through an int state and an optional StateListener. Each start method
 * sets STATE_CLOUD_PROGRESS, notifies the listener, creates a task, attaches this fragment and
 * executes it. While that state holds, further start calls only re-notify. When a task finishes,
 * its onPostExecute sets a success state on the attached fragment, or stores the error text and
 * sets STATE_ERROR. The state and message stay in the fragment, so a listener set later can read
 * them through the getters, and Q0 detaches the tasks.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudApi;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;

import api.ApiException;

import app.settings.ConfigController;

import app.util.ViewUtils;

import error.AppException;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.Site;

public class LicenseWorkerFragment extends Fragment {
    /**
     * Only the latest task of each kind is referenced, so that Q0 can detach it; a detached task
     * still runs to its end.
     */
    private RegistrationCheckTask registrationTask;
    private ActivationTask activationTask;
    private SetupTask setupTask;

    /**
     * While null, notifications are dropped, but the state can still be read through getState.
     */
    private StateListener listener = null;
    private int state = STATE_IDLE;
    private String errorMessage;

    /**
     * STATE_CLOUD_PROGRESS is the only state that blocks new start calls; the other values are
     * outcomes for a listener to react to.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CLOUD_PROGRESS = 1;
    public static final int STATE_ACTIVATION_REQUESTED = 2;
    public static final int STATE_SETUP_REQUESTED = 3;
    public static final int STATE_REGISTRATION_REQUESTED = 4;
    public static final int STATE_ERROR = 5;


    /**
     * Called on real state changes and also when a start request is refused because a task is
     * still running.
     */
    private void notifyListener(){
        if (listener != null)
            listener.onStateChanged(state);
    }

    private void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    private void setState(int state) {
        this.state = state;
        notifyListener();
    }

    @Override
    public void L0(Bundle savedInstanceState) {
        super.L0(savedInstanceState);
        e2(true);
    }

    @Override
    public void Q0() {
        super.Q0();
        if (registrationTask != null)
            registrationTask.attach(null);
        if (activationTask != null)
            activationTask.attach(null);
        if (setupTask != null)
            setupTask.attach(null);
    }


    /**
     * Returns null when the certificate check succeeds, otherwise the error text to show.
     */
    public static class RegistrationCheckTask extends AsyncTask<String,Void,String> {

        private LicenseWorkerFragment fragment = null;

        @Override
        protected String doInBackground(String... strings) {

            String errorMessage = null;
            // Read before the check so that a prefix change during it can be caught below.
            String basePath = Site.getPrefix();


            try {
                CloudApi.checkServerCertificate();
            } catch (AppException e) {
                CrashMonitor.report(e);
                errorMessage = e.getMessage();
                // For an ApiException the JSON body gives the text: "error_message" wins over
                // "message". If neither key is present or reading fails, the exception message
                // stays; for example, a body of {"message":"x"} yields "x".
                if (e instanceof ApiException) {
                    JSONObject json = ((ApiException) e).getJson();
                    try {
                        if (json != null && json.has("error_message")) {
                            errorMessage = ((ApiException) e).getJson().getString("error_message");
                        } else if (json != null && json.has("message")) {
                            errorMessage = ((ApiException) e).getJson().getString("message");
                        }
                    } catch (JSONException jex) {
                        errorMessage = e.getMessage();
                    }
                }
            }


            // A prefix that changed during the check is treated as a failure and overrides even a
            // successful check with "Error".
            if (!Site.getPrefix().equals(basePath)) {
                CrashMonitor.report(new RuntimeException("Site prefix se razlikuje prije i poslije provjere registracije"));
                errorMessage = "Error";
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            super.onPostExecute(errorMessage);
            // A null result means success; the config is reloaded before the listener hears
            // STATE_REGISTRATION_REQUESTED.
            if (errorMessage == null) {
                ConfigController.reload();
                if (fragment != null) {
                    fragment.setState(STATE_REGISTRATION_REQUESTED);
                }
            } else {
                // The toast shows even with no fragment attached. The message is stored before the
                // state changes, so a listener calling getErrorMessage inside onStateChanged sees
                // the new text.
                ViewUtils.showLongToastText(errorMessage);
                if (fragment != null) {
                    fragment.setErrorMessage(errorMessage);
                    fragment.setState(STATE_ERROR);
                }
            }
        }

        public void attach(LicenseWorkerFragment fragment) {
            this.fragment = fragment;
        }
    }


    /**
     * In cloud mode sendToCloud must return true before the backup is uploaded; false becomes
     * error_cloud_api_error. The license check follows in both modes, and any AppException skips
     * the steps after it.
     */
    public static class ActivationTask extends AsyncTask<Void,Void,String> {

        private LicenseWorkerFragment fragment = null;

        @Override
        protected String doInBackground(Void... strings) {

            String errorMessage = null;

            try {
                if (Settings.isInCloud()) {
                    if (CloudApi.sendToCloud(null)) {
                        CloudApi.uploadBackup();
                    } else {
                        throw new AppException(R.string.error_cloud_api_error);
                    }
                } else {
                    CloudApi.uploadBackup();
                }
                CloudApi.checkLicense();
            } catch (AppException e) {
                CrashMonitor.report(e);
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            super.onPostExecute(errorMessage);
            // Same handling as the registration task, but on success the state is
            // STATE_ACTIVATION_REQUESTED.
            if (errorMessage == null) {
                ConfigController.reload();
                if (fragment != null) {
                    fragment.setState(STATE_ACTIVATION_REQUESTED);
                }
            } else {
                ViewUtils.showLongToastText(errorMessage);
                if (fragment != null) {
                    fragment.setErrorMessage(errorMessage);
                    fragment.setState(STATE_ERROR);
                }
            }
        }

        public void attach(LicenseWorkerFragment fragment) {
            this.fragment = fragment;
        }
    }


    /**
     * Uses the same cloud gate as activation, but after the upload it disables the license instead
     * of checking it, always in that order.
     */
    public static class SetupTask extends AsyncTask<Void,Void,String> {

        private LicenseWorkerFragment fragment = null;

        @Override
        protected String doInBackground(Void... strings) {

            String errorMessage = null;

            try {
                if (Settings.isInCloud()) {
                    if (CloudApi.sendToCloud(null)) {
                        CloudApi.uploadBackup();
                        CloudApi.disableLicense();
                    } else {
                        throw new AppException(R.string.error_cloud_api_error);
                    }
                } else {
                    CloudApi.uploadBackup();
                    CloudApi.disableLicense();
                }
            } catch (AppException e) {
                CrashMonitor.report(e);
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            super.onPostExecute(errorMessage);
            // Unlike the other two tasks, success does not reload ConfigController.
            if (errorMessage == null) {
                if (fragment != null)
                    fragment.setState(STATE_SETUP_REQUESTED);
            } else {
                ViewUtils.showLongToastText(errorMessage);
                if (fragment != null) {
                    fragment.setErrorMessage(errorMessage);
                    fragment.setState(STATE_ERROR);
                }
            }
        }

        public void attach(LicenseWorkerFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * The state is set directly and then notified, which has the same effect as setState. The task
     * is attached before execute so its result can reach this fragment.
     */
    public void startActivation() {
        if (state == STATE_CLOUD_PROGRESS) {
            notifyListener();
            return;
        }
        state = STATE_CLOUD_PROGRESS;
        notifyListener();
        activationTask = new ActivationTask();
        activationTask.attach(this);
        activationTask.execute();
    }
    /**
     * Same guard and start order as startActivation.
     */
    public void startSetup() {
        if (state == STATE_CLOUD_PROGRESS) {
            notifyListener();
            return;
        }
        state =STATE_CLOUD_PROGRESS;
        notifyListener();
        setupTask = new SetupTask();
        setupTask.attach(this);
        setupTask.execute();
    }
    /**
     * Not cleared when a new task starts, so it keeps the last failure text until another failure
     * replaces it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    public int getState() {
        return state;
    }
    /**
     * Same guard and start order; the identifier and device code are passed as the task's
     * arguments.
     */
    public void startRegistration() {
        if (state == STATE_CLOUD_PROGRESS) {
            notifyListener();
            return;
        }
        state = STATE_CLOUD_PROGRESS;
        notifyListener();
        registrationTask = new RegistrationCheckTask();
        registrationTask.attach(this);
        registrationTask.execute(Settings.getIdentifier(), Settings.getDeviceCode());
    }
    /**
     * Setting a listener does not replay the current state; callers can read getState for it.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

}
