/*
 * Drives the backup settings screen. It shows when cloud, USB and email backups were last made,
 * and it starts each backup or restore through a headless BackupFragment worker that is found or
 * added under a fixed tag. Button handlers call the worker, and its results come back through the
 * public callback methods, which show toasts, store timestamps in AppSettings and redraw the
 * status rows. The USB paths chain several steps across activity results and confirm dialogs. For
 * that reason the created backup's URI and the chosen restore path are kept in fields and saved in
 * the instance state.
 */
package app.config;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.dialog.CompatConfirmDialogFragment;
import app.dialog.CompatProgressDialogFragment;
import app.dialog.InputDialogFragment;
import app.dialog.QuantityDialogListener;
import app.settings.AppSettings;
import app.ui.HelpFragment;
import app.util.FileUtil;
import app.util.FormatUtil;
import app.util.ViewUtils;
import backup.BackupManager;
import eu.ralsaren.pantheonra.security.SecurityOperation;
import license.LoginManager;

public class BackupConfigFragment extends HelpFragment implements QuantityDialogListener {

	/**
	 * Worker fragment that carries out the backup and restore calls; onCreate assigns it, so every
	 * handler and lifecycle method after that can use it.
	 */
	private BackupFragment backupWorker;

	/**
	 * URI of a newly created backup that is waiting to be copied into the folder the user picks;
	 * set in onBackupDirectoryChosen and read in copyBackupToUsb.
	 */
	private Uri backupFile;

	/**
	 * File chosen for a USB restore, kept across the confirm and password dialogs until
	 * onConfirmed passes it to the worker.
	 */
	private String restoreBackupPath;

	/**
	 * Fills one status row: black text with a system presence icon on its left, the online icon
	 * when a backup exists and the offline icon otherwise.
	 */
	private void setStatusRow(View itemView, int view, String text, boolean isReady) {
		int icon = isReady ? android.R.drawable.presence_online : android.R.drawable.presence_offline;
		TextView tv = itemView.findViewById(view);
		tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
		tv.setText(text);
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}


	/**
	 * Copies the pending backup into the chosen folder under a newly generated file name.
	 */
	private void copyBackupToUsb(String backupDir) {
		String backupFileName = BackupManager.generateBackupFileName();
		File src = new File(backupFile.getPath());
		File target = new File(backupDir, backupFileName);
		try {
			FileUtil.copyFile(src, target);
			// The source file is deleted and the USB timestamp stored only after the copy returns
			// without an IOException; on failure the source stays and an error toast is shown.
			src.delete();
			ViewUtils.showLongToastById(R.string.toast_backup_usb_success);
			AppSettings.setUsbBackupTimestamp(new Date());
		} catch (IOException e) {
			ViewUtils.showLongToastById(R.string.error_backup_to_usb);
		}
		// Runs after both outcomes, so the USB row reflects whether the timestamp was updated.
		updateBackupStatus(getView());
	}

	/**
	 * Looks the worker up by tag first, so a recreated config fragment reuses a worker already in
	 * the fragment manager instead of adding a second one; with mayCreate false, a missing worker
	 * yields null.
	 */
	private BackupFragment getBackupWorker(boolean mayCreate) {
		BackupFragment fragment = (BackupFragment) getFragmentManager().findFragmentByTag("tag_backup_worker");
		if (fragment == null && mayCreate) {
			fragment = new BackupFragment();
			getFragmentManager().beginTransaction().add(fragment, "tag_backup_worker").commit();
		}
		return fragment;
	}

