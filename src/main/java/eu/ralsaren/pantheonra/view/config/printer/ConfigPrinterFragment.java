/*
 * Inflates the printer settings layout and binds it to the controller inherited from the base
 * class.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;

public class ConfigPrinterFragment extends ConfigPrinterFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_printer_detail, container, false);
        _c.bind(this, rootView);
        // Controller state is restored only on a fresh creation; when a saved instance state
        // exists, the view is bound without restoreState.
        if(savedInstanceState == null) {
            _c.restoreState();
        }

        applyNavigationBarPadding(rootView);

        return rootView;
    }
}
