/*
 * Master-detail screen for tax records. Each search text change starts a TaxLoadTask that queries
 * in the background, rebuilds the list, restores the selection and pushes the current entity into
 * the detail fragment. New taxes get a fresh uid and the first TaxType as a default, and creation
 * requires the TAX permission on the master device.
 */
package eu.ralsaren.pantheonra.view.tax;

import app.view.DetailFragment;
import app.view.MasterActivity;

import app.model.TaxEntity;

import eu.ralsaren.pantheonra.enums.TaxType;

import eu.ralsaren.pantheonra.util.Format;

import app.tax.ui.TaxDetailFragment;

import app.mode.Permission;
import app.mode.SessionManager;

import eu.ralsaren.pantheonra.Settings;

import task.BackgroundTask;

import eu.ralsaren.pantheonra.R;

import android.app.Activity;

import java.util.ArrayList;

public class TaxActivity extends MasterActivity<TaxEntity> {

    public static Permission documentType = Permission.TAX;

    private class TaxLoadTask extends BackgroundTask<String, Void, ArrayList<TaxEntity>> {

        public TaxLoadTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<TaxEntity> doInBackground(String... params) {
            // A null array, a null string or "" lists all taxes; any other text goes to
            // TaxEntity.search.
            boolean found = params != null && params[0] != null && !params[0].isEmpty();
            if (found) {
                return TaxEntity.search(params[0]);
            }
            return TaxEntity.findAll();
        }

        @Override
        protected void onPostExecute(ArrayList<TaxEntity> taxes) {
            super.onPostExecute(taxes);
            items.clear();
            if (taxes != null) {
                items.addAll(taxes);
            }

            // A new, unsaved tax is not in the query result, so it is appended once and the flag
            // is cleared before the selection is set to it.
            if (creatingNew) {
                items.add(current);
                creatingNew = false;
            }

            adapter.notifyDataSetChanged();
            // getPosition(current) finds the current tax in the refreshed list so the same row
            // stays activated.
            setActivatedPosition(adapter.getPosition(current));

            if (current != null) {
                getDetailFragment(true).setEntity(current, false, false);
            }
        }
    }

    @Override
    public void onSearchTextChanged(String newText) {
        new TaxLoadTask(TaxActivity.this)
                .execute(newText);
    }

    @Override
    protected boolean canCreate() {
        return SessionManager.hasPermission(Permission.TAX)
                && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey() {
        return "tax_id";
    }

    @Override
    public DetailFragment<TaxEntity> getDetailFragment(boolean load) {
        // The framework fragment manager, not the support one, holds this fragment; with load
        // false this returns null when none is attached.
        TaxDetailFragment taxDetailFragment = (TaxDetailFragment) getFragmentManager().
                findFragmentByTag("detail_fragment");
        if (taxDetailFragment == null && load) {
            taxDetailFragment = new TaxDetailFragment();
            getFragmentManager().beginTransaction().replace(R.id.detail_container, taxDetailFragment,
                    "detail_fragment").commit();
        }
        return taxDetailFragment;
    }

    @Override
    protected Permission getDatabase() {
        return documentType;
    }

    @Override
    public TaxEntity findEntity(Long id) {
        // A null id yields an empty TaxEntity instead of a lookup.
        if (id == null) {
            return new TaxEntity();
        } else {
            return TaxEntity.findById(id);
        }
    }

    @Override
    public TaxEntity createEntity() {
        TaxEntity tax = new TaxEntity();
        tax.taxUid = Format.getNewUid();
        TaxType[] types = TaxType.values();
        // The first declared TaxType becomes the default; the length check leaves taxType unset
        // for an enum with no constants.
        if (types != null && types.length != 0) {
            tax.taxType = types[0];
        }
        return tax;
    }

    @Override
    public void onEntityUpdated(TaxEntity entity) {
    }
}
