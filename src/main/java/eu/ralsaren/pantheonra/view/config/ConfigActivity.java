/*
 * Hosts the settings screen: a list of configuration sections next to a container that shows the
 * chosen section's fragment. onCreate runs every ConfigSection through isSectionAvailable, which
 * filters by country, operator and session permission, and hands the remaining sections to
 * SectionAdapter. List clicks go through showSection, which reuses or creates the matching
 * fragment under the section title as its tag and records the selection through
 * setActivatedPosition. That activated position is the shared state read by instance saving and by
 * back handling. A separate path starts in dismiss: CertificateInstallTask downloads a
 * certificate, and on failure the file picker's result flows through onActivityResult into
 * importCertificate.
 */
package eu.ralsaren.pantheonra.view.config;

import app.enums.OperatorSettings;
import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.ui2.BaseActivity;
import app.ui2.Dismissable;
import app.ui2.HelpUrlTarget;
import app.dialog.ProgressSupportDialogFragment;
import app.enums.Country;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.mode.Permission;
import app.mode.SessionManager;
import app.settings.BackupFragment;
import app.settings.DeviceLicenseFragment;
import app.settings.MonetaConfigFragment;
import app.settings.NetworkConfigFragment;
import app.settings.OtherConfigFragment;
import app.settings.PayWiserConfigFragment;
import app.settings.ResetFragment;
import app.settings.SyncInvoicesFragment;
import app.fiscal.ui.CertificateSettingsFragment;
import app.fiscal.ui.CounterSettingsFragment;
import app.fiscal.ui.FiscalCounterFragment;
import fiscal.CertificateCallback;
import fiscal2.LoadingOverlay;
import ui.companyunit.CompanyUnitFragment;
import app.config.ConfigScaleFragment;
import app.config.ConfigValuFragment;
import app.config.RegistrationFragment;
import eu.ralsaren.pantheonra.view.config.printer.ConfigPrinterFragment;
import app.printer3.PrinterConfigFragment;
import app.ui.cashregister.CashRegisterConfigFragment;
import app.paymenttypes.PaymentTypesFragment;
import settings.pin.PinLoginDetailFragment;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import task.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementing Dismissable means a call to dismiss() starts the cloud certificate download below.
 */
public class ConfigActivity extends BaseActivity implements Dismissable, CertificateCallback {

    private static final String LOG_TAG = "ConfigActivity";

    private ListView listView;
    /**
     * Index into the filtered adapter list, not an enum ordinal; INVALID_POSITION means no section
     * is selected, and only a valid value is written to the saved state.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    private SectionAdapter sectionAdapter;
    private View fragmentContainer;
    /**
     * Resolved once, when the activity instance is constructed, and used only to turn a section's
     * help string id into a URL.
     */
    private HelpFactory helpProvider = AppSettings.getFiscalService();

