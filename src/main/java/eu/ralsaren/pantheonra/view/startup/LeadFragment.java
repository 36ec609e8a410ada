/*
 * Collects contact details for a lead in a dialog. onCreate takes the tax number from the fragment
 * arguments, onCreateView inflates the layout and fills the country spinner, and readView combines
 * the entered fields with that tax number into a LeadRegistration.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.enums.Country;
import app.util.ViewHelper;

import java.util.ArrayList;

public class LeadFragment extends DialogFragment {

    public static final String STATE_TAX_NUMBER = "taxNumber";

    private String taxNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding STATE_TAX_NUMBER, since getArguments() is dereferenced
        // directly.
        taxNumber = getArguments().getString(STATE_TAX_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lead, container, false);
        setView(v);
        return v;
    }

    private void setView(View v) {
        ArrayList<String> countries = new ArrayList<>();
        for (Country c : Country.values()) {
            countries.add(c.getName());
        }
        // The "other" entry goes after every Country name, so its position equals
        // Country.values().length.
        countries.add(getString(R.string.enum_other));
        Spinner specialSkillsSpinner = (Spinner) v.findViewById(R.id.country);
        ViewHelper.fillSpinner(specialSkillsSpinner, getActivity(), countries, null);
    }

    private LeadRegistration readView(View v) {
        LeadRegistration result = new LeadRegistration();

        result.taxNumber = taxNumber;
        result.contactName = ViewHelper.readText(v, R.id.name);
        result.company = ViewHelper.readText(v, R.id.company);
        // Takes the selected label, so choosing "other" yields that localized string rather than a
        // Country name.
        result.country = (String)((Spinner) v.findViewById(R.id.country)).getSelectedItem();
        result.telephone = ViewHelper.readText(v, R.id.telephone);
        result.email = ViewHelper.readText(v, R.id.email);

        return result;
    }
}
