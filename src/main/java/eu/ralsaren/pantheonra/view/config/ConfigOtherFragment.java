/*
 * Shows and saves a settings page for product thumbnails, the update service, internal documents,
 * tables, unique OIB, veterinary insurance with its account payment type, and the fiscal log
 * folder and flag. writeToView fills the widgets from AppSettings and the database when the view
 * is created, and save writes them back on every onPause, so edits are stored when the user leaves
 * the page. Buttons dump troubleshooting data to the log, restart the monitor thread and install a
 * downloaded update. A Timer started by delayedRefreshOfUpdateStatus polls the updater on the UI
 * thread until onDestroy cancels it. The folder picker returns its choice through
 * onActivityResult.
 */
package eu.ralsaren.pantheonra.view.config;

import android.app.Activity;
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

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.config.ConfigController;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.Modules;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.monitor.MonitorService;
import app.mode.LicenseManager;
import app.mode.LicenseType;
import eu.ralsaren.pantheonra.update.Updater;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.HelpFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ConfigOtherFragment extends HelpFragment {

    private static String LOG = ConfigOtherFragment.class.getSimpleName();

    /**
     * Both fields are set in onCreateView. The picker click handler starts the activity through
     * fragment, so Fragment.startActivityForResult delivers the result to this fragment's
     * onActivityResult, which then writes into rootView.
     */
    Fragment fragment;
    View rootView;

    /**
     * Request code that onActivityResult matches to recognise the folder picker's result.
     */
    private static final int REQUEST_DIRECTORY = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This local view is copied into the rootView field further down, after writeToView has
        // filled it.
        View rootView = inflater.inflate(R.layout.fragment_config_other_detail, container, false);

        writeToView(rootView);

        fragment = this;
        this.rootView = rootView;

        Button button = (Button) rootView.findViewById(R.id.button_troubleshooting);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLog();
            }
        });

        button = (Button) rootView.findViewById(R.id.button_reconnect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartMonitorThread();
            }
        });

        button = (Button) rootView.findViewById(R.id.button_install_new_version);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Updater.installNewVersion(getActivity());
            }
        });

        View buttonPath = rootView.findViewById(R.id.buttonPath);

        // findViewById returns null when the layout has no such button, so the listener is
        // attached only if the button exists.
        if (buttonPath != null) {
            buttonPath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(getActivity(), FilePickerActivity.class);
                    i.putExtra("choose_directory", true);
                    String path = ViewUtil.getText(rootView, R.id.fiskal_log_save_path);
                    // The current path is passed as the picker's start folder only when it exists
                    // and lies under the app's external files folder. Otherwise a toast is shown
                    // and the picker opens without a start path.
                    if(FileUtil.checkFolderExists(path) && checkContainsDefaultPath(path)) i.putExtra("file_path", path);
                    else ViewUtil.toast(getActivity().getString(R.string.toast_folder_does_not_exist));
                    i.putExtra("title", fragment.getString(R.string.title_choose_folder));
                    fragment.startActivityForResult(i, REQUEST_DIRECTORY);
                }
            });
        }

        return rootView;
    }

    /**
     * This is a case-insensitive substring test against the app's external files directory. For
     * example, "/A/Files/logs" passes for a directory "/a/files". Any path that contains that
     * directory string anywhere also passes.
     */
    private boolean checkContainsDefaultPath(String path) {
        //Checks if it is inside of our folder
        return path.toLowerCase()
                .contains(PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath().toLowerCase());
    }

    /**
     * Polling timer created by delayedRefreshOfUpdateStatus and cancelled in onDestroy.
     */
    Timer mTimer;

    /**
     * The timer starts at once and repeats every 500 ms on its own thread. Each tick switches to
     * the UI thread because refreshUpdateStatus touches views. A tick is skipped when getActivity
     * returns null.
     */
    public void delayedRefreshOfUpdateStatus() {
        mTimer = new Timer("UpdateTimer");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUpdateStatus();
                        }
                    });
                }
            }
        }, 0, 500);

    }

    /**
     * Restarts the monitor thread, then clears the cached Settings and ConfigController state and
     * closes the database session, in that order.
     */
    public void restartMonitorThread() {
        MonitorService.startMonitorThread(true);
        Settings.clear();
        ConfigController.clear();
        DbSession.close();
        ViewUtil.toastLong(R.string.toast_help_call_sent_message);
    }

    /**
     * Each of the three dumps has its own try block. A failing query is logged as Error 1, 2 or 3,
     * and the remaining dumps still run before the monitor is signalled and forced.
     */
    private void sendLog() {

        // Log users
        try {
            EntityList<User> users = User.query();
            for (User user : users) {
                Log.debug(LOG, "user id=" + user.id + ", uid=" + user.user_uid + ", user_name=" + user.getUserName());
            }
        } catch (Exception e) {
            Log.debug(LOG, "Error 1: " + e);
        }

        // Log user-group assignments in tRA_SetUserGroup
        try {
            String sql = "SELECT user_id, group_id FROM tRA_SetUserGroup order by user_id, group_id";
            Cursor cursor = DbSession.getDb().rawQuery(sql, null);
            // moveToFirst returns false on an empty table, so nothing is logged and the cursor is
            // closed at once.
            boolean hasRows = cursor.moveToFirst();
            while (hasRows) {
                Log.debug(LOG, "tRA_SetUserGroup user=" + cursor.getLong(0) + ", group=" + cursor.getLong(1));
                hasRows = cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.debug(LOG, "Error 2: " + e);
        }

        // Log user-user relations in tRA_SetUserUser
        try {
            String sql = "SELECT parent_user_id, child_user_id FROM tRA_SetUserUser order by parent_user_id, child_user_id";
            Cursor cursor = DbSession.getDb().rawQuery(sql, null);
            boolean hasRows = cursor.moveToFirst();
            while (hasRows) {
                Log.debug(LOG, "tRA_SetUserUser parent=" + cursor.getLong(0) + ", child=" + cursor.getLong(1));
                hasRows = cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.debug(LOG, "Error 3: " + e);
        }

        Monitor.signal("Troubleshooting request");
        Monitor.force();

        // The toast only reflects whether an active network exists. It does not report whether the
        // data actually reached the server.
        if (!hasInternet()) {

            ViewUtil.toastErrorLong(R.string.toast_no_internet_warning);
        } else {
            ViewUtil.toastLong(R.string.toast_cloud_data_sent_message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause stores every edit whenever the page stops being in the foreground.
        save();
    }

    @Override
    public void onDestroy() {
        // Stops the 500 ms polling so that no further ticks run once the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    /**
     * The vet insurance spinner lists only ACCOUNT payment types, headed by a "..." placeholder.
     * The placeholder stays selected when no payment type is stored.
     */
    private void writeToView(View view) {
        ViewUtil.setSpinnerEnum(view, R.id.product_thumbnails, getActivity(), Thumbnails.class, AppSettings.getThumbnails());
        ViewUtil.setChecked(view, R.id.cb_updater_online, Updater.isUsingUpdateService());
        ViewUtil.setChecked(view, R.id.internalDocument, AppSettings.isInternalDocumentEnabled());
        // The internal document row is hidden for the RA licence type.
        ViewUtil.setVisibility(view, R.id.layoutInternalDocument, LicenseManager.getLicenseType() != LicenseType.RA);
        ViewUtil.setChecked(view, R.id.useTables, AppSettings.isUseTables());
        ViewUtil.setVisibility(view, R.id.layoutTableManagement,
                LicenseManager.isFeatureAllowed(Modules.TABLE_MANAGEMENT) && checkCountry());
        ViewUtil.setChecked(view, R.id.useUniqueOib, AppSettings.isUseUniqueOib());

        ViewUtil.setVisibility(view, R.id.layoutVetInsurance, AppSettings.getCountry() == Country.SLOVENIA);
        // The checkbox is checked only when the setting is on and the country is Slovenia. For
        // other countries it reads false, and save then writes false back.
        ViewUtil.setChecked(view, R.id.isVetInsurance, AppSettings.isVetInsuranceUse() && AppSettings.getCountry() == Country.SLOVENIA);

        ViewUtil.setText(view, R.id.fiskal_log_save_path,  AppSettings.getFiskalLogSavePath());
        ViewUtil.setChecked(view, R.id.fiskal_log_save_yn,  AppSettings.isFiskalLogSaveYn());

        ArrayList<PaymentType> types = PaymentType.query();
        // Removal goes through the iterator, so the list can shrink while it is walked without a
        // ConcurrentModificationException.
        Iterator<PaymentType> iter = types.iterator();
        while (iter.hasNext()) {
            PaymentType type = iter.next();
            if (type.payment_method != PaymentMethod.ACCOUNT) {
                iter.remove();
            }
        }

        PaymentType emptyPaymentType = new PaymentType();
        emptyPaymentType.name = "...";
        // Inserting at position 0 keeps the placeholder first and the list non-empty, even when no
        // ACCOUNT types exist.
        types.add(0, emptyPaymentType);

        PaymentType selected = emptyPaymentType;

        if (AppSettings.getVetInsurancePaymentType() != null) {
            selected = new PaymentType().get(AppSettings.getVetInsurancePaymentType());
        }

        ViewUtil.setSpinnerEntity(view, R.id.spinPaymentType, getActivity(), types, selected);
    }

    /**
     * getView is null before the view exists or after it is destroyed, and the timer may still
     * fire then, so the update is skipped. The install button is visible only while a new version
     * is ready. The non-market-apps hint is hidden once such installs are allowed.
     */
    private void refreshUpdateStatus() {

        if (this.getView() != null) {

            ViewUtil.setText(this.getView(), R.id.updater_status, Updater.getStatus());
            if (Updater.isNewVersionReady()) {
                getView().findViewById(R.id.button_install_new_version).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.button_install_new_version).setVisibility(View.GONE);
            }
            if (allowsNonMarketApps()) {
                getView().findViewById(R.id.non_market_apps).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.non_market_apps).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when the view is gone. Each save starts or stops the update service according
     * to the checkbox, even if it was not changed.
     */
    private void save() {
        View view = this.getView();

        if (view != null) {
            boolean updateService = ViewUtil.getChecked(view, R.id.cb_updater_online);
            if (updateService) {
                Updater.startUpdateService();
            } else {
                Updater.stopUpdateService();
            }

            AppSettings.setInternalDocumentEnabled(ViewUtil.getChecked(view, R.id.internalDocument), true);
            AppSettings.setUseTables(ViewUtil.getChecked(view, R.id.useTables), true);
            AppSettings.setUseUniqueOib(ViewUtil.getChecked(view, R.id.useUniqueOib), true);
            AppSettings.setVetInsuranceUse(ViewUtil.getChecked(view, R.id.isVetInsurance), true);

            // A null spinner id clears the stored payment type. Otherwise the chosen row's
            // payment_type_uid is stored.
            Long paymentTypeId = ViewUtil.getSpinnerEntityId(view, R.id.spinPaymentType, PaymentType.class);
            if (paymentTypeId != null) {
                PaymentType pt = PaymentType.get(paymentTypeId.longValue());
                AppSettings.setVetInsurancePaymentType(pt.payment_type_uid, true);
            } else {
                AppSettings.setVetInsurancePaymentType(null, true);
            }

            AppSettings.setFiskalLogSavePath(ViewUtil.getText(view, R.id.fiskal_log_save_path), true);
            AppSettings.setFiskalLogSaveYn(ViewUtil.getChecked(view, R.id.fiskal_log_save_yn), true);
        }
    }

    /**
     * Any active network counts; its connection state is not checked.
     */
    private boolean hasInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Reads install_non_market_apps from the global settings table and falls back to the secure
     * table if that throws. A value of 1 means allowed. When both lookups fail the result stays
     * false.
     */
    private boolean allowsNonMarketApps() {
        boolean enabled = false;

        // Global setting first, falls back to the secure setting if it is not found
        try {
            enabled = android.provider.Settings.Global.getInt(getActivity().getContentResolver(), "install_non_market_apps") == 1;
        } catch (Throwable t) {
            try {
                enabled = android.provider.Settings.Secure.getInt(getActivity().getContentResolver(), "install_non_market_apps") == 1;
            } catch (Throwable t1) {
            }
        }

        return enabled;
    }

    private boolean checkCountry() {
        return true;
    }

    /**
     * A successful pick is shown and stored at once, without waiting for onPause. Cancelled picks
     * and other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_DIRECTORY:
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("file_path");
                    ViewUtil.setText(rootView, R.id.fiskal_log_save_path, path);
                    AppSettings.setFiskalLogSavePath(path, true);
                }
                break;
        }
    }
}
