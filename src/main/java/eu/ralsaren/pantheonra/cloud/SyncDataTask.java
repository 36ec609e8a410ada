/*
 * Runs a full cloud sync on AsyncTask's thread pool, showing progress and reporting the outcome to
 * the user. startTask is the entry point, and a static flag blocks a second task until
 * onPostExecute clears it. doInBackground uploads and/or downloads through CloudController
 * according to the Direction, publishing stage labels and CloudController's own progress text. It
 * folds the outcome into a ResultBag typed 0 for success, 1 when not everything was sent, and 2
 * for an error. The UI-thread callbacks update and dismiss the progress dialog and, on success,
 * save and forward the last-sync time.
 */
package eu.ralsaren.pantheonra.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;

import java.util.Date;

public class SyncDataTask extends BackgroundTask<Direction, String, ResultBag> {
    /**
     * Shared by all instances; set in startTask and cleared only in onPostExecute.
     */
    private static boolean isRunning = false;
    private IsyncStatusUpdatable _updatableActivity;

    public SyncDataTask(Activity parentActivity) {
        super(parentActivity);

        if (parentActivity instanceof IsyncStatusUpdatable) {
            _updatableActivity = (IsyncStatusUpdatable) parentActivity;
        }
    }

    public static void startTask(Activity parent) {

        // Outside cloud mode, or while a task is running, the call does nothing.
        if (Settings.isInCloud() && !isRunning) {
            isRunning = true;
            SyncDataTask syncTask = new SyncDataTask(parent);
            // Tasks started here always sync in both directions.
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Direction[]{Direction.BOTH});
        }
    }

    @Override
    protected ResultBag doInBackground(Direction... params) {
        // Only the first direction is used; any others are ignored.
        Direction dir = params[0];
        String resultMessage = null;
        // 0: success, 1: not everything was sent, 2: error
        int resultType = 0;
        final Context context = PantheonRAApplication.getContext();
        try {
            final SyncDataTask task = this;
            // Forwards CloudController's progress text to the dialog, dropping text that
            // Format.isEmpty rejects so the current message is not blanked.
            CloudController.IProgressUpdate progress = new CloudController.IProgressUpdate() {
                @Override
                public void updateProgress(String progressText) {
                    if (!Format.isEmpty(progressText)) {
                        task.publishProgress(progressText);
                    }
                }
            };
            if (dir == Direction.DOWNLOAD) {
                publishProgress(context.getString(R.string.label_download));
                // A download alone leaves resultType at 0, so it reports success whenever
                // readFromCloud returns without throwing.
                CloudController.readFromCloud(false, false);
                resultMessage = context.getString(R.string.toast_update_success);
            } else if (dir == Direction.UPLOAD) {
                publishProgress(context.getString(R.string.label_upload));
                boolean allSent = CloudController.sendToCloud(progress);
                if (allSent) {
                    resultMessage = context.getString(R.string.toast_update_success);
                    resultType = 0;
                } else {
                    resultMessage = context.getString(R.string.toast_update_failed);
                    resultType = 1;
                }

            } else if (dir == Direction.BOTH) {
                boolean allSent;
                // A master device uploads before downloading; other devices download first. In
                // both orders only the upload decides between type 0 and type 1.
                if (Settings.isMasterDevice()) {
                    publishProgress(context.getString(R.string.label_upload));
                    allSent = CloudController.sendToCloud(progress);
                    publishProgress(context.getString(R.string.label_download));
                    CloudController.readFromCloud(false, false);
                } else {
                    publishProgress(context.getString(R.string.label_download));
                    CloudController.readFromCloud(false, false);
                    publishProgress(context.getString(R.string.label_upload));
                    allSent = CloudController.sendToCloud(progress);
                }

                if (allSent) {
                    resultMessage = context.getString(R.string.toast_update_success);
                    resultType = 0;
                } else {
                    resultMessage = context.getString(R.string.toast_update_failed);
                    resultType = 1;
                }
            }
            // Reached only when no step above threw.
            extraSyncDocType();
        } catch (PantheonError e) {
            Monitor.signal(e);
            resultMessage = context.getString(R.string.toast_error_prefix) + e.getMessage();
            resultType = 2;
        } catch (Exception e) {
            Monitor.signal(e);
            resultMessage = context.getString(R.string.toast_sync_error_prefix) + e.getMessage();
            resultType = 2;
        }
    // For a null or unhandled direction, the message stays null and the type stays 0.
    return new ResultBag(resultMessage, resultType);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog(null, PantheonRAApplication.getContext().getString(R.string.label_syncing_data));
    }

    @Override
    protected void onPostExecute(ResultBag result) {
        super.onPostExecute(result);
        // Cleared on the UI thread before anything else, which lets startTask launch a new task.
        isRunning = false;
        dismissProgressDialog();
        if (result != null) {
            // Types 1 and 2 both show an error toast; only type 0 stores the time in AppSettings
            // and passes it to the activity.
            if (result.type == 2) {
                ViewUtil.toastErrorLong(result.message);
            } else if (result.type == 1) {
                ViewUtil.toastErrorLong(result.message);
            } else {
                ViewUtil.toastLong(result.message);
                String syncText = Format.localDateTime(new Date());
                AppSettings.setLastSyncText(syncText, true);
                if (_updatableActivity != null) {
                    _updatableActivity.updateSyncStatus(syncText);
                }
            }

        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is shown; every publishProgress call here passes a single string.
        setProgressDialogMessage(values[0]);
    }

    private void extraSyncDocType() {
        Log.debug("DocTypeSync", "checking for doctype sync");
    }
}
