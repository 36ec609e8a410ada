/*
 * Inflates the PIN login settings layout and hands the view to PinLoginHelper, which sets up its
 * switches and state display.
 */
package settings.pin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui2.HelpFragment;

import eu.ralsaren.pantheonra.R;

public class PinLoginDetailFragment extends HelpFragment
{
	protected PinLoginHelper pinHelper = new PinLoginHelper();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_config_login_detail,
			container, false);
		pinHelper.bind(this, view);
		return view;
	}
}
