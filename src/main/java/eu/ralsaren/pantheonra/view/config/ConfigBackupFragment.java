/*
 * Runs the backup settings screen, which shows when the last cloud, USB-stick and e-mail backups
 * were made, starts new backups and restores, and sets the automatic-backup intervals.
 * Long-running work goes to a BackupWorkerFragment that is found or added by tag, and its results
 * come back through the public callbacks such as backupUploaded, backupStickPrepared and
 * cloudStatusReceived. Confirmation and password dialogs report back to onDialogPositiveClick,
 * which tells them apart by tag. File and folder choices come from FilePickerActivity through
 * onActivityResult. The stick file and the chosen restore path are kept in fields and saved across
 * recreation so that a multi-step flow can finish after a rotation.
 */
package eu.ralsaren.pantheonra.view.config;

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
import eu.ralsaren.pantheonra.backup.Backup;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragmentCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ConfigBackupFragment extends HelpFragment
        implements IDialogYesNoListenerCompat {

    /**
     * Bundle keys for the two fields that must survive recreation; onCreate reads them back only
     * when present.
     */
    private static final String STATE_BACKUP_FILE = "state_backup_file";
    private static final String STATE_RESTORE_BACKUP_PATH = "state_restore_backup_path";

    /**
     * Codes passed to startActivityForResult or setTargetFragment; dialog answers are told apart
     * by tag rather than by these codes.
     */
    private static final int REQUEST_RESTORE = 102;
    private static final int REQUEST_DIRECTORY = 103;
    private static final int REQUEST_STICK = 104;
    private static final int REQUEST_EMAIL = 105;
    private static final int REQUEST_BACKUP_FILE = 106;


    /**
     * TAG_BACKUP_WORKER lets a recreated fragment find the existing worker in the fragment manager
     * instead of adding a second one; the other tags name dialogs that onDialogPositiveClick
     * switches on.
     */
    private static final String TAG_BACKUP_WORKER = "tag_backup_worker";
    private static final String TAG_RESTORE_QUESTION = "tag_restore_question";
    private static final String TAG_BACKUP_STICK = "tag_backup_stick";
    private static final String TAG_BACKUP_EMAIL = "tag_backup_email";
    private static final String TAG_RESTORE_USB_QUESTION = "tag_restore_usb_question";
    private static final String TAG_RESTORE_USB = "tag_restore_usb";

    private static final String LOG = ConfigBackupFragment.class.getSimpleName();

    private BackupWorkerFragment mWorker;
    /**
     * Set in backupStickPrepared and read by copyBackupToLocation once the user has chosen a
     * destination folder.
     */
    private Uri mBackupFile; // backup file prepared for copying to a stick
    /**
     * Backup file chosen for a USB restore, kept between the confirmation dialog and the password
     * dialog.
     */
    private String mRestoreBackupPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is looked up or created before onCreateView runs, because the click handlers
        // and execCloudStatus there use mWorker.
        mWorker = getWorkerFragment(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_BACKUP_FILE)) {
                // A Uri cannot be stored in the Bundle directly here, so it is saved with toString
                // and parsed back.
                String backupFilePath = savedInstanceState.getString(STATE_BACKUP_FILE);
                mBackupFile = Uri.parse(backupFilePath);

            }
            if (savedInstanceState.containsKey(STATE_RESTORE_BACKUP_PATH)) {
                mRestoreBackupPath = savedInstanceState.getString(STATE_RESTORE_BACKUP_PATH);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The worker gets this fragment as its listener only between onResume and onPause, where
        // onPause sets it back to null.
        mWorker.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mWorker.setListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_backup_detail, container, false);

        // Fills the three status rows from the stored timestamps; cloudStatusReceived may later
        // overwrite the cloud row with the server's answer.
        refreshBackupStatusViews(rootView);

        rootView.findViewById(R.id.button_cloud_backup).setOnClickListener(v -> mWorker.execBackupUpload());

        // The restore button stays hidden and a progress layout shows until execCloudStatus
        // answers; cloudStatusReceived hides the progress and may reveal the button.
        Button buttonCloudRestore = rootView.findViewById(R.id.button_cloud_restore);
        buttonCloudRestore.setVisibility(View.GONE);
        ViewUtil.setVisibility(rootView, R.id.layoutCheckingRestoreProgress, View.VISIBLE);
        mWorker.execCloudStatus();

        // Restoring overwrites data, so it needs a yes/no confirmation; a positive answer under
        // TAG_RESTORE_QUESTION calls execRestoreBackup(null).
        buttonCloudRestore.setOnClickListener(v -> {
            SimpleYesNoDialogFragmentCompat diag = SimpleYesNoDialogFragmentCompat.getInstance(
                    getString(R.string.label_restore_from_backup), getString(R.string.label_backup_restore_warning));
            diag.setTargetFragment(this, REQUEST_RESTORE);
            diag.show(getFragmentManager(), TAG_RESTORE_QUESTION);
        });

        // Starts without a password; a positive answer in the dialog tagged TAG_BACKUP_STICK calls
        // the same method again with the entered text, or "" if none.
        rootView.findViewById(R.id.button_stick_backup).setOnClickListener((v) -> mWorker.execBackupStick(null));

        // Opens the file picker in the external documents folder; the chosen path comes back under
        // REQUEST_BACKUP_FILE.
        rootView.findViewById(R.id.button_usb_restore).setOnClickListener((v) -> {
            Intent chooserIntent = new Intent(getActivity(), FilePickerActivity.class);
            chooserIntent.putExtra("file_path", FileUtil.getExternalDocumentsDir().getAbsolutePath());
            chooserIntent.putExtra("title", getString(R.string.title_choose_file));
            startActivityForResult(chooserIntent, REQUEST_BACKUP_FILE);
        });

        // Like the stick button, starts with a null password; the TAG_BACKUP_EMAIL dialog later
        // supplies the entered text or "".
        rootView.findViewById(R.id.button_email_backup).setOnClickListener(v -> mWorker.execBackupEmail(null));

        // writeToView sets both spinners from AppSettings, then setActions sets them again from
        // the "BackupPrefs" positions, so the stored positions decide what is shown.
        writeToView(rootView);
        setActions(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null fields are skipped, so the matching keys are absent and onCreate leaves the fields
        // null.
        if (mBackupFile != null)
            outState.putString(STATE_BACKUP_FILE, mBackupFile.toString());

        if (mRestoreBackupPath != null)
            outState.putString(STATE_RESTORE_BACKUP_PATH, mRestoreBackupPath);

        super.onSaveInstanceState(outState);
    }

    /**
     * A null timestamp means that kind of backup was never made, which gives the "not created"
     * label and the offline icon; otherwise the label is followed by the humanReadableAgo text.
     */
    private void refreshBackupStatusViews(View rootView) {
        Date lastCloudUpdate = AppSettings.getCloudBackupTimestamp();
        Date lastUSBUpdate = AppSettings.getUsbBackupTimestamp();
        Date lastMailUpdate = AppSettings.getEmailBackupTimestamp();

        String lastCloudUpdateString = Format.humanReadableAgo(lastCloudUpdate);
        String lastUSBUpdateString = Format.humanReadableAgo(lastUSBUpdate);
        String lastMailUpdateString = Format.humanReadableAgo(lastMailUpdate);

        boolean isCloudGreen, isStickGreen, isEmailGreen;
        isCloudGreen = isStickGreen = isEmailGreen = true;

        String lastCloudUpdateFull;

        if (lastCloudUpdate == null) {
            lastCloudUpdateFull = getString(R.string.label_backup_cloud_not_created);
            isCloudGreen = false;
        } else {
            lastCloudUpdateFull = getString(R.string.label_backup_last_cloud) + lastCloudUpdateString;
        }

        String lastUSBUpdateFull;

        if (lastUSBUpdate == null) {
            lastUSBUpdateFull = getString(R.string.label_backup_usb_not_created);
            isStickGreen = false;
        } else {
            lastUSBUpdateFull = getActivity().getString(R.string.label_backup_last_usb) + lastUSBUpdateString;
        }

        String lastMailUpdateFull;
        if (lastMailUpdate == null) {
            lastMailUpdateFull = getString(R.string.label_backup_email_not_created);
            isEmailGreen = false;
        } else {
            lastMailUpdateFull = getString(R.string.label_backup_last_email) + lastMailUpdateString;
        }

        // add to the views
        backupStatusUpdateView(rootView, R.id.cloud_backup_status, lastCloudUpdateFull, isCloudGreen);
        backupStatusUpdateView(rootView, R.id.usb_backup_status, lastUSBUpdateFull, isStickGreen);
        backupStatusUpdateView(rootView, R.id.email_backup_status, lastMailUpdateFull, isEmailGreen);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Dispatches on the dialog's tag. The USB restore takes two steps: the confirmation
        // (TAG_RESTORE_USB_QUESTION) opens a password note dialog (TAG_RESTORE_USB), and only that
        // dialog's positive answer starts the restore.
        if (TAG_RESTORE_QUESTION.equals(dialog.getTag())) {
            mWorker.execRestoreBackup(null);
        } else if (TAG_BACKUP_STICK.equals(dialog.getTag())) {
            String password = ((NoteDialogFragmentCompat) dialog).getNote();
            if (password == null)
                password = "";
            mWorker.execBackupStick(password);
        } else if (TAG_BACKUP_EMAIL.equals(dialog.getTag())) {
            String password = ((NoteDialogFragmentCompat) dialog).getNote();
            if (password == null)
                password = "";
            mWorker.execBackupEmail(password);
        } else if (TAG_RESTORE_USB_QUESTION.equals(dialog.getTag())) {
            // Second step of the USB restore: asks for the backup password before
            // execRestoreUsbBackup runs.
            DialogFragment dialogFragment = NoteDialogFragmentCompat.getInstance(getString(R.string.label_backup_password), null, false);
            dialogFragment.setTargetFragment(this, REQUEST_RESTORE);
            dialogFragment.show(getFragmentManager(), TAG_RESTORE_USB);
        } else if (TAG_RESTORE_USB.equals(dialog.getTag())) {
            // Unlike the stick and e-mail branches, a null note is passed on unchanged here,
            // together with the path stored when the file was picked.
            String password = ((NoteDialogFragmentCompat) dialog).getNote();
            mWorker.execRestoreUsbBackup(password, mRestoreBackupPath);
        }
    }

    /**
     * Declining or cancelling does nothing, so no backup or restore starts and mRestoreBackupPath
     * keeps its last value.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    /**
     * A null error means success: the cloud timestamp is set to now, the rows are redrawn, and the
     * cloud status is queried again so the restore button reflects the new backup.
     */
    public void backupUploaded(String error) {
        if (error == null) {
            ViewUtil.toastLong(R.string.toast_backup_sent);
            // update times
            AppSettings.setCloudBackupTimestamp(new Date());
            refreshBackupStatusViews(getView());
            mWorker.execCloudStatus();
        } else {
            ViewUtil.toastErrorLong(error);
        }
    }

    /**
     * A null result is shown as the generic USB error. On success the prepared file is remembered
     * and a directory picker opens; the copy happens when that picker returns with
     * REQUEST_DIRECTORY.
     */
    public void backupStickPrepared(BackupWorkerFragment.BackupStickResult result) {
        if (result == null || result.error != null) {
            if (result != null) {
                ViewUtil.toastError(result.error);
            } else {
                ViewUtil.toastError(R.string.error_backup_to_usb);
            }
        } else {
            // now let user pick a directory to copy the file to
            mBackupFile = result.backupFile;
            Intent chooserIntent = new Intent(getActivity(), FilePickerActivity.class);
            chooserIntent.putExtra("choose_directory", true);
            chooserIntent.putExtra("file_path", FileUtil.getExternalDocumentsDir().getAbsolutePath());
            chooserIntent.putExtra("title", getString(R.string.title_choose_folder));
            startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
        }
    }

    /**
     * Copies the prepared file into the chosen folder under a name from
     * Backup.generateZipFilename. mBackupFile must be set, either by backupStickPrepared or from
     * the saved state. On IOException the prepared file stays in place and the USB timestamp is
     * not changed; the rows are redrawn in both cases.
     */
    private void copyBackupToLocation(String location) {
        final String localFilename = Backup.generateZipFilename();

        // move the backup file from the local location to the given location
        File localBackupFile = new File(mBackupFile.getPath());
        File destinationFile = new File(location, localFilename);
        try {
            FileUtil.copyFile(localBackupFile, destinationFile);
            // The local copy is deleted only after copyFile returns without an exception.
            localBackupFile.delete();
            ViewUtil.toastLong(R.string.toast_backup_usb_success);
            AppSettings.setUsbBackupTimestamp(new Date());
        } catch (IOException e) {
            ViewUtil.toastError(R.string.error_backup_to_usb);
        }

        refreshBackupStatusViews(getView());
    }

    /**
     * Always hides the checking progress. If the status is null, the row keeps its timestamp text
     * and the restore button stays hidden.
     */
    public void cloudStatusReceived(BackupStatus backupStatus) {
        ViewUtil.setVisibility(getView(), R.id.layoutCheckingRestoreProgress, View.GONE);

        if (backupStatus != null) {
            String msg = backupStatus.message;
            // The backup time is appended only when the server sent one, for example "message
            // (Backup <local date time>)".
            if (backupStatus.backup_uts != null)
                msg += " (Backup " + Format.localDateTime(backupStatus.backup_uts) + ")";
            backupStatusUpdateView(getView(), R.id.cloud_backup_status, msg, backupStatus.is_ready);

            // The restore button appears only when a cloud backup is ready and the logged-in user
            // holds RESTORE_BACKUP.
            if (backupStatus.is_ready && Login.hasPermission(Permission.RESTORE_BACKUP)) {
                ViewUtil.setVisibility(getView(), R.id.button_cloud_restore, View.VISIBLE);
            }
        }
    }

    public void backupEmailSent(String error) {
        if (error == null) {
            ViewUtil.toastLong(R.string.toast_backup_email_success);
            // update times
            AppSettings.setEmailBackupTimestamp(new Date());
            refreshBackupStatusViews(getView());
        } else {
            ViewUtil.toastErrorLong(error);
        }
    }

    /**
     * Shows a progress dialog under the caller's tag; dismissProgress and updateProgress find it
     * by that same tag and do nothing if it is not there.
     */
    public void showProgress(int titleID, String tag) {
        SimpleProgressBarDialogFragmentCompat diag =
                SimpleProgressBarDialogFragmentCompat.getInstance(null, getString(titleID), false);
        diag.show(getFragmentManager(), tag);
    }

    public void dismissProgress(String tag) {
        SimpleProgressBarDialogFragmentCompat diag =
                (SimpleProgressBarDialogFragmentCompat)
                        getFragmentManager().findFragmentByTag(tag);
        if (diag != null)
            diag.dismissAllowingStateLoss();
    }

    public void updateProgress(String label, String tag) {
        SimpleProgressBarDialogFragmentCompat diag =
                (SimpleProgressBarDialogFragmentCompat)
                        getFragmentManager().findFragmentByTag(tag);
        if (diag != null)
            diag.getProgressDialog().setMessage(label);
    }

    public void backupRestored(String error) {
        if (error == null) {
            ViewUtil.toastLong(R.string.toast_backup_success);
        } else {
            ViewUtil.toastErrorLong(error);
        }
    }

    /**
     * Default positions are EVERY_24_HOURS for Wi-Fi and EVERY_48_HOURS for mobile data. A spinner
     * position is used both as the stored value and as an index into
     * CustomTimeAutoBackup.values(), so the spinner items must follow the enum's declaration
     * order.
     */
    private void setActions(View rootView) {
        Spinner spinnerWiFi = rootView.findViewById(R.id.spinner_custom_time_of_auto_backup_wi_fi);
        Spinner spinnerMD = rootView.findViewById(R.id.spinner_custom_time_of_auto_backup_mobile_data);

        SharedPreferences sharedPreferences =
                rootView.getContext().getSharedPreferences("BackupPrefs", Context.MODE_PRIVATE);

        int defaultWiFi = sharedPreferences.getInt("WiFiBackupTime", CustomTimeAutoBackup.EVERY_24_HOURS.ordinal());
        int defaultMD = sharedPreferences.getInt("MobileDataBackupTime", CustomTimeAutoBackup.EVERY_48_HOURS.ordinal());

        spinnerWiFi.setSelection(defaultWiFi);
        spinnerMD.setSelection(defaultMD);

        spinnerWiFi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each interval is converted to milliseconds: EVERY_48_HOURS is 48*60*60*1000 =
                // 172,800,000 and WEEKLY is 604,800,000, both within int range. MONTHLY needs 30L
                // because 30*24*60*60*1000 = 2,592,000,000 is larger than the int maximum of
                // 2,147,483,647. OFF gives 0.
                CustomTimeAutoBackup item = CustomTimeAutoBackup.values()[position];
                long customPeriod;
                switch (item) {
                    case EVERY1HOURS:
                        customPeriod = 60 * 60 * 1000;
                        break;
                    case EVERY12HOURS:
                        customPeriod = 12 * 60 * 60 * 1000;
                        break;
                    case EVERY_24_HOURS:
                        customPeriod = 24 * 60 * 60 * 1000;
                        break;
                    case EVERY_48_HOURS:
                        customPeriod = 48 * 60 * 60 * 1000;
                        break;
                    case WEEKLY:
                        customPeriod = 7 * 24 * 60 * 60 * 1000;
                        break;
                    case MONTHLY:
                        customPeriod = 30L * 24 * 60 * 60 * 1000;
                        break;
                    case OFF:
                        customPeriod = 0;
                        break;
                    default:
                        // A value with no case returns before anything is stored, so the
                        // preferences and AppSettings keep their previous values.
                        return; // unknown selection
                }
                // Saves the position for the next setActions, then the type and period in
                // AppSettings; saveWiFi then reads the spinner and writes the type a second time.
                sharedPreferences.edit().putInt("WiFiBackupTime", position).apply();

                AppSettings.setTypeCustomPeriodAutoBackupWiFi(item, true);
                AppSettings.setPeriodForAutoBackupWiFi(customPeriod);

                saveWiFi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Same mapping as the Wi-Fi spinner, using the mobile-data preference key and the
        // mobile-data AppSettings setters.
        spinnerMD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomTimeAutoBackup item = CustomTimeAutoBackup.values()[position];
                long customPeriod;
                switch (item) {
                    case EVERY1HOURS:
                        customPeriod = 60 * 60 * 1000;
                        break;
                    case EVERY12HOURS:
                        customPeriod = 12 * 60 * 60 * 1000;
                        break;
                    case EVERY_24_HOURS:
                        customPeriod = 24 * 60 * 60 * 1000;
                        break;
                    case EVERY_48_HOURS:
                        customPeriod = 48 * 60 * 60 * 1000;
                        break;
                    case WEEKLY:
                        customPeriod = 7 * 24 * 60 * 60 * 1000;
                        break;
                    case MONTHLY:
                        customPeriod = 30L * 24 * 60 * 60 * 1000;
                        break;
                    case OFF:
                        customPeriod = 0;
                        break;
                    default:
                        return; // unknown selection
                }
                // Saves the mobile-data position, then its type and period in AppSettings, before
                // saveMD writes the type again.
                sharedPreferences.edit().putInt("MobileDataBackupTime", position).apply();

                AppSettings.setTypeCustomPeriodAutoBackupMobileData(item, true);
                AppSettings.setPeriodForAutoBackupMd(customPeriod);

                saveMD();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sets both spinners from the enum values stored in AppSettings.
     */
    private void writeToView(View view) {
        ViewUtil.setSpinnerEnum(view, R.id.spinner_custom_time_of_auto_backup_wi_fi, getActivity(), CustomTimeAutoBackup.class, AppSettings.getTypeCustomPeriodAutoBackupWiFi());
        ViewUtil.setSpinnerEnum(view, R.id.spinner_custom_time_of_auto_backup_mobile_data, getActivity(), CustomTimeAutoBackup.class, AppSettings.getTypeCustomPeriodAutoBackupMobileData());
    }

    private void saveWiFi() {
        // Returns early when the fragment has no view, since the spinner value is read from it.
        View v = getView();
        if (v == null) return;

        CustomTimeAutoBackup type = ViewUtil.getSpinnerEnum(v, R.id.spinner_custom_time_of_auto_backup_wi_fi, CustomTimeAutoBackup.class);
        AppSettings.setTypeCustomPeriodAutoBackupWiFi(type, true);
    }

    private void saveMD() {
        View v = getView();
        if (v == null) return;

        CustomTimeAutoBackup type = ViewUtil.getSpinnerEnum(v, R.id.spinner_custom_time_of_auto_backup_mobile_data, CustomTimeAutoBackup.class);
        AppSettings.setTypeCustomPeriodAutoBackupMobileData(type, true);
    }

    private void backupStatusUpdateView(View rootView, int backupStatusID, String message, boolean isGreen) {
        // The icon shows green as presence_online and everything else as presence_offline; the
        // text colour is black in both cases.
        int iconID = isGreen ? android.R.drawable.presence_online : android.R.drawable.presence_offline;
        int colorID = isGreen ? R.color.black : R.color.black;

        TextView backupStatus = rootView.findViewById(backupStatusID);
        backupStatus.setTextColor(ContextCompat.getColor(getActivity(), colorID));
        backupStatus.setText(message);
        // The icon is drawn to the left of the status text.
        backupStatus.setCompoundDrawablesWithIntrinsicBounds(iconID, 0, 0, 0);
    }

    /**
     * Finds the worker by TAG_BACKUP_WORKER. When it is missing and addIfNotPresent is true, a new
     * one is added without a container view, and that new instance is returned.
     */
    private BackupWorkerFragment getWorkerFragment(boolean addIfNotPresent) {
        BackupWorkerFragment workerFragment =
                (BackupWorkerFragment) getFragmentManager().findFragmentByTag(TAG_BACKUP_WORKER);

        if (workerFragment == null && addIfNotPresent) {
            workerFragment = new BackupWorkerFragment();
            getFragmentManager().beginTransaction().add(workerFragment, TAG_BACKUP_WORKER).commit();
        }

        return workerFragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the folder picker finishes the stick backup by copying to the returned
        // "file_path"; any other result leaves the prepared file unused.
        if (requestCode == REQUEST_DIRECTORY) {
            if (resultCode == Activity.RESULT_OK) {
                // follow up from USB backup...
                copyBackupToLocation(data.getStringExtra("file_path"));
            }
        } else if (requestCode == REQUEST_BACKUP_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen path is kept in a field, which onSaveInstanceState saves, so it is
                // still available when the password dialog confirms after a recreation.
                mRestoreBackupPath = data.getStringExtra("file_path");
                DialogFragment dialog = SimpleYesNoDialogFragmentCompat.getInstance(getString(R.string.label_restore_from_backup), getString(R.string.label_backup_restore_warning));
                dialog.setTargetFragment(this, REQUEST_RESTORE);
                dialog.show(getFragmentManager(), TAG_RESTORE_USB_QUESTION);
            }
        }
    }
}
