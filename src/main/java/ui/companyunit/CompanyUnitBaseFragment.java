/*
 * Base fragment for the company unit screens; it owns a CompanyUnitController and ties it to the
 * options menu and the lifecycle. It hands each prepared menu to the controller to fill, and
 * routes the controller's item ids 5 and 16 to save and deactivate. On pause it saves without
 * confirmation when the form differs from the stored unit.
 */
package ui.companyunit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.ui2.HelpFragment;

public abstract class CompanyUnitBaseFragment extends HelpFragment {

    protected CompanyUnitController controller = new CompanyUnitController(CompanyUnitBaseFragment.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Replaces the controller built at field init. A subclass's onCreateView runs after
        // onCreate, so it binds this one.
        controller = new CompanyUnitController(CompanyUnitBaseFragment.this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // item ids are the ones added in CompanyUnitController.updateOptionsMenu()
        switch (item.getItemId()) {
            case 5:
                controller.saveCompanyUnit(true);
                return true;
            case 16:
                controller.deactivateCompanyUnit(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller.hasUnsavedChanges()) {
            controller.saveCompanyUnit(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        controller.menu = menu;
        controller.updateOptionsMenu();
    }
}
