/*
 * Connects the PIN settings view to AppSettings. Both switches start from the stored values, and
 * the state container shows "pinState" or "noPinState" depending on whether the current user has a
 * PIN. Each click writes the new switch value back.
 */
package settings.pin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;
import app.config.AppSettings;
import app.mode.SessionManager;

public class PinLoginHelper
{
	private TagStateMachine stateMachine = TagStateMachine.getInstance();
	private View rootView;
	private Switch pinSwitch;
	private Switch billCloseSwitch;
	private ViewGroup stateContainer;
	private Fragment fragment;

	public void bind (Fragment fragment, View view)
	{
		this.rootView = view;
		this.fragment = fragment;					
		this.fragment.getActivity();

		this.stateContainer = (ViewGroup) rootView.findViewById(R.id.statecontainer);
		this.pinSwitch = (Switch) rootView.findViewById(R.id.enablePinLoginSwitch);
		this.billCloseSwitch = (Switch) rootView.findViewById(R.id.requirePinOnBillCloseSwitch);
		TextView pinInfo = (TextView)rootView.findViewById(R.id.pinInfo);
		this.pinSwitch.setChecked(AppSettings.isPinLogin());
		this.billCloseSwitch.setChecked(AppSettings.isPinBillClose());
		if (SessionManager.getCurrentUser().hasPin())
			stateMachine.switchToState(stateContainer, "pinState");
		else
			stateMachine.switchToState(stateContainer, "noPinState");
	
		this.pinSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The PIN login setting is stored only for a user who has a PIN; otherwise the
				// switch flips on screen but nothing is stored.
				if (SessionManager.getCurrentUser().hasPin()){			
					AppSettings.setPinLogin(((Switch)view).isChecked(), true); 
				}
				
			}
		});

		this.billCloseSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bill close setting is stored on every click, whether or not the user has a
				// PIN.
				AppSettings.setPinBillClose(((Switch)view).isChecked(), true); 
			}
		});
	}



}
