/*
 * Edit form for a TaxGroup: its name, code and active flag, and a checkbox list of the taxes that
 * belong to the group. onCreateView builds one checkbox for each Tax returned by Tax.findAll and
 * tags it with that tax's id. writeFieldsToView ticks the checkboxes whose tags are in the group's
 * tax id set, and readFieldsFromView gathers the ticked tags back into a new set. isEditMode
 * compares a copy read from the view with the loaded entity to decide whether there are unsaved
 * changes. The code field follows the same pattern as TaxDetailFragment: it is editable only for
 * new records, and a character formatter is attached while the fragment is resumed.
 */
package app.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.masterdetail.BaseDetailFragment;

import app.entity.Tax;
import app.entity.TaxGroup;

import app.util.CharFormatWatcher;
import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import license.LoginManager;

import java.util.HashSet;

public class TaxGroupDetailFragment extends BaseDetailFragment<TaxGroup>
{
    /**
     * Replaces each typed key of the code field with the string returned by TaxGroup.getUidById.
     */
    private CharFormatWatcher.CharFormatter codeCharFilter = new CharFormatWatcher.CharFormatter() {
        @Override
        public String format(char key) {
            return TaxGroup.getUidById(key);
        }
    };
    private CharFormatWatcher codeWatcher;

    @Override
    protected boolean canEdit()
    {
        // Editing needs the TAX_GROUP permission on a master device.
        return LoginManager.hasPermission(SecurityOperation.TAX_GROUP) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isEditMode()
    {
        if (entity == null)
        {
            Log.debug("TaxGroupDetailFragment", "no change");
            return false;
        }
        if (entity.entityId == null)
        {
            Log.debug("TaxGroupDetailFragment", "dirty new: " + entity);
            return true;
        }
        // Id and uid are copied onto the read-back copy so that equals only sees user-editable
        // differences, including the checked tax ids.
        TaxGroup temp = new TaxGroup();
        readFieldsFromView(temp, getView());
        temp.entityId = entity.entityId;
        temp.taxGroupUid = entity.taxGroupUid;
        boolean flag = !entity.equals(temp);
        Log.debug("TaxGroupDetailFragment", "dirty " + flag + ": " + entity);
        return flag;
    }

    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tax_group_detail, container, false);
        LinearLayout taxCheckBoxes = (LinearLayout) view.findViewById(R.id.tax_list);

        // The checkbox list is rebuilt on every view creation, in the order returned by findAll.
        // The tag carries the tax id that readFieldsFromView later collects.
        for (Tax element : Tax.findAll())
        {
            CheckBox temp = new CheckBox(getActivity());
            temp.setText(element.taxRef);
            temp.setTag(element.entityId);
            setFieldText(temp, "tax" + element.taxCode);
            taxCheckBoxes.addView(temp);
            // After recreation, setFieldHint is also called with the same "tax"-plus-code key, and
            // the entity is not written back into the widgets.
            if (savedInstanceState != null)
            {
                setFieldHint(temp, "tax" + element.taxCode);
            }
        }
        if (savedInstanceState == null)
        {
            writeFieldsToView(entity, view);
        }

        // The code can only be set while the group has no id.
        ViewUtils.setEnabledById(view, R.id.code, entity.entityId == null);

        // disable the fields without the tax group permission or on a non-master device
        if (!LoginManager.hasPermission(SecurityOperation.TAX_GROUP) || !Settings.isMasterDevice())
        {
            ViewUtils.setEnabled2(view, false);
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (codeWatcher != null)
        {
            codeWatcher.detach();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Attached on each resume and detached in onPause, so the formatter is only active while
        // the fragment is visible.
        codeWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.code), codeCharFilter);
    }

    @Override
    protected boolean isSaveable()
    {
        // Name is checked before code; the first blank one shows its toast and blocks the save.
        // Tax membership is not validated, so an empty set is accepted.
        if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.tax_group_ref)))
        {
            ViewUtils.showShortToastById(R.string.toast_name_required);
            return false;
        }
        if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.code)))
        {
            ViewUtils.showShortToastById(R.string.toast_code_required);
            return false;
        }

        return true;
    }

    @Override
    protected void readFieldsFromView(TaxGroup taxGroup, View view)
    {
        if (taxGroup == null)
        {
            return;
        }
        taxGroup.taxGroupRef = ViewUtils.readNonEmptyTextFromView(view, R.id.tax_group_ref);
        taxGroup.code = ViewUtils.readNonEmptyTextFromView(view, R.id.code);
        taxGroup.active = ViewUtils.isChecked2(view, R.id.is_active);

        HashSet<Long> newTaxIds = new HashSet<Long>();
        LinearLayout taxCheckBoxes = (LinearLayout) view.findViewById(R.id.tax_list);

        // Only CheckBox children count, and untagged ones are skipped. The set collapses duplicate
        // ids and replaces the group's previous ids as a whole.
        for (int i = 0; i < taxCheckBoxes.getChildCount(); ++i)
        {
            View child = taxCheckBoxes.getChildAt(i);

            if (child instanceof CheckBox)
            {
                if  (((CheckBox) child).isChecked() == true)
                {
                    Long id = (Long) child.getTag();
                    if (id != null)
                    {
                        newTaxIds.add(id);
                    }
                }
            }
        }

        taxGroup.setTaxIds(newTaxIds);
    }

    @Override
    protected void writeFieldsToView(TaxGroup taxGroup, View view)
    {
        if (taxGroup == null)
        {
            return;
        }

        if (codeWatcher != null)
        {
            codeWatcher.setSuppressed(false);
        }

        ViewUtils.setViewText(view, R.id.tax_group_ref, taxGroup.taxGroupRef);
        ViewUtils.setViewText(view, R.id.code, taxGroup.code);
        // The active flag and the membership test read the fragment's entity rather than the
        // taxGroup parameter.
        ViewUtils.setChecked2(view, R.id.is_active, entity.active);

        LinearLayout taxCheckBoxes = (LinearLayout) view.findViewById(R.id.tax_list);

        for (int i = 0; i < taxCheckBoxes.getChildCount(); ++i)
        {
            View child = taxCheckBoxes.getChildAt(i);

            if (child instanceof CheckBox)
            {
                Long id = (Long) child.getTag();
                // A checkbox is ticked only when its tag is in the entity's tax id set; every
                // other checkbox is cleared, so stale ticks from earlier state are removed.
                if (id != null && entity.getTaxIds().contains(id))
                {
                    ((CheckBox) child).setChecked(true);
                }
                else
                {
                    ((CheckBox) child).setChecked(false);
                }
            }
        }

        ViewUtils.setEnabledById(view, R.id.code, taxGroup.entityId == null);

        if (codeWatcher != null)
        {
            codeWatcher.setSuppressed(true);
        }
    }

    @Override
    protected String getEntityKey()
    {
        // Key under which the base class looks up the tax group id.
        return "tax_group_id";
    }
}