	/**
	 * Builds the three status rows from the stored timestamps. A null date means that kind of
	 * backup was never made and gives the not-created label with the offline icon; otherwise the
	 * label is followed by the relative time text.
	 */
	private void updateBackupStatus(View rootView) {
		Date cloudBackupDate = AppSettings.getCloudBackupTimestamp();
		Date usbBackupDate = AppSettings.getUsbBackupTimestamp();
		Date emailBackupDate = AppSettings.getEmailBackupTimestamp();
		String daysAgoCloud = FormatUtil.formatTimeAgo(cloudBackupDate);
		String daysAgoUsb = FormatUtil.formatTimeAgo(usbBackupDate);
		String daysAgoEmail = FormatUtil.formatTimeAgo(emailBackupDate);
		boolean backupCreatedCloud = true, backupCreatedUsb = true, backupCreatedEmail = true;

		String statusTextCloud, statusTextUsb, statusTextEmail;
		if (cloudBackupDate == null) {
			backupCreatedCloud = false;
			statusTextCloud = getString(R.string.label_backup_cloud_not_created);
		} else {
			statusTextCloud = getString(R.string.label_backup_last_cloud) + daysAgoCloud;
		}

		if (usbBackupDate == null) {
			backupCreatedUsb = false;
			statusTextUsb = getString(R.string.label_backup_usb_not_created);
		} else {
			statusTextUsb = getActivity().getString(R.string.label_backup_last_usb) + daysAgoUsb;
		}

		if (emailBackupDate == null) {
			backupCreatedEmail = false;
			statusTextEmail = getString(R.string.label_backup_email_not_created);
		} else {
			statusTextEmail = getString(R.string.label_backup_last_email) + daysAgoEmail;
		}

		setStatusRow(rootView, R.id.cloud_backup_status, statusTextCloud, backupCreatedCloud);
		setStatusRow(rootView, R.id.usb_backup_status, statusTextUsb, backupCreatedUsb);
		setStatusRow(rootView, R.id.email_backup_status, statusTextEmail, backupCreatedEmail);

	}

	@SuppressWarnings("ConstantConditions")
	public void updateDialogMessage(String message, String tag) {
		// Progress dialogs are addressed by tag; when no dialog with that tag is showing, the
		// message update is dropped.
		CompatProgressDialogFragment dialog = (CompatProgressDialogFragment) getFragmentManager().findFragmentByTag(tag);
		if (dialog != null) {
			dialog.getProgressDialog().setMessage(message);
		}
	}

	@Override
	public void onCancelled(DialogFragment dialog) {
		//Do nothing
	}

