/*
 * Screen shown when the license needs attention. It shows a status message, lets the user re-check
 * or release the license, and offers fiscalization of pending invoices. The work runs in a
 * retained WorkerFragment found by tag, and this activity reacts in onStateChanged. SYNCING shows
 * a progress dialog, DONE opens the home screen when the effective license status is 0,
 * LICENSE_MODIFIED wipes the current site's local data and closes, and ERROR shows the worker's
 * message. onResume replays the worker's current state and registers with the EventBus, so a
 * finished fiscalization refreshes the pending-invoice area; onPause unregisters.
 */
package eu.ralsaren.pantheonra.view.startup;

import app.config.AppSettings;
import app.config.ConfigController;
import error.AppException;
import eu.ralsaren.pantheonra.Site;
import db.DbSession;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.mode.LicenseManager;
import app.mode.SessionManager;
import app.model.Invoice2;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;
import eu.ralsaren.pantheonra.security.LicenseService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseCheckActivity extends AppCompatActivity implements WorkerFragment.WorkerStateListener {

    private ProgressDialogFragment progressFragment;
    private WorkerFragment worker = null;

    public LicenseCheckActivity() {
        // Runs in the constructor, before onCreate.
        LanguageUtil.updateConfig(this);
    }

    /**
     * The fiscalization container is visible only when the license is valid for the country and at
     * least one invoice has not been sent to the tax authority; a null list counts as none.
     */
    private void updateFiscalizationView() {
        if (AppSettings.isLicenseValidForCountry()) {
            ArrayList<Invoice2> pending = Invoice2.findUnsentToTaxAuthority();
            if (pending != null && pending.size() > 0) {
                ViewHelper.setVisibilityInActivity(this, R.id.fiscalization_container, View.VISIBLE);
                findViewById(R.id.fiscalization_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startFiscalization();
                    }
                });
            } else {
                ViewHelper.setVisibilityInActivity(this, R.id.fiscalization_container, View.GONE);
            }
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.fiscalization_container, View.GONE);
        }
    }

    /**
     * Does nothing when the layout has no view with that id.
     */
    private void setButtonListener(int id, View.OnClickListener listener) {
        View btn = findViewById(id);
        if (btn != null) {
            btn.setOnClickListener(listener);
        }
    }

    private void startFiscalization() {
        // An explicit broadcast to the receiver class; the outcome comes back as an EventBus
        // message handled by onFiscalizationFinished.
        Intent intent = new Intent(this, FiscalizationBroadcastReceiver.class);
        sendBroadcast(intent);
    }

    /**
     * Looks the dialog up by tag when no reference is held, so a dialog shown before a recreation
     * can still be found. Showing adds a new dialog only when none is found. Hiding dismisses with
     * state loss allowed, so it also works after state is saved.
     */
    private void showProgress(boolean show) {
        if (progressFragment == null) {
            progressFragment = (ProgressDialogFragment) getFragmentManager()
                    .findFragmentByTag("tag_progress");
        }
        if (show && progressFragment == null) {
            ProgressDialogFragment.newInstance(null,
                    getString(R.string.working), false)
                    .show(getFragmentManager(), "tag_progress");
        } else {
            if (!show && progressFragment != null) {
                progressFragment.dismissAllowingStateLoss();
                progressFragment = null;
            }
        }
    }

    public static void start(Context context, String message) {
        // A given message is later shown in status_message on a fresh start; REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking a new one.
        Intent intent = new Intent(context.getApplicationContext(), LicenseCheckActivity.class);
        if (message != null) {
            intent.putExtra("licence_text", message);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case WorkerFragment.IDLE:
                showProgress(false);
                break;
            case WorkerFragment.SYNCING:
                showProgress(true);
                break;
            case WorkerFragment.LICENSE_MODIFIED:
                showProgress(false);
                // license released: remove the local data of this site
                if (Site.getCurrent() != null) {
                    FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.json");
                    FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.sig");
                    DbSession.closeSession();
                    PantheonRAApplication.getContext().deleteDatabase(Site.getDatabaseFilename());
                    ConfigController.clear();
                    SessionManager.clearLoginState();
                }
                // The activity closes in either case, even when there is no current site.
                finish();
                break;
            case WorkerFragment.DONE:
                showProgress(false);
                // Only status 0 leads on to the home screen; any other value keeps the user here
                // with a toast.
                if (LicenseManager.getEffectiveLicenseStatus() == 0) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ViewHelper.showShortToast(R.string.license_modify_error);
                }
                break;
            case WorkerFragment.ERROR:
                showProgress(false);
                // Read from the worker, which stores it just before setting ERROR; a null or empty
                // message is skipped.
                String errorMessage = worker.getErrorMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    ViewHelper.showShortMessage(errorMessage);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_license_check);

        // find the retained fragment on activity restarts
        worker = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("tag_worker");
        // On first creation the worker is added without a view. On recreation the retained
        // instance is reused and only its listener is switched to this activity.
        if (worker == null) {
            worker = new WorkerFragment();
            getSupportFragmentManager().beginTransaction().add(worker, "tag_worker").commit();
        }
        worker.setListener(this);
        // The intent's message is applied only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            String licenceText = getIntent().getStringExtra("licence_text");
            if (licenceText != null) {
                ViewHelper.setTextInActivity(this, R.id.status_message, licenceText);
            }
        }

        try {
            String licenceJson = AppSettings.getLicenseJson();
            // Missing license JSON is parsed as an empty object. A stored error message replaces
            // the intent's text, and a parse error or AppException leaves the text unchanged.
            final LicenseCheck licenseCheck = new LicenseCheck(new JSONObject(licenceJson != null ? licenceJson : "{}"));

            if (!TextUtils.isEmpty(licenseCheck.error_message)) {
                ViewHelper.setTextInActivity(this, R.id.status_message, licenseCheck.error_message);
            }
        } catch (AppException | JSONException e) {

        }

        findViewById(R.id.check_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the license; the result comes back as DONE or ERROR.
                worker.startCheck();
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button releases the license through startLicenseSync, which ends in
                // LICENSE_MODIFIED or ERROR.
                worker.startLicenseSync();
            }
        });

        setButtonListener(R.id.license_info_button, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String title = getString(R.string.app_name);
                // Fills the license_info_text format with the company name, the getCompanyOib
                // value and the license serial number, in that order.
                final String message = getString(R.string.license_info_text,
                        AppSettings.getCompanyName(),
                        AppSettings.getCompanyOib(),
                        AppSettings.getLicenseSerialNumber());
                MessageDialogFragment.newInstance(title, message).show(
                        getFragmentManager(), "license_info");
            }
        });
        updateFiscalizationView();
    }

    /**
     * Delivered on the main thread, so the views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFiscalizationFinished(FiscalizationBroadcastReceiver.StatusMessage message) {
        updateFiscalizationView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // when our activity pauses, we want to remove listening
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // and on resume we register again
        // make sure to catch a state change in case it happened while we were
        // rotating (between onPause and onResume)
        onStateChanged(worker.getState());

        // Schedules the periodic license check each time the screen resumes.
        LicenseService.enqueuePeriodicCheck(this);

        // Registered here and unregistered in onPause, so events arrive only while the activity is
        // resumed.
        EventBus.getDefault().register(this);
    }

}
