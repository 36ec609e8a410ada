/*
 * Shows a single-step company details page inside a setup wizard. P0 inflates the layout, binds it
 * through fiscalWizardHelper, fills it from the stored company unit on a fresh start, and wires a
 * help link and a close button. The navigation methods move stateIndex over stateNames and ask
 * stateManager to show the matching state in stateContainer, so P0 must run before any navigation
 * call. Because stateNames has one entry, the page is both first and last, stepping forward is
 * gated by form validity, and onFinish saves the company.
 */
package app.fiscal6;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.entity.CompanyUnit;
import app.help.HelpLinks;
import app.layout.LayoutRules;
import app.settings.AppSettings;
import app.util.ViewUtils;
import app.wizard.MainActivityCallbacks;
import app.wizard.WizardNavigation;
import app.wizard.WizardPageValidator;
import app.wizard.WizardStepAware;
import eu.ralsaren.pantheonra.R;
import ui.companyunit.CompanyUnitFragmentBase;

public class FiscalWizardCompanyFragment extends CompanyUnitFragmentBase implements WizardNavigation, WizardStepAware, WizardPageValidator {
  private static final HelpLinks webHelper = AppSettings.getStorage();
  /**
   * Resolved once, when the class loads, through the storage that AppSettings returns.
   */
  private static final String helpUrl3 = webHelper.resolveUrl("https://usersite.vendor.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004346");

  private String[] stateNames;
  private int stateIndex;
  private ViewGroup stateContainer;
  private LayoutRules stateManager;

  public FiscalWizardCompanyFragment() {
    stateNames = new String[]{"state1"};
    stateIndex = 0;
    stateManager = LayoutRules.create();
  }

  @Override
  public View P0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_fiscalwizz_company, container, false);
    fiscalWizardHelper.bindViews(this, root);

    // The form is filled from settings only on a fresh creation, so a recreated page does not
    // overwrite it with stored values.
    if (savedInstanceState == null) {
      CompanyUnit cu = AppSettings.getCompanyUnit();
      fiscalWizardHelper.loadCompanyUnit(cu, root);
    }

    View helpLink3 = root.findViewById(R.id.fiscallwizz_help_link);
    helpLink3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty resolved URL disables the link, and the click then does nothing.
        if (helpUrl3.isEmpty()) {
          return;
        }

        Activity activity = x();
        webHelper.openUrl(helpUrl3, activity);
      }
    });

    stateContainer = (ViewGroup) root.findViewById(R.id.statecontainer);
    stateManager.showState(stateContainer, stateNames[stateIndex]);

    View viewById = root.findViewById(R.id.closeButton);
    viewById.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Activity activity = x();
        // A host that implements MainActivityCallbacks decides how the wizard closes; any other
        // activity is simply finished.
        if (activity instanceof MainActivityCallbacks) {
          ((MainActivityCallbacks)activity).onWizardClose();
        }
        else
          activity.finish();
      }
    });
    return root;
  }

  @Override
  public boolean isFirstPage() {
    return stateIndex == 0;
  }

  public boolean canProceed()
  {
    // Leaving state 0 needs a valid form, while moving from any later state is free. With the
    // single state here, this reduces to form validity.
    return stateIndex != 0 || fiscalWizardHelper.isFormValid();
  }

  @Override
  public void previousPage() {
    if (stateIndex > 0) {
      stateIndex--;
    }

    // The state is redrawn even at index 0, so calling this on the first state just shows it
    // again.
    stateManager.showState(stateContainer, stateNames[stateIndex]);
  }

  @Override
  public boolean validate() {
    boolean isValid = fiscalWizardHelper.isFormValid();

    if (!isValid)
      ViewUtils.showShortToastById(R.string.toast_error_fix_errors_before_continue);

    return isValid;
  }

  @Override
  public boolean isLastPage() {
    return stateIndex == stateNames.length - 1;
  }

  @Override
  public void goToLastPage() {
    stateManager.showState(stateContainer, stateNames[stateNames.length - 1]);
    stateIndex = stateNames.length - 1;
  }

  @Override
  public void onFinish() {
    fiscalWizardHelper.saveCompany();
  }

  @Override
  public void goToFirstPage() {
    stateManager.showState(stateContainer, stateNames[0]);
    stateIndex = 0;
  }

  @Override
  public void nextPage() {
    // An invalid form blocks the step silently; unlike validate, no toast is shown.
    if (!canProceed()) return;
    // The index is clamped at the last state, so the next step on the last state just shows it
    // again.
    if (stateIndex < stateNames.length - 1) {
      stateIndex++;
    }

    stateManager.showState(stateContainer, stateNames[stateIndex]);
  }
}
