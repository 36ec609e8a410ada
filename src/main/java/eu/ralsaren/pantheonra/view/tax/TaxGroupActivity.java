/*
 * Master-detail screen for tax groups. Each search text change starts a TaxGroupLoadTask that
 * queries in the background, then rebuilds the list on the UI thread, keeps an unsaved new group
 * listed and reselects the current one in the detail fragment. Creating groups needs the TAX_GROUP
 * permission and the master device.
 */
package eu.ralsaren.pantheonra.view.tax;

import app.view.DetailFragment;
import app.view.MasterActivity;

import app.model.TaxGroup;

import app.tax.ui.TaxGroupDetailFragment;

import eu.ralsaren.pantheonra.util.Format;

import app.mode.Permission;
import app.mode.SessionManager;

import eu.ralsaren.pantheonra.Settings;

import task.BackgroundTask;

import eu.ralsaren.pantheonra.R;

import android.app.Activity;

import java.util.ArrayList;

public class TaxGroupActivity extends MasterActivity<TaxGroup> {

    public static Permission documentType = Permission.TAX_GROUP;

    private class TaxGroupLoadTask extends BackgroundTask<String, Void, ArrayList<TaxGroup>> {

        public TaxGroupLoadTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<TaxGroup> doInBackground(String... params) {
            // Non-empty text goes to TaxGroup.findWhere; a null array, a null string or "" loads
            // all groups.
            boolean found = params != null && params[0] != null && !params[0].isEmpty();
            if (found) {
                return TaxGroup.findWhere(params[0]);
            }
            return TaxGroup.findAll();
        }

        @Override
        protected void onPostExecute(ArrayList<TaxGroup> taxGroups) {
            super.onPostExecute(taxGroups);
            items.clear();
            if (taxGroups != null) {
                items.addAll(taxGroups);
            }

            // The new group cannot come back from the query yet, so it is appended once and
            // creatingNew is cleared.
            if (creatingNew) {
                items.add(current);
                creatingNew = false;
            }

            adapter.notifyDataSetChanged();
            // Reselects the current group's row in the reloaded list before the detail fragment is
            // refreshed.
            setActivatedPosition(adapter.getPosition(current));

            if (current != null) {
                getDetailFragment(true).setEntity(current, false, false);
            }
        }
    }

    @Override
    public void onSearchTextChanged(String newText) {
        new TaxGroupLoadTask(TaxGroupActivity.this)
                .execute(newText);
    }

    @Override
    protected boolean canCreate() {
        return SessionManager.hasPermission(Permission.TAX_GROUP)
                && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey() {
        return "tax_group_id";
    }

    @Override
    public DetailFragment<TaxGroup> getDetailFragment(boolean load) {
        TaxGroupDetailFragment taxGroupDetailFragment = (TaxGroupDetailFragment) getFragmentManager().
                findFragmentByTag("detail_fragment");
        // Creates and attaches a fragment only when load is true; callers passing false get null
        // if none is attached yet.
        if (taxGroupDetailFragment == null && load) {
            taxGroupDetailFragment = new TaxGroupDetailFragment();
            getFragmentManager().beginTransaction().replace(R.id.detail_container, taxGroupDetailFragment,
                    "detail_fragment").commit();
        }
        return taxGroupDetailFragment;
    }

    @Override
    protected Permission getDatabase() {
        return documentType;
    }

    @Override
    public TaxGroup findEntity(Long id) {
        // A null id gives a blank TaxGroup rather than a database lookup.
        if (id == null) {
            return new TaxGroup();
        } else {
            return TaxGroup.findById(id);
        }
    }

    @Override
    public TaxGroup createEntity() {
        TaxGroup taxGroup = new TaxGroup();
        // Only the uid is preset; every other field keeps its default until edited in the detail
        // fragment.
        taxGroup.uid = Format.getNewUid();
        return taxGroup;
    }

    @Override
    public void onEntityUpdated(TaxGroup entity) {
    }
}
