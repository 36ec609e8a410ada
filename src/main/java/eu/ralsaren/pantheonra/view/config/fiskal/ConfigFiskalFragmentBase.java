/*
 * Base for fiscal settings fragments that share one controller per fragment instance. On resume
 * the controller checks and saves a valid password, passing false, and on pause it saves.
 * Subclasses build the view in onCreateView.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.util.ViewChangeMultiWatcher;
import eu.ralsaren.pantheonra.view.HelpFragment;

public abstract class ConfigFiskalFragmentBase extends HelpFragment {

    /**
     * Created with the fragment rather than the view, so later view creations render through the
     * same controller.
     */
    protected ConfigFiskalFragmentController _c = new ConfigFiskalFragmentController();
    protected ViewChangeMultiWatcher vcmw = new ViewChangeMultiWatcher();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onResume() {
        _c.checkAndSaveValidPassword(false);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _c.save();
    }
}
