/*
 * Presents the printer step of the fiscal setup wizard as three sub-steps, switched by the shared
 * TagStateMachine, with _index as the current position. It implements no validation interface, so
 * moveNext advances without any check and stops at the last step. The inherited controller _c is
 * bound to the layout in onCreateView and writes the printer settings when persist is called.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.printer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import eu.ralsaren.pantheonra.view.config.printer.ConfigPrinterFragmentBase;
import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;
import eu.ralsaren.pantheonra.view.fiscalWizz.IpersistableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IstateableView;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

public class PrinterPageFragment extends ConfigPrinterFragmentBase implements IstateableView, IpersistableView {

	/**
	 * isStarting is true at index 0 and isFinished at index 2.
	 */
	private final static String[] _states = new String[]{"step1", "step2", "step3"};

	private final static HelpFactory helpFactory = AppSettings.getFiscalService();

    private final static String HELP_URL = helpFactory.getHelpUrl("https://support.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004348");

	private TagStateMachine _sm = TagStateMachine.getInstance();
    private int _index = 0;
    private ViewGroup stateContainer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_printer, container, false);

        _c.bind(this, rootView);

        stateContainer = (ViewGroup) rootView.findViewById(R.id.container);

        // A view rebuilt on the same instance shows the step still held in _index; a new instance
        // starts at 0.
        this._sm.switchToState(stateContainer, _states[_index]);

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
	public void moveNext() {

		// At index 2 a further moveNext leaves _index unchanged and shows step3 again.
		if (_index < _states.length - 1) {
			
			_index++;
		}

        _sm.switchToState(stateContainer, _states[_index]);
	}

	@Override
	public void movePrev() {

		// At index 0 movePrev shows step1 again rather than going below zero.
		if (_index > 0) {

			_index--;
		}

        _sm.switchToState(stateContainer, _states[_index]);
	}

	@Override
	public void moveFirst() {
		
		_sm.switchToState(stateContainer, _states[0]);
		_index = 0;
	}

	@Override
	public void moveLast() {
		
		_sm.switchToState(stateContainer, _states[_states.length - 1]);
		_index = _states.length - 1;
	}

	@Override
	public void moveTo(int to) {
		
		if (to < _states.length) {
			
			_sm.switchToState(stateContainer, _states[to]);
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
	
	@Override
	public void persist() {

        // Saving is left to _c.saveSettings; this page stores nothing itself.
        _c.saveSettings();
	}
}
