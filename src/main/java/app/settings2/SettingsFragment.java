/*
 * Inflates the settings layout without attaching it to the container. It then hands the view to
 * its SettingsBinder, so the switches are wired before the view is returned.
 */
package app.settings2;

import eu.ralsaren.pantheonra.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui2.HelpFragment;

public class SettingsFragment extends HelpFragment {

    protected SettingsBinder binder = new SettingsBinder();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        binder.bind(this, root);
        return root;
    }
}
