/*
 * Hosts the company-unit step of the fiscal setup wizard as a single-state page. It binds the
 * inherited controller to the layout and loads the stored CompanyUnit into the form on a fresh
 * start. With only "state1" in _states, moveNext and movePrev keep _index at 0 and just show that
 * state again, so a forward move always runs the form validation. Validation and saving both go
 * through controller.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.company;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.model.CompanyUnit;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import ui.companyunit.CompanyUnitBaseFragment;
import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;
import eu.ralsaren.pantheonra.view.fiscalWizz.IpersistableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IstateableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IvalidatableView;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

public class CompanyUnitPageFragment extends CompanyUnitBaseFragment implements IstateableView, IvalidatableView,
        IpersistableView {

    private final static HelpFactory helpFactory = AppSettings.getFiscalService();
    private final static String HELP_URL = helpFactory.getHelpUrl("https://support.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004346");

    private ViewGroup _stateContainer;

    /**
     * With a single state, first and last are the same, so at _index 0 isStarting and isFinished
     * are both true.
     */
    private String[] _states = new String[] { "state1" };

    private int _index = 0;
    private TagStateMachine _sm = TagStateMachine.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_company, container,
                false);

        controller.bind(this, rootView);
        
    	// The form is filled from AppSettings only when there is no saved state; after a
    	// recreation, the stored unit is not loaded over the fields.
    	if (savedInstanceState == null) {
            CompanyUnit companyUnit = AppSettings.getCompanyUnit();
    		controller.fillForm(companyUnit, rootView);
    	}

        View help = rootView.findViewById(R.id.fiscallwizz_help_link);
        help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = HELP_URL;
				// An empty help URL turns the link off, so a click does nothing.
				if (url.isEmpty()) {
					return;
				}

				helpFactory.startHelp(HELP_URL, getActivity());
			}
		});

        // Switch to the initial state.
        _stateContainer = (ViewGroup) rootView.findViewById(R.id.statecontainer);
        _sm.switchToState(_stateContainer, _states[_index]);
        
        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                Activity activity = getActivity();
				// A host implementing IcloseableActivity confirms before closing; any other
				// activity is finished at once.
				if (activity instanceof IcloseableActivity) {

					((IcloseableActivity) activity).confirmAndClose();
				} else {
					
					activity.finish();
				}
			}
		});
        
        return rootView;
    }

	@Override
	public boolean isValid() {
		
		boolean valid = controller.validateForm();
		if (!valid) {
			// isValid shows a toast on failure, while isValidStep runs the same form check without
			// one.
			ViewHelper.showShortToast(R.string.toast_error_fix_errors_before_continue);
		}
		
		return valid;
	}

    @Override
    public boolean isValidStep() {

        // At _index 0, the only index moveNext and movePrev reach here, this is the form
        // validation; any other index passes.
        return _index != 0 ? true : controller.validateForm();
    }

    @Override
	public void persist() {

        // Writing the unit is left to controller.
        controller.save();
	}

	@Override
	public void moveNext() {

        if (!isValidStep()){
            return;
        }

		// With one state the bound is 0, so _index never advances and the same state is shown
		// again.
		if (_index < _states.length - 1) {
			
			_index++;
		}
		
		_sm.switchToState(_stateContainer, _states[_index]);
	}

	@Override
	public void movePrev() {
		
		if (_index > 0) {
			
			_index--;
		}
		
		_sm.switchToState(_stateContainer, _states[_index]);
	}

	@Override
	public void moveFirst() {
		
		_sm.switchToState(_stateContainer, _states[0]);
		_index = 0;
	}

	@Override
	public void moveLast() {
		
		_sm.switchToState(_stateContainer, _states[_states.length - 1]);
		_index = _states.length - 1;
	}

	@Override
	public void moveTo(int to) {
		
		if (to < _states.length) {
			
			_sm.switchToState(_stateContainer, _states[to]);
		}
        
        _index = to;
	}

	@Override
	public boolean isFinished() {
		return _index == _states.length - 1;
	}

	@Override
	public boolean isStarting() {
		return _index == 0;
	}
}
