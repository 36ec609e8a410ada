package ui.companyunit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.ui.HelpFragment;

public abstract class CompanyUnitFragmentBase extends HelpFragment {
	protected CompanyUnitHelper helper2 = new CompanyUnitHelper();

	@Override
	public void L0(Bundle savedInstanceState) {
		super.L0(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// the helper adds or removes its actions on this menu
		helper2.menu = menu;
		helper2.refreshMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean Z0(MenuItem item) {
		// Ids 5 and 16 are the actions the helper adds in refreshMenu.
		switch (item.getItemId()) {
		case 5: // report to tax office
			helper2.saveIfValid(true);
			return true;
		case 16: // deactivate
			helper2.deactivate(true);
			return true;
		}
		return super.Z0(item);
	}

	@Override
	public void b1() {
		super.b1();
		// Pending edits are stored with report false, which submit receives as activate false.
		if (helper2.hasUnsavedChanges()) {
			// store pending changes without reporting them
			helper2.saveIfValid(false);
		}
	}

}
