/*
 * Hosts the cash-register settings form: the binder fills it when the view is created and writes
 * it back to the settings each time the fragment pauses.
 */
package app.ui.cashregister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;

import app.ui2.HelpFragment;

/**
 * Settings detail panel.
 */
public class CashRegisterConfigFragment extends HelpFragment {
	
	private CashRegisterConfigBinder binder = new CashRegisterConfigBinder();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_config_cashregister_detail, container, false);

		binder.bind(this, rootView);
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		binder.save();
	}
}
