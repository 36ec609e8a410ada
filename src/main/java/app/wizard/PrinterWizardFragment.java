/*
 * Printer setup page of a multi-step wizard: it shows one of three named steps inside a container
 * and moves between them when the wizard calls its navigation methods. stepIndex tracks the
 * current step, and each move passes the matching name to LayoutRules.showStep. The page also
 * wires a help link and a close button.
 */
package app.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.settings.AppSettings;

import eu.ralsaren.pantheonra.R;

import steps.LayoutRules;

import links.HelpLinks;

import printer.BasePrinterFragment;

import wizard.MainActivityCallbacks;
import wizard.WizardNavigation;
import wizard.WizardPageValidator;

public class PrinterWizardFragment extends BasePrinterFragment
    implements WizardNavigation, WizardPageValidator {

  /**
   * The step order is fixed by this array; stepIndex is an index into it, from 0 to 2.
   */
  private static final String[] stepNames = { "step1", "step2", "step3" };

  private static final HelpLinks linkOpener = AppSettings.getStorage();
  /**
   * Resolved once when the class is loaded, through the storage object that also opens the link.
   */
  private static final String helpUrl =
      linkOpener.resolve("https://usersite.vendor.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004348");

  private LayoutRules stepIndicator = LayoutRules.create();
  private ViewGroup container;
  /**
   * Starts at 0, so onCreateView first shows "step1".
   */
  private int stepIndex = 0;

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_printer, container, false);

    FragmentUtils.bindViews(this, rootView);
    this.container = (ViewGroup) rootView.findViewById(R.id.container);

    stepIndicator.showStep(this.container, stepNames[stepIndex]);

    rootView.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty resolved link makes the click do nothing.
        if (helpUrl.isEmpty()) return;
        linkOpener.openLink(helpUrl, getActivity());
      }
    });

    rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Activity activity = getActivity();
        // A host that implements MainActivityCallbacks closes the wizard itself; any other
        // activity is finished.
        if (activity instanceof MainActivityCallbacks) {
          ((MainActivityCallbacks) activity).closeWizard();
        } else {
          activity.finish();
        }
      }
    });

    return rootView;
  }

  @Override
  public boolean isLastStep() {
    return stepIndex == stepNames.length - 1;
  }

  @Override
  public void goBack() {
    // Clamped at the first step: going back from step 0 shows step 0 again.
    if (stepIndex > 0) {
      --stepIndex;
    }
    stepIndicator.showStep(container, stepNames[stepIndex]);
  }

  @Override
  public void goToLastStep() {
    // Jumps straight to "step3" and moves the index with it, so isLastStep becomes true.
    stepIndicator.showStep(container, stepNames[stepNames.length - 1]);
    stepIndex = stepNames.length - 1;
  }

  @Override
  public void finishWizard() {
    // Finishing only calls FragmentUtils.clear; the current step is left as it is.
    FragmentUtils.clear();
  }

  @Override
  public void goToFirstStep() {
    stepIndicator.showStep(container, stepNames[0]);
    stepIndex = 0;
  }

  @Override
  public boolean isFirstStep() {
    return stepIndex == 0;
  }

  @Override
  public void goNext() {
    // Clamped at the last step: going forward from index 2 shows step 2 again.
    if (stepIndex < stepNames.length - 1) {
      ++stepIndex;
    }
    stepIndicator.showStep(container, stepNames[stepIndex]);
  }

}