	@Override
	public void onDismissed(DialogFragment dialog) {
		//Do nothing
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 103 returns the target folder for a USB backup and 106 returns the file for a
		// USB restore; a cancelled picker does nothing in either case.
		if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK) {
				String backupDir = data.getStringExtra("file_path");
				copyBackupToUsb(backupDir);
			}
		} else if (requestCode == 106) {
			if (resultCode == Activity.RESULT_OK) {
				restoreBackupPath = data.getStringExtra("file_path");
				CompatConfirmDialogFragment fragment = CompatConfirmDialogFragment.newInstance(getString(R.string
						.label_restore_from_backup), getString(R.string.label_backup_restore_warning));
				// The confirm dialog reports back to this fragment, and onConfirmed tells the
				// steps apart by dialog tag, not by this request code.
				fragment.setTargetFragment(this, 102);
				fragment.show(getFragmentManager(), "tag_restore_usb_question");
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		backupWorker = getBackupWorker(true);
		// Restores the pending backup URI and restore path, so a USB flow interrupted by
		// recreation can still finish when the picker or dialog returns.
		if (icicle != null) {
			if (icicle.containsKey("state_backup_file")) {
				backupFile = Uri.parse(icicle.getString("state_backup_file"));
			}
			if (icicle.containsKey("state_restore_backup_path")) {
				restoreBackupPath = icicle.getString("state_restore_backup_path");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_config_backup_detail, container, false);

		// The layout is passed in directly because getView() is not yet set while onCreateView
		// runs.
		updateBackupStatus(layout);

		Button createCloudBackupButton = layout.findViewById(R.id.button_cloud_backup);
		createCloudBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backupWorker.uploadToCloud();
			}
		});

		Button restoreCloudBackupButton = layout.findViewById(R.id.button_cloud_restore);
		// The restore button stays hidden until showCloudBackupStatus reports a ready backup and
		// the user holds restore permission; that callback also hides the progress wheel shown
		// next.
		restoreCloudBackupButton.setVisibility(View.GONE);
		//show progress wheel while checking status
		ViewUtils.setChildVisibility(layout, R.id.layoutCheckingRestoreProgress, View.VISIBLE);
		backupWorker.checkCloudStatus();

		restoreCloudBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CompatConfirmDialogFragment fragment = CompatConfirmDialogFragment.newInstance(getString(R.string
						.label_restore_from_backup), getString(R.string.label_backup_restore_warning));
				fragment.setTargetFragment(BackupConfigFragment.this, 102);
				fragment.show(getFragmentManager(), "tag_restore_question");
			}
		});


		Button createBackupButton = layout.findViewById(R.id.button_stick_backup);
		createBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null password is passed here, while the "tag_backup_stick" and
				// "tag_backup_email" branches of onConfirmed pass the entered text.
				backupWorker.createBackup(null);
			}
		});

		Button chooseRestoreFileButton = layout.findViewById(R.id.button_usb_restore);
		chooseRestoreFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent chooserIntent = new Intent(getActivity(), FilePickerActivity.class);
				chooserIntent.putExtra("file_path", FileUtil.getDocumentsDir().getAbsolutePath());
				chooserIntent.putExtra("title", getString(R.string.title_choose_file));
				// Starts the restore chain: picker result 106, then the "tag_restore_usb_question"
				// confirm, then the password dialog.
				startActivityForResult(chooserIntent, 106);
			}
		});

		Button backupEmailButton = layout.findViewById(R.id.button_email_backup);
		backupEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backupWorker.shareBackup(null);
			}
		});

		return layout;
	}

	@Override
	public void onConfirmed(DialogFragment dialog) {
		// Each confirmed dialog is identified by its tag; an unknown tag is ignored.
		if ("tag_restore_question".equals(dialog.getTag())) {
			backupWorker.downloadAndRestore(null);
		} else if ("tag_backup_stick".equals(dialog.getTag())) {
			InputDialogFragment inputFragment = (InputDialogFragment) dialog;
			String pass = inputFragment.getInputText();
			// Empty input and null input both reach the worker as an empty string, while the USB
			// restore branch forwards the text unchanged.
			backupWorker.createBackup(pass != null ? pass : "");
		} else if ("tag_backup_email".equals(dialog.getTag())) {
			InputDialogFragment inputFragment = (InputDialogFragment) dialog;
			String pass = inputFragment.getInputText();
			backupWorker.shareBackup(pass != null ? pass : "");
		} else if ("tag_restore_usb_question".equals(dialog.getTag())) {
			// Confirming the restore warning opens a password prompt, and confirming that prompt
			// lands in the "tag_restore_usb" branch below.
			InputDialogFragment inputFragment = InputDialogFragment.newInstance(getString(R.string
					.label_backup_password), null, false);
			inputFragment.setTargetFragment(BackupConfigFragment.this, 102);
			inputFragment.show(getFragmentManager(), "tag_restore_usb");
		} else if ("tag_restore_usb".equals(dialog.getTag())) {
			InputDialogFragment inputFragment = (InputDialogFragment) dialog;
			String pass = inputFragment.getInputText();
			backupWorker.restoreFromUsb(pass, restoreBackupPath);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Between onPause and onResume the worker has no listener, so callbacks are not handed to
		// this fragment while it is paused.
		backupWorker.setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		backupWorker.setListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-null values are written; onCreate checks containsKey before reading, so an
		// absent key leaves the field null.
		if (backupFile != null) {
			outState.putString("state_backup_file", backupFile.toString());
		}
		if (restoreBackupPath != null) {
			outState.putString("state_restore_backup_path", restoreBackupPath);
		}
		super.onSaveInstanceState(outState);
	}

	/*
	 * Callbacks for BackupFragment
	 */

	public void onEmailBackupResult(String message) {
		// A null message means success. Any other message is error text shown as it is, and no
		// timestamp is stored.
		if (message == null) {
			ViewUtils.showLongToastById(R.string.toast_backup_email_success);
			AppSettings.setEmailBackupTimestamp(new Date());
			updateBackupStatus(getView());
		} else {
			ViewUtils.showLongToastText(message);
		}
	}

	/**
	 * Unlike the other results, a successful local backup stores no timestamp and does not redraw
	 * the status rows.
	 */
	public void onBackupResult(String message) {
		if (message == null) {
			ViewUtils.showLongToastById(R.string.toast_backup_success);
		} else {
			ViewUtils.showLongToastText(message);
		}
	}

	public void onBackupDirectoryChosen(BackupFragment.BackupResult result) {
		// A null result gives a generic USB error toast, and a result carrying an error shows that
		// error; only a result without an error goes on to the folder picker.
		if (result == null || result.error != null) {
			if (result != null) {
				ViewUtils.showShortCharSequenceToast(result.error);
			} else {
				ViewUtils.showShortToastById(R.string.error_backup_to_usb);
			}
		} else {
			// Kept in a field because the copy happens later, in onActivityResult with request
			// 103.
			this.backupFile = result.uri;
			Intent chooserIntent = new Intent(getActivity(), FilePickerActivity.class);
			chooserIntent.putExtra("choose_directory", true);
			chooserIntent.putExtra("file_path", FileUtil.getDocumentsDir().getAbsolutePath());
			chooserIntent.putExtra("title", getString(R.string.title_choose_folder));
			startActivityForResult(chooserIntent, 103);
		}
	}

	public void onCloudBackupSent(String message) {
		if (message == null) {
			ViewUtils.showLongToastById(R.string.toast_backup_sent);
			AppSettings.setCloudBackupTimestamp(new Date());
			updateBackupStatus(getView());
			// Checks the cloud again so the cloud row and the restore button reflect the new
			// upload.
			backupWorker.checkCloudStatus();
		} else {
			ViewUtils.showLongToastText(message);
		}
	}

	public void showCloudBackupStatus(BackupStatus status) {
		// Hides the checking wheel whether or not a status arrived; with a null status the row
		// keeps the text written by updateBackupStatus.
		ViewUtils.setChildVisibility(getView(), R.id.layoutCheckingRestoreProgress, View.GONE);
		if (status != null) {
			String label = status.message;
			// For example, message "Ready" with a timestamp gives "Ready (Backup " followed by the
			// long date and ")".
			if (status.backup_uts != null) {
				label += " (Backup " + FormatUtil.formatDateLong(status.backup_uts) + ")";
			}
			setStatusRow(getView(), R.id.cloud_backup_status, label, status.is_ready);
			// Only ever shows the restore button; nothing here hides it again if a later check
			// reports the backup is not ready.
			if (status.is_ready && LoginManager.hasPermission(SecurityOperation.RESTORE_BACKUP)) {
				ViewUtils.setChildVisibility(getView(), R.id.button_cloud_restore, View.VISIBLE);
			}

		}
	}

	/**
	 * Removes a progress dialog by tag and does nothing if none is showing.
	 */
	public void dismissDialogByTag(String tag) {
		CompatProgressDialogFragment dialog = (CompatProgressDialogFragment) getFragmentManager().findFragmentByTag(tag);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Shows a progress dialog with the string resource as its message, under the tag that
	 * updateDialogMessage and dismissDialogByTag later use to find it.
	 */
	public void showMessageDialog(int message, String tag) {
		CompatProgressDialogFragment fragment = CompatProgressDialogFragment.newInstance(null, getString(message),
				false);
		fragment.show(getFragmentManager(), tag);
	}
}
