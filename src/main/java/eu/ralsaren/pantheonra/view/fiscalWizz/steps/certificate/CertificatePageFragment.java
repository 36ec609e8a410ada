/*
 * Runs the certificate step of the fiscal setup wizard as four sub-steps, shown through the shared
 * TagStateMachine, with _index as the current step. The wizard host calls the move methods, and
 * isValidStep gates forward moves. Step 0 needs an installed certificate, step 1 a password that
 * Fiskal accepts, step 2 a tested connection, and step 3 always passes. Entering step 1 checks the
 * password again, and entering step 2 starts a connection test through _c. persist later asks _c
 * to save its settings.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.certificate;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.ralsaren.fiscalization.hr.PrivKey;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.config.AppSettings;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import eu.ralsaren.pantheonra.view.config.fiskal.ConfigFiskalFragmentBase;
import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;
import eu.ralsaren.pantheonra.view.fiscalWizz.IpersistableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IstateableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IvalidatableView;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

public class CertificatePageFragment extends ConfigFiskalFragmentBase implements IstateableView, IvalidatableView, 
        IpersistableView {

    private final static HelpFactory helpFactory = AppSettings.getFiscalService();
    private final static String HELP_URL = helpFactory.getHelpUrl(R.string.fiscalwizz_certificate_page_help);

    /**
     * The tag at index i is the one shown for step i; isValidStep uses the same indexes 0 to 3 to
     * pick its check.
     */
    private final static String[] _states = new String[]{"step1", "step2", "step3", "step4"};
    
    private TagStateMachine _sm = TagStateMachine.getInstance();
    private int _index 			= 0;
    private ViewGroup stateContainer;
    
    private TextView certPassword;
    private Fiskal fiskal = new Fiskal();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_certificate, container, false);

        // Clears PrivKey each time the view is built, before any password on this page has been
        // checked.
        PrivKey.clear();

        _c.render(this, rootView);

        // The root layout itself is passed to the state machine as the container for every step
        // switch.
        stateContainer = (ViewGroup) rootView;
        this._sm.switchToState(stateContainer, _states[_index]);
        
        this.certPassword = (TextView) rootView.findViewById(R.id.password);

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

		// A forward move is blocked until the current step validates; the failing check has
		// already shown its toast or field error.
		if (!isValidStep()) {
			return;
		}

		if (_index < _states.length - 1) {
			_index++;
		}

        // This is reached only when moving from step 0 to step 1. With _index now 1,
        // validatePassword also clears PrivKey and sets or clears the field error.
        if (_index == 1) {
            validatePassword();
        }

        _sm.switchToState(stateContainer, _states[_index]);

        // Landing on index 2 starts the connection test, whose result isConnectionTested reads
        // when the user tries to move on.
        if (_index == 2) {

            _c.testConnection();
        }
	}

	@Override
	public void movePrev() {
		
		if (_index > 0) {
			_index--;
		}

        // Stepping back into step 1, for example from index 2, runs the password check again,
        // which clears PrivKey because _index is below 2.
        if (_index == 1) {
            validatePassword();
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
	public boolean isValid() {
		// The three checks run in order, and && stops at the first failure, so only that check
		// shows its toast or field error.
		return validateCertInstallation() && validatePassword ()
                && isConnectionTested();
	}

    @Override
    public boolean isValidStep() {

        if (_index == 0) {
            return validateCertInstallation();
        } else if (_index == 1) {
            return validatePassword ();
        } else if (_index == 2) {
            return isConnectionTested();
        }

        // Index 3, the last step, has nothing to check.
        return true;
    }

    private boolean isConnectionTested() {

        // _c.isFiskalTested() is read twice, once to decide on the toast and once for the result.
        if (!_c.isFiskalTested()) {
            ViewHelper.showShortToast(R.string.toast_fiscal_connection_not_established);
        }

        return _c.isFiskalTested();
    }

	private boolean validateCertInstallation() {

        boolean certInstalled = fiskal.hasCertificate();
		if (!certInstalled) {
            ViewHelper.showShortToast(R.string.toast_certificate_not_installed);
        }

		return certInstalled;
	}
	
	private boolean validatePassword () {

        // The key is cleared only on steps 0 and 1; a check from index 2 or 3, such as isValid on
        // the last step, leaves it in place.
        if (_index < 2) {
            // remove instance to prevent using invalid password.
            PrivKey.clear();
        }

        String password = this.certPassword.getText().toString();
		boolean isValidPass = fiskal.isValidPassword(password);

		if (!isValidPass) {
			this.certPassword.setError(
					getString(R.string.invalid_certificate_password));
		} else {
            this.certPassword.setError(null);
            // A password that Fiskal accepts is written to AppSettings at once, before persist is
            // ever called.
            AppSettings.setFiskalPassword(password, true);
        }

		return isValidPass;
	}

    @Override
    public void persist() {

        // Saving is left to _c; validatePassword has already stored the password.
        _c.save();
    }
}
