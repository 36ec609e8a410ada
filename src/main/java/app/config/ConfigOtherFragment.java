/*
 * Shows and stores a screen of miscellaneous settings: the online updater, internal documents,
 * tables, the unique-OIB flag, vet insurance with its bank-account payment type, and the fiscal
 * log folder. onCreateView fills the inflated layout from AppSettings through bindSettings and
 * wires the buttons, and b1 writes the widgets back through saveSettings after the superclass's
 * b1. The browse button starts FilePickerActivity with request code 101, and onActivityResult
 * stores the returned path at once. Other buttons dump user and group tables to the log and flush
 * the crash monitor, reset the device connection state, or install an update.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import db.DbSession;
import entity.PaymentType;
import app.entity.User;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.enums.TableManagementOption;
import app.enums.ViewMode;
import app.settings.AppSettings;
import app.settings.ConfigController;
import app.ui.HelpFragment;
import app.update.UpdateUtils;
import app.util.FileUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.MonitorService;
import app.mode.LicenseType;
import eu.ralsaren.pantheonra.view.FilePickerActivity;

import app.mode.LicenseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

public class ConfigOtherFragment extends HelpFragment {
    /**
     * Log tag used for every line written by sendTroubleshootingLog.
     */
    private static String TAG = "ConfigOtherFragment";
    Timer troubleshootTimer;
    /**
     * Set to this in onCreateView so the browse button's anonymous listener can call k0 and
     * startActivityForResult on the fragment itself.
     */
    Fragment selfFragment;
    /**
     * Kept from onCreateView so onActivityResult can write the picked folder into the path field;
     * the locals of the same name in onCreateView and saveSettings shadow it.
     */
    View rootView;


    /**
     * Case-insensitive substring test against the app's external files directory: with that
     * directory at /sdcard/Android/data/app/files, the path /SDCARD/Android/data/app/files/Logs
     * lowercases to contain it and passes, while /sdcard/Download fails.
     */
    private boolean isInAppStorage(String folderPath) {
        String appFolderLowerCase = PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath().toLowerCase();
        return folderPath.toLowerCase().contains(appFolderLowerCase);
    }

    /**
     * Used by bindSettings to hide table management in Montenegro even when the license allows the
     * feature.
     */
    private boolean isNotMontenegro() {
        return AppSettings.getCountry() != Country.MONTENEGRO;
    }

    /**
     * Counts any non-null active network as a connection; it only decides which toast
     * sendTroubleshootingLog shows afterwards.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }


    /**
     * Writes every widget on this screen back to AppSettings; returns without saving anything when
     * p0 gives no view.
     */
    private void saveSettings() {

        View rootView = p0();

        if (rootView == null) {
            return;
        }

        // The updater checkbox acts directly: checked starts the update service and unchecked
        // stops it, on every save and not only when the box changed.
        if (ViewUtils.isChecked2(rootView, R.id.cb_updater_online)) {
            UpdateUtils.startUpdateService();
        }
        else {
            UpdateUtils.stopUpdateService();
        }

        AppSettings.setInternalDocumentEnabled(ViewUtils.isChecked2(rootView, R.id.internalDocument), true);

        AppSettings.setUseTables(ViewUtils.isChecked2(rootView, R.id.useTables), true);

        AppSettings.setUseUniqueOib(ViewUtils.isChecked2(rootView, R.id.useUniqueOib), true);

        AppSettings.setVetInsuranceUse(ViewUtils.isChecked2(rootView, R.id.isVetInsurance), true);
        // A selected row is looked up again by id so that its uid is stored, which is the key
        // bindSettings later passes to findByUid; a null id clears the stored payment type.
        Long vetInsurancePaymentTypeId = ViewUtils.readSpinnerItemId(rootView, R.id.spinPaymentType, PaymentType.class);
        if (vetInsurancePaymentTypeId != null) {
            AppSettings.setVetInsurancePaymentType(PaymentType.findById(vetInsurancePaymentTypeId).uid, true);
        }
        else {
            AppSettings.setVetInsurancePaymentType(null, true);
        }

        // The path is stored as read from the text field, whether or not it was chosen through the
        // picker.
        AppSettings.setFiskalLogSavePath(ViewUtils.readNonEmptyTextFromView(rootView, R.id.fiskal_log_save_path), true);
        AppSettings.setFiskalLogSaveYn(ViewUtils.isChecked2(rootView, R.id.fiskal_log_save_yn), true);

    }

    /**
     * Dumps users, user-to-group links and parent-to-child user links into the debug log, then
     * tags and flushes the crash monitor. Each query sits in its own try block, so a failing table
     * only logs its numbered error and the later ones still run.
     */
    private void sendTroubleshootingLog() {
        try {
            for (User ux : User.findAll()) {
                Log.debug(TAG, "user id=" + ux.id + ", uid=" + ux.userUid + ", user_name="+ ux.getUserNameWithoutDomain());
            }
        } catch (Exception e) {
            Log.debug(TAG, "Error 1: " + e);
        }

        try {
            // Rows are sorted by user and then group so the log lines come out in a stable order
            // between requests.
            Cursor cursor = DbSession.getDatabase().rawQuery("SELECT user_id, group_id FROM tRA_SetUserGroup order by user_id, group_id", null);
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                Log.debug(TAG, "tRA_SetUserGroup user=" + cursor.getLong(0) + ", group=" + cursor.getLong(1));
            }
            cursor.close();
        } catch (Exception e) {
            Log.debug(TAG, "Error 2: " + e);
        }

        try {
            Cursor cursor2 = DbSession.getDatabase().rawQuery("SELECT parent_user_id, child_user_id FROM tRA_SetUserUser order by parent_user_id, child_user_id", null);
            for (boolean hasItem = cursor2.moveToFirst(); hasItem; hasItem = cursor2.moveToNext()) {
                Log.debug(TAG, "tRA_SetUserUser parent=" + cursor2.getLong(0) + ", child=" + cursor2.getLong(1));
            }
            cursor2.close();
        } catch (Exception e2) {
            Log.debug(TAG, "Error 3: " + e2);
        }

        // The toast that follows reflects only whether an active network exists at this moment,
        // not whether the flush succeeded.
        CrashMonitor.reportTags("Troubleshooting request");
        CrashMonitor.flush();
        if (hasNetworkConnection()) {
            ViewUtils.showLongToastById(R.string.toast_cloud_data_sent_message);
        }
        else {
            ViewUtils.showWarningToastById(R.string.toast_no_internet_warning);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code the browse button passes to startActivityForResult, and -1 is
        // RESULT_OK, so a cancelled picker changes nothing.
        if ((requestCode == 101) && (resultCode == -1)) {
            String path = data.getStringExtra("file_path");
            ViewUtils.setViewText(rootView, R.id.fiskal_log_save_path, path);
            // Stored at once as well as shown, so the setting holds the chosen path before the
            // next saveSettings runs.
            AppSettings.setFiskalLogSavePath(path, true);
        }
    }

    /**
     * Saves only after the superclass's b1 has run.
     */
    @Override
    public void b1() {
        super.b1();
        saveSettings();
    }


    /**
     * Fills every widget from AppSettings and hides sections by license and country; saveSettings
     * reads the same ids back.
     */
    private void bindSettings(View rootView) {
        ViewUtils.fillSpinnerFromEnum(rootView, R.id.product_thumbnails, x(), ViewMode.class, AppSettings.getThumbnails());

        ViewUtils.setChecked2(rootView, R.id.cb_updater_online, UpdateUtils.isUpdateServiceEnabled());
        ViewUtils.setChecked2(rootView, R.id.internalDocument, AppSettings.isInternalDocumentEnabled());
        // The internal document section is hidden only for the RA license type.
        ViewUtils.setChildVisible(rootView, R.id.layoutInternalDocument, LicenseManager.getLicenseType() != LicenseType.RA);

        ViewUtils.setChecked2(rootView, R.id.useTables, AppSettings.isUseTables());
        ViewUtils.setChildVisible(rootView, R.id.layoutTableManagement, LicenseManager.isFeatureNameAllowed(TableManagementOption.TABLE_MANAGEMENT.getCode()) && isNotMontenegro());

        ViewUtils.setChecked2(rootView, R.id.useUniqueOib, AppSettings.isUseUniqueOib());

        ViewUtils.setChildVisible(rootView, R.id.layoutVetInsurance, AppSettings.getCountry() == Country.SLOVENIA);
        // Outside Slovenia the box is forced unchecked, so the next saveSettings stores false for
        // vet insurance even if it was true.
        ViewUtils.setChecked2(rootView, R.id.isVetInsurance, AppSettings.isVetInsuranceUse() && AppSettings.getCountry() == Country.SLOVENIA);

        ViewUtils.setViewText(rootView, R.id.fiskal_log_save_path, AppSettings.getFiskalLogSavePath());
        ViewUtils.setChecked2(rootView, R.id.fiskal_log_save_yn, AppSettings.isFiskalLogSaveEnabled());


        // The spinner lists only account-type payments, with a placeholder named ... at index 0
        // that stays selected when no uid is stored.
        ArrayList<PaymentType> paymentTypes = PaymentType.listAll();
        // remove all payment types except bank accounts
        for (Iterator<PaymentType> iterator = paymentTypes.iterator(); iterator.hasNext(); ) {
            PaymentType paymentType = iterator.next();
            if (paymentType.paymentMethod != PaymentMethod.ACCOUNT) {
                iterator.remove();
            }
        }
        // add empty
        PaymentType empty = new PaymentType();
        empty.name = "...";
        paymentTypes.add(0, empty);
        PaymentType selectedPayment = empty;
        if (AppSettings.getVetInsurancePaymentType() != null) {
            // The stored value is a uid, matching what saveSettings writes.
            selectedPayment = new PaymentType().findByUid(AppSettings.getVetInsurancePaymentType());
        }
        ViewUtils.fillSpinnerFromListById(rootView, R.id.spinPaymentType, x(), paymentTypes, selectedPayment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_other_detail, container, false);

        bindSettings(rootView);

        selfFragment = this;
        this.rootView = rootView;

        ((Button) rootView.findViewById(R.id.button_troubleshooting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTroubleshootingLog();
            }
        });

        ((Button) rootView.findViewById(R.id.button_reconnect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reconnectDevice();
            }
        });
        ((Button) rootView.findViewById(R.id.button_install_new_version)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateUtils.installUpdate(x());
            }
        });

        // Final copy so the anonymous listener can read the path field.
        final View rootHelperView = rootView;
        View buttonBrowse = rootView.findViewById(R.id.buttonPath);
        if (buttonBrowse != null) {
            buttonBrowse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The picker opens in directory mode either way; the current path is passed as
                    // the start folder only when it is an existing directory inside the app's
                    // external storage, otherwise a toast says the folder does not exist.
                    Intent chooseFileIntent = new Intent(x(), FilePickerActivity.class);
                    chooseFileIntent.putExtra("choose_directory", true);
                    String savePath = ViewUtils.readNonEmptyTextFromView(rootHelperView, R.id.fiskal_log_save_path);
                    // start in the current folder only if it exists inside the app's external storage
                    if (FileUtil.isExistingDirectory(savePath) && isInAppStorage(savePath)) {
                        chooseFileIntent.putExtra("file_path", savePath);
                    } else {
                        ViewUtils.showShortToastText(x().getString(R.string.toast_folder_does_not_exist));
                    }

                    chooseFileIntent.putExtra("title", selfFragment.k0(R.string.title_choose_folder));
                    // Request code 101 ties the picker's result to onActivityResult.
                    selfFragment.startActivityForResult(chooseFileIntent, 101);
                }
            });
        }


        return rootView;
    }

    /**
     * purge only drops cancelled tasks from the timer's queue; the field is then nulled before the
     * superclass's Q0 runs, and a null timer skips both steps.
     */
    @Override
    public void Q0() {
        if (troubleshootTimer != null) {
            troubleshootTimer.purge();
            troubleshootTimer = null;
        }

        super.Q0();
    }

    /**
     * Resets monitoring and clears both Settings and ConfigController before closing the database
     * session, then confirms with a toast; nothing here waits for a new connection.
     */
    public void reconnectDevice() {
        MonitorService.configure(true);
        Settings.clear();
        ConfigController.clear();
    DbSession.closeSession();
        ViewUtils.showLongToastById(R.string.toast_help_call_sent_message);
    }
}
