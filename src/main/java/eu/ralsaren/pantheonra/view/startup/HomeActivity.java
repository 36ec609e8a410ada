package eu.ralsaren.pantheonra.view.startup;

import app.enums.OperatorSettings;
import eu.ralsaren.pantheonra.enums.Modules;
import app.api.StatusListener;
import app.api.TransferDirection;
import app.config.AppSettings;
import app.dialog.ConfirmDialogFragment;
import app.dialog.SingleChoiceDialogFragment;
import app.dialog.DialogCallback;
import app.dialog.FullDialogListener;
import app.dialog.QuantityDialogListener;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.Site;
import app.fiscal.FiscalManager;
import app.fiscal.FiscalizationReportAlarmReceiver;
import app.invoice.DepositListener;
import app.invoice.DepositTaskResult;
import eu.ralsaren.fiscalization.me.FiskalME;
import app.mode.LicenseManager;
import app.mode.LicenseType;
import app.mode.SessionManager;
import app.model.Announcement;
import app.model.CashDeposit;
import app.model.CashRegister;
import app.model.Entity;
import app.model.Invoice2;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.model.UserEntity;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.report.ReportBuilder;
import app.ui2.FormReader;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import app.validation.VatNumberValidator;
import db.DbSession;
import db.SqlScriptReader;
import fiscal.CertificateCallback;
import fiscal.CertificateWorkTask;
import fiscal2.FiscalFormat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.backup.BackupAlarmReceiver;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.cloud.SyncProgressPresenter;
import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.DeviceInfo;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationReportService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.LicenseService;
import eu.ralsaren.pantheonra.test.SqlEditorActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.announcement.AnnouncementActivity;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.fiscalWizz.FiscalWizzActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.pincheck.IpinReceiver;
import eu.ralsaren.pantheonra.view.pincheck.PinFragment;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.view.support.SupportActivity;
import eu.ralsaren.pantheonra.view.support.SupportRegisterActivity;
import eu.ralsaren.pantheonra.view.tables.list.TableListActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements several callback interfaces so that the registration fragment, dialog fragments, the
 * sync presenter, the PIN fragment, the certificate task and the deposit task all report back to
 * this one activity; each callback first checks isFinishing or isDestroyed where it touches the
 * UI.
 */
public class HomeActivity extends AppCompatActivity implements RegistrationFragment.RegistrationStateListener, FullDialogListener, StatusListener, IpinReceiver, QuantityDialogListener, DialogCallback, CertificateCallback, DepositListener {
    private static final String TAG = "Home";
    private static final String TAG_REGISTRATION_FRAGMENT = "tag_registration";
    private static final String TAG_INPUT_PASSWORD = "tag_input_password";
    private static final String TAG_ALL_DEVICES_ACTIVE = "tag_all_devices_active";
    private static final String TAG_LICENSE_INFO = "license_info";
    private static final String TAG_ABOUT = "tag_about";
    private static final String TAG_PROGRESS = "tag_progress";
    private static final String TAG_DIALOG_FISCALIZATION = "tag_dialog_fiscalization";
    /**
     * Request codes are matched in onRequestPermissionsResult: STORE_PRINTPATH is sent by
     * requestStoragePermission, APP_PERMISSIONS_REQUEST by requestRuntimePermissions, and
     * STORE_SAVEPATH has its own branch there that opens the master data screen when storage is
     * granted.
     */
    private static final int STORE_PRINTPATH = 100;
    private static final int STORE_SAVEPATH = 101;
    private static final int APP_PERMISSIONS_REQUEST = 111;
    /**
     * The same tag value is compared as the literal "path_dialog" in onConfirm, so changing one
     * without the other stops the confirm from opening the printer configuration.
     */
    private static final String TAG_DIALOG_STORAGE = "path_dialog";

    // license states returned by LicenseManager.getEffectiveLicenseStatus()
    private static final int LICENSE_OK = 0;
    private static final int LICENSE_INACTIVE = 1;
    private static final int LICENSE_EXPIRED = 2;
    private static final int LICENSE_MISSING = 3;

    private static final String TAG_SELECT_DEVICE_DIALOG = "tag_select_device";
    private static final String PANTHEON_REQUEST = "PantheonRequest";
    private static final String PANTHEON_RESPONSE = "PantheonResponse";

    /**
     * Static, so it is shared by every instance of this activity. It is set from the launching
     * Intent in onCreate, read by the display-devices button and openJournal, and cleared in
     * onDestroy and after a request-code-2 result is returned to the caller.
     */
    private static PantheonRequests pendingRequest;
    private static final String IS_STARTUP = "is_startup";
    private static final String PENDING_TAX_ID = "pending_tax_id";
    private static final String PENDING_SERIAL_NO = "pending_serial_no";
    /**
     * Static startup flag: refreshLoginState starts a full sync while it is true and then clears
     * it. logout and a finishing onPause set it back to true so the next login syncs again, and
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    private static boolean isStartup = true;
    /**
     * Single warning dialog for permission and settings messages; showMessageDialog dismisses any
     * showing one before replacing it, and recheckPermissions dismisses and clears it once every
     * permission is granted.
     */
    private AlertDialog dialog;

    /**
     * Filled in onCreateOptionsMenu so onOptionsItemSelected can turn the clicked MenuItem back
     * into its MenuAction.
     */
    private HashMap<MenuItem, MenuAction> menuActions = new HashMap<>();
    /**
     * Each menu entry carries a fallback title, whether it needs a cloud license or debug mode, an
     * icon and a demoHidden flag; isMenuActionVisible and onCreateOptionsMenu filter on these
     * before an item is added.
     */
    private enum MenuAction {

        SYNCHRONIZATION("Synchronize", false, false, R.drawable.ic_menu_less_30),
        REMOTE_SUPPORT("Udaljena podr\u0161ka", false, false, R.drawable.ic_support),
        OPEN_BACKOFFICE("Open backoffice", false, false, R.drawable.ic_menu_backoffice),
        LOGOUT("Logout", false, false, R.drawable.ic_logout),
        ABOUT("About", false, false, R.drawable.ic_support),
        ANNOUNCEMENT("Announcements", false, false, R.drawable.ic_support),
        /**
         * The only constant built with the five-argument constructor, so it is the only one with
         * demoHidden set; onCreateOptionsMenu leaves it out under a DEMO license or when
         * leadOptionTwo is set.
         */
        WIZARD("Setup Wizzard", false, false, R.drawable.ic_support, true),
        DEBUG_COPY_DB_TO_SD("Backup na SD karticu", false, true, R.drawable.ic_menu_backoffice),
        DEBUG_TEST_PRINT("Test print", false, true, R.drawable.ic_menu_print),
        DEBUG_TEST_WHATEWER("Test razno", false, true, R.drawable.ic_menu_backoffice),
        DEBUG_CLEAR_DATABASE("Clear database", false, true, R.drawable.ic_clear_db),
        DEBUG_SQL("Debug Sql", false, true, R.drawable.ic_debug_sql),
        LINK_USERSITE("Vendor Usersite", false, false, R.drawable.ic_menu_backoffice);

        protected String title;
        protected boolean requiresLicense;
        protected boolean requiresDevice;
        protected int iconRes;
        protected boolean demoHidden = false;

        MenuAction(String title, boolean requiresLicense, boolean requiresDevice, int iconRes) {
            this.title = title;
            this.requiresLicense = requiresLicense;
            this.requiresDevice = requiresDevice;
            this.iconRes = iconRes;
        }

        MenuAction(String title, boolean requiresLicense, boolean requiresDevice, int iconRes, boolean demoHidden) {
            this.title = title;
            this.requiresLicense = requiresLicense;
            this.requiresDevice = requiresDevice;
            this.iconRes = iconRes;
            this.demoHidden = demoHidden;
        }

