/*
 * Drives the backup settings screen. It shows when the cloud, device and email backups last ran,
 * and stores the auto-backup intervals picked in two spinners. Backup and restore jobs run on a
 * BackupWorkerFragment that is found or added under a fixed tag. The worker reports back through
 * public methods such as onBackupCompleted, showBackupStatus and onTargetResolved, and the
 * fragment is its callback only between onResume and onPause. A device backup takes two steps:
 * onTargetResolved keeps the produced file's Uri and opens a directory picker, then
 * onActivityResult copies the file there. A file restore chains a file picker, a confirmation
 * dialog and a password dialog before startUsbRestore, and the chosen path is kept in saved state
 * between these steps.
 */
package app.settings;

import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import app.util.ViewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import app.ui2.HelpFragment;

import app.backup.BackupManager;
import app.config.AppSettings;
import app.mode.Permission;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.dialog.PasswordDialogFragment;
import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;
import app.dialog.ProgressSupportDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class BackupFragment extends HelpFragment implements QuantityDialogListener {

	/**
	 * The restore confirmation and the password dialog both target this fragment with this one
	 * code, so onConfirmed tells them apart by fragment tag, never by request code.
	 */
	private static final int REQUEST_CONFIRM_DIALOG = 102;
	/**
	 * Result code of the directory picker opened in onTargetResolved; a successful result feeds
	 * saveBackupToDirectory.
	 */
	private static final int REQUEST_BROWSE_BACKUP_PATH = 103;
	/**
	 * Result code of the file picker opened by the device button; the picked path goes into
	 * restoreBackupPath.
	 */
	private static final int REQUEST_BROWSE_RESTORE_PATH = 106;

	/**
	 * Bundle keys for backupFileUri and restoreBackupPath. Each key is written only when its value
	 * is non-null, which is why onCreate checks containsKey before reading.
	 */
	private static final String STATE_BACKUP_FILE = "state_backup_file";
	private static final String STATE_RESTORE_BACKUP_PATH = "state_restore_backup_path";
	/**
	 * Fragment-manager tags. The dialog tags also serve as routing keys in onConfirmed, and the
	 * worker tag lets obtainBackupWorker find a worker that already exists.
	 */
	private static final String TAG_BACKUP_WORKER_FRAGMENT = "tag_backup_worker";
	private static final String TAG_BACKUP_EMAIL = "tag_backup_email";
	private static final String TAG_BACKUP_STICK = "tag_backup_stick";
	private static final String TAG_RESTORE_USB = "tag_restore_usb";
	private static final String TAG_RESTORE_QUESTION = "tag_restore_question";
	private static final String TAG_RESTORE_USB_QUESTION = "tag_restore_usb_question";

	/**
	 * Backup file picked for restore. It is set in onActivityResult and read only after two more
	 * dialogs are confirmed, so it goes through saved state in between.
	 */
	private String restoreBackupPath;

	/**
	 * Set in onCreate. onCreateView, onResume, onPause and every click listener dereference it, so
	 * they depend on onCreate having run first.
	 */
	private BackupWorkerFragment backupWorker;

	/**
	 * Uri of the backup file the worker produced, held from onTargetResolved until
	 * saveBackupToDirectory; its getPath() is used as a local file path.
	 */
	private Uri backupFileUri;

	/**
	 * Looks the dialog up by tag instead of holding a reference, so it also finds an instance the
	 * fragment manager recreated. A missing tag is a no-op, and dismissAllowingStateLoss lets this
	 * run even after state was saved.
	 */
	public void dismissDialog(final String tag) {
		final ProgressSupportDialogFragment dialog = (ProgressSupportDialogFragment) getFragmentManager().findFragmentByTag(tag);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Registers the dialog under the caller's tag so that dismissDialog and updateProgressMessage
	 * can find it again by that tag.
	 */
	public void showProgressDialog(final int messageId, final String tag) {
		ProgressSupportDialogFragment.newInstance(null, getString(messageId), false).show(getFragmentManager(), tag);
	}

	/**
	 * Does nothing when no dialog is registered under the tag, for example after it was dismissed.
	 */
	public void updateProgressMessage(final String message, final String tag) {
		final ProgressSupportDialogFragment dialog = (ProgressSupportDialogFragment) getFragmentManager().findFragmentByTag(tag);
		if (dialog != null) {
			dialog.getProgressDialog().setMessage(message);
		}
	}

	/**
	 * Reusing the fragment registered under TAG_BACKUP_WORKER_FRAGMENT keeps a recreated screen on
	 * the same worker rather than adding a second one. With create false the result may be null.
	 * commit() runs later, so a lookup made before that would not see the new worker; onCreate
	 * therefore keeps the returned instance.
	 */
	private BackupWorkerFragment obtainBackupWorker(final boolean create) {
		BackupWorkerFragment result = (BackupWorkerFragment) getFragmentManager().findFragmentByTag(
				TAG_BACKUP_WORKER_FRAGMENT);
		if (result == null && create) {
			result = new BackupWorkerFragment();
			getFragmentManager().beginTransaction()
					.add(result, TAG_BACKUP_WORKER_FRAGMENT)
					.commit();
		}
		return result;
	}

	/**
	 * Reads the mobile-data spinner's selected constant back and stores it in AppSettings; nothing
	 * happens once the view is gone.
	 */
	private void refreshMobileBackupInterval() {
		final View v = getView();
		if (v != null) {
			final CustomTimeAutoBackup pos = ViewHelper.getSelectedEnum(v, R.id.spinner_md_auto_period, CustomTimeAutoBackup.class);
			AppSettings.setTypeCustomPeriodAutoBackupMobileData(pos,true);
		}
	}

	/**
	 * The three channels are handled independently. A null timestamp gives the "never performed"
	 * text with the offline icon; otherwise the "last performed" text is followed by the localized
	 * date and the online icon.
	 */
	private void refreshStatusLabels(final View v) {
		final Date backupUnixTimestampCloud = AppSettings.getCloudBackupTimestamp();
		final Date backupUnixTimestampUsb = AppSettings.getUsbBackupTimestamp();
		final Date backupUnixTimestampEmail = AppSettings.getEmailBackupTimestamp();
		final String labelCloud = Format.localDate(backupUnixTimestampCloud);
		final String labelUsb = Format.localDate(backupUnixTimestampUsb);
		final String labelEmail = Format.localDate(backupUnixTimestampEmail);

		String textCloud,textUsb,textEmail;
		boolean cloudOk,usbOk,emailOk;
		if (backupUnixTimestampCloud == null) {
			textCloud = getString(R.string.backup_never_performed);
			cloudOk = false;
		} else {
			textCloud = getString(R.string.backup_last_performed) + labelCloud;
			cloudOk = true;
		}
		if (backupUnixTimestampUsb == null) {
			textUsb = getString(R.string.backup_never_performed_device);
			usbOk = false;
		} else {
			textUsb = getActivity().getString(R.string.backup_last_performed_device) + labelUsb;
			usbOk = true;
		}
		if (backupUnixTimestampEmail == null) {
			textEmail = getString(R.string.backup_never_performed_email);
			emailOk = false;
		} else {
			textEmail = getString(R.string.backup_last_performed_email) + labelEmail;
			emailOk = true;
		}
		
		setStatusText(v, R.id.status_text_cloud, textCloud, cloudOk);
		setStatusText(v, R.id.status_text_device, textUsb, usbOk);
		setStatusText(v, R.id.status_text_email, textEmail, emailOk);
	}

	/**
	 * Wi-Fi counterpart of refreshMobileBackupInterval; it also returns quietly when getView() is
	 * null.
	 */
	private void refreshWifiBackupInterval() {
		final View v = getView();
		if (v != null) {
			final CustomTimeAutoBackup pos = ViewHelper.getSelectedEnum(v, R.id.spinner_wifi_auto_period, CustomTimeAutoBackup.class);
			AppSettings.setTypeCustomPeriodAutoBackupWiFi(pos,true);
		}
	}

	/**
	 * Both spinners are set here from the AppSettings values. setupBackupIntervalSpinners runs
	 * right after and calls setSelection with the positions saved in BackupPrefs, so those
	 * positions win when the two sources differ.
	 */
	private void restoreSpinnerSelections(final View v) {
		ViewHelper.fillEnumSpinnerInView(
				v,
				R.id.spinner_wifi_auto_period,
				getActivity(),
				CustomTimeAutoBackup.class,
				AppSettings.getTypeCustomPeriodAutoBackupWiFi()
		);
		ViewHelper.fillEnumSpinnerInView(
				v,
				R.id.spinner_md_auto_period,
				getActivity(),
				CustomTimeAutoBackup.class,
				AppSettings.getTypeCustomPeriodAutoBackupMobileData()
		);
	}

	/**
	 * The destination is path joined with a fresh name from BackupManager.createBackupFileName.
	 * Only a successful copy records the device timestamp, while the labels are refreshed after
	 * both outcomes.
	 */
	private void saveBackupToDirectory(final String path) {
		final String filename = BackupManager.createBackupFileName();
		final File srcFile = new File(backupFileUri.getPath());
		final File destFile = new File(path , filename);
		try {
			FileUtil.copyFile(srcFile, destFile);
			// The source is deleted only after the copy returned, so a failed copy keeps the
			// worker's file in place.
			srcFile.delete();
			ViewHelper.showLongToastById(R.string.backup_device_write_success);
			AppSettings.setUsbBackupTimestamp(new Date());
		} catch (IOException e) {
			ViewHelper.showLongToastById(R.string.toast_backup_failed);
		}
		refreshStatusLabels(getView());
	}


	/**
	 * Every state gets the same text color; only the left compound drawable differs, the online
	 * icon when isOkay and the offline icon otherwise.
	 */
	private void setStatusText(final View view, final int textViewId, String labelText, final boolean isOkay) {
		final int drawableId = isOkay ?
				android.R.drawable.presence_online :
				android.R.drawable.presence_offline;
		final TextView textView = (TextView) view.findViewById(textViewId);
		textView.setTextColor(ContextCompat.getColor(getActivity(),R.color.tuc_dark));
		textView.setText(labelText);
		textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
	}

	private void setupBackupIntervalSpinners(View v) {
		final Spinner spinnerWifi = (Spinner) v.findViewById(R.id.spinner_wifi_auto_period);
		final Spinner spinnerMd = (Spinner) v.findViewById(R.id.spinner_md_auto_period);
		// Positions are persisted as enum ordinals in the private "BackupPrefs" file. The defaults
		// are the ordinals of EVERY_24_HOURS for Wi-Fi and EVERY_48_HOURS for mobile data, so
		// spinner positions must follow the enum's declaration order.
		final SharedPreferences prefs = v.getContext().getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE);
		int wifiBackupTimePosition = prefs.getInt("WiFiBackupTime", CustomTimeAutoBackup.EVERY_24_HOURS.ordinal());
		int mobileDataBackupTimePosition = prefs.getInt("MobileDataBackupTime", CustomTimeAutoBackup.EVERY_48_HOURS.ordinal());

		spinnerWifi.setSelection(wifiBackupTimePosition);
		spinnerMd.setSelection(mobileDataBackupTimePosition);

		spinnerWifi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// values()[position] maps the position straight to a constant. A position past the
				// last constant would throw ArrayIndexOutOfBoundsException.
				CustomTimeAutoBackup selectedInterval = CustomTimeAutoBackup.values()[position];
				long interval;
				// Periods are in milliseconds: EVERY_48_HOURS is 48 × 3,600,000 = 172,800,000, and
				// MONTHLY is 30 × 86,400,000 = 2,592,000,000, which exceeds the int range and
				// needs the long literal.
				switch (selectedInterval) {
					case EVERY1HOURS:
						interval = 3_600_000L; // 1 hour
						break;
					case EVERY12HOURS:
						interval = 43_200_000L; // 12 hours
						break;
					case EVERY_24_HOURS:
						interval = 86_400_000L; // 24 hours
						break;
					case EVERY_48_HOURS:
						interval = 172_800_000L; // 48 hours
						break;
					case WEEKLY:
						interval = 604_800_000L; // 1 week
						break;
					case MONTHLY:
						interval = 2_592_000_000L; // 1 month (approx)
						break;
					case OFF:
						interval = 0L; // Auto backup is off
						break;
					// Any other constant returns before anything is written, so BackupPrefs and
					// AppSettings keep their previous values.
					default:
						return;
				}
				// Saving the position first lets the next setupBackupIntervalSpinners call restore
				// it; AppSettings then gets both the constant and its millisecond period.
				prefs.edit().putInt("WiFiBackupTime", position).apply();
				AppSettings.setTypeCustomPeriodAutoBackupWiFi(selectedInterval,true);
				AppSettings.setPeriodForAutoBackupWiFi(interval);
				refreshWifiBackupInterval();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerMd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Same mapping as the Wi-Fi listener; a new enum constant has to be added to both
				// switches.
				CustomTimeAutoBackup selectedInterval = CustomTimeAutoBackup.values()[position];
				long interval;
				switch (selectedInterval) {
					case EVERY1HOURS:
						interval = 3_600_000L; // 1 hour
						break;
					case EVERY12HOURS:
						interval = 43_200_000L; // 12 hours
						break;
					case EVERY_24_HOURS:
						interval = 86_400_000L; // 24 hours
						break;
					case EVERY_48_HOURS:
						interval = 172_800_000L; // 48 hours
						break;
					case WEEKLY:
						interval = 604_800_000L; // 1 week
						break;
					case MONTHLY:
						interval = 2_592_000_000L; // 1 month (approx)
						break;
					case OFF:
						interval = 0L; // Auto backup is off
						break;
					default:
						return;
				}
				// Stored under its own key, so the Wi-Fi and mobile-data choices never overwrite
				// each other.
				prefs.edit().putInt("MobileDataBackupTime", position).apply();
				AppSettings.setTypeCustomPeriodAutoBackupMobileData(selectedInterval,  true);
				AppSettings.setPeriodForAutoBackupMd(interval);
				refreshMobileBackupInterval();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	// listeners for background tasks
	public void onBackupCompleted(final String path) {
		// A null path means the cloud upload succeeded. The timestamp is stored, the labels are
		// refreshed, and a new status fetch is started so that showBackupStatus replaces the cloud
		// label. A non-null value is shown as a message.
		if (path == null) {
			ViewHelper.showLongToastById(R.string.backup_cloud_success);
			AppSettings.setCloudBackupTimestamp(new Date());
			refreshStatusLabels(getView());
			backupWorker.startCloudStatusFetch();
		} else {
			ViewHelper.showLongMessage(path);
		}
	}

	public void showBackupStatus(BackupStatus status) {
		// The progress indicator is hidden first, so it goes away even when status is null; a null
		// status leaves the label set by refreshStatusLabels.
		ViewHelper.setVisibilityById(getView(), R.id.status_progress_backup, View.GONE);
		if (status != null) {
			final String message = status.message;
			// For example, message "Ready" with a backup_uts gives "Ready (Backup " plus the local
			// date-time plus ")"; without backup_uts only the message is shown.
			final String statusLabel = status.backup_uts != null ?
					message + " (Backup " + Format.localDateTime(status.backup_uts) + ")" :
					message;
			setStatusText(getView(), R.id.status_text_cloud, statusLabel, status.is_ready);
			// The restore button appears only when the backup is ready and the session has
			// RESTORE_BACKUP. It starts hidden in onCreateView, and this method never hides it
			// again.
			if (status.is_ready && SessionManager.hasPermission(Permission.RESTORE_BACKUP)) {
				ViewHelper.setVisibilityById(getView(), R.id.backup_btn_restore_backup, View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_backup, container, false);

		// Takes v because getView() still returns null while onCreateView runs.
		refreshStatusLabels(v);

		v.findViewById(R.id.btn_backup_cloud).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				backupWorker.startCloudUpload();
			}
		});

		final Button restoreButton = (Button) v.findViewById(R.id.backup_btn_restore_backup);
		// The restore button stays hidden and the progress indicator stays visible until the fetch
		// started below answers through showBackupStatus.
		restoreButton.setVisibility(View.GONE);
		ViewHelper.setVisibilityById(v, R.id.status_progress_backup, View.VISIBLE);
		backupWorker.startCloudStatusFetch();
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final CompatConfirmDialogFragment dialog = CompatConfirmDialogFragment.newInstance(
						getString(R.string.warning),
						getString(R.string.restore_backup_confirmation)
				);
				dialog.setTargetFragment(BackupFragment.this, REQUEST_CONFIRM_DIALOG);
				dialog.show(getFragmentManager(), TAG_RESTORE_QUESTION);
			}
		});

		v.findViewById(R.id.btn_backup_stick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Starts with a null argument; onConfirmed calls the same method with a non-null
				// string taken from a password dialog.
				backupWorker.startStickSave(null);
			}
		});

		v.findViewById(R.id.btn_backup_usb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Opens the picker at the external files directory to choose an existing backup
				// file for restoring; the result returns with REQUEST_BROWSE_RESTORE_PATH.
				final Intent i = new Intent(getActivity(), FilePickerActivity.class);
				i.putExtra("file_path", FileUtil.getExternalFilesPath().getAbsolutePath());
				i.putExtra("title", getString(R.string.select_backup_file_title));
				startActivityForResult(i, REQUEST_BROWSE_RESTORE_PATH);
			}
		});
		v.findViewById(R.id.btn_backup_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				backupWorker.startShareBackup(null);
			}
		});

		restoreSpinnerSelections(v);
		setupBackupIntervalSpinners(v);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detached while paused so worker results are not delivered to a fragment that is not
		// resumed; onResume attaches it again.
		backupWorker.setCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		backupWorker.setCallback(this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Values that are null are simply not written; onCreate then leaves the fields null.
		if (backupFileUri != null) {
			outState.putString(STATE_BACKUP_FILE, backupFileUri.toString());
		}
		if (restoreBackupPath != null) {
			outState.putString(STATE_RESTORE_BACKUP_PATH, restoreBackupPath);
		}
		super.onSaveInstanceState(outState);
	}

	public void onStickBackupResult(final String errorMessage) {
		// A null errorMessage means the stick save succeeded; any other value is shown as it is.
		if (errorMessage == null) {
			ViewHelper.showLongToastById(R.string.backup_stick_write_success);
			AppSettings.setEmailBackupTimestamp(new Date());
			refreshStatusLabels(getView());
		} else {
			ViewHelper.showLongMessage(errorMessage);
		}
	}

	public void onCloudResult(final String errorMessage) {
		if (errorMessage == null) {
			ViewHelper.showLongToastById(R.string.backup_email_write_success);
		} else {
			ViewHelper.showLongMessage(errorMessage);
		}
	}

	// listeners for sub tasks
	public void onTargetResolved(final BackupWorkerFragment.SaveResult result) {
		// There are three outcomes. A result without error keeps its Uri and asks for a target
		// directory, a result with error shows that text, and a null result shows the generic
		// failure toast.
		if (result != null && result.error == null) {
			backupFileUri = result.uri;
			final Intent i = new Intent(getActivity(), FilePickerActivity.class);
			i.putExtra("choose_directory", true);
			i.putExtra("file_path", FileUtil.getExternalFilesPath().getAbsolutePath());
			i.putExtra("title", getString(R.string.select_backup_target));
			startActivityForResult(i, REQUEST_BROWSE_BACKUP_PATH);
		} else if (result != null) {
			ViewHelper.showShortMessageCopy(result.error);
		} else {
			ViewHelper.showShortToastById(R.string.toast_backup_failed);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BROWSE_BACKUP_PATH) {
			// save the backup into the chosen directory
			if (resultCode == Activity.RESULT_OK) {
				// The picker's "file_path" extra is the chosen directory here.
				saveBackupToDirectory(data.getStringExtra("file_path"));
			}
		} else if (requestCode == REQUEST_BROWSE_RESTORE_PATH) {
			if (resultCode == Activity.RESULT_OK) {
				// Kept in a field so it survives until the password step and through recreation.
				// The confirmation uses TAG_RESTORE_USB_QUESTION so that onConfirmed goes on to
				// the password dialog rather than starting a cloud restore.
				restoreBackupPath = data.getStringExtra("file_path");
				final CompatConfirmDialogFragment dialog = CompatConfirmDialogFragment.newInstance(
						getString(R.string.warning),
						getString(R.string.restore_backup_confirmation)
				);
				dialog.setTargetFragment(BackupFragment.this, REQUEST_CONFIRM_DIALOG);
				dialog.show(getFragmentManager(), TAG_RESTORE_USB_QUESTION);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained with create true before any view exists, because onCreateView already starts a
		// status fetch on it.
		backupWorker = obtainBackupWorker(true);
		// A null Bundle on first creation leaves both fields null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_BACKUP_FILE)) {
				backupFileUri = Uri.parse(savedInstanceState.getString(STATE_BACKUP_FILE));
			}
			if (savedInstanceState.containsKey(STATE_RESTORE_BACKUP_PATH)) {
				restoreBackupPath = savedInstanceState.getString(STATE_RESTORE_BACKUP_PATH);
			}
		}
	}

	/**
	 * Dismissal needs no action here.
	 */
	@Override
	public void onDismissed(final DialogFragment dialog) {
		// ignored
	}

	/**
	 * Cancelling ends the dialog chain; restoreBackupPath keeps its value until the next file is
	 * picked.
	 */
	@Override
	public void onCancelled(final DialogFragment dialog) {
	}

	@Override
	public void onConfirmed(final DialogFragment dialog) {
		// Routing goes by tag only. The cloud restore question starts the restore directly, and
		// each other tag either reads a password dialog's result or opens the next dialog.
		if (TAG_RESTORE_QUESTION.equals(dialog.getTag())) {
			backupWorker.startCloudRestore(null);
		} else {
			final boolean isBackupToStick = TAG_BACKUP_STICK.equals(dialog.getTag());
			if (isBackupToStick) {
				String name = ((PasswordDialogFragment) dialog).getPassword();
				// A null password becomes an empty string before the stick save starts; the email
				// branch below does the same.
				if (name == null) {
					name = "";
				}
				backupWorker.startStickSave(name);
			} else if (TAG_BACKUP_EMAIL.equals(dialog.getTag())) {
				String name = ((PasswordDialogFragment) dialog).getPassword();
				if (name == null) {
					name = "";
				}
				backupWorker.startShareBackup(name);
			} else if (TAG_RESTORE_USB_QUESTION.equals(dialog.getTag())) {
				// The confirmation chains into a password dialog that targets this fragment; its
				// confirmation returns here under TAG_RESTORE_USB.
				final PasswordDialogFragment fragment = PasswordDialogFragment.newInstance(
						getString(R.string.backup_enter_password), null, false);
				fragment.setTargetFragment(BackupFragment.this, REQUEST_CONFIRM_DIALOG);
				fragment.show(getFragmentManager(), TAG_RESTORE_USB);
			} else if (TAG_RESTORE_USB.equals(dialog.getTag())) {
				// The password is passed as returned, possibly null, together with the path stored
				// in onActivityResult or restored in onCreate.
				final String password = ((PasswordDialogFragment) dialog).getPassword();
				backupWorker.startUsbRestore(password, restoreBackupPath);
			}
		}
	}

}
