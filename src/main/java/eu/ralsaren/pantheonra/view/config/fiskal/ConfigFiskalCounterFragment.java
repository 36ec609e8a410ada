/*
 * Shows the fiscal counter detail screen. It inflates the layout, pads it for the bottom system
 * bar and hands the view to a controller that renders it, and it has that controller save when the
 * fragment pauses.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.HelpFragment;

public class ConfigFiskalCounterFragment extends HelpFragment {

    private ConfigFiskalCounterFragmentController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_fiskal_counter_detail, container, false);
        applyBottomSystemPadding(rootView);

        // A new controller is built on every view creation, so the one that rendered the current
        // view is the one that later saves.
        controller = new ConfigFiskalCounterFragmentController();
        controller.render(this, rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing before any view was created leaves no controller, so nothing is saved.
        if (controller != null) {
            controller.save();
        }
    }
}
