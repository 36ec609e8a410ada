/*
 * Shows one button that logs the user out. Logging out resets the application state, clears the
 * preferences, closes the database session and clears settings, configuration, login state, caches
 * and the site. It then finishes the current activity and starts the home activity.
 */
package app.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import db.DbSession;
import app.settings.ConfigController;
import app.ui.HelpFragment;
import app.util.CacheCleaner;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import license.LoginManager;

public class DemoLicensesFragment extends HelpFragment
{
    // Clears the stored data and restarts at the home screen
    private void logout()
    {
        PantheonRAApplication.resetState();

        // apply() writes the cleared preferences asynchronously, so the logout continues without
        // waiting for the disk write.
        PantheonRAApplication.getPreferences().edit().clear().apply();

        DbSession.closeSession();
        Settings.clear();
        ConfigController.reset();
        LoginManager.reset();
        // The cache cleaner is given the application context.
        new CacheCleaner(PantheonRAApplication.getContext()).clean();

        Site.clear();

        x().finish();

        Intent intent = new Intent(x(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        h2(intent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_config_demo_licenses_detail, container, false);
        Button logout = rootView.findViewById(R.id.buttonDelete);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        return rootView;
    }
}
