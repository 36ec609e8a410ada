/*
 * Connects an Activity's sync progress dialog to SyncDataWorker. register shows or dismisses the
 * dialog depending on whether a sync is running, then subscribes to EventBus; message events
 * update the dialog text, and the SyncResult event closes the dialog and shows the outcome. The
 * dialog is looked up by the fragment tag sync_progress rather than kept in a field, so a dialog
 * restored after the Activity is recreated is found again. register and unregister go in pairs,
 * because EventBus holds a reference to every registered subscriber.
 */
package eu.ralsaren.pantheonra.cloud;

import app.api.StatusListener;
import app.api.TransferDirection;
import app.config.AppSettings;
import app.dialog.ProgressDialogFragment;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.monitor.CrashReporter;

/**
 * This class is attached to an Activity and monitors the synchronization progress and result
 */
public class SyncProgressPresenter
{
    private StatusListener listener;
    private Activity activity;

    /**
     * The Activity receives onStatus with the sync time only if it implements StatusListener.
     */
    public SyncProgressPresenter(Activity activity)
    {
        this.activity = activity;
        if (activity instanceof StatusListener) {
            listener = (StatusListener) activity;
        }
    }

    private ProgressDialogFragment findProgressDialog()
    {
        if (activity != null) {
            return (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag("sync_progress");
        }
        return null;
    }

    /**
     * dismissAllowingStateLoss avoids the exception that a normal dismiss throws after the
     * Activity has saved its state; any other exception is reported and not rethrown.
     */
    protected void dismissProgress()
    {
        try {
            DialogFragment df = findProgressDialog();
            if (df != null) {
                df.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            CrashReporter.reportException(e, "Probably device rotation");
        }
    }

    /**
     * Brings the dialog in line with the worker before subscribing: it shows the last step, or
     * Synchronizing when nothing is cached, and closes a dialog left over from a sync that has
     * ended.
     */
    public void register()
    {
        if (SyncDataWorker.isSyncing()) {
            // show the current sync message at startup
            SyncDataWorker.SyncMessage m = SyncDataWorker.getLastMessage();
            showProgress("Sync", (m == null ? "Synchronizing" : m.message));
        } else {
            dismissProgress();
        }
        EventBus.getDefault().register(this);
    }

    protected void updateMessage(String message)
    {
        // called from UI thread
        ProgressDialogFragment pd = findProgressDialog();
        if (pd != null && pd.getProgressDialog() != null) {
            pd.getProgressDialog().setMessage(message);
        }
    }

    /**
     * The dialog is shown only in cloud mode; if one already exists, it is reused and only its
     * message changes.
     */
    protected void showProgress(String title, String message)
    {
        if (activity != null && Settings.isInCloud()) {
            FragmentManager fm = activity.getFragmentManager();
            if (findProgressDialog() == null) {
                ProgressDialogFragment df = ProgressDialogFragment.newInstance(null, message, false);
                df.show(fm, "sync_progress");
            } else {
                updateMessage(message);
            }
        }
    }

    /**
     * The progress dialog is shown even when a sync is already running, so a repeated request
     * attaches to that sync instead of starting another.
     */
    public void startSync(TransferDirection direction, boolean experimentalSync) {
        if (!SyncDataWorker.isSyncing()) {
            SyncDataService.startSyncWithRestore(activity, direction, experimentalSync);
        }
        showProgress("Sync", "Synchronizing");
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN moves delivery to the main thread, because the worker posts from a
     * background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncDataWorker.SyncMessage syncMessage) {
        updateMessage(syncMessage.message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncResult result) {
        dismissProgress();
        if (result != null) {
            // Types 2 and 1 are both shown as a plain long message; any other type is treated as
            // success.
            if (result.type == 2) {
                ViewHelper.showLongMessage(result.message);
            } else if (result.type == 1) {
                ViewHelper.showLongMessage(result.message);
            } else {
                ViewHelper.showLongMessageCopy(result.message);
                // Overwrites the sync time stored by performSync with the time the result reached
                // this screen.
                String syncDateText = Format.localDate(new Date());
                AppSettings.setLastSyncText(syncDateText, true);
                if (listener != null) {
                    listener.onStatus(syncDateText);
                }
            }
        }
    }


}
