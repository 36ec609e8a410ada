/*
 * Binds the login settings screen to AppSettings. render first loads the two PIN switches from
 * AppSettings. It then chooses the container's state tag from whether the current user has a PIN.
 * Finally it wires click listeners that write each switch's new checked value back to AppSettings.
 * The PIN check happens once at render time and again on each PIN-login click, so a PIN created
 * later changes the shown state only when render runs again.
 */
package eu.ralsaren.pantheonra.view.config.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import eu.ralsaren.pantheonra.view.IfragmentController;

public class ConfigLoginFragmentController implements IfragmentController {

    /**
     * Tags handed to TagStateMachine.switchToState for stateContainer; which one is used depends
     * only on the current user's hasPIN() at render time.
     */
    private final static String PIN_STATE = "pinState";
    private final static String NO_PIN_STATE = "noPinState";

    private TagStateMachine _sm = TagStateMachine.getInstance();
    private View _v;
    private Fragment _f;
    private Activity _a;
    private ViewGroup stateContainer;
    private Switch PINenableSwitch;
    private TextView pinInfo;
    private Switch PINrequireSwitch;

    @Override
    public void render(Fragment frag, View view) {
        this._v = view;
        this._f = frag;
        this._a = this._f.getActivity();
        this.stateContainer = _v.findViewById(R.id.statecontainer);
        this.PINenableSwitch = _v.findViewById(R.id.enablePinLoginSwitch);
        this.PINrequireSwitch = _v.findViewById(R.id.requirePinOnBillCloseSwitch);
        this.pinInfo = _v.findViewById(R.id.pinInfo);

        // Switches start from the stored settings, not from any previous on-screen state, so each
        // render discards unsaved toggling.
        this.PINenableSwitch.setChecked(AppSettings.isPinLogin());
        this.PINrequireSwitch.setChecked(AppSettings.isPinBillClose());
        if (Login.getCurrentUser().hasPIN()) {
            _sm.switchToState(stateContainer, PIN_STATE);
        } else {
            _sm.switchToState(stateContainer, NO_PIN_STATE);
        }
        this.PINenableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a user with a PIN can change the stored PIN-login setting; otherwise the
                // click just flips the switch, and the next render reloads it from AppSettings.
                if (Login.getCurrentUser().hasPIN()) {
                    AppSettings.setPinLogin(((Switch) view).isChecked(), true);
                }

            }
        });
        this.PINrequireSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Written on every click, independent of whether the user has a PIN.
                AppSettings.setPinBillClose(((Switch) view).isChecked(), true);
            }
        });
    }

}
