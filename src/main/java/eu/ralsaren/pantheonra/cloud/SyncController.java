/*
 * Binds an Activity to sync runs of SyncDataService, showing a progress dialog and reporting the
 * outcome. register subscribes to EventBus and, if a sync is already in progress, shows the dialog
 * with the last known message; unregister stops delivery. Progress events update the dialog text,
 * and a ResultBag closes it, toasts the message and, on success, stores and forwards the last-sync
 * time. The dialog is never held in a field but looked up in the activity's FragmentManager by the
 * SYNC_PROGRESS tag each time.
 */
package eu.ralsaren.pantheonra.cloud;

import android.app.Activity;
import android.app.FragmentManager;

import eu.ralsaren.pantheonra.Settings;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncController {

    /**
     * Fragment tag used both to show the dialog and to find it again later.
     */
    public static final String SYNC_PROGRESS = "sync_progress";
    private Activity activity;
    /**
     * Set only when the activity implements IsyncStatusUpdatable; otherwise it stays null and
     * success updates are not forwarded.
     */
    private IsyncStatusUpdatable updateListener;

    public SyncController(Activity activ) {
        activity = activ;
        if (activity instanceof IsyncStatusUpdatable) {
            updateListener = (IsyncStatusUpdatable) activity;
        }

    }

    public void register() {
        if (SyncDataService.isRunning()) {
            SyncDataService.SyncProgress lastProgress = SyncDataService.getLastProgress();
            // The service may not have published any progress yet, so a generic text is used when
            // lastProgress is null.
            showProgressDialog("Sync"
                    , lastProgress == null ? "Synchronizing" : lastProgress.message);
        } else {
            dismissProgressDialog();
        }
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void startSync(Direction direction, boolean restore) {
        // A sync is never started twice, but the dialog is shown either way, so a second call
        // attaches to the sync already running.
        if (!SyncDataService.isRunning()) {
            SyncDataService.startSync(activity, direction, restore);
        }
        showProgressDialog("Sync", "Synchronizing");
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(SyncDataService.SyncProgress progress) {
        setProgressDialogMessage(progress.message);
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(ResultBag result) {
        dismissProgressDialog();
        // Types 1 and 2 both show an error toast; only type 0, or any other value, records the
        // sync time.
        if (result != null) {
            // type 2: error, type 1: not everything was sent
            if (result.type == 2) {
                ViewUtil.toastErrorLong(result.message);
            } else if (result.type == 1) {
                ViewUtil.toastErrorLong(result.message);
            } else {
                ViewUtil.toastLong(result.message);
                String syncText = Format.localDateTime(new Date());
                AppSettings.setLastSyncText(syncText, true);
                if (updateListener != null) {
                    updateListener.updateSyncStatus(syncText);
                }
            }
        }
    }

    protected void showProgressDialog(String title, String message) {
        // Nothing is shown outside cloud mode, and later message updates and dismissal then find
        // no fragment and do nothing. The title argument is not passed on: the fragment is always
        // created with a null title.
        if (activity != null && Settings.isInCloud()) {
            FragmentManager fm = activity.getFragmentManager();
            SimpleProgressBarDialogFragment spinnerFragment = getProgressDialog();
            if (spinnerFragment == null) {
                spinnerFragment = SimpleProgressBarDialogFragment.getInstance(null, message, false);
                spinnerFragment.show(fm, SYNC_PROGRESS);
            } else {
                setProgressDialogMessage(message);
            }
        }
    }

    protected void setProgressDialogMessage(String message) {
        SimpleProgressBarDialogFragment progressBarFragment = getProgressDialog();
        if (progressBarFragment != null) {
            // The fragment can exist before its inner dialog does, so the message is set only once
            // getProgressDialog returns non-null.
            if (progressBarFragment.getProgressDialog() != null) {
                progressBarFragment.getProgressDialog().setMessage(message);
            }

        }
    }

    protected void dismissProgressDialog() {
        try {
            SimpleProgressBarDialogFragment spinnerDialog = getProgressDialog();
            if (spinnerDialog != null) {
                // Allowing state loss lets the dialog close even after the activity has saved its
                // state; any exception is reported rather than thrown.
                spinnerDialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            Monitor.signal(e, "Probably device rotation");
        }
    }

    /**
     * Returns null when there is no activity or no fragment with the tag; the cast assumes
     * whatever holds that tag is a SimpleProgressBarDialogFragment.
     */
    private SimpleProgressBarDialogFragment getProgressDialog() {
        SimpleProgressBarDialogFragment dialog = null;
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            dialog = (SimpleProgressBarDialogFragment) fm.findFragmentByTag(SYNC_PROGRESS);
        }
        return dialog;
    }
}
