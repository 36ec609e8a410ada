/*
 * Shows the company unit screen: inflates its layout, binds the inherited controller to it, pads
 * it for the navigation bar and fills it from the stored unit. bind comes before fillForm because
 * fillForm writes the deactivation text through the view that bind sets.
 */
package ui.companyunit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.AppSettings;
import app.model.CompanyUnit;

import eu.ralsaren.pantheonra.R;

public class CompanyUnitFragment extends CompanyUnitBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.company_unit_fragment, container, false);
        controller.bind(CompanyUnitFragment.this, view);
        applyNavigationBarPadding(view);

        CompanyUnit companyUnit = AppSettings.getCompanyUnit();

        controller.fillForm(companyUnit, view);

        return view;
    }

}
