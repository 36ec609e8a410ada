/*
 * Edits a tax group: its name, code, active flag and the taxes it contains. onCreateView adds one
 * CheckBox per tax from TaxEntity.findAll to the tax_list layout, tags each with the tax rowId and
 * registers it so its checked state is persisted and restored after recreation. writeToView ticks
 * the boxes whose tag is among the group's tax ids, and readFromView collects the ticked tags back
 * into a set. isDirty compares such a copy with mEntity. The checked-change listener unticks every
 * other box, so at most one tax is ticked at a time. The code field gets a CodeTextWatcher while
 * the fragment is resumed.
 */
package eu.ralsaren.pantheonra.view.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TaxGroupDetailFragment extends DetailFragment<TaxGroup> {
    /**
     * Joined with a tax code to key each box's persisted value, e.g. code "A" gives "taxA".
     */
    private static final String PREFIX_TAX = "tax";
    private CodeTextWatcher mWatcher;

    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener() {
        public String textChanged(char firstLetter) {
            // Answers the code watcher with TaxGroup.getNextCode for the first letter typed.
            return TaxGroup.getNextCode(firstLetter);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Attached on each resume and removed in onPause; getView is non-null because onCreateView
        // has already run.
        mWatcher = CodeTextWatcher.addWatcher((EditText) this.getView().findViewById(R.id.code), listener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWatcher != null) {
            mWatcher.removeTextWatcher();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tax_group_detail, container, false);
        final LinearLayout ll = rootView.findViewById(R.id.tax_list);

        // All taxes are loaded every time the view is created, giving one box per tax.
        ArrayList<TaxEntity> taxList = TaxEntity.findAll();
        final List<CheckBox> taxCheckBoxes = new ArrayList<>();
        for (TaxEntity tax: taxList) {
            final CheckBox cb = new CheckBox(getActivity());
            cb.setText(tax.taxRef);
            // The tag carries the tax rowId as a Long; writeToView and readFromView match boxes to
            // taxes through it.
            cb.setTag(tax.rowId);
            this.persistView(cb, PREFIX_TAX + tax.code);
            // Only a newly ticked box acts; unticking others fires this listener with isChecked
            // false, which does nothing, so the calls do not loop.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                //uncheck others
                if (isChecked) {
                    for (CheckBox otherCb : taxCheckBoxes) {
                        // CheckBox does not override equals, so this compares references and skips
                        // only the box just ticked.
                        if (!otherCb.equals(cb)) {
                            otherCb.setChecked(false);
                        }
                    }
                }
            });
            ll.addView(cb);
            // Every listener shares this list, which holds all boxes by the time a user can tick
            // one.
            taxCheckBoxes.add(cb);
            // On recreation each box takes its persisted state; on first creation writeToView sets
            // them instead.
            if (savedInstanceState != null) {
                this.setPersistedValue(cb, PREFIX_TAX + tax.code);
            }
        }
        if (savedInstanceState == null) writeToView(mEntity, rootView);
        // The code can only be edited for a group that has no id yet.
        ViewUtil.setEnabled(rootView, R.id.code, mEntity.id == null);
        if (!(Login.hasPermission(Permission.TAX_GROUP) && Settings.isMasterDevice())) {
            ViewUtil.deepEnabled(rootView, false);
        }

        return rootView;
    }

    @Override
    protected void writeToView(TaxGroup entity, View view) {
        if (entity == null) return;
        if (mWatcher != null) mWatcher.enable(false);
        ViewUtil.setText(view, R.id.tax_group_ref, entity.tax_group_ref);
        ViewUtil.setText(view, R.id.code, entity.code);
        ViewUtil.setChecked(view, R.id.is_active, mEntity.is_active);

        final LinearLayout ll = view.findViewById(R.id.tax_list);
        // Children that are not check boxes are skipped; a box with no tag is always unticked.
        for (int i = 0; i < ll.getChildCount(); i++) {
            View component = ll.getChildAt(i);
            if (component instanceof CheckBox) {
                Long taxId = (Long) component.getTag();
                if (taxId != null && mEntity.getTaxIds().contains(taxId)) {
                    ((CheckBox) component).setChecked(true);
                } else {
                    ((CheckBox) component).setChecked(false);
                }
            }
        }

        ViewUtil.setEnabled(view, R.id.code, entity.id == null);
        if (mWatcher != null) mWatcher.enable(true);
    }


    @Override
    protected void readFromView(TaxGroup entity, View view) {
        if (entity == null) return;
        entity.tax_group_ref = ViewUtil.getText(view, R.id.tax_group_ref);
        entity.code = ViewUtil.getText(view, R.id.code);
        entity.is_active = ViewUtil.getChecked(view, R.id.is_active);
        // A set, so duplicate ids collapse; it is empty when nothing is ticked.
        HashSet<Long> taxIds = new HashSet<>();

        final LinearLayout ll = view.findViewById(R.id.tax_list);
        for (int i = 0; i < ll.getChildCount(); i++) {
            View component = ll.getChildAt(i);
            if (component instanceof CheckBox) {
                if (((CheckBox) component).isChecked()) {
                    Long taxId = (Long) component.getTag();
                    if (taxId != null) taxIds.add(taxId);
                }
            }
        }
        entity.setTaxIds(taxIds);
    }

    @Override
    protected boolean checkPermission() {
        return Login.hasPermission(Permission.TAX_GROUP) && Settings.isMasterDevice();
    }


    @Override
    protected boolean isDirty() {
        if (mEntity == null) {
            Log.debug("TaxGroupDetailFragment", "no change");
            return false;
        } else if (mEntity.id == null) {
            Log.debug("TaxGroupDetailFragment", "dirty new: " + mEntity);
            return true;
        } else {
            // Copies the identifiers onto the copy read from the form, so equals compares only
            // what the user can edit.
            TaxGroup taxGroup = new TaxGroup();
            readFromView(taxGroup, this.getView());
            taxGroup.id = mEntity.id;
            taxGroup.tax_group_uid = mEntity.tax_group_uid;
            boolean dirty = !mEntity.equals(taxGroup);
            Log.debug("TaxGroupDetailFragment", "dirty " + dirty + ": " + mEntity);
            return dirty;
        }
    }

    @Override
    protected boolean validate() {
        if (Format.isEmpty(ViewUtil.getText(this.getView(), R.id.tax_group_ref))) {
            ViewUtil.toastError(R.string.toast_name_required);
            return false;
        }
        String code = ViewUtil.getText(this.getView(), R.id.code);
        if (Format.isEmpty(code)) {
            ViewUtil.toastError(R.string.toast_code_required);
            return false;
        }
        return true;
    }

    @Override
    protected String getEntityIDField() {
        // Name of the identifier field, supplied to the DetailFragment base.
        return "tax_group_id";
    }

}
