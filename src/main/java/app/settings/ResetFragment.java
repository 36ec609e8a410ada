/*
 * Offers one button that wipes the app's local state and restarts at HomeActivity.
 * resetApplication clears the preferences, closes the database session, clears settings, config
 * and login state, has AppDataCleaner remove other app data and clears the site, then finishes the
 * current activity and starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.config.ConfigController;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.mode.SessionManager;
import app.ui2.HelpFragment;
import app.util.AppDataCleaner;
import db.DbSession;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

public class ResetFragment extends HelpFragment {

	private void resetApplication() {
		PantheonRAApplication.prepareForReset();
		// apply writes the cleared preferences in the background, unlike the commit used by the
		// license transfer reset.
		PantheonRAApplication.getPreferences().edit().clear().apply();
		DbSession.closeSession();
		Settings.clear();
		ConfigController.clear();
		SessionManager.clearLoginState();

		AppDataCleaner appDataCleaner = new AppDataCleaner(PantheonRAApplication.getContext());
		appDataCleaner.clearOtherAppData();

		Site.clear();
		getActivity().finish();

		// Go to main activity in the root of fragment stack
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_reset, container, false);

		Button resetButton = (Button) v.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				resetApplication();
			}
		});

		return v;
	}
}
