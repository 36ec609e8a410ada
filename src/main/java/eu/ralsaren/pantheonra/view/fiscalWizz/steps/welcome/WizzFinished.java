/*
 * Inflates the fiscal wizard's final screen from its layout and adds no behaviour of its own.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

public class WizzFinished extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fiscalwizz_finished, container, false);
    }
}