    /**
     * Constants are listed in declaration order because onCreate iterates values(). The
     * untranslated title is also the fragment tag, so renaming a title changes which existing
     * fragment findOrCreateFragment will find.
     */
    private enum ConfigSection {
        REGISTRATION("Registracija", false, R.drawable.ic_user , R.string.configUserHelp),
        FISKAL("Fiskalizacija", true, R.drawable.ic_settings , R.string.configFiscalizationHelp),
        HR_FISKAL_COUNTER("Fiskalni broja\u010d Hrvatska", true, R.drawable.ic_settings , R.string.configFiscalizationHelp),
        ME_FISKAL("Fiskalizacija Crna Gora", true, R.drawable.ic_settings , R.string.configFiscalizationHelp),
        RS_FISKAL("Fiskalizacija Srbija", true, R.drawable.ic_settings , R.string.configFiscalizationHelp),
        COMPANY("Poslovni subjekt", true, R.drawable.ic_company_audit, R.string.configCompanyHelp),
        COMPANY_UNIT("Prodajno mjesto", true, R.drawable.ic_company_unit, R.string.configCompanyUnitHelp),
        BILLING("Postavke ra\u010duna", true, R.drawable.ic_invoice , R.string.configBillingHelp),
        PAYMENT_TYPES("Pla\u010dilne metode", true, R.drawable.ic_money, R.string.configPaymentHelp),
        PRINTER("Pisa\u010d", false, R.drawable.ic_printer, R.string.configPrinterHelp),
        RS_PRINTER("Fiskalni pisa\u010d", false, R.drawable.ic_printer, R.string.configPrinterHelp),
        BACKUP("Backup", false, R.drawable.ic_import_export, R.string.configBackupHelp),
        SCALE("Scale", false, R.drawable.ic_scales, R.string.configScaleHelp),
        REGISTER("Register", false, R.drawable.ic_ag_register, R.string.configRegisterHelp),
        OTHER("Ostalo", false, R.drawable.ic_settings_applications_black_24dp, R.string.configOtherHelp),
        LICENSES("Licence", true, R.drawable.ic_device, R.string.configDeviceHelp),
        VALU_MONETA("Valu Moneta", true, R.drawable.ic_credit_card, R.string.configCardPaymentHelp),
        PAY_WISER("Pay Wiser", true, R.drawable.ic_credit_card, R.string.configCardPaymentHelp),
        VALU("Valu", true, R.drawable.ic_credit_card, R.string.configValuSettingsHelp),
        POS_TERMINAL("Pos", true, R.drawable.ic_device_hub, R.string.configPosTerminalHelp),
        LOGIN("Login", true, R.drawable.ic_id , R.string.configLoginHelp);
        String title;
        boolean requiresConfigPermission;
        int iconResId;
        int helpResId;

        ConfigSection(String title, boolean requiresConfigPermission, int iconResId, int helpResId) {
            this.title = title;
            this.requiresConfigPermission = requiresConfigPermission;
            this.iconResId = iconResId;
            this.helpResId = helpResId;
        }

        @NonNull
        @Override
        public String toString() {
            // The resource key comes from the constant name, e.g. BILLING becomes "enum_billing";
            // Locale.US keeps lowercasing independent of the device locale.
            String keyName = "enum_" + super.toString().toLowerCase(Locale.US);
            Resources res = PantheonRAApplication.getContext().getResources();
            int id = res.getIdentifier(keyName, "string",
                    PantheonRAApplication.getContext().getPackageName());
            // getIdentifier returns 0 when no string with that name exists in the app package.
            if (id != 0) {
                return res.getString(id);
            } else {
                //if not translated to other languages use user friendly name from code
                return title;
            }
        }
    }

    /**
     * Helper method to check whether we need to show
     * chosen settings screen depending on country.
     *
     * @param selectedSection
     * @return whether to show given section
     */
    private boolean isSectionAvailable(ConfigSection selectedSection) {
        // Each rule below can only exclude a section, and the first matching rule returns false.
        // For Croatia with the configuration permission, FISKAL and HR_FISKAL_COUNTER pass while
        // ME_FISKAL and RS_FISKAL are dropped.
        if (selectedSection == ConfigSection.FISKAL && !isFiscalCountry()) {
            return false;
        }
        if (selectedSection == ConfigSection.HR_FISKAL_COUNTER && AppSettings.getCountry() != Country.CROATIA) {
            return false;
        }
        if (selectedSection == ConfigSection.ME_FISKAL && AppSettings.getCountry() != Country.MONTENEGRO) {
            return false;
        }
        if (selectedSection == ConfigSection.RS_FISKAL && AppSettings.getCountry() != Country.SERBIA) {
            return false;
        }
        // This check ignores country: without the configuration permission, every section flagged
        // true in the enum is hidden, including the fiscal ones that passed the checks above.
        if(selectedSection.requiresConfigPermission && !SessionManager.hasPermission(Permission.CONFIGURATION)){
            return false;
        }
        if (selectedSection == ConfigSection.VALU_MONETA && AppSettings.getCountry() != Country.SLOVENIA) {
            return false;
        }
        // VALU needs Slovenia and also a default operator other than the one tested here.
        if (selectedSection == ConfigSection.VALU && (AppSettings.getCountry() != Country.SLOVENIA || OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1)) {
            return false;
        }
        if (selectedSection == ConfigSection.PAY_WISER){
            return false;
        }
        // POS_TERMINAL is kept only in Slovenia or Montenegro, and only when the default operator
        // is not the tested one.
        if (selectedSection == ConfigSection.POS_TERMINAL && (!(AppSettings.getCountry() == Country.SLOVENIA || AppSettings.getCountry() == Country.MONTENEGRO) || OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1)) {
            return false;
        }
        // RS_PRINTER is shown only for Kosovo, and only while the B2B fiscal override is off.
        if (selectedSection == ConfigSection.RS_PRINTER && (!AppSettings.isKosovo() || AppSettings.isFiskalB2bOverride())) {
            return false;
        }
        // COMPANY_UNIT is hidden for Serbia and Kosovo and kept everywhere else.
        if (selectedSection == ConfigSection.COMPANY_UNIT && (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO)) {
            return false;
        }
        return true;
    }

