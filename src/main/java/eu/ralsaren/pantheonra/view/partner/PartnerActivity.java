/*
 * Master list of partners with a detail pane, built on MasterActivity, which supplies the shared
 * items list, adapter, current entity, creatingNew flag, list view and search field used here.
 * Each change of search text starts PartnerLoadTask, which queries partners in the background and
 * then refills the list, keeps any partner still being created, and reselects and shows the
 * current one. When started through one of the register helpers, the screen opens a number pad for
 * a tax number. On confirm, a matching partner is returned to the caller, a valid new number
 * starts a new partner, and any other text becomes the search text.
 */
package eu.ralsaren.pantheonra.view.partner;

import app.model.Partner;
import app.model.Entity;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eu.ralsaren.pantheonra.R;

import app.mode.Permission;
import app.mode.SessionManager;

import app.config.AppSettings;

import app.view.MasterActivity;
import app.view.DetailFragment;

import app.partner.PartnerDetailFragment;

import app.dialog.FullDialogListener;
import app.dialog.NumberPadDialogFragment;

import task.BackgroundTask;

import eu.ralsaren.pantheonra.util.validation.TaxValidator;

public class PartnerActivity extends MasterActivity<Partner> implements FullDialogListener {

    /**
     * Checked in onCreate and also returned by getDatabase.
     */
    public static Permission partnerType = Permission.PARTNER;

    @SuppressWarnings("WeakerAccess") // This can be used outside the class
    public static boolean startRegisterFromActivity(Activity activity) {
        Intent intent = new Intent(activity, PartnerActivity.class);
        intent.putExtra("register", true);
        activity.startActivityForResult(intent, 101);
        return true;
    }

    @SuppressWarnings({"deprecation"})
    public static boolean startRegisterFromFragment(Context context, Fragment fragment) {
        Intent intent = new Intent(context, PartnerActivity.class);
        intent.putExtra("register", true);
        fragment.startActivityForResult(intent, 101);
        return true;
    }

    /**
     * Variant for AndroidX fragments, so the result reaches that fragment's onActivityResult.
     */
    public static boolean startRegisterFromSupportFragment(Context context, androidx.fragment.app.Fragment fragment) {
        Intent intent = new Intent(context, PartnerActivity.class);
        intent.putExtra("register", true);
        fragment.startActivityForResult(intent, 101);
        return true;
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate first: returning before it threw SuperNotCalledException
        super.onCreate(savedInstanceState);
        // When the permission check fails, the rest of setup is skipped and the adapter is never
        // attached.
        if (!ViewHelper.checkResultOrFinish(partnerType, this)) {
            return;
        }

        // The pad is shown only when there is no saved state, because on recreation the fragment
        // manager restores the existing dialog and a second one would be added.
        if ((savedInstanceState == null) &&
            (getIntent().getExtras() != null) &&
            (getIntent().getExtras().containsKey("register"))) {

            DialogFragment numberPadFrag = NumberPadDialogFragment.newInstanceFromDouble(null, false,
                    getString(R.string.labelPartnerSlovenianOib), null);
            // onConfirm recognises this dialog by the "tag_oib" tag.
            numberPadFrag.show(getFragmentManager(), "tag_oib");
        }

        // The adapter wraps the inherited items list, so the load task and addPartner change rows
        // by editing that list and then calling notifyDataSetChanged.
        adapter = new PartnerAdapter(this, R.layout.i2_label_layout, items);
        listView.setAdapter(adapter);
    }

    /* Partner Search Task */

    private class PartnerLoadTask extends BackgroundTask<String, Void, ArrayList<Partner>> {

        public PartnerLoadTask(Activity activity) {
            super (activity);
        }

