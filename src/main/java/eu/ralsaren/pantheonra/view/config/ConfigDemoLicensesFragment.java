/*
 * Clears all local app data when the delete button is pressed. It stops services, empties
 * preferences, closes the database session, resets the settings, config and login state, and
 * deletes the application data. It then detects the site again, finishes the activity and opens
 * HomeActivity.
 */
package eu.ralsaren.pantheonra.view.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.config.ConfigController;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.ClearData;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

public class ConfigDemoLicensesFragment extends HelpFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_config_demo_licenses_detail, container, false);
        Button delete = rootView.findViewById(R.id.buttonDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllData();
            }
        });

        return rootView;
    }

    private void clearAllData() {
        PantheonRAApplication.stopServices();
        PantheonRAApplication.getPreferences().edit().clear().apply();
        // Services and the database session are shut down before ClearData deletes the application
        // data.
        DbSession.close();
        Settings.clear();
        ConfigController.clear();
        Login.clear();

        ClearData clearData = new ClearData(PantheonRAApplication.getContext());
        clearData.clearApplicationData();
        Site.detect();

        // The activity finishes, and HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP so the
        // app restarts from home.
        getActivity().finish();
        Intent i = new Intent(getActivity(), HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
