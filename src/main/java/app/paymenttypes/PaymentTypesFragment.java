/*
 * Inflates the payment-types settings layout, hands it to a controller that fills the list, and
 * saves the edited settings whenever the fragment pauses.
 */
package app.paymenttypes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;

import app.ui2.HelpFragment;

/**
 * Payment types settings fragment
 */
public class PaymentTypesFragment extends HelpFragment {

    protected PaymentTypesController controller = new PaymentTypesController();

    public PaymentTypesFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_payment_types_detail, container, false);

        controller.bind(this, view);
        return view;
    }

    // Saves the settings
    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause, so edits made in the list are persisted each time the screen
        // leaves the foreground.
        controller.save();
    }
}
