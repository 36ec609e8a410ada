/*
 * Master list of payment types with a detail pane, built on MasterActivity's shared items list,
 * adapter, current entity and creatingNew flag. Each change of search text starts
 * PaymentTypeLoadTask. The task searches by the text, or lists all payment types when the text is
 * empty. It then refills the list on the UI thread, keeps any payment type still being created,
 * and reselects and shows the current one. New payment types are given a fresh uid.
 */
package eu.ralsaren.pantheonra.view.paymenttype;

import app.view.MasterActivity;
import app.view.DetailFragment;

import app.model.PaymentType;

import eu.ralsaren.pantheonra.util.Format;

import android.app.Activity;

import java.util.ArrayList;

import eu.ralsaren.pantheonra.R;

import app.mode.Permission;
import app.mode.SessionManager;

import eu.ralsaren.pantheonra.Settings;

import app.payment2.PaymentTypeDetailFragment;

import task.BackgroundTask;

public class PaymentTypeActivity extends MasterActivity<PaymentType> {

    /**
     * Returned by getDatabase.
     */
    public static Permission paymentType = Permission.PAYMENT_TYPE;

    /* Payment Type Search Task */

    private class PaymentTypeLoadTask extends BackgroundTask<String, Void, ArrayList<PaymentType>> {

        public PaymentTypeLoadTask(Activity activity) {
            super (activity);
        }

        @Override
        protected ArrayList<PaymentType> doInBackground(String... params) {
            // Only params[0] is read, and null or empty text falls back to every payment type.
            if ((params != null) && (params[0] != null) && (!params[0].isEmpty())) {
                return PaymentType.search(params[0]);
            } else {
                return PaymentType.findAll();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PaymentType> paymentTypes) {
            super.onPostExecute(paymentTypes);
            PaymentTypeActivity.this.items.clear();
            if (paymentTypes != null) {
                PaymentTypeActivity.this.items.addAll(paymentTypes);
            }
            // A payment type still being created is appended once after the reload, and the flag
            // is cleared so later loads do not add it again.
            if (creatingNew) {
                PaymentTypeActivity.this.items.add(current);
                creatingNew = false;
            }
            PaymentTypeActivity.this.adapter.notifyDataSetChanged();
            // Restores the selection by finding current among the new rows; getPosition gives -1
            // when current is not there.
            PaymentTypeActivity.this.setActivatedPosition(
                    PaymentTypeActivity.this.adapter.getPosition(current));
            if (current != null) {
                getDetailFragment(true).setEntity(current, false, false);
            }
        }
    }

    @Override
    protected boolean canCreate() {
        // Creating also requires Settings.isMasterDevice, not just the permission.
        return SessionManager.hasPermission(Permission.PAYMENT_TYPE) && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey() {
        return "payment_type_id";
    }

    @Override
    public PaymentType findEntity(Long entityId) {
        if (entityId == null) {
            // A null id gives an empty, unsaved PaymentType with no uid, unlike createEntity.
            return new PaymentType();
        } else {
            return PaymentType.findById(entityId);
        }
    }

    @Override
    public PaymentType createEntity() {
        PaymentType type = new PaymentType();
        // Only a fresh uid is set; all other fields keep their defaults.
        type.paymentTypeUid = Format.getNewUid();
        return type;
    }

    @Override
    public void onEntitySaved(PaymentType entity) {
    }

    @Override
    public DetailFragment<PaymentType> getDetailFragment(boolean createNew) {
        // Reuses the fragment tagged "detail_fragment" when one exists; with createNew false the
        // result can be null.
        PaymentTypeDetailFragment fragment = (PaymentTypeDetailFragment)getFragmentManager().findFragmentByTag("detail_fragment");
        if ((fragment == null) && createNew) {
            fragment = new PaymentTypeDetailFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.liveContent, fragment, "detail_fragment")
                    .commit();
        }
        return fragment;
    }

    @Override
    protected Permission getDatabase() {
        return paymentType;
    }

    @Override
    protected void onSearchTextChanged(String text) {
        // A new task starts on every change, and only the text is passed because this task has no
        // filter tag.
        new PaymentTypeLoadTask(this).execute(text);
    }
}
