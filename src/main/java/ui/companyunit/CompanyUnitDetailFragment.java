/*
 * Shows the edit form for the company unit kept in AppSettings: the layout is inflated, the
 * inherited helper wires it up, and only then fills its fields, since filling relies on that
 * setup.
 */
package ui.companyunit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.entity.CompanyUnit;
import app.settings.AppSettings;

import eu.ralsaren.pantheonra.R;

public class CompanyUnitDetailFragment extends CompanyUnitFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Y1(true);

		View view = inflater.inflate(
				R.layout.fragment_config_company_unit_detail, container, false);
		
		helper2.setup(this, view);
		
		CompanyUnit unit = AppSettings.getCompanyUnit();
		helper2.fillView(unit, view);
		return view;
	}

}
