/*
 * A single-step wizard page where the user sets a password. onCreateView inflates the page, wires
 * the help and close buttons, binds a PasswordForm and renders the step through LayoutRules.
 * Moving to the next or previous step only happens when the form validates. save hands the
 * password to the form for storage, and isValid delegates to the same form check.
 */
package app.wizard2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.help.HelpLinks;
import app.layout.LayoutRules;
import app.navigation.MainActivityCallbacks;
import app.navigation.WizardNavigation;
import app.navigation.WizardPageValidator;
import app.navigation.WizardStepAware;
import app.settings.AppSettings;

import eu.ralsaren.pantheonra.R;

public class FiscalWizardFragment extends Fragment implements WizardNavigation, WizardStepAware, WizardPageValidator {
    /**
     * Obtained once when the class loads. It both resolves the help address and opens it.
     */
    private static final HelpLinks linkOpener = AppSettings.getStorage();

    /**
     * Resolved once; the click handler does nothing when the resolved value is empty.
     */
    private static final String helpUrl = linkOpener.resolveUrl("https://usersite.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004357");

    private PasswordForm passwordForm = new PasswordForm();

    private LayoutRules stepRenderer = LayoutRules.create();
    // UI
    private ViewGroup pageView;
    /**
     * There is only one step, so currentStep stays 0. isFirstStep and isLastStep are therefore
     * both true, and next and previous only re-apply the same layout.
     */
    private String[] stepNames = {"state1"};
    private int currentStep = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The view is inflated with attachToRoot false. The returned view is the page root that
        // stepRenderer styles.
        View view = inflater.inflate(R.layout.fragment_fiscalwizz_user, container, false);
        pageView = (ViewGroup) view;

        view.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpUrl.isEmpty()) return;
                linkOpener.open(helpUrl, getActivity());
            }
        });


        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Closing goes through MainActivityCallbacks when the host implements it;
                // otherwise the host activity is finished.
                if (activity instanceof MainActivityCallbacks) {
                    ((MainActivityCallbacks) activity).closeWizard();
                } else {
                    activity.finish();
                }

            }
        });
        // bind must run before clearFields, because bind looks up the fields. Clearing after
        // rendering empties both password fields each time the view is created.
        passwordForm.bind(this, view);
        stepRenderer.apply(pageView, stepNames[currentStep]);
        passwordForm.clearFields();
        return view;
    }

    /**
     * Validation has side effects: it sets error marks and may clear the confirmation field. So a
     * blocked next or previous step still shows the user what is wrong. Any step other than 0
     * returns false.
     */
    public boolean canNavigate() {
        if (currentStep == 0) {
            return passwordForm.isValid();
        }
        return false;
    }


    @Override
    public void previousStep() {
        // When the form is invalid, the step is neither changed nor re-rendered.
        if (!canNavigate()) {
            return;
        }
        if (currentStep > 0) {
            currentStep--;
        }
        stepRenderer.apply(pageView, stepNames[currentStep]);
    }

    @Override
    public boolean isFirstStep() {
        return currentStep == 0;
    }

    @Override
    public boolean isLastStep() {

        return currentStep == stepNames.length - 1;
    }

    @Override
    public void nextStep() {
        if (!canNavigate()) {
            return;
        }
        if (currentStep < stepNames.length - 1) {
            currentStep++;
        }
        stepRenderer.apply(pageView, stepNames[currentStep]);
    }

    @Override
    public boolean isValid() {

        return passwordForm.isValid();
    }

    @Override
    public void goToFirstStep() {
        // Unlike next and previous, this skips validation. It renders first and updates the index
        // afterward.
        stepRenderer.apply(pageView, stepNames[0]);
        currentStep = 0;
    }

    @Override
    public void goToLastStep() {
        stepRenderer.apply(pageView, stepNames[stepNames.length - 1]);
        currentStep = stepNames.length - 1;
    }

    @Override
    public void save() {
        // No validity check happens here, so callers are expected to check isValid first.
        passwordForm.submitPassword();
    }
}