    /**
     * Helper method to create adapter for list view.
     */
    class SectionAdapter extends ArrayAdapter<ConfigSection> {

        private LayoutInflater inflater;

        public SectionAdapter(@NonNull Context context, @LayoutRes int resource, List<ConfigSection> menuItems) {
            super(context, resource, menuItems);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView menuItem;
            View view = convertView;
            // A fresh row stores its title TextView as the view tag, so recycled rows skip
            // findViewById and read the tag instead.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_menuitem, parent, false);
                menuItem = (TextView)view.findViewById(R.id.config_menu_item_title);
                view.setTag(menuItem);
            } else {
                menuItem = (TextView) view.getTag();
            }
            ConfigSection item = getItem(position);
            // The text comes from toString(), so the visible label is localized, while the tag
            // used for fragments stays the raw title.
            if (menuItem != null) {
                menuItem.setText(item.toString());
                menuItem.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
            }
            return view;
        }
    }

    /**
     * Show chosen fragment in content area.
     *
     * @param position of fragment in nav area
     */
    private void showSection(int position) {
        // The position indexes the filtered list, so the same section can sit at different
        // positions depending on country and permission.
        ConfigSection selectedSection = sectionAdapter.getItem(position);
        Fragment fragment = null;
        if(selectedSection == ConfigSection.REGISTRATION) {
            fragment = findOrCreateFragment(RegistrationFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.FISKAL) {
            fragment = findOrCreateFragment(CounterSettingsFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.HR_FISKAL_COUNTER) {
            fragment = findOrCreateFragment(FiscalCounterFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.ME_FISKAL) {
            fragment = findOrCreateFragment(app.fiscal.ui.RegistrationFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.RS_FISKAL) {
            fragment = findOrCreateFragment(CertificateSettingsFragment.class, selectedSection.title);
 } else if (selectedSection == ConfigSection.COMPANY) {
            fragment = findOrCreateFragment(app.settings.SettingsFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.COMPANY_UNIT) {
            fragment = findOrCreateFragment(CompanyUnitFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.BILLING) {
            fragment = findOrCreateFragment(SyncInvoicesFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.PRINTER) {
            fragment = findOrCreateFragment(ConfigPrinterFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.RS_PRINTER) {
            fragment = findOrCreateFragment(PrinterConfigFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.BACKUP) {
            fragment = findOrCreateFragment(BackupFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.SCALE) {
            fragment = findOrCreateFragment(ConfigScaleFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.OTHER) {
            fragment = findOrCreateFragment(OtherConfigFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.LICENSES && Settings.getLicenseType() != LicenceTypeOld.DEMO) {
            fragment = findOrCreateFragment(DeviceLicenseFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.LICENSES && Settings.getLicenseType() == LicenceTypeOld.DEMO) {
            fragment = findOrCreateFragment(ResetFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.VALU_MONETA) {
            fragment = findOrCreateFragment(MonetaConfigFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.PAY_WISER) {
            fragment = findOrCreateFragment(PayWiserConfigFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.VALU) {
            fragment = findOrCreateFragment(ConfigValuFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.POS_TERMINAL) {
            fragment = findOrCreateFragment(NetworkConfigFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.PAYMENT_TYPES) {
            fragment = findOrCreateFragment(PaymentTypesFragment.class, selectedSection.title);
        } else if (selectedSection == ConfigSection.LOGIN) {
            fragment = findOrCreateFragment(PinLoginDetailFragment.class, selectedSection.title);
        }
        else if (selectedSection == ConfigSection.REGISTER) {
            fragment = findOrCreateFragment(CashRegisterConfigFragment.class, selectedSection.title);
        }


        // The fragment stays null when no branch matched or reflection failed; the transaction is
        // skipped then, but the position is still marked activated.
        if (fragment != null) {
            // On large screens the list is hidden while a section is open, and
            // onBackPressed/showHome bring it back; on smaller screens both list and container
            // stay visible.
            if(isLargeScreen()) {
                listView.setVisibility(View.GONE);
                fragmentContainer.setVisibility(View.VISIBLE);
                setHelpTarget(getClass());
            } else {
                listView.setVisibility(View.VISIBLE);
                fragmentContainer.setVisibility(View.VISIBLE);
            }

            // A failure from the help provider or from the fragment only logs a warning, so the
            // section still opens without a help URL.
            if (fragment instanceof HelpUrlTarget) {
                try {
                    String helpUrl = helpProvider.getHelpUrl(selectedSection.helpResId);
                    ((HelpUrlTarget) fragment).setHelpUrl(helpUrl);
                } catch (Exception e) {
                    Log.warnWithThrowable(LOG_TAG, "Fragment is not implementing help "
                            + selectedSection.title, e);
                }
            }
            // replace() with the title as tag is what lets findOrCreateFragment find this same
            // instance on a later selection or after recreation.
            getSupportFragmentManager().beginTransaction().replace(R.id.config_fragment_container,
                    fragment, selectedSection.title).commit();
        }
        setActivatedPosition(position);
    }

    private boolean isFiscalCountry(){
        return AppSettings.getCountry() == Country.CROATIA || AppSettings.getCountry() == Country.SLOVENIA || AppSettings.getCountry() == Country.MONTENEGRO;
    }

    /**
     * Find fragment by tag or create it by reflection
     */
    private <T extends Fragment> T findOrCreateFragment(Class<T> clazz, String name) {
        // Unchecked cast: a fragment stored under this tag is assumed to be of the requested
        // class, which holds as long as each title maps to one class.
        T f = (T) getSupportFragmentManager().findFragmentByTag(name);
        if (f == null) {
            try {
                // Reflection needs an accessible no-argument constructor; if it fails, the error
                // is logged and null is returned to the caller.
                f = clazz.newInstance();
            } catch (InstantiationException e) {
                Log.errorWithThrowable(LOG_TAG, "Error instantiating config fragment " + name, e);
            } catch (IllegalAccessException e) {
                Log.errorWithThrowable(LOG_TAG, "Illegal access exception when instantiating " +
                        "config fragment " + name, e);
            }
        }
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_activity);
        listView = (ListView) findViewById(R.id.lvNavigation);
        fragmentContainer = findViewById(R.id.config_fragment_container);
        List<ConfigSection> navItems = new ArrayList<>();
        // Filtering happens once per creation, so changes in permission or country take effect
        // only when the activity is recreated.
        for (ConfigSection navItem : ConfigSection.values()) {
            if(isSectionAvailable(navItem)) {
                navItems.add(navItem);
            }
        }

        sectionAdapter = new SectionAdapter(this, R.layout.list_item_menuitem, navItems);
        listView.setAdapter(sectionAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int startPosition = ListView.INVALID_POSITION;
        // The key is present only when a valid position was saved, so its absence means nothing
        // was selected.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            // Restore the previously serialized item activated state.
            startPosition = savedInstanceState.getInt("activated_position");
        }

        // A large screen with no restored selection opens on the list alone; every other case
        // shows a section immediately.
        if (isLargeScreen() && startPosition == ListView.INVALID_POSITION) {
            listView.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.VISIBLE);
            // Small screens default to the first available section, because there the container is
            // always visible.
            if (!isLargeScreen() && startPosition == ListView.INVALID_POSITION) {
                startPosition = 0;
            }
            showSection(startPosition);
            setActivatedPosition(startPosition);
        }

        // The fragmentName extra selects a section by searching the filtered list, since its
        // position varies; if the section was filtered out, the loop finds nothing and the current
        // selection stays.
        String selectedListItem = getIntent().getStringExtra("fragmentName");
        if (selectedListItem != null) {
            if (selectedListItem.equals("ConfigCompanyFragment")) {
                for (int i = 0; i < sectionAdapter.getCount(); i++) {
                    ConfigSection navItem = sectionAdapter.getItem(i);
                    if (navItem == ConfigSection.COMPANY) {
                        showSection(i);
                        break;
                    }
                }
            } else if (selectedListItem.equals("ConfigPrinterFragment")) {
                for (int i = 0; i < sectionAdapter.getCount(); i++) {
                    ConfigSection navItem = sectionAdapter.getItem(i);
                    if (navItem == ConfigSection.PRINTER) {
                        showSection(i);
                        break;
                    }
                }
            }
        }
        // The click listener is attached after the initial selection, so programmatic showSection
        // calls above do not go through it.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                showSection(position);
            }
        });

        // The scale service is started every time this activity is created.
        Intent intentScaleService = new Intent(this, ScaleService.class);
        startService(intentScaleService);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // An unset position is not written, which keeps the restore check in onCreate simple.
        if (activatedPosition != ListView.INVALID_POSITION) {
            state.putInt("activated_position", activatedPosition);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Helper method to use call to display home info screen.
     */
    private void showHome() {
        // Restores the list-only layout and points help at the home screen instead of this
        // activity.
        listView.setVisibility(View.VISIBLE);
        fragmentContainer.setVisibility(View.GONE);
        setHelpTarget(HomeActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Small screens have no list/detail toggle, so back is handed straight to the dispatcher.
        if (!isLargeScreen()) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // On large screens a popped fragment back stack is handled first; otherwise an active
        // selection is cleared before back is allowed to leave the activity.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            //if something selected in menu deselect
            if (activatedPosition != ListView.INVALID_POSITION) {
                // Clearing the selection consumes this back press; showHome is posted so the
                // layout switch runs after the current event finishes.
                setActivatedPosition(ListView.INVALID_POSITION);
                //clear items in fragment container
                listView.post(() -> showHome());
                return;
            }
            getOnBackPressedDispatcher().onBackPressed();
        }

    }

    private void setActivatedPosition(int position) {
        // Clearing unchecks the previously activated row, while a valid position is checked
        // directly on the single-choice list.
        if (position == ListView.INVALID_POSITION) {
            if (this.activatedPosition != ListView.INVALID_POSITION) {
                ViewHelper.setItemCheckedSafely(listView,
                        this.activatedPosition, false);
            }
        } else {
            ViewHelper.setItemCheckedSafely(listView, position, true);
        }
        this.activatedPosition = position;
    }

    //install certificate from cloud asynchronously
    private class CertificateInstallTask extends BackgroundTask<Void, Void, String> {
        /**
         * Runs the cloud certificate download off the UI thread; a null result means success, and
         * any other value is an error text.
         */
        public CertificateInstallTask(Activity context, String executionKey) {
            super(context, executionKey);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is tagged "cert_work" so onPostExecute can find and dismiss it.
            ProgressSupportDialogFragment.newInstance(null, getString(R.string.download_certificate),
                    false).show(getSupportFragmentManager(), "cert_work");
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // A false return and an AppException both produce a non-null result, which routes
                // to the manual file picker.
                boolean success = CloudService.downloadCertificate();
                if (!success) {
                    return "Certificate failed to download";
                }
            } catch (AppException e) {
                Log.errorWithThrowable(LOG_TAG, "Error installing certificate from cloud", e);
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // dismissAllowingStateLoss lets the dialog close even when the activity's state has
            // already been saved.
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("cert_work");
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            if (result == null) {
                ViewHelper.showLongToastById(R.string.download_certificate_success);
                // Position 1 is taken from the filtered list; for Croatia with the configuration
                // permission, the list starts REGISTRATION, FISKAL, so FISKAL opens.
                showSection(1);
            } else {
                ViewHelper.showLongToastById(R.string.download_certificate_failed);
                // A failed download falls back to picking a certificate file by hand, and the
                // result arrives in onActivityResult.
                pickCertificateFile();
            }
        }
    }

    private void importCertificate(String certificateFileName) {
        File src = new File(certificateFileName);
        String extension = FileUtil.getExtension(src.getName());
        // The default extension carries its own dot, so a file without one is stored as the site
        // prefix followed by "certifikat.p12".
        if ("".equals(extension)) {
            extension = ".p12";
        }
        // The name is built from the site prefix, "certifikat" and the extension joined directly,
        // so each prefix keeps one certificate file and a new import replaces the old one.
        String dstFileName = Site.getPrefix() + "certifikat" + extension;
        Log.debug("Config", "Picked certificate: " + src.getPath());
        Log.debug("Config", "Copy certificate to private store: " + dstFileName);
        try {
            // The keystore setting changes only after the copy succeeds; if deployFile throws, the
            // old setting stays and the error text is shown.
            FileUtil.deployFile(src.getAbsolutePath(), dstFileName);
            AppSettings.setFiskalKeystore(dstFileName, true);
            ViewHelper.showLongToastById(R.string.certificate_copy_complete);
        } catch (AppException e) {
            ViewHelper.showLongMessage(getString(R.string.certificate_copy_error) + e.getMessage());
        }
    }

    private void pickCertificateFile() {
        Intent i = new Intent(this, FilePickerActivity.class);
        String mountPoint = FileUtil.getBestGuessUsbPath();
        // The picker starts at the guessed USB path, then at the app's external files directory;
        // if both are null, no start path is passed.
        if (mountPoint == null && PantheonRAApplication.getContext().getExternalFilesDir(null) != null) {
            //use backup option
            mountPoint = PantheonRAApplication.getContext().getExternalFilesDir(null)
                    .getAbsolutePath();
        }
        if (mountPoint != null) {
            i.putExtra("file_path", mountPoint);
        }
        //do not show hidden files
        i.putExtra("show_hidden_files", false);
        // Every casing of the two extensions is listed, so the picker is given each variant
        // explicitly.
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".p12");
        extensions.add(".P12");
        extensions.add(".pfx");
        extensions.add(".PFX");
        extensions.add(".Pfx");
        i.putExtra("accepted_file_extensions", extensions);
        // Request code 1 is the value onActivityResult matches to recognize a certificate pick.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            // Only a successful result for request 1 that carries a file path is imported; any
            // other result goes to the superclass.
            if(requestCode == 1 && data.hasExtra("file_path")) {
                String certificateFileName = data.getStringExtra("file_path");
                importCertificate(certificateFileName);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void dismiss() {
        // The overlay is shown before the task starts, so it covers the screen while the
        // certificate download runs.
        LoadingOverlay.show();
        new CertificateInstallTask(this, "cert_async").execute();
    }
}
