/*
 * Retained fragment that runs the license screen's background work and publishes an integer state
 * to a WorkerStateListener. Each start method runs only when the state is not SYNCING. It then
 * sets SYNCING, notifies, creates its task, makes this fragment the task's owner and executes it;
 * a call while SYNCING only re-notifies. The tasks are static nested classes that reach the
 * fragment only through owner, which onDestroy clears. On success they set DONE, RESET or
 * LICENSE_MODIFIED; on failure they store a message and set ERROR.
 */
package eu.ralsaren.pantheonra.view.startup;

import app.api.ApiException;
import app.config.ConfigController;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.util.ViewHelper;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerFragment extends Fragment {

    /**
     * IDLE is the initial state; RESET, LICENSE_MODIFIED, DONE and ERROR are each set by one task
     * outcome.
     */
    public static final int IDLE = 0;
    public static final int SYNCING = 1;
    public static final int RESET = 2;
    public static final int LICENSE_MODIFIED = 3;
    public static final int DONE = 4;
    public static final int ERROR = 5;
    private WorkerStateListener listener = null;
    private int state = IDLE;
    private RegistrationCheckTask checkTask;
    private SetupSyncTask syncTask;
    private LicenseSyncTask licenseTask;
    /**
     * Stored just before ERROR is set, so the listener can read it through getErrorMessage while
     * handling that state.
     */
    private String errorMessage;

    public interface WorkerStateListener {

        void onStateChanged(int state);

    }

    public WorkerFragment() {

    }

    private void setState(final int state) {
        this.state = state;
        notifyListener();
    }

    /**
     * Without a listener the change is only stored; a later listener can read it through getState.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(this.state);
        }
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // don't destroy fragment on activity changes
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing owner stops a task that finishes later from calling back into the destroyed
        // fragment; the tasks themselves are not cancelled.
        if (checkTask != null) {
            checkTask.setOwner(null);
        }
        if (syncTask != null) {
            syncTask.setOwner(null);
        }
        if (licenseTask != null) {
            licenseTask.setOwner(null);
        }
    }

    public void startSync() {
        // This SYNCING check keeps the three start methods from running two tasks at once, since
        // they share one state.
        if (state != SYNCING) {
            state = SYNCING;
            notifyListener();
            syncTask = new SetupSyncTask();
            syncTask.setOwner(this);
            syncTask.execute();
        } else {
            // Repeats the current SYNCING state so a newly attached listener can show its
            // progress.
            notifyListener();
        }
    }

    public void startLicenseSync() {
        if (state != SYNCING) {
            state = SYNCING;
            notifyListener();
            licenseTask = new LicenseSyncTask();
            licenseTask.setOwner(this);
            licenseTask.execute();
        } else {
            notifyListener();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getState() {
        return state;
    }

    public void startCheck() {
        if (state != SYNCING) {
            state = SYNCING;
            notifyListener();
            checkTask = new RegistrationCheckTask();
            checkTask.setOwner(this);
            // The identifier and device code are read on the main thread and handed to the task as
            // arguments.
            String apikey = Settings.getIdentifier();
            String deviceId = Settings.getDeviceCode();
            checkTask.execute(apikey, deviceId);
        } else {
            notifyListener();
        }
    }

    public void setListener(WorkerStateListener listener) {
        this.listener = listener;
    }

    public static class RegistrationCheckTask extends
            AsyncTask<String, Void, String> {
        private WorkerFragment owner = null;

        @Override
        protected String doInBackground(String... arg0) {
            // Captures the site prefix before the check, so a change of site during the call can
            // be detected afterwards.
            String apiKey = Site.getPrefix();
            String exceptionMessage = null;
            try {
                CloudService.checkLicense();
            } catch (AppException ex) {
                CrashReporter.reportException(ex);
                exceptionMessage = ex.getMessage();
                // For API errors the body's error_message wins, then message; if reading the body
                // fails, the plain exception message is kept.
                if (ex instanceof ApiException) {
                    final JSONObject body = ((ApiException) ex).getBody();
                    try {
                        if (body != null && body.has("error_message")) {
                            exceptionMessage = ((ApiException) ex).getBody().getString("error_message");
                        } else if (body != null && body.has("message")) {
                            exceptionMessage = ((ApiException) ex).getBody().getString("message");
                        }
                    } catch (JSONException je) {
                        exceptionMessage = ex.getMessage();
                    }
                }
            }
            // If the prefix changed while the check ran, the result is forced to an error even
            // when the check itself succeeded.
            if (!Site.getPrefix().equals(apiKey)) {
                CrashReporter.reportException(new RuntimeException(
                        "Site prefix se razlikuje prije i poslije provjere registracije"));
                exceptionMessage = "Error";
            }
            return exceptionMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                // The configuration is reloaded only on success, before the owner moves to DONE.
                ConfigController.reload();
                if (owner != null) {
                    owner.setState(DONE);
                }
            } else {
                ViewHelper.showLongMessage(result);
                if (owner != null) {
                    owner.setErrorMessage(result);
                    owner.setState(ERROR);
                }
            }
        }

        /**
         * Set to the fragment when the task starts and cleared in onDestroy; every callback checks
         * it for null.
         */
        public void setOwner(WorkerFragment owner) {
            this.owner = owner;
        }

    }

    public static class SetupSyncTask extends AsyncTask<Void, Void, String> {

        private WorkerFragment owner = null;

        @Override
        protected String doInBackground(Void... arg0) {
            String maintenanceMessage = null;
            try {
                // In cloud mode the data must be sent before the backup is uploaded, and a failed
                // send throws, skipping both the backup and the deactivation. Otherwise only the
                // backup is uploaded. Deactivation follows the backup in both cases.
                if (Settings.isInCloud()) {
                    if (CloudService.sendToCloud(null)) {
                        CloudService.uploadDefaultBackup();
                    } else {
                        throw new AppException(R.string.send_data_error_message);
                    }
                } else {
                    CloudService.uploadDefaultBackup();
                }
                CloudService.deactivateLicense();
            } catch (AppException ex) {
                CrashReporter.reportException(ex);
                maintenanceMessage = ex.getMessage();
            }
            return maintenanceMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                ConfigController.reload();
                if (owner != null) {
                    // Success ends in RESET, after the configuration reload.
                    owner.setState(RESET);
                }
            } else {
                ViewHelper.showLongMessage(result);
                if (owner != null) {
                    owner.setErrorMessage(result);
                    owner.setState(ERROR);
                }
            }
        }

        public void setOwner(WorkerFragment owner) {
            this.owner = owner;
        }
    }

    public static class LicenseSyncTask extends AsyncTask<Void, Void, String> {
        private WorkerFragment owner = null;

        @Override
        protected String doInBackground(Void... arg0) {
            String maintenanceMessage = null;
            try {
                // Same send-then-backup order as SetupSyncTask, but here the license is disabled
                // instead of deactivated, and the configuration is not reloaded.
                if (Settings.isInCloud()) {
                    if (CloudService.sendToCloud(null)) {
                        CloudService.uploadDefaultBackup();
                    } else {
                        throw new AppException(R.string.send_data_error_message);
                    }
                    CloudService.disableLicense();
                } else {
                    CloudService.uploadDefaultBackup();
                    CloudService.disableLicense();
                }
            } catch (AppException ex) {
                CrashReporter.reportException(ex);
                maintenanceMessage = ex.getMessage();
            }
            return maintenanceMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                if (owner != null) {
                    // LICENSE_MODIFIED is the state in which the license screen deletes the site's
                    // local data and closes.
                    owner.setState(LICENSE_MODIFIED);
                }
            } else {
                ViewHelper.showLongMessage(result);
                if (owner != null) {
                    owner.setErrorMessage(result);
                    owner.setState(ERROR);
                }
            }
        }

        public void setOwner(WorkerFragment owner) {
            this.owner = owner;
        }
    }
}