        @Override
        public String toString() {
            // This allows use of android specfic translations and string also source string translations
            Resources resources = PantheonRAApplication.getContext().getResources();
            // Looks for a string resource named "enum_" plus the lower-cased constant name, so
            // DEBUG_SQL looks up "enum_debug_sql". Locale.US keeps the lowercasing independent of
            // the device language, and getIdentifier returns 0 when no such resource exists, which
            // falls back to the hard-coded title.
            int resId = resources.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.getContext().getPackageName());
            if (resId != 0) {
                return resources.getString(resId);
            } else {
                return title;
            }
        }
    }

    /**
     * Obtained with getRegistrationFragment(true) in onCreate; onResume attaches this activity as
     * its listener and onPause detaches it, so state changes are only delivered while the screen
     * is in front.
     */
    private RegistrationFragment registrationFragment;

    /**
     * When true, refreshLoginState shows the registration controls even with a valid license and
     * existing users; the site spinner's extra entry sets it and registration state 3 clears it.
     */
    private boolean registrationPending = false;
    /**
     * Captured from the two lead switches at submit time; either one routes registration to
     * submitLead and, once registered, queues the setup notice. leadOptionTwo also holds back the
     * wizard and demo-hidden menu entries.
     */
    private boolean leadOptionOne = false;
    private boolean leadOptionTwo = false;
    /**
     * Queued after a registration that used a lead option and shown once by showPendingNotice on
     * the next logged-out refresh.
     */
    private boolean showSetupNotice = false;
    /**
     * Holds the tax id and serial from an activation that came without a password, until the
     * password dialog is confirmed in onConfirm; both are saved in the instance state so
     * recreation keeps them.
     */
    private String pendingTaxId = null;
    private String pendingSerialNo = null;
    /**
     * Gates the printer-path and permission rechecks in refreshLoginState; a denied request turns
     * it off and onResume turns it back on.
     */
    private boolean permissionCheckEnabled = true;
    /**
     * Becomes true after the first runtime permission request; recheckPermissions does nothing
     * until this or openedAppSettings is set, and requestRuntimePermissions uses it to tell a
     * first request from a repeat.
     */
    private boolean permissionRequested = false;
    /**
     * Set when the user is sent to the system app settings so recheckPermissions evaluates again
     * on return; it is cleared once all permissions are granted.
     */
    private boolean openedAppSettings = false;

    /**
     * Both helpers are built with this activity during construction; cloudSync must be registered
     * in onResume and unregistered in onPause around its callbacks.
     */
    private SyncProgressPresenter cloudSync = new SyncProgressPresenter(this);
    private FiscalManager fiscalManager = new FiscalManager(this);
    private ProgressDialogFragment progressFragment;
    /**
     * Per-instance counter starting at 0; with the limit of 1 the Montenegro sync-and-clear-cache
     * step in onResume runs at most once for each activity instance.
     */
    private int autoUpdateAttempts;

    private int maxAutoUpdateAttempts = 1; // auto update attempts on startup when new version available



    /**
     * Applies the language configuration when the object is built, before onCreate inflates
     * anything.
     */
    public HomeActivity() {
        LanguageUtil.updateConfig(this);
    }

    /**
     * Fills the site spinner only when several sites are detected, with one entry per siteRef plus
     * an extra entry at the end, and hides it otherwise. The first detected site becomes current
     * before any selection, so picking it again re-sets the same site.
     */
    private void setupSiteSpinner() {
        if (Site.isMultiSite()) {
            ArrayList<Site> sites = Site.getDetectedSites();
            ArrayList<String> list = new ArrayList<>();
            for (Site siteConfig : sites) {
                list.add(siteConfig.siteRef);
            }
            // The last entry is not a site: picking it sets registrationPending and refreshes,
            // which swaps the login controls for registration.
            list.add("nova registracija");
            // set the first available in the global config
            Site.setCurrentBySiteRef(sites.get(0).siteRef);
            final Spinner spinner = (Spinner) findViewById(R.id.spinner_site);
            ArrayAdapter<String> innerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, list);
            innerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(innerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String sel = (String) spinner.getSelectedItem();
                    Log.info(TAG, "User site selection: " + sel);
                    if ("nova registracija".equals(sel)) {
                        registrationPending = true;
                        refreshLoginState();
                    } else {
                        Site.setCurrentBySiteRef(sel);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });
            ViewHelper.setVisibilityInActivity(this, R.id.spinner_site, View.VISIBLE);
        } else {
            // don't display selector to the user
            ViewHelper.setVisibilityInActivity(this, R.id.spinner_site, View.GONE);
        }
    }

    /**
     * Registration requested from inside the app.
     */
    private void submitRegistration() {
        // Reads the registration form and chooses one of three paths on the registration fragment,
        // whose progress then arrives through onStateChanged: a lead submission when a lead switch
        // is on, an activation lookup for Serbia or Kosovo, or a direct device activation
        // elsewhere.
        String taxId = ViewHelper.readRawText(this, R.id.register_tax_id);
        String serialNo = ViewHelper.readRawText(this, R.id.register_serial);
        String asmNo = ViewHelper.readRawText(this, R.id.register_asm_no);
        Switch optionOne = (Switch) findViewById(R.id.lead_option_one);
        Switch optionTwo = (Switch) findViewById(R.id.lead_option_two);
        // A switch counts only when it exists, is checked and is visible, so a hidden but checked
        // switch does not turn the registration into a lead.
        leadOptionOne = optionOne != null && optionOne.isChecked() && optionOne.getVisibility() == View.VISIBLE;
        leadOptionTwo = optionTwo != null && optionTwo.isChecked() && optionTwo.getVisibility() == View.VISIBLE;
        RegistrationFragment fragment = getRegistrationFragment(true);
        fragment.setListener(this);
        if (leadOptionOne || leadOptionTwo) {
            LeadRegistration lead = new LeadRegistration();
            lead.taxNumber = taxId;
            // The contact name is prefixed with a short tag chosen by the default operator
            // setting, followed by a hyphen and the typed name.
            lead.contactName = (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1 ? "A1" : "TS") + "-" + ViewHelper.readTextInActivity(this, R.id.register_contact_name);
            lead.company = ViewHelper.readTextInActivity(this, R.id.register_company);
            // The country code is null when no country is set.
            lead.country = AppSettings.getCountry() != null ? AppSettings.getCountry().getCode() : null;
            lead.telephone = ViewHelper.readTextInActivity(this, R.id.register_telephone);
            lead.email = ViewHelper.readTextInActivity(this, R.id.register_email);
            fragment.submitLead(lead);
        } else if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            fragment.lookupActivation(taxId, serialNo);
        } else {
            // Direct activation also passes the ASM number field, which showRegistrationControls
            // hides for Serbia and Kosovo; the last argument is always an empty string here.
            fragment.activateDevice(taxId, serialNo, asmNo, "");
        }
    }

    /**
     * Shows the bar when show is true and hides it otherwise; nothing happens when the activity
     * has no support action bar.
     */
    private void toggleActionBar(boolean show) {
        if (getSupportActionBar() != null && show) {
            getSupportActionBar().show();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void showPermissionDeniedDialog() {
        String message = getString(R.string.permission_denied_message);
        showMessageDialog(message);
    }

    private void showSettingsDialog() {
        String message = getString(R.string.settings_message);
        showMessageDialog(message);
    }

    /**
     * Builds the shared warning dialog; its positive button goes to openAppSettings, which marks
     * openedAppSettings so the state is checked again on return. Any exception is logged rather
     * than thrown.
     */
    private void showMessageDialog(String message) {
        if (isFinishing() || isDestroyed()) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            final HomeActivity act = this;
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.label_warning)
                    .setMessage(message)
                    .setPositiveButton(R.string.text_settings, (ir, ii) -> act.openAppSettings(ir, ii))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
            // Button colours are set after show() because AlertDialog creates its buttons only
            // when it is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        } catch (Exception ex) {
            Log.error(TAG, String.valueOf(ex));
        }
    }

    /**
     * Shows or dismisses the progress dialog.
     *
     * @param show {@code True} to show, {@code false} to dismiss
     */
    private void setProgressVisible(boolean show) {
        // Looks up the fragment by tag first so an instance restored after recreation is reused
        // instead of shown twice; dismissAllowingStateLoss lets this run even after the instance
        // state has been saved.
        if (isFinishing() || isDestroyed()) return; // early exit
        if (progressFragment == null) {
            progressFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS);
        }
        if (show && progressFragment == null) {
            progressFragment = ProgressDialogFragment.newInstance(null, getString(R.string.label_load), false);
            progressFragment.show(getFragmentManager(), TAG_PROGRESS);
        } else if (!show && progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
            progressFragment = null;
        }
    }

    private void initFiscalServices() {
        // The fiscalization alarms and report are scheduled only once the site is registered.
        // The backup schedule is always set.
        if (Site.isRegistered()) {
            // Daily fiscalization alarm, report and optional report alarm are scheduled here;
            // onCreate calls this before the country check, so it also runs for a launch that goes
            // on to the country chooser.
            FiscalizationBroadcastReceiver.scheduleDailyAlarm();
            FiscalizationReportService.scheduleReport(this);
            FiscalizationReportAlarmReceiver.scheduleIfEnabled();
        }
        BackupAlarmReceiver.initBackupSchedule();
    }

    private void syncData(TransferDirection direction) {
        cloudSync.startSync(direction,false);
    }

    /**
     * Only for Serbia, and only when the fiscal manager says a check is due, is the current time
     * stored as the last tax-rate sync and the certificate task started; its outcome comes back in
     * onResult, which opens the journal only when no error came back. In every other case the
     * journal check runs at once.
     */
    private void checkCertificates() {
        if (AppSettings.getCountry() == Country.SERBIA && fiscalManager.isCertificateCheckDue()) {
            AppSettings.setLastTaxRateSyncRs(Calendar.getInstance().getTime(), true);
            new CertificateWorkTask(this, "cert_async").execute();
        } else {
            openJournalIfNeeded();
        }
    }

    /**
     * Tables are used only when the setting is on and the license allows the TABLE_MANAGEMENT
     * module; otherwise openJournal goes to the cash register.
     */
    private boolean isTableManagementEnabled() {
        return AppSettings.isUseTables() && LicenseManager.isFeatureAllowed(Modules.TABLE_MANAGEMENT);
    }

    /***
     * Create a new TaxGroup entity for 15% VAT in Montenegro.
     */
    private void createReducedTaxRate() {
        // Returns at once if a default tax group exists. Otherwise, inside one transaction, it
        // wraps the entity from findDefaultVat in a new group holding only that entity's rowId, so
        // it depends on createStandardTaxRate having run first, as onCreate arranges.
        TaxGroup reduced = TaxGroup.findDefault();
        if (reduced != null) {
            // already exist
            return;
        }
        DbSession.beginTransaction2();
        try {
            // Tax entity is needed first for Tax group to be built
            Entity tax15 = TaxEntity.findDefaultVat();
            if (tax15 != null) {
                reduced = new app.model.TaxGroup();
                reduced.uid = Format.getNewUid();
                reduced.code = "G00015";
                reduced.taxGroupRef = "PDV 15%";
                reduced.isActive = true;
                HashSet<Long>taxIds = new HashSet<>();
                taxIds.add(tax15.rowId);
                reduced.setTaxIds(taxIds);
                reduced.save();
                // The transaction is marked successful only when the tax entity was found;
                // endTransaction2 in the finally block runs in every case, including after an
                // exception.
                DbSession.markTransactionSuccessful();
            } else {
                Log.error(TAG, "Nije prona\u0111en Tax sa PDV 15%");
            }
        } finally {
            DbSession.endTransaction2();
        }
    }

    /***
     * Create a new Tax entity for 15% VAT in Montenegro.
     */
    private void createStandardTaxRate() {
        // Returns at once when findDefaultVat already yields an entity, so repeated startups add
        // no duplicates; otherwise it saves one PDV tax with factor 0.15 inside its own
        // transaction.
        TaxEntity tax20 = TaxEntity.findDefaultVat();
        if (tax20 != null) {
            // already exist
            return;
        }
        DbSession.beginTransaction2();
        try {
            tax20 = new TaxEntity();
            tax20.taxUid = Format.getNewUid();
            tax20.code = "T00015";
            tax20.taxRef = "PDV 15%";
            tax20.factor = new Money(0.15);
            tax20.taxType = TaxType.PDV;
            tax20.save();
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Show any pending announcements when the screen is in the correct state.
     */
    private boolean showAnnouncementsIfAny() {
        // Returns true only when an announcements screen was launched, letting callers know
        // another screen is now opening; a finishing or destroyed activity returns false without
        // checking alerts.
        if (isFinishing() || isDestroyed()) return false;
        if (Announcement.findAlerts() != null && Announcement.findAlerts().size() > 0) {
            AnnouncementActivity.launch(this);
            return true;
        }
        return false;
    }

    /**
     * Show the setup wizard when it has been requested and it's not completed.
     */
    private boolean showFiscalWizardIfNeeded() {
        // The wizard opens only when the app is not ready to fiscalize, no takeover lead was
        // chosen and the registration branch of refreshLoginState set wizardPending; the flag is
        // cleared so the wizard opens once. Returns true when it was started, so callers skip
        // announcements.
        boolean ready = AppSettings.isReadyToFiscalize();
        if (!ready && !leadOptionTwo && wizardPending) {
            FiscalWizzActivity.start(this, 0);
            wizardPending = false;
            return true;
        }
        return false;
    }

    /**
     * Request all the permissions used by the application (for Android 6+).
     */
    private void requestRuntimePermissions() {
        // Collects only the permissions not yet granted: camera always, Bluetooth connect and scan
        // from Android 12, and external storage only below Android 10. With nothing missing it
        // returns without any request or dialog.
        List<String> permissions = new ArrayList<>();
        // CAMERA
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // BLUETOOTH (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);

            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        // STORAGE (API 28 and below)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        // REQUEST
        if (!permissions.isEmpty()) {
            // whether any Bluetooth permission is missing
            boolean isBtPermissions = (permissions.contains(
                            Manifest.permission.BLUETOOTH_CONNECT) ||
                            permissions.contains(Manifest.permission.BLUETOOTH_SCAN)
            );
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again, so it is consulted only on repeat
            // requests; when no missing permission needs a rationale the system would not show a
            // prompt, and the user is sent to settings through a dialog instead.
            if (permissionRequested) {
                boolean showRationale = false;
                for (String p : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                        showRationale = true;
                        break;
                    }
                }
                // no rationale for any permission: point the user to the settings instead
                if (!showRationale) {
                    if (isBtPermissions) {
                        showPermissionDeniedDialog();
                    } else {
                        showSettingsDialog();
                    }
                    return;
                }
            }
            // Marked before the request so recheckPermissions and later calls know a request has
            // been made.
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[] {}), APP_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Open the journal screen when the fiscal manager's time check allows it.
     */
    private void openJournalIfNeeded() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        // Opens the journal only when the fiscal manager's time check is due; otherwise nothing
        // happens here, and a dismissed dialog tagged "tag_time_check" can open it later through
        // onDismissed.
        if (fiscalManager.isTimeCheckDue()) {
            openJournal();
        }
    }

    /**
     * Runs only when the printer writes PDFs or saving is enabled. A null path shows a confirm
     * dialog tagged path_dialog; a path that is not a directory triggers a storage request or,
     * with permission held, creates the folders; an existing directory is stored and may trigger
     * storage, Bluetooth and runtime permission requests.
     */
    private void checkPrinterPath2() {
        if (isFinishing() || isDestroyed()) {
            Log.warn(TAG, "Skipping checkPrinterPath(): activity not valid");
            return;
        }

        // The permission request is wrapped so it always runs on the main thread, whether this
        // method was reached from the UI thread or elsewhere.
        Runnable requestPermissionRunnable = () -> requestStoragePermission();

        Runnable executeOnUiThread = () -> runOnMainThread(requestPermissionRunnable);

        if (AppSettings.getPrinterInterfaceType() == PrinterInterface.PDF  || AppSettings.isPrinterSaveYn()) {
            // Directory and permission checks apply only when a save path is configured; the else
            // branch handles an unset path.
            if (AppSettings.getPrinterSavePath() != null) {
                File printPath = new File(AppSettings.getPrinterSavePath());
                if (!printPath.isDirectory()) {
                    Log.debug(TAG, "Wrong print path");

                    if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // With a rationale due, the request is deferred until the user accepts the
                        // explanation dialog; without one it is requested at once.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            // Create dialog
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this)
                                    .setCancelable(true)
                                    .setTitle(getString(R.string.title_print_path))
                                    .setMessage(getString(R.string.msg_print_path))
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> runFromDialog(executeOnUiThread, dialogInterface, which));

                            final AlertDialog dialog = dialogBuilder.create();

                            // Shows the dialog directly on the main thread and posts it there from
                            // any other thread.
                            Runnable showDialog = (Looper.myLooper() == Looper.getMainLooper()) ? dialog::show : () -> runOnUiThread(dialog::show);
                            showDialog.run();
                        } else {
                            executeOnUiThread.run();
                        }
                    } else {
                        // Permission is held, so a folder that does not exist is created and its
                        // absolute path stored; if mkdirs fails, only a warning is logged and the
                        // setting is unchanged.
                        if (!printPath.exists()) {
                            if (printPath.mkdirs()) {
                                AppSettings.setPrinterSavePath(printPath.getAbsolutePath(), true);
                            } else {
                                Log.warn("Home", "Failed to create print directory: " + printPath);
                            }
                        }
                    }
                } else {
                    // The configured directory exists, so its absolute form is written back to the
                    // settings.
                    AppSettings.setPrinterSavePath(printPath.getAbsolutePath(), true);
                    if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        executeOnUiThread.run();
                    }

                    // Bluetooth is requested only on API levels above 30, and marking
                    // permissionRequested lets recheckPermissions show the dialog if it stays
                    // denied.
                    if (!PermissionUtil.hasBluetoothConnectPermission() && Build.VERSION.SDK_INT > 30) {
                        permissionRequested = true;
                        PermissionUtil.requestBluetoothPermissions(this);
                    }

                    if (Build.VERSION.SDK_INT < 28) {
                        requestRuntimePermissions();
                    }
                }
            } else {
                Log.debug(TAG, "Print path null");
                final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.title_print_path), getString(R.string.msg_print_path));

                // Shows the confirm dialog directly on the main thread, or posts showPathDialog to
                // it from another thread.
                Runnable runnable = (Looper.myLooper() == Looper.getMainLooper()) ? () -> dialog.show(getFragmentManager(), TAG_DIALOG_STORAGE) : () -> runOnUiThread(() -> showPathDialog(dialog));
                runnable.run();
            }
        }
    }

    /**
     * Sync Montenegro specific data.
     */
    private void syncFiscalDevice() {
        // apply the custom fiscal server URL when one is configured
        if (AppSettings.isUseCustomFiskalUrl()) {
            Fiskal.setFiskalServerProd(AppSettings.getFiskalUrlServer());
        }
    }

    /**
     * Empties the internal cache directory and the sibling code_cache directory, then confirms
     * with a toast; any exception shows an error toast instead. It does nothing on a finishing or
     * destroyed activity.
     */
    private void clearCache() {
        if (isFinishing() || isDestroyed()) return;

        try {
            File internalCache = getCacheDir();
            File codeCacheDir = new File(getCacheDir().getParent(), "code_cache");

            if (internalCache.exists()) {
                deleteRecursively(internalCache);
            }
            if (codeCacheDir.exists()) {
                deleteRecursively(codeCacheDir);
            }
            Toast.makeText(this, R.string.cache_deleted, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Views absent from the current layout are skipped, so a layout without one of the buttons
     * does not cause a crash.
     */
    private void setClickListener(int resourceId, View.OnClickListener listener) {
        View view = findViewById(resourceId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    // rekurzivno brisanje cache
    private void deleteRecursively(File fileOrDirectory) {
        // Deletes each file under the directory, descending into subdirectories; listFiles returns
        // null for a non-directory or an I/O error, and then nothing is done. The directories
        // themselves are left in place.
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
    }

    /**
     * Get the default back-office website.
     */
    private String getWebsiteUrl() {
        // Default back-office address used by OPEN_BACKOFFICE for Slovenia and for any country the
        // switch there does not list.
        return "https://www.backoffice.example/";
    }

    /**
     * Get or add the registration headless fragment.
     *
     * @param add whether to force add a new instance if not present
     */
    private RegistrationFragment getRegistrationFragment(boolean add) {
        // Returns the fragment already registered under the tag, or, when add is true, creates one
        // and commits it; with add false the result may be null. The commit is carried out
        // asynchronously by the fragment manager.
        RegistrationFragment fragment = (RegistrationFragment) getFragmentManager().findFragmentByTag(TAG_REGISTRATION_FRAGMENT);
        if (fragment == null && add) {
            fragment = new RegistrationFragment();
            getFragmentManager().beginTransaction().add(fragment, TAG_REGISTRATION_FRAGMENT).commit();
        }
        return fragment;
    }

    private int getMinimumVersion() {
        // With no stored value this returns 0 (no minimum). onCreate sends the app to the upgrade
        // screen at startup only when a stored value is above 18, this version's code.
        return PantheonRAApplication.getPreferences().getInt("MINIMUM_VERSION", 0);
    }

    /**
     * Check that both the 15% tax and its tax group exist.
     */
    private boolean hasTaxRates() {
        // True only when both the default tax entity and the default tax group exist; either one
        // absent makes the Montenegro setup in onCreate run.
        Entity VatRate20 = TaxEntity.findDefaultVat();
        TaxGroup reducedVat = TaxGroup.findDefault();

        if (VatRate20 == null) return false;
        if (reducedVat == null) return false;

        return true;
    }

    /**
     * Hides the virtual keyboard.
     */
    private void hideKeyboard() {
        // Uses the window token of the focused view; with no focused view the keyboard is left as
        // it is.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Test if a menu action should be enabled in the current state for the current user.
     *
     * @param action the menu action
     */
    private static boolean isMenuActionVisible(MenuAction action) {
        // An action needing a license is shown only in cloud mode and one needing a device only in
        // debug mode; for example DEBUG_SQL, which needs a device, appears only when
        // Settings.isDebug() is true. REMOTE_SUPPORT is also hidden for the one operator value
        // tested below.
        boolean hasLicense = true;
        boolean hasDevice = true;
        if (action.requiresLicense && !eu.ralsaren.pantheonra.Settings.isInCloud()) {
            hasLicense = false;
        }
        if (action.requiresDevice && !eu.ralsaren.pantheonra.Settings.isDebug()) {
            hasDevice = false;
        }
        if(action == MenuAction.REMOTE_SUPPORT && OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1){
            return false;
        }
        return hasLicense && hasDevice;
    }

    /**
     * Check if been logged-in with unconfigured tax rates that should be added.
     */
    private boolean needsReducedTaxRate() {
        // Limited to Montenegro, with an active session on a registered site.
        return Site.isRegistered() && SessionManager.isSessionActive() && AppSettings.getCountry() == Country.MONTENEGRO && !hasTaxRates();
    }

    /**
     * Check if been logged-in with unconfigured tax rates that should be added.
     */
    private boolean needsStandardTaxRate() {
        // Same condition as needsReducedTaxRate; onCreate checks this one first, and after the tax
        // is created hasTaxRates is still false because the group is absent, so the reduced-group
        // step runs next.
        return Site.isRegistered() && SessionManager.isSessionActive() && AppSettings.getCountry() == Country.MONTENEGRO && !hasTaxRates();
    }

    /**
     * Uses STORE_PRINTPATH so the result lands in the branch of onRequestPermissionsResult that
     * creates the print folders.
     */
    private void requestStoragePermission() {
        if (isFinishing() || isDestroyed()) {
            Log.warn("Home", "Skipping permission request (activity not valid)");
            return;
        }

        String[] STORAGE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(HomeActivity.this, STORAGE_PERMISSIONS, STORE_PRINTPATH);
    }

    /**
     * Runs the action immediately on the main thread, otherwise posts it there.
     */
    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            runOnUiThread(action);
        }
    }

    /**
     * Adapts a Runnable to the dialog click signature; the dialog and button arguments are
     * ignored.
     */
    private static void runFromDialog(Runnable action, DialogInterface dialogInterface, int which) {
        action.run();
    }

    private void showPathDialog(ConfirmDialogFragment dialog) {
        dialog.show(getFragmentManager(), TAG_DIALOG_STORAGE);
    }

    /**
     * Marks openedAppSettings before leaving so onResume's recheckPermissions evaluates the
     * permissions again, then opens this package's system settings page.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        openedAppSettings = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Writes today's date through each date formatter to the debug log; onCreate calls it only on
     * a fresh start, not when restoring saved state.
     */
    private void logDates() {
        Date today = new Date();
        Log.debug(TAG, "fiskalDate            =" + Format.fiskalDate(today));
        Log.debug(TAG, "fiskalDateTime        =" + Format.fiskalDateTime(today));
        Log.debug(TAG, "asFiskalDateTimeString=" + FiscalFormat.formatDateTime(today));
        Log.debug(TAG, "asFiskalDateString    =" + FiscalFormat.formatDate(today));
        Log.debug(TAG, "asFiskalMEDateString  =" + FiscalFormat.formatIsoDateTime(today));
        Log.debug(TAG, "configDate            =" + Format.configDate(today));
        Log.debug(TAG, "configDateTime        =" + Format.configDateTime(today));
        Log.debug(TAG, "localDate             =" + Format.localDate(today));
        Log.debug(TAG, "localDateTime         =" + Format.localDateTime(today));
        Log.debug(TAG, "sqlDate               =" + Format.sqlDate(today));
    }

    /**
     * Resetting isStartup makes the next successful login start a full sync again.
     */
    private void logout() {
        SessionManager.logout();
        isStartup = true;
        this.refreshLoginState();
    }

    private static boolean wizardPending = false;

    /**
     * Shows the setup notice at most once; the flag is cleared before the dialog is built.
     */
    private void showPendingNotice() {
        if (isFinishing() || isDestroyed()) return;
        if (showSetupNotice) {
            showSetupNotice = false;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.msg_notice)
                    .setMessage(R.string.msg_setup)
                    .show();
        }
    }

    /**
     * Dispatches a menu action; entries without a case here fall through to the default and do
     * nothing.
     */
    private void onMenuAction(final MenuAction menuAction) {
        switch (menuAction) {
            case SYNCHRONIZATION:
                this.syncData(TransferDirection.BOTH);
                break;
            case LOGOUT:
                this.logout();
                break;
            case DEBUG_COPY_DB_TO_SD:
                Toast.makeText(this, DbSession.exportDatabase(), Toast.LENGTH_LONG).show();
                break;
            case OPEN_BACKOFFICE: {
                String bofficeUrl = getWebsiteUrl();
                // Countries not listed in this switch keep the default address from getWebsiteUrl.
                switch (AppSettings.getCountry()) {
                    case CROATIA:
                        bofficeUrl = "http://hr.backoffice.example/Account/Login";
                        break;
                    case SLOVENIA:
                        bofficeUrl = getWebsiteUrl();
                        break;
                    case SERBIA:
                        bofficeUrl = "http://www.backoffice.example/";
                        break;
                    case KOSOVO:
                        bofficeUrl = "http://www.backoffice.example/";
                        break;
                    case MONTENEGRO:
                        bofficeUrl = "https://me.backoffice.example/";
                        break;
                }
                // Launches a browser only if some activity can handle the view intent; otherwise a
                // toast reports that the site cannot be opened.
                Intent launchWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(bofficeUrl));
                if (launchWeb.resolveActivity(getPackageManager()) != null) {
                    startActivity(launchWeb);
                } else {
                    Toast.makeText(this, R.string.cannot_start_website, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case DEBUG_TEST_PRINT:
                String testData = " \u0160\u0110\u010c\u0106\u017d \u0161\u0111\u010d\u0107\u017e Sed ut perspiciatis unde omnis  GOTOVO ";
                // Each pass sets text to text + " " + i + text: from length L, after i = 0 it is
                // 2L + 2 and after i = 1 it is 4L + 6, so the report holds about four copies of
                // the sample line.
                for (int i = 0; i < 2; i++) {
                    testData = testData + " " + i + testData;
                }

                final ReportBuilder report = new ReportBuilder("test print");
                report.addLine(testData);

                // Printing runs on a separate thread, off the main thread; a failure is only
                // written to the debug log.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new PrintController().printReport(report, DrawerOpenOption.OPEN);
                        } catch (Exception e) {
                            Log.debugWithThrowable(TAG, "test print failed", e);
                        }
                    }
                }).start();
                break;
            case DEBUG_TEST_WHATEWER:
                Log.debug(TAG, "has module AD: " + LicenseManager.isFeatureNameAllowed("AD"));
                Log.debug(TAG, "has module TM: " + LicenseManager.isFeatureNameAllowed("TM"));
                // Logs two module checks, stores 2016 as the business year and logs a round trip
                // of a year-one date through Format.sqlDate.
                AppSettings.setBusinessYear(2016, true);
                Date zeroYear = Format.sqlDate("0001-12-16 11:12:13");
                Log.debug(TAG, "DATE: " + zeroYear + " DATE PARSED: " + Format.sqlDate(zeroYear));
                break;
            case DEBUG_CLEAR_DATABASE:
                // Runs each statement from the clear_test.sql script in one session transaction.
                // On the first failing statement the transaction is finished without being marked
                // successful and the exception is rethrown; on success it is marked, finished and
                // the session cache is cleared.
                DbSession.getSession().startTransaction();
                SQLiteDatabase database = DbSession.getDatabase();
                // execute statements in clear
                List<String> statements = SqlScriptReader.readScript(this, "clear_test.sql");
                for (String sql : statements) {
                    try {
                        database.execSQL(sql);
                    } catch (RuntimeException e) {
                        Log.debugWithThrowable(TAG, "Error running: " + sql, e);
                        DbSession.getSession().finishTransaction();
                        throw e;
                    }
                }
                DbSession.getSession().markSuccessful();
                DbSession.getSession().finishTransaction();
                DbSession.getSession().clearCache();
                break;
            case DEBUG_SQL:
                SqlEditorActivity.start(this);
                break;
            case REMOTE_SUPPORT:
                SupportActivity.launch(this);
                break;
            case ABOUT:
                // The version label gets a fixed version string; for Serbia two more lines are
                // appended with a registration note and the license serial number.
                String versionNo = getString(R.string.label_version, "10.0.46.20 ");
                if (AppSettings.getCountry() == Country.SERBIA) {
                    versionNo = versionNo.concat(String.format("\n%s: %s", getString(R.string.text_registered_no), getString(R.string.msg_serbia_no_fiscal)));
                    versionNo = versionNo.concat(String.format("\n%s: %s", getString(R.string.label_serial_no), AppSettings.getLicenseSerialNumber()));
                }
                MessageDialogFragment.newInstance(getString(R.string.title_about), versionNo).show(getFragmentManager(), TAG_ABOUT);
                break;
            case ANNOUNCEMENT:
                AnnouncementActivity.launch(this);
                break;
            case WIZARD:
                // The wizard is not started for Kosovo or Serbia, where onCreateOptionsMenu also
                // leaves this entry out.
                if (AppSettings.getCountry() != Country.KOSOVO && AppSettings.getCountry() != Country.SERBIA) {
                    FiscalWizzActivity.start(this, 0);
                }
                break;
            case LINK_USERSITE:
                HelpFactory fiscalService = AppSettings.getFiscalService();
                String internalUrl = getString(R.string.msg_internal_url);
                // A user without a usersite username is sent to the support registration screen;
                // otherwise the country's fiscal service opens the internal help address.
                if (TextUtils.isEmpty(SessionManager.getCurrentUser().usersiteUsername)) {
                    SupportRegisterActivity.launch(this);
                } else {
                    fiscalService.startHelp(internalUrl, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Depending on the current state, open either journal open screen,
     * journal close, the table list or the cash register screen.
     */
    private void openJournal() {
        // Without an open cash register the journal-open screen starts. With one open and auto
        // close on, a register whose start time falls before today's midnight goes to the close
        // screen; otherwise the table list or cash register opens.
        if (CashRegister.findOpen() == null) {
            // no journal exist - open
            JournalOpenActivity.startJournalOpen(this);
        } else {
            // journal yesterday - close
            if (AppSettings.isAutoCashRegClose()) {
                CashRegister register = CashRegister.findOpen();
                // Despite the name, this is midnight at the start of today (milliseconds are left
                // unchanged), so a register started yesterday at 22:00 is older and gets closed,
                // while one started today at 08:00 is not.
                Calendar yesterday = Calendar.getInstance();
                yesterday.set(Calendar.SECOND, 0);
                yesterday.set(Calendar.MINUTE, 0);
                yesterday.set(Calendar.HOUR_OF_DAY, 0);
                if (yesterday.getTime().after(register.startTime)) {
                    Log.debug(TAG, "yesterday: " + yesterday.getTime().getDate());
                    Log.debug(TAG, "yesterday: " + yesterday.getTime());
                    Log.debug(TAG, "journal: " + register.startTime.getDate());
                    Log.debug(TAG, "journal: " + register.startTime);
                    JournalCloseActivity.openJournalClose(this, "", true);
                    return;
                }
            }
            // Table management takes precedence over a pending external request; without tables
            // the request, if any, goes to the cash register.
            if (isTableManagementEnabled()) {
                TableListActivity.launch(this);
            } else if (pendingRequest == null) {
                CashRegisterActivity.start(this);
            } else {
                CashRegisterActivity.startForRequest(this, pendingRequest);
            }
        }
    }

    /**
     * Check if a pending request received from the application Intent can be applied,
     * ie. any conditions met.
     *
     * @param requests the pending request received
     */
    private void handlePantheonRequest(PantheonRequests requests) {
        // Acts only with a valid license and an active session, otherwise returning silently. The
        // checks run in order: request id present, operator code present and equal to the
        // logged-in user's, a positive amount, a payment type and a known product code; only then
        // does fiscalization start.
        if (LicenseManager.getEffectiveLicenseStatus() != LICENSE_OK) {
            return;
        }
        if (SessionManager.isSessionActive()) {
            if (requests.getRequestId()==null) {
                ViewHelper.showShortMessageCopy(getString(R.string.unknown_identifier));
                return;
            }
            if (Format.isEmpty(requests.getOperatorCode())) {
                // invalid access - operatorCode not supplied (required)
                ViewHelper.showShortMessageCopy(getString(R.string.required_parameter));
                return;
            }
            // A request for a different operator logs the current user out, so the right operator
            // must log in before the request can be applied.
            if (!requests.getOperatorCode().equals(SessionManager.getCurrentUser().operatorCode)) {
                // currently logged-in user is different
                ViewHelper.showShortMessageCopy(getString(R.string.sign_operator_code));
                logout();
                return;
            }
            // A null, zero or negative amount gets the required-amount message; only a positive
            // amount continues to the payment type and product checks.
            if(requests.getAmount() != null && requests.getAmount().compareTo(BigDecimal.ZERO)>0){
                if (requests.getPaymentType() == null) {
                    ViewHelper.showShortMessageCopy(getString(R.string.required_payment_type));
                    return;
                }else if(Product.findByCode(requests.getIdentCode()) == null){
                    ViewHelper.showShortMessageCopy(getString(R.string.required_registered_product));
                    return;
                }else{
                    startFiscalization();
                }
            }else{
                ViewHelper.showShortMessageCopy(getString(R.string.required_ammount));
            }
        }
    }

    /**
     * Proceeds to the certificate and journal checks only when the fiscal manager reports that
     * fiscalization is possible.
     */
    private void startFiscalization(){
        if (fiscalManager.canFiscalize()) {
            checkCertificates();
        }
    }

    /**
     * Re-check if all permissions are correctly set and shows the required dialogs if not.
     *
     */
    private void recheckPermissions() {
        // Reports Bluetooth on Android 12 and later and storage on every version, but does nothing
        // until a request was made or the user went to settings. With everything granted it closes
        // the warning and clears openedAppSettings; otherwise it shows one warning, Bluetooth
        // first, unless one is already showing. Exceptions are logged.
        try{
            boolean needPopup = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+
                if (!(PermissionUtil.hasBluetoothConnectPermission() && PermissionUtil.hasBluetoothScanPermission())) {
                    needPopup = true;
                }
            }
            boolean isNoStoragePermissions = (!PermissionUtil.hasStoragePermission());

            if (!permissionRequested && !openedAppSettings) return;
            if (!needPopup && !isNoStoragePermissions) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                openedAppSettings = false;
                return;
            }

            // An open warning is left as it is, so repeated resumes do not stack dialogs.
            if (dialog != null && dialog.isShowing()) return;

            if (needPopup) {
                showPermissionDeniedDialog();
            } else if (isNoStoragePermissions) {
                showSettingsDialog();
            }
        }catch (Exception ex){
            Log.error(TAG, String.valueOf(ex));
        }
    }

    /**
     * Updates the screen for the current license and login state.
     */
    private void refreshLoginState() {
        // Chooses one of four screens from license status and session: logged in, login form,
        // registration, or the license check screen; after the switch, the periodic license check
        // is queued for OK, expired and missing states.
        int licenseState = LicenseManager.getEffectiveLicenseStatus();
        if (licenseState == LICENSE_OK && SessionManager.isSessionActive()) {
            requestRuntimePermissions();
        }

        // Stays -1 when no site is current, so such a state matches neither the userCount > 0
        // login branch nor the userCount == 0 registration branch.
        int userCount = -1;
        if (Site.getCurrent() != null) {
            userCount = UserEntity.countAll();
        }
        // Shows the last sync text for a registered site; onStatus also refreshes the
        // announcements when a session is active.
        if (Site.isRegistered()) {
            onStatus(AppSettings.getLastSyncText());
        }
        if (licenseState == LICENSE_OK && SessionManager.isSessionActive()) {
            Log.debug(TAG, "LOGGED IN...");
            ViewHelper.setVisibilityInActivity(this, R.id.login_logged, View.VISIBLE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_normal, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_pin, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_info, View.GONE);
            ViewHelper.setTextInActivity(this, R.id.logged_firm_name, AppSettings.getCompanyName());
            ViewHelper.setTextInActivity(this, R.id.logged_user_name, SessionManager.getCurrentUser().displayName);
            toggleActionBar(true);
            this.hideKeyboard();
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                syncFiscalDevice();
            }
            // Starts one full sync per startup; isStartup is shared and saved, so a recreated
            // activity does not sync again.
            if (isStartup) {
                syncData(TransferDirection.BOTH);
                isStartup = false;
            }
            // Printer path and permission checks run only while permissionCheckEnabled is set, so
            // a just-denied request is not asked again until the next resume.
            if(permissionCheckEnabled){
                checkPrinterPath2(); // naknadna provera putanje za print
                recheckPermissions();
            }
        } else if (licenseState == LICENSE_OK && !SessionManager.isSessionActive() && userCount > 0 && !registrationPending) {
            Log.debug(TAG, "NOT LOGGED IN");
            ViewHelper.setVisibilityInActivity(this, R.id.login_logged, View.GONE);
            // PIN login is offered only when some user has logged in before and PIN login is
            // enabled; onPinEntered turns the setting off after three failures, which brings back
            // the normal form.
            if (SessionManager.anyUserLoggedIn() && AppSettings.isPinLogin()) {
                ViewHelper.setVisibilityInActivity(this, R.id.login_normal, View.GONE);
                ViewHelper.setVisibilityInActivity(this, R.id.login_pin, View.VISIBLE);
            } else {
                ViewHelper.setVisibilityInActivity(this, R.id.login_normal, View.VISIBLE);
                ViewHelper.setVisibilityInActivity(this, R.id.login_pin, View.GONE);
            }
            ViewHelper.setVisibilityInActivity(this, R.id.login_info, View.GONE);
            this.setupSiteSpinner();
            this.showPendingNotice();
            toggleActionBar(false);
            if (isStartup) {
                syncData(TransferDirection.BOTH);
                isStartup = false;
            }
        } else if (licenseState == LICENSE_INACTIVE || registrationPending || userCount == 0) {
            Log.debug(TAG, "NEEDS REGISTRATION...");
            ViewHelper.setVisibilityInActivity(this, R.id.login_logged, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_normal, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_pin, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.login_info, View.VISIBLE);
            this.showRegistrationControls();
            wizardPending = true;
        } else {
            // Any status not handled above ends on the license check screen; expired gets its own
            // message and every other value the missing-license message, and this activity
            // finishes.
            if (licenseState == LICENSE_EXPIRED) {
                Log.debug(TAG, "REGISTRATION EXPIRED...");
                LicenseCheckActivity.start(this, getString(R.string.msg_license_expired));
                finish();
            } else if (licenseState == LICENSE_MISSING){
                LicenseCheckActivity.start(this, getString(R.string.msg_license_missing));
                finish();
            } else{
                LicenseCheckActivity.start(this, getString(R.string.msg_license_missing));
                finish();
            }
        }

        // The inactive state is left out, so a device awaiting registration queues no periodic
        // license check from here.
        if (licenseState == LICENSE_OK || licenseState == LICENSE_EXPIRED || licenseState == LICENSE_MISSING) {
            LicenseService.enqueuePeriodicCheck(this);
        }
    }

    /**
     * Update the enabled modules for registration when the take-over check-box changes.
     */
    private void showRegistrationControls() {
        // With the takeover switch checked, only the serial container is shown. Otherwise the
        // plain serial field is shown, plus the ASM number field except for Serbia and Kosovo,
        // matching the activation call used in submitRegistration.
        Switch isTakeover = (Switch) findViewById(R.id.lead_option_two);
        if (isTakeover != null && isTakeover.isChecked()) {
            ViewHelper.setVisibilityInActivity(this, R.id.register_serial_container, View.VISIBLE);
            ViewHelper.setVisibilityInActivity(this, R.id.register_serial, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.register_asm_no, View.GONE);
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.register_serial_container, View.GONE);
            ViewHelper.setVisibilityInActivity(this, R.id.register_serial, View.VISIBLE);
            if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
                ViewHelper.setVisibilityInActivity(this, R.id.register_asm_no, View.GONE);
            } else {
                ViewHelper.setVisibilityInActivity(this, R.id.register_asm_no, View.VISIBLE);
            }
        }
    }

    @Override
    public void onPinEntered(String pin) {
        // A successful PIN login refreshes the screen, clears the password field and opens the
        // wizard or, failing that, announcements. A failure increments the stored retry count and
        // clears the PIN pad, so a stored count of 2 becomes 3 and turns PIN login off.
        if (isFinishing() || isDestroyed()) return;
        // retry only 3 times before turning pin login off
        if (SessionManager.loginWithPin(pin)) {
            this.refreshLoginState();
            ViewHelper.setTextInActivity(this, R.id.password, "");
            boolean showWizard = showFiscalWizardIfNeeded();
            if (!showWizard) {
                showAnnouncementsIfAny();
            }
        } else {
            AppSettings.setPinLoginRetries(AppSettings.getPinLoginRetries() + 1, true);
            PinFragment pinFragment = (PinFragment) getSupportFragmentManager().findFragmentById(R.id.pinFragment);
            if (pinFragment != null) {
                pinFragment.resetPin();
            }
            // After turning PIN login off, refreshLoginState switches the logged-out view to the
            // normal username and password form.
            if (AppSettings.getPinLoginRetries() >= 3) {
                AppSettings.setPinLogin(false, true);
                this.refreshLoginState();
                ViewHelper.showLongMessageCopy("Maximum number of pin retries exceeded. Please continue with standard login");
            }
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /**
     * Only the fiscalization dialog reacts to its other choice, by opening the journal close
     * screen.
     */
    @Override
    public void onOtherChosen(DialogFragment dialog) {
        if (isFinishing() || isDestroyed()) return;
        if (TAG_DIALOG_FISCALIZATION.equals(dialog.getTag())) {
            JournalCloseActivity.startClose(this, "");
        }
    }

    /**
     * Collects every reason the cash deposit cannot complete: print and validation errors, the
     * first server error, or no server response at all. Any reason shows a list dialog whose OK
     * finishes with RESULT_OK; no reasons save the deposit as registered with the returned code; a
     * failed task shows its message and finishes.
     */
    @Override
    public void onTaskResult(DepositTaskResult result) {
        if (isFinishing() || isDestroyed()) return;
        final FiskalME.Response partner = result.partner;
        Throwable lastError = result.taskException;
        if (lastError == null) {
            // collect the reasons why the deposit can't be completed
            final ArrayList<CharSequence> reasons = new ArrayList<>();
            if (result.printException != null || result.validationError != null) {
                if (result.printException != null) {
                    result.printException.printStackTrace();
                    reasons.add(result.printException.getMessage());
                }
                if (result.validationError != null) {
                    result.validationError.printStackTrace();
                    reasons.add(result.validationError.getMessage());
                }
            }
            // A null response counts as the network being unavailable; with a response, only the
            // first error is taken, and only when the error list is present.
            if (partner != null) {
                if (partner.greske != null) {
                    reasons.add(partner.getGreska().porukaGreske);
                }
            } else {
                reasons.add(getString(R.string.msg_network_unavailable));
            }
            if (!reasons.isEmpty()) {
                CharSequence[] reasonsArray = reasons.toArray(new CharSequence[reasons.size()]);
                // reasons exist - show to the user
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_cannot_continue);
                builder.setItems(reasonsArray, null);
                builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeActivity.this.setResult(RESULT_OK);
                        HomeActivity.this.finish();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                // Only a positive button is set, so the negative one may be null; both are checked
                // before recolouring.
                TextView positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (positive != null) {
                    positive.setTextColor(Color.BLACK);
                }
                if (negative != null) {
                    negative.setTextColor(Color.BLACK);
                }
            } else {
                // Stores the fiscal code returned by the server and marks the deposit registered,
                // then finishes and broadcasts to the fiscalization receiver.
                CashDeposit deposit = result.invoice.cashDeposit;
                deposit.fiscalDocCode = result.partner.FCDCcode;
                deposit.registered = true;
                deposit.saveInTransaction();
                ViewHelper.showShortToast(R.string.msg_cash_deposited);
                finish();
                sendBroadcast(new Intent(this, FiscalizationBroadcastReceiver.class));
            }
        } else {
            // the task itself failed
            ViewHelper.showShortMessageCopy(lastError.getMessage());
            finish();
        }
    }

    @Override
    public void onConfirmed(androidx.fragment.app.DialogFragment fragment) {
    }

    @Override
    public void onCancelled(androidx.fragment.app.DialogFragment fragment) {
    }

    /**
     * Drives the UI from the registration fragment's states; onResume replays the current state
     * here so the progress dialog and pending steps match after returning to the screen.
     */
    @Override
    public void onStateChanged(int state) {
        Button register = (Button) findViewById(R.id.button_register);

        switch (state) {
            case 0: // idle
                setProgressVisible(false);
                break;
            case 1: // started
                setProgressVisible(true);
                break;
            case 2: // activated
                ActivationInfo info = registrationFragment.getActivationInfo();
                // For Serbia and Kosovo the activation returns a device list: none means all are
                // already active, one is registered at once with its own password, and several
                // open a single-choice dialog whose choice arrives in onConfirm.
                if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
                    // select device from the list
                    if (info.devices.size() == 0) {
                        // all devices are active - exit
                        setProgressVisible(false);
                        registrationFragment.reset();
                        MessageDialogFragment.newInstance(getString(R.string.appl_devices_activated), getString(R.string.msg_all_devices_activated)).show(getFragmentManager(), TAG_ALL_DEVICES_ACTIVE);
                    } else if (info.devices.size() == 1) {
                        // one device is used by default
                        setProgressVisible(true);

                        DeviceInfo device = info.devices.get(0);
                        registrationFragment.registerDevice(device.identifier, device.password, info.serialNo, false);
                    } else {
                        // let user select a device
                        setProgressVisible(false);
                        registrationFragment.reset();
                        SingleChoiceDialogFragment.newInstance(getString(R.string.appl_devices_activated), info.devices, info.devices.get(0)).show(getFragmentManager(), TAG_SELECT_DEVICE_DIALOG);
                    }
                } else {
                    // Elsewhere a password from the server is used directly; without one the user
                    // is asked for it, and the tax id and serial are kept for onConfirm.
                    if (!TextUtils.isEmpty(info.password)) {
                        setProgressVisible(true);
                        registrationFragment.registerDevice(info.taxId, info.password, info.serialNo, false);
                    } else {
                        setProgressVisible(false);
                        registrationFragment.reset();
                        NoteDialogFragment.getInstance(getString(R.string.entry_password), "", false).show(getFragmentManager(), TAG_INPUT_PASSWORD);
                        pendingTaxId = info.taxId;
                        pendingSerialNo = info.serialNo;
                    }
                }
                break;
            // Registration finished: the register button is enabled again, the pending flag is
            // cleared, a lead registration queues the setup notice, and the screen is refreshed
            // before the fragment is reset.
            case 3: // registered
                setProgressVisible(false);
                if (register != null) {
                    register.setEnabled(true);
                }
                registrationPending = false;
                if (leadOptionOne || leadOptionTwo) {
                    showSetupNotice = true; // will be shown on next returns to the same screen
                }
                this.refreshLoginState();
                registrationFragment.reset();
                break;
            // Unregistration deletes the current site's settings files and database, using the
            // site prefix for the file names.
            case 4: // unregistered
                setProgressVisible(false);
                if (Site.getCurrent() != null) {
                    FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.json");
                    FileUtil.deleteFileFromPrivateDir(Site.getPrefix() + "settings.sig");
                    PantheonRAApplication.getContext().deleteDatabase(Site.getDatabaseFilename());
                }
                registrationFragment.reset();
                if (register != null) {
                    register.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Shows the progress text in the label and makes it visible.
     */
    @Override
    public void onProgress(String message) {
        if (isFinishing() || isDestroyed()) return;
        ViewHelper.setTextInActivity(this, R.id.label_progress, message);
        ViewHelper.setVisibilityInActivity(this, R.id.label_progress, View.VISIBLE);
    }

    /**
     * Each confirmed dialog is recognised by its tag. The password dialog supplies the password
     * for the pending tax id, the fiscalization dialog sends unsent invoices to the fiscalize
     * screen, the device list registers the chosen device, the all-active notice shows a toast,
     * and the path dialog opens the printer settings.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if (isFinishing() || isDestroyed()) return;
        if (TAG_INPUT_PASSWORD.equals(dialog.getTag())) {
            NoteDialogFragment factoryTagNoteDialog = (NoteDialogFragment) dialog;
            registrationFragment.registerDevice(pendingTaxId, factoryTagNoteDialog.getNote(), pendingSerialNo, false);
        } else if (TAG_DIALOG_FISCALIZATION.equals(dialog.getTag())) {
            ArrayList<Invoice2> result = Invoice2.findUnsentToTaxAuthority();
            BillFiscalizeActivity.startForInvoices(this, result);
        } else if (TAG_SELECT_DEVICE_DIALOG.equals(dialog.getTag())) {
            // device selected
            int selectedIndex = ((SingleChoiceDialogFragment) dialog).getSelectedIndex();
            // The selected index refers to the same devices list the dialog was built from, taken
            // again from the fragment's activation info.
            ActivationInfo info = registrationFragment.getActivationInfo();
            // device selected - use the password from the server
            registrationFragment.registerDevice(info.devices.get(selectedIndex).identifier, info.devices.get(selectedIndex).password, info.serialNo, false);
        } else if (TAG_ALL_DEVICES_ACTIVE.equals(dialog.getTag())) {
            ViewHelper.showShortToast(R.string.msg_contact_administrator);
        } else {
            if ("path_dialog".equals(dialog.getTag())) {
                Intent intent = new Intent(this, ConfigActivity.class);
                intent.putExtra("fragmentName", "ConfigPrinterFragment");
                startActivity(intent);
            }
        }
    }

    /**
     * Only the time-check dialog continues to the journal when dismissed.
     */
    @Override
    public void onDismissed(androidx.fragment.app.DialogFragment dialog) {
        if (isFinishing() || isDestroyed()) return;
        if ("tag_time_check".equals(dialog.getTag())) {
            this.openJournal();
        }
    }

    /**
     * Certificate task callback: a null error means success, and only then is the journal checked;
     * an error leaves the screen as it is.
     */
    @Override
    public void onResult(String errorMessage) {
        if (errorMessage == null) {
            openJournalIfNeeded();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the forgotten-password screen: RESULT_OK shows a toast with the
        // returned email and -2 shows a generic error toast.
        if (requestCode == 1) {  //ForgottenPassword result
            if (resultCode == RESULT_OK) {
                ViewHelper.showFormattedLongToast(R.string.login_forgot_toast_message, data.getStringExtra("resultEmail"));
            } else if (resultCode == -2) {
                ViewHelper.showLongToastById(R.string.error_occurred_see_the_log);
            }
        } else if (requestCode == 2) {  //startActivityForResult() execution sent by Pantheon
            if (resultCode == RESULT_OK) {

                // Starts from a default OK response and replaces it with the one in the
                // "externalResult" extra when present, returns it under PANTHEON_RESPONSE, clears
                // the pending request and finishes; result codes other than RESULT_OK are ignored.
                PantheonResponse pantheonResponse = new PantheonResponse("OK", 0, "", "");
                if (data != null && data.hasExtra("externalResult"))
                    pantheonResponse = (PantheonResponse) data.getSerializableExtra("externalResult");

                Intent intent = new Intent();
                intent.putExtra(PANTHEON_RESPONSE, pantheonResponse);
                setResult(RESULT_OK, intent);
                pendingRequest = null;
                finish();
            }
        }
    }

    /**
     * Startup order matters: exit requests finish at once, an external request is stored and
     * checked, saved state is restored, an outdated version or unset country leaves for another
     * screen, and only then is the layout built, listeners wired, Montenegro tax data created and
     * the fiscal manager started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A launch carrying the "exit" extra only finishes this activity.
        if (extras != null && getIntent().getExtras().containsKey("exit")) {
            finish();
            return;
        }

        // The request is checked here before the layout exists; if it passes, fiscalization and
        // the journal check may start other screens straight away.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(PANTHEON_REQUEST)) {
            final PantheonRequests request = (PantheonRequests) getIntent().getExtras().getSerializable(PANTHEON_REQUEST);
            pendingRequest = request;

            if(pendingRequest!=null){
                handlePantheonRequest(pendingRequest);
            }
        }

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar ab = this.getSupportActionBar();

        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(R.layout.home_action_bar);
            ab.setTitle(R.string.title_home);
        }

        // restore the startup flag
        if (savedInstanceState != null) {
            // Restores the startup flag and the pending tax id and serial from the saved state.
            isStartup = savedInstanceState.getBoolean(IS_STARTUP);
            pendingTaxId = savedInstanceState.getString(PENDING_TAX_ID);
            pendingSerialNo = savedInstanceState.getString(PENDING_SERIAL_NO);
        } else {
            logDates();
        }
        // this version (code 18) is below the minimum required - redirect application to update
        if (isStartup && 18 < getMinimumVersion()) {
            // The upgrade screen replaces this one, and nothing below, including service setup,
            // runs.
            startActivity(new Intent(this, AppUpgradeActivity.class));
            finish();
            return;
        }

        // init services depending on the current site
        initFiscalServices();

        // user should always register with a country
        if (AppSettings.getCountry() == null) {
            // Without a country the chooser screen opens and this activity finishes before any
            // registration or layout setup.
            startActivity(new Intent(this, CountryChooserActivity.class));
            finish();
            return;
        }
        // The fragment is created or found before the layout so onResume can attach to it.
        registrationFragment = getRegistrationFragment(true);

        setContentView(R.layout.home_screen);

        // The action bar stays hidden until refreshLoginState shows it for a logged-in user.
        getSupportActionBar().hide();

        // With a pending external request the button re-runs its checks; otherwise it starts the
        // normal fiscalization path.
        setClickListener(R.id.button_display_devices, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pendingRequest != null){
                    handlePantheonRequest(pendingRequest);
                }else{
                    startFiscalization();
                }
            }
        });
        setClickListener(R.id.button_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
            }
        });

        setClickListener(R.id.button_firms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked here only above API 30; without it the settings
                // dialog opens instead of the master data screen.
                if (!PermissionUtil.hasStoragePermission() && Build.VERSION.SDK_INT > 30) {
                    showSettingsDialog();
                } else {
                    startActivity(new Intent(getApplicationContext(), MasterDataActivity.class));
                }
            }
        });
        setClickListener(R.id.button_tables, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ProcessesActivity.class));
            }
        });
        // Toggling the takeover switch immediately switches which serial and ASM fields are shown.
        CompoundButton switchTakeover = (Switch) this.findViewById(R.id.lead_option_two);
        if (switchTakeover != null) {
            switchTakeover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showRegistrationControls();
                }
            });
        }
        setClickListener(R.id.button_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String taxId = ViewHelper.readTextInActivity(HomeActivity.this, R.id.register_tax_id);
                VatNumberValidator validator = new VatNumberValidator(AppSettings.getCountry());
                // The tax id is validated with the country's VAT rules before anything is sent; an
                // invalid one only shows a toast.
                if (validator.isValidVatNumber(taxId)) {
                    submitRegistration();
                } else {
                    ViewHelper.showShortToastById(R.string.msg_required_tax_id);
                }
            }
        });
        setClickListener(R.id.refresh_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trigger full sync
                syncData(TransferDirection.BOTH);
            }
        });
        // The refresh button is visible only in cloud mode; onStatus applies the same rule on
        // every status update.
        ViewHelper.setVisibilityInActivity(this, R.id.refresh_button, eu.ralsaren.pantheonra.Settings.isInCloud() ? View.VISIBLE : View.GONE);
        setClickListener(R.id.button_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ids[] = new int[]{R.id.username, R.id.password};
                // A null result from the form reader falls through to the generic bad-credentials
                // message; otherwise a failed login shows one of two messages chosen by
                // SessionManager.lastLoginWasAdmin.
                HashMap<Integer, Object> input = FormReader.readFields(v.getRootView(), ids);
                if (input != null && SessionManager.loginWithPassword(
                        (String) input.get(R.id.username), (String) input.get(R.id.password))) {
                    // After a successful login the screen is refreshed, the password field
                    // cleared, and the wizard or announcements are shown.
                    HomeActivity.this.hideKeyboard();
                    HomeActivity.this.refreshLoginState();
                    ViewHelper.setTextInActivity(HomeActivity.this, R.id.password, "");
                    boolean showWizard = showFiscalWizardIfNeeded();
                    if (!showWizard) {
                        showAnnouncementsIfAny();
                    }
                } else if (input != null && SessionManager.lastLoginWasAdmin) {
                    ViewHelper.showShortToast(R.string.login_message_failed_24h);
                } else if (input != null && !SessionManager.lastLoginWasAdmin) {
                    ViewHelper.showShortToast(R.string.login_message_failed_restricted);
                } else {
                    ViewHelper.showShortToast(R.string.message_failed_credentials);
                }
            }
        });

        setClickListener(R.id.register_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The license info message is formatted with the company name, its OIB and the
                // license serial number.
                Object[] args = {AppSettings.getCompanyName(), AppSettings.getCompanyOib(), AppSettings.getLicenseSerialNumber()};
                MessageDialogFragment.newInstance(getString(R.string.label_register), getString(R.string.msg_license_info, args)).show(getFragmentManager(), TAG_LICENSE_INFO);
            }
        });
        TextView forgetPassword = (TextView) this.findViewById(R.id.login_forgot_pass);
        // Underlines the forgot-password link by adding the underline paint flag to the existing
        // flags.
        forgetPassword.setPaintFlags(forgetPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setClickListener(R.id.login_forgot_pass, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgotPasswordIntent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                String unameString = ((TextView) findViewById(R.id.username)).getText().toString();
                forgotPasswordIntent.putExtra("userName", unameString);
                // Request code 1 matches the forgotten-password branch of onActivityResult.
                startActivityForResult(forgotPasswordIntent, 1);
            }
        });

        // The standard tax is created before the reduced group because the group is built around
        // that tax's row id.
        if (this.needsStandardTaxRate()) {
            this.createStandardTaxRate();
        }
        if (this.needsReducedTaxRate()) {
            this.createReducedTaxRate();
        }
        // The fiscal manager is started only after the layout and listeners exist.
        fiscalManager.start();
    }

    /**
     * Adds every visible action, skips demo-hidden ones under a DEMO license or a takeover lead,
     * and for Serbia and Kosovo also skips remote support and the wizard; each item is placed in
     * the overflow and recorded in menuActions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        for (MenuAction menuAction : MenuAction.values()) {
            if (isMenuActionVisible(menuAction)) {

                if (!leadOptionTwo || !menuAction.demoHidden) {
                    if (LicenseManager.getLicenseType() != LicenseType.DEMO || !menuAction.demoHidden) {

                        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {

                            if (!menuAction.equals(MenuAction.REMOTE_SUPPORT) && !menuAction.equals(MenuAction.WIZARD)) {
                                MenuItem item = menu.add(menuAction.toString());
                                item.setIcon(menuAction.iconRes);
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                menuActions.put(item, menuAction);
                            }
                        } else {
                            MenuItem item = menu.add(menuAction.toString());
                            item.setIcon(menuAction.iconRes);
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            menuActions.put(item, menuAction);
                        }
                    }
                }
            }
        }
        // Always returns true so the menu is displayed.
        return true;


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static request so a later launch without the extra does not reuse it.
        pendingRequest = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuAction action = menuActions.get(item);
        // Always reports the item as handled.
        onMenuAction(action);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity stops the app services, resets the startup flag and
        // disconnects the printer; a plain pause keeps them.
        if (isFinishing()) {
            PantheonRAApplication.stopServices();
            isStartup = true;
            PrintController printController = new PrintController();
            printController.disconnect();
        }

        // Detaches callbacks while paused so registration and sync updates do not reach a
        // background screen; onResume attaches them again.
        registrationFragment.setListener(null);
        cloudSync.unregister();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case STORE_PRINTPATH:
                // Granted storage creates the print folder under the app's external files and the
                // configured save path, and stores the latter; a denial turns off the permission
                // checks until the next resume.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    File storage = new File(PantheonRAApplication.getContext().getExternalFilesDir(null), "MobilnaBlagajna/Print");

                    if (!storage.exists()) {
                        storage.mkdirs();
                    }
                    File f = new File(AppSettings.getPrinterSavePath());
                    if(!f.exists()) f.mkdirs();
                    AppSettings.setPrinterSavePath(f.getAbsolutePath(), true);
                } else {
                    permissionCheckEnabled = false;
                }
                break;
            case APP_PERMISSIONS_REQUEST:
                // An empty result array, as after an interrupted request, counts as not granted;
                // any denied entry clears the flag and records whether Bluetooth or the camera was
                // refused.
                boolean permissionsEnabled = grantResults.length > 0;

                boolean BTaccDenied = false;
                boolean CamAccDenied = false;

                // check if all granted
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsEnabled = false;
                        if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])
                                || Manifest.permission.BLUETOOTH_SCAN.equals(permissions[i])) {
                            BTaccDenied = true;
                        }
                        if(Manifest.permission.CAMERA.equals(permissions[i])){
                            CamAccDenied = true;
                        }

                    }
                }
                // Bluetooth denial takes precedence over camera denial for the dialog shown; a
                // storage denial alone shows nothing here and is left to recheckPermissions.
                if(permissionsEnabled){
                    permissionCheckEnabled = true;
                }else{
                    permissionCheckEnabled = false;
                    if(BTaccDenied){ showPermissionDeniedDialog(); }
                    else if(CamAccDenied){ showSettingsDialog(); }
                }
                recheckPermissions();
                break;
            // Granted storage opens the master data screen; a denial shows the settings dialog.
            // Either way permissionRequested is set so the recheck runs.
            case STORE_SAVEPATH:
                permissionRequested = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCheckEnabled = true;
                    startActivity(new Intent(this, MasterDataActivity.class));
                } else {
                    permissionCheckEnabled = false;
                    showSettingsDialog();
                }
                recheckPermissions();
                break;
            default:
                // Nothing
                break;
        }
    }


    @Override
    protected void onResume() {
        // The screen state is refreshed before the fragment listener is attached, and the
        // fragment's current state is then replayed through onStateChanged.
        refreshLoginState();
        super.onResume();
        registrationFragment.setListener(this);
        this.onStateChanged(registrationFragment.getState());
        cloudSync.register();
        // For Montenegro, once CloudService reports everything sent, a full sync runs and the
        // cache is cleared, limited by maxAutoUpdateAttempts per activity instance.
        if(AppSettings.getCountry() == Country.MONTENEGRO && CloudService.allSent && autoUpdateAttempts < maxAutoUpdateAttempts){
            cloudSync.startSync(TransferDirection.BOTH, false);
            clearCache();
            autoUpdateAttempts++;
        }

        // Permission checks are re-enabled on each resume so refused permissions are evaluated
        // again after returning, for example from settings.
        permissionCheckEnabled = true;
        recheckPermissions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // remember the state of the application
        outState.putBoolean(IS_STARTUP, isStartup);
        // The pending tax id and serial are saved so a password dialog still in progress can
        // complete after recreation.
        outState.putString(PENDING_TAX_ID, pendingTaxId);
        outState.putString(PENDING_SERIAL_NO, pendingSerialNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStatus(String status) {
        // Updates the refresh button on every status; a null status leaves the last update text
        // and announcements untouched.
        ViewHelper.setVisibilityInActivity(this, R.id.refresh_button, eu.ralsaren.pantheonra.Settings.isInCloud() ? View.VISIBLE : View.GONE);
        if (status != null) {
            ViewHelper.setTextInActivity(this, R.id.lastupdate, status);
            if (SessionManager.isSessionActive()) {
                showAnnouncementsIfAny();
            }
        }
    }

}
