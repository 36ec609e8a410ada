/*
 * Hosts the fiscal setup wizard screen: onCreate inflates the layout, restores the page index from
 * saved state or the launching intent, and hands the activity to a FiscalWizzController, which
 * owns the pages and buttons. Back presses and confirmAndClose go to the controller's exit dialog.
 * installCertificate runs a background task that downloads the certificate from the cloud. If that
 * fails, a file picker opens with request code 1, and the chosen path comes back through
 * onActivityResult into importCertificate, which copies the file into the private store and
 * registers it as the fiscal keystore.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppSettings;
import app.dialog.ProgressDialogFragment;
import error.AppException;
import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.view.config.fiskal.ConfigFiskalFragmentController;
import app.ui2.Dismissable;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.IcertificateInstaller;

import java.io.File;
import java.util.ArrayList;

import task.BackgroundTask;

public class FiscalWizzActivity extends AppCompatActivity implements Dismissable, IcloseableActivity, IcertificateInstaller {

    /**
     * Null until onCreate runs; onBackPressed and onSaveInstanceState dereference it, so they
     * assume onCreate has already run.
     */
    private FiscalWizzController wizard;

    public FiscalWizzActivity() {
        // Runs at construction time on this instance, before any lifecycle callback or
        // setContentView.
        LanguageUtil.updateConfig(this);
    }

    /**
     * Copies the picked file under a fixed name and stores that name as the fiscal keystore. The
     * password field is reset whether the copy succeeded or failed.
     */
    private void importCertificate(String path)
    {
        File certFile = new File(path);
        String extensao = FileUtil.getExtension(certFile.getName());

        // With no extension, the ".p12" fallback is appended directly after "certifikat", so the
        // stored name becomes the site prefix plus "certifikat.p12".
        if ("".equals(extensao)) {
            extensao = ".p12";
        }

        String cert = Site.getPrefix() + "certifikat" + extensao;

        Log.debug("Config", "Picked certificate: " + certFile.getPath());

        // create copy of certificate file
        Log.debug("Config", "Copy certificate to private store: " + cert);

        try
        {
            // If deployFile throws AppException, setFiskalKeystore is skipped and the exception
            // message is appended to the error text.
            FileUtil.deployFile(certFile.getAbsolutePath(), cert);

            // manage new keystore
            AppSettings.setFiskalKeystore(cert, true);

            ViewHelper.showLongToastById(R.string.fin_cfg_fkeystore_import_success);
        }
        catch (AppException e)
        {
            ViewHelper.showLongMessage(getString(R.string.fin_cfg_fkeystore_import_error) + e.getMessage());
        }

        // clear status section
        ConfigFiskalFragmentController.getInstance().resetPasswordField();
    }

    // starts installing the certificate from the cloud
    @Override
    public void dismiss()
    {
        // Each call builds a new CertificateInstallTask, so repeated calls start repeated
        // downloads.
        new CertificateInstallTask(this, "cert_async").execute();
    }

    @Override
    public void installCertificate()
    {
        // Delegates to dismiss, which starts the cloud download task.
        dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one openFilePicker uses. Results that were cancelled, have another
        // code or lack the "file_path" extra are only passed to super.
        if (resultCode == RESULT_OK && requestCode == 1 && data.hasExtra("file_path"))
        {
            importCertificate(data.getStringExtra("file_path"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        confirmAndClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fiscal_wizz_layout);

        // The insets listener goes on the first child of the content root, which is the root of
        // fiscal_wizz_layout. If the content root is not a ViewGroup or is empty, nothing is
        // installed.
        View decorView = findViewById(android.R.id.content);
        if (decorView instanceof ViewGroup) {
            ViewGroup contentRoot = (ViewGroup) decorView;
            if (contentRoot.getChildCount() > 0) {
                installInsetsListener(contentRoot.getChildAt(0));
            }
        }

        if (wizard == null) {
            wizard = getWizard();
        }

        // A saved "index" wins over the intent's "IndexTag", so after recreation the wizard
        // returns to the page it was on instead of the launch page.
        if (savedInstanceState != null) {
            wizard.setIndex(savedInstanceState.getInt("index"));
        } else {
            wizard.setIndex(getIntent().getIntExtra("IndexTag", 0));
        }

        // bind must follow setContentView because it looks up the buttons in the inflated layout.
        // It displays the page whose index was set above.
        wizard.bind(this);
    }

    /**
     * Returns the existing controller or creates one, so the check in onCreate and this method
     * never build two.
     */
    private FiscalWizzController getWizard()
    {
        if (wizard == null)
        {
            wizard = new FiscalWizzController();
        }

        return wizard;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same "index" key.
        savedInstanceState.putInt("index", wizard.getIndex());
    }

    @Override
    public void confirmAndClose()
    {
        wizard.showExitDialog();
    }

    /**
     * Launches the wizard with idx as its starting page, passed as "IndexTag". onCreate defaults
     * to page 0 when the extra is absent.
     */
    public static void start(Context parent, int idx)
    {
        Intent intent = new Intent(parent, FiscalWizzActivity.class);
        intent.putExtra("IndexTag", idx);
        parent.startActivity(intent);
    }

    /* ---------------- Insets Handling ---------------- */

    protected void installInsetsListener(View root)
    {
        if (root == null) {
            return;
        }
        // On SDK 35 and later the listener is installed; on older versions the root keeps its
        // layout padding unchanged.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((view, insets) -> applyBottomInset(view, insets));
            root.requestApplyInsets();
        }
    }

    private static WindowInsets applyBottomInset(View view, WindowInsets insets)
    {
        // Only the bottom edge of the system bars is used. For example, a 48 px navigation bar
        // sets bottom padding to 48. Left, top and right padding stay as they are.
        int bottomInset = insets.getInsets(WindowInsets.Type.systemBars()).bottom;

        // The bottom padding is replaced, not added to, so repeated inset dispatches do not
        // accumulate.
        view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                bottomInset);

        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /* ---------------- Background task to install cert from cloud ---------------- */

    private class CertificateInstallTask extends BackgroundTask<Void, Void, String>
    {
        public CertificateInstallTask(final Activity parent, final String key)
        {
            super(parent, key);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show modal screen
            DialogFragment dialogFragment = ProgressDialogFragment.newInstance(null, FiscalWizzActivity.this.getString(R.string.app_common_please_wait), false);
            // The "cert_work" tag is how onPostExecute finds this dialog again to dismiss it.
            dialogFragment.show(getFragmentManager(), "cert_work");
        }

        @Override
        protected String doInBackground(Void... params) {
            try
            {
                // let's see if we have a certificate uploaded in the cloud
                if(!CloudService.downloadCertificate()){
                    // A false return from downloadCertificate is reported as a failure just like a
                    // thrown AppException.
                    return  "Certificate failed to download";
                }
            }
            catch (AppException npe)
            {
                Log.errorWithThrowable("FiscalWizzActivity", "Error installing certificate from cloud", npe);
                return npe.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            super.onPostExecute(errorMessage);

            DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("cert_work");
            // dismissAllowingStateLoss lets the dialog close even if the activity state was
            // already saved while the download ran.
            dialogFragment.dismissAllowingStateLoss();

            // certificate downloaded from the cloud
            if (errorMessage == null) {
                ViewHelper.showLongToastById(R.string.fin_cfg_fkeystore_cloud_download_success);
                // On success, the stored fiscal password is placed into the config form and
                // checked with argument false.
                ConfigFiskalFragmentController.getInstance().setPasswordField(AppSettings.getFiskalPassword());
                ConfigFiskalFragmentController.getInstance().checkAndSaveValidPassword(false);
            }
            else {
                // download failed, let the user pick a certificate file
                ViewHelper.showLongToastById(R.string.fin_cfg_fkeystore_cloud_download_error);
                // The picker's result returns through onActivityResult with request code 1.
                FiscalWizzActivity.this.openFilePicker();
            }
        }
    }

    // try to open file picker
    private void openFilePicker()
    {
        // open file picker activity for the selected directory
        Intent intent = new Intent(this, FilePickerActivity.class);

        // activity to see custom directory
        String initialDir = FileUtil.getInitialDirectory();

        // When FileUtil gives no initial directory, the app's external files directory is used. If
        // both are null, no "file_path" extra is sent.
        if (initialDir == null && PantheonRAApplication.getContext().getExternalFilesDir(null) != null)
        {
            initialDir = PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        }

        if (initialDir != null)
        {
            intent.putExtra("file_path", initialDir);          // Location where the user is able to pick a file
        }

        // do not show hidden files
        intent.putExtra("show_hidden_files", false);

        // apply filtered extensions
        ArrayList<String> extensions = new ArrayList<String>();
        // Each casing is listed separately; a name such as cert.pFx matches none of these entries.
        extensions.add(".p12");
        extensions.add(".P12");
        extensions.add(".pfx");
        extensions.add(".PFX");
        extensions.add(".Pfx");
        intent.putExtra("accepted_file_extensions", extensions);

        // Request code 1 ties the result to the check in onActivityResult.
        startActivityForResult(intent, 1);
    }
}
