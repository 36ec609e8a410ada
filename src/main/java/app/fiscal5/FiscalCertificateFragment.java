/*
 * Runs a four-step wizard page for the fiscal certificate. currentStep indexes stepNames, and
 * LayoutRules.applyStep switches the visible layout. Leaving step 0 needs an installed
 * certificate, leaving step 1 a matching password, and leaving step 2 a connected device. Arriving
 * at step 1 from either direction re-checks the password, and arriving at step 2 calls
 * controller.startFiscalization. controller is inherited and bound in onCreateView, which also
 * sets stepContainer and passwordField, so the view must exist before any navigation call.
 */
package app.fiscal5;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.fiscal.ui.BaseFiscalConfigFragment;
import app.fiscal4.CertificateLoader;
import app.money.FiscalService;
import app.settings.AppSettings;
import app.util.ViewUtils;

import app.layout.LayoutRules;
import app.help.HelpLinks;

import app.wizard.MainActivityCallbacks;
import app.wizard.WizardNavigation;
import app.wizard.WizardPageValidator;
import app.wizard.WizardStepAware;

public class FiscalCertificateFragment extends BaseFiscalConfigFragment implements WizardNavigation, WizardStepAware, WizardPageValidator {

    /**
     * Resolved once per class load, so the help URL is fixed for the life of the process.
     */
    private static final HelpLinks helpLinks = AppSettings.getStorage();
    private static final String helpUrl2 = helpLinks.getUrl( R.string.fiscalwizz_certificate_page_help);

    /**
     * The array length sets the last step index at 3, which isLastStep, skipToEnd and the goNext
     * clamp all depend on.
     */
    private static final String[] stepNames = {"step1", "step2", "step3", "step4"};
    private ViewGroup stepContainer;

    private LayoutRules stepTransition = LayoutRules.getInstance();
    /**
     * Kept within 0..3 by the clamps in goNext and goBack.
     */
    private int currentStep = 0;
    private TextView passwordField;
    private FiscalService certificateHolder = new FiscalService();

    private boolean checkConnection() {
        // The toast shows on failure, and the returned value is a second call to isConnected
        // rather than the value tested here.
        if (!controller.isConnected()) {
            ViewUtils.showShortToastById(R.string.toast_fiscal_connection_not_established);
        }

        return controller.isConnected();
    }

    private boolean checkCertificateInstalled() {
        boolean certificateExists = certificateHolder.isConfigured();
        if (!certificateExists) {
            ViewUtils.showShortToastById(R.string.toast_certificate_not_installed);
        }

        return certificateExists;
    }

    private boolean validatePassword() {
        // Clear the certificate cache while on one of the first two steps
        if (currentStep < 2) {
            CertificateLoader.clearCache();
        }


        // A wrong password puts an inline error on the field. A match clears that error and
        // persists the password through AppSettings.setFiskalPassword with the flag set to true.
        String password = passwordField.getText().toString();
        boolean passwordMatches = certificateHolder.validatePassword(password);
        if (!passwordMatches) {
            passwordField.setError(getString(R.string.invalid_certificate_password));
        } else {
            passwordField.setError(null);
            AppSettings.setFiskalPassword(password, true);
        }
        return passwordMatches;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fiscalwizz_certificate, container, false);

        // Clearing the cache each time the view is built forces the certificate to be reloaded
        // whenever the page opens.
        CertificateLoader.clearCache();

        controller.bindViews(this, view);

        stepContainer = (ViewGroup) view;
        // Shows the layout for the current index, which is 0 on a new fragment but keeps its value
        // if only the view is recreated.
        stepTransition.applyStep(stepContainer, stepNames[currentStep]);

        passwordField = view.findViewById(R.id.password);

        View helpLink = view.findViewById(R.id.fiscallwizz_help_link);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty URL means no help page is configured, so the click does nothing.
                if (helpUrl2.isEmpty()) { return; }
                helpLinks.open(helpUrl2, getActivity());
            }
        });

        View closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Hosts that implement MainActivityCallbacks close the wizard their own way; any
                // other host activity is simply finished.
                if (activity instanceof MainActivityCallbacks) {
                    ((MainActivityCallbacks) activity).finishWizard();
                } else {
                    activity.finish();
                }
            }
        });

        return view;
    }

    @Override
    public boolean validateCurrentStep() {
        // The && chain stops at the first failing check, so only that check's toast or field error
        // appears. The checks run in the order certificate, password, connection.
        boolean validated = checkCertificateInstalled();
        validated = validated && validatePassword();
        validated = validated && checkConnection();

        return validated;
    }

    @Override
    public boolean isLastStep() {
        return currentStep == stepNames.length - 1;
    }

    @Override
    public void goBack() {
        if (currentStep > 0) {
            currentStep--;
        }

        // Returning to the password step re-runs validation to refresh the field error; the result
        // is ignored, so backing out is never blocked.
        if (currentStep == 1) {
            validatePassword();
        }
        stepTransition.applyStep(stepContainer, stepNames[currentStep]);
    }

    @Override
    public void skipToEnd() {
        // Jumps without running any validation and without starting fiscalization.
        stepTransition.applyStep(stepContainer, stepNames[stepNames.length - 1]);
        currentStep = stepNames.length - 1;
    }

    @Override
    public void openFiscalDevice() {
        controller.openDevice();
    }


    @Override
    public void goToFirstStep() {
        stepTransition.applyStep(stepContainer, stepNames[0]);
        currentStep = 0;
    }

    @Override
    public boolean isFirstStep() {
        return currentStep == 0;
    }

    @Override
    public void goNext() {
        // Checks the step being left. For example, on step 1 with a wrong password, currentStep
        // stays 1 and the field shows the error.
        if (!validateStep()) {
            return;
        }

        if (currentStep < stepNames.length - 1) {
            // On the last step the index stays at 3 and the same layout is simply reapplied.
            currentStep++;
        }

        if (currentStep == 1) {
            validatePassword();
        }

        stepTransition.applyStep(stepContainer, stepNames[currentStep]);

        // Fiscalization starts only after the step 2 layout is on screen, and only when arriving
        // there through goNext.
        if (currentStep == 2) {
            controller.startFiscalization();
        }
    }

    public boolean validateStep() {
        if (currentStep == 0) {
            return checkCertificateInstalled();
        } else if (currentStep == 1) {
            return validatePassword();
        } else if (currentStep == 2) {
            return checkConnection();
        }

        // Step 3 has no check, so it always passes.
        return true;
    }
}