        @Override
        protected ArrayList<Partner> doInBackground(String... params) {
            // params[0] is the search text and params[1] a filter tag. With text,
            // "tag_only_active" limits the search to active partners. Without text, it lists
            // active partners, or non-warehouse partners if the tag is absent. Both elements are
            // read, so callers pass two arguments.
            if ((params != null) && (params[0] != null) && (!params[0].isEmpty())) {
                if ((params[1] != null) && (params[1].equals("tag_only_active"))) {
                    return Partner.searchFiltered(params[0], true);
                } else {
                    return Partner.search(params[0]);
                }
            } else {
                if ((params != null) && (params[1] != null) && (params[1].equals("tag_only_active"))) {
                    return Partner.listActive();
                } else {
                    return Partner.listNonWarehouse();
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Partner> partners) {
            super.onPostExecute(partners);
            // Runs on the UI thread after the query and replaces the rows wholesale. When
            // creatingNew is set, current is appended again so a search does not drop it, and the
            // flag is cleared so the next load does not add it twice.
            PartnerActivity.this.items.clear();
            if (partners != null) {
                PartnerActivity.this.items.addAll(partners);
            }
            if (creatingNew) {
                PartnerActivity.this.items.add(current);
                creatingNew = false;
            }
            PartnerActivity.this.adapter.notifyDataSetChanged();
            // Restores the selection by finding current among the new rows; getPosition gives -1
            // when current is not there.
            PartnerActivity.this.setActivatedPosition(
                    PartnerActivity.this.adapter.getPosition(current));
            if (current != null) {
                getDetailFragment(true).setEntity(current, false, false);
            }
        }
    }

    /* Master Activity Methods */

    @Override
    protected boolean canCreate() {
        // Creating a partner needs only the PARTNER permission in the current session.
        return SessionManager.hasPermission(Permission.PARTNER);
    }

    @Override
    protected String getEntityIdKey() { return "partner_id"; }

    @Override
    public Partner findEntity(Long entityId) {
        // A null id yields an empty, unsaved Partner without a lookup; createEntity is the path
        // that also sets a uid and the active flag.
        if (entityId == null) {
            return new Partner();
        } else {
            return Partner.findByPartnerId(entityId);
        }
    }

    @Override
    public Partner createEntity() {
        Partner partner = new Partner();
        // New partners get a fresh uid and start active, so the adapter draws them with the
        // balanced row background.
        partner.partnerUid = Format.getNewUid();
        partner.isActive = true;
        return partner;
    }

    @Override
    public void onEntitySaved(Partner entity) {
    }

    @Override
    public DetailFragment<Partner> getDetailFragment(boolean createNew) {
        // The options menu is refreshed on every call, including calls that only look up the
        // fragment.
        invalidateOptionsMenu();

        // The fragment is found by tag, so an existing one, including one restored after
        // recreation, is reused; with createNew false the result can be null.
        PartnerDetailFragment fragment = (PartnerDetailFragment) getFragmentManager().findFragmentByTag("detail_fragment");
        if ((fragment == null) && createNew) {
            fragment = new PartnerDetailFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.liveContent, fragment, "detail_fragment")
                    .commit();
        }

        return fragment;
    }

    @Override
    protected Permission getDatabase() {
        return partnerType;
    }

    @Override
    protected void onSearchTextChanged(String text) {
        BackgroundTask<String, Void, ArrayList<Partner>> task = new PartnerLoadTask(this);
        // A calling activity exists only when the screen was started for a result, as the register
        // helpers do, and then the search offers only active partners.
        if (getCallingActivity() != null) {
            task.execute(text, "tag_only_active");
        } else {
            task.execute(text, null);
        }
    }

    /* Dialog events */

    @Override
    public void onConfirm(DialogFragment dialog) {
        if ("tag_oib".equals(dialog.getTag())) {
            String enteredOib = ((NumberPadDialogFragment)dialog).getEnteredText();
            // Empty input is ignored, and the screen stays as it is.
            if (!TextUtils.isEmpty(enteredOib)) {
                // A number that matches a stored partner puts its row id under "result" with
                // RESULT_OK and closes the screen, a new number that passes the tax check starts a
                // new partner prefilled with it, and any other text goes into the search field.
                Entity partner = Partner.findByOib(enteredOib);
                if (partner != null) {
                    Intent intent = new Intent();
                    intent.putExtra("result", partner.rowId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (new TaxValidator(AppSettings.getCountry().getCode(), false).validate(enteredOib)) {
                    addPartner(enteredOib);
                } else {
                    searchField.setText(enteredOib);
                }
            }
        }
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /* Helper Methods */

    private void addPartner(String oib) {
        invalidateOptionsMenu();
        // The search field is disabled so no new search text can be typed while the new partner is
        // being edited.
        searchField.setEnabled(false);

        Partner partner = createEntity();
        partner.oib = oib;
        // The partner is only added to the shown list here and is not saved; onEntitySaved does
        // nothing in this class.
        items.add(partner);
        PartnerActivity.this.adapter.notifyDataSetChanged();
        current = partner;

        // Show new entity
        getDetailFragment(true).setEntity(current, true, false);
        // The detail fragment is created if needed and given the new partner before its row is
        // selected.
        selectEntity(current, false);
    }

    /* Array Adapter */

    private static class PartnerAdapter extends ArrayAdapter<Partner> {
        /**
         * Keeps the row's label view in the row's tag, so a recycled row skips findViewById.
         */
        static class ViewHolder {
            TextView label;
        }

        private LayoutInflater inflater;
        private int layout;

        public PartnerAdapter(Context context, int resourceId,
                                     List<Partner> partners) {
            super(context, resourceId, partners);

            inflater = LayoutInflater.from(context);
            layout = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder attached; otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                rowView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView)rowView.findViewById(R.id.label);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder)rowView.getTag();
            }

            Partner partner = this.getItem(position);
            if (partner != null) {
                holder.label.setText(partner.toString());
                // Active partners get the balanced background and inactive ones the alternative
                // one; it is set on every bind because a recycled row keeps its previous
                // background.
                if (partner.isActive) {
                    rowView.setBackgroundResource(R.drawable.row_selector_balanced);
                } else {
                    rowView.setBackgroundResource(R.drawable.row_selector_alternative);
                }
            }
            return rowView;
        }
    }
}
