/*
 * Shows and updates a progress dialog, tagged "sync_progress" in the activity's fragment manager,
 * while SyncDataService runs, and reacts to its EventBus events. onStart restores or removes the
 * dialog from the service state and registers for events, and onStop unregisters, so the two are
 * called in pairs. Progress events replace the dialog text, and a result event closes the dialog
 * and shows a toast.
 */
package eu.ralsaren.pantheonra.cloud;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import api.Callback;

import app.dialog.ProgressDialogFragment;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.monitor.CrashMonitor;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class SyncProgressHelper {
	
	private Activity activity;
	private Callback syncListener;

	/**
	 * The activity serves as result listener only when it implements Callback; otherwise a
	 * successful result is not reported back.
	 */
	public SyncProgressHelper(Activity activity) {
		this.activity = activity;
		if (activity instanceof Callback)
			syncListener = (Callback) activity;
	}

	private ProgressDialogFragment findProgressDialog() {
		// The dialog is looked up by tag each time rather than held in a field, so a dialog still
		// in the fragment manager is found again.
		return activity != null ? (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag("sync_progress") : null;
	}

	protected void dismissProgressDialog() {
		try {
			DialogFragment dialog = findProgressDialog();
			if (dialog != null) {
				// Allowing state loss lets the dismiss run even after the activity has saved its
				// state.
				dialog.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			CrashMonitor.report(e, "Probably device rotation");
		}
	}

	public void onStart() {
		if (SyncDataService.isRunning()) {
			SyncDataService.SyncProgress progress = SyncDataService.getProgress();
			showProgressDialog("Sync", progress == null ? "Synchronizing" : progress.message);
		} else {
			dismissProgressDialog();
		}
		EventBus.getDefault().register(this);
	}

	protected void updateProgressMessage(final String message) {
		final ProgressDialogFragment dialog = findProgressDialog();
		if (dialog != null && dialog.getProgressDialog() != null) {
			dialog.getProgressDialog().setMessage(message);
		}
	}
	
	protected void showProgressDialog(String title, String message) {
		// Nothing is shown without an activity or when the cloud setting is off; an existing
		// dialog only gets its message replaced.
		if (activity != null && Settings.isInCloud()) {
			FragmentManager fm = activity.getFragmentManager();
			DialogFragment progressDialog = findProgressDialog();
			if (progressDialog == null) {
				progressDialog = ProgressDialogFragment.newInstance(null, message, false);
				progressDialog.show(fm, "sync_progress");
			} else {
				updateProgressMessage(message);
			}
		}
	}
	
	public void startSync(SyncType type, boolean fullSync) {
		// A sync that is already running is not restarted, but the dialog is still shown for it.
		if (!SyncDataService.isRunning())
			SyncDataService.startSyncIfAllowed(activity, type, fullSync);
		showProgressDialog("Sync", "Synchronizing");
	}

	public void onStop() {
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SyncDataService.SyncProgress progress) {
		updateProgressMessage(progress.message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SyncResultEvent event) {
		dismissProgressDialog();
		if (event != null) {
			if (event.resultType == 2) {
				ViewUtils.showLongToastText(event.message);
			} else if (event.resultType == 1) {
				ViewUtils.showLongToastText(event.message);
			}
			else {
				ViewUtils.showLongCharSequenceToast(event.message);
				String dateString = FormatUtil.formatDateLong(new Date());
				AppSettings.setLastSyncText(dateString, true);
				if (syncListener != null) {
					syncListener.onResult2(dateString);
				}
			}
		}
	}
}
