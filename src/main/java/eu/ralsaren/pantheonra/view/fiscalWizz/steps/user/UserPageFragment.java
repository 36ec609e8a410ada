/*
 * Shows a one-step wizard page where the current user sets a new password. onCreateView inflates
 * the layout, wires the help link and close button, and hands the root view to the controller. It
 * then asks the shared TagStateMachine singleton to show the state at _index. The navigation
 * methods move _index through _states and switch the displayed state to match. moveNext and
 * movePrev first require isValidStep. persist hands saving to the controller, whose render must
 * already have run because every controller method uses the views it looks up.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;
import eu.ralsaren.pantheonra.view.fiscalWizz.IpersistableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IstateableView;
import eu.ralsaren.pantheonra.view.fiscalWizz.IvalidatableView;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

public class UserPageFragment extends Fragment implements IstateableView, IvalidatableView, IpersistableView {

    /**
     * Static, so every instance of this page shares the one help provider taken from AppSettings.
     */
    private static final HelpFactory helpFactory = AppSettings.getFiscalService();
    /**
     * Resolved once when the class loads by passing a default address to the help provider; the
     * click handler below does nothing when the result is empty.
     */
    private static final String HELP_URL = helpFactory.getHelpUrl("https://docs.example/Wiki/tabid/178/language/sl-SI/Default.aspx?htmlid=1004357");
    private UserPageFragmentController _c = new UserPageFragmentController();
    private TagStateMachine _sm = TagStateMachine.getInstance();
    /**
     * With a single state, index 0 is both first and last, so isStarting and isFinished are both
     * true and moveNext or movePrev keep _index at 0.
     */
    private String[] _states = {"state1"};
    private int _index = 0;
    private ViewGroup stateContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fiscalwizz_user, container, false);
        // The root view doubles as the container in which the state machine switches states.
        stateContainer = (ViewGroup)rootView;

        View help = rootView.findViewById(R.id.fiscallwizz_help_link);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(HELP_URL.isEmpty()) {
                    return;
                }
                helpFactory.startHelp(HELP_URL, UserPageFragment.this.getActivity());
            }
        });


        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Activity activity = UserPageFragment.this.getActivity();
                // An activity implementing IcloseableActivity gets to ask for confirmation first;
                // any other activity is finished at once.
                if(activity instanceof IcloseableActivity ) {
                    ((IcloseableActivity)activity).confirmAndClose();
                }else{
                    activity.finish();
                }
            }
        });


        // render must come first, because clearFields and the validators use the field references
        // it looks up.
        _c.render(this, rootView);
        _sm.switchToState(stateContainer, _states[_index]);
        // Both password boxes are emptied each time the view is created.
        _c.clearFields();

        return rootView;
    }

    @Override
    public void moveNext() {
        // A failed check leaves _index and the displayed state unchanged; validatePass has already
        // marked the offending field.
        if (!isValidStep())
            return;

        // Clamped at the last index, so with one state _index stays 0 and state1 is switched to
        // again.
        if (_index < _states.length - 1)
        {
            _index++;
        }
        _sm.switchToState(stateContainer, _states[_index]);
    }

    @Override
    public void movePrev() {
        if (!isValidStep())
            return;

        if (_index > 0)
        {
            _index--;
        }
        _sm.switchToState(stateContainer, _states[_index]);
    }

    @Override
    public void moveFirst()
    {
        _sm.switchToState(stateContainer, _states[0]);
        _index = 0;
    }

    @Override
    public void moveLast()
    {
        _sm.switchToState(stateContainer, _states[_states.length - 1]);
        _index = _states.length - 1;
    }

    @Override
    public void moveTo(int index)
    {
        if (index < _states.length)
        {
            _sm.switchToState(stateContainer, _states[index]);
        }
        _index = index;
    }

    @Override
    public boolean isFinished()
    {
        // True at the last index of _states; with one state this already holds at index 0.
        return _index == _states.length - 1;
    }

    @Override
    public boolean isStarting()
    {
        return _index == 0;
    }

    @Override
    public boolean isValid() {
        // Checks the passwords whatever the current index is, unlike isValidStep.
        return _c.validatePass();
    }

    @Override
    public boolean isValidStep() {
        // Only index 0 runs the password check; at any other index this returns false, so moveNext
        // and movePrev stop there.
        if(_index == 0) {
            return _c.validatePass();
        }
        return false;
    }

    @Override
    public void persist() {
        // Writes through the controller without validating here.
        _c.save();
    }

}
