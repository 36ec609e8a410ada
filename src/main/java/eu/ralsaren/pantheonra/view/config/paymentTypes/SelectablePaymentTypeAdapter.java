package eu.ralsaren.pantheonra.view.config.paymentTypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.List;

/**
 * Takes live SelectablePaymentTypePM objects
 */
public class SelectablePaymentTypeAdapter extends ArrayAdapter<SelectablePaymentTypePM> {

    private LayoutInflater mInflater;
    private int mResource;
    private List<SelectablePaymentTypePM> _m;

    public SelectablePaymentTypeAdapter(Context context, int resource, List<SelectablePaymentTypePM> objects) {
        super(context, resource, objects);

        mInflater = LayoutInflater.from(context);
        mResource = resource;
        _m = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.isEnabled = (Switch) convertView.findViewById(R.id.enabledSwitch);
            holder.isDefault = (CheckBox) convertView.findViewById(R.id.defaultCB);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Setup Tags
        holder.isDefault.setTag(position);
        // Each button carries its row position so the shared listeners can find the data row. The
        // listeners are detached next so the setChecked calls below don't fire them with a
        // recycled row's old state.
        holder.isEnabled.setTag(position);
        // Important - Unregister checkbox listener
        holder.isDefault.setOnCheckedChangeListener(null);
        holder.isEnabled.setOnCheckedChangeListener(null);

        // Retrieve value from data source
        SelectablePaymentTypePM pt = _m.get(position);

        // Update
        holder.isDefault.setChecked(pt.isDefault);
        // when disabling visibility (when updating all bindings) the adapter switches off the
        // button w/o listener being triggered. to compensate for that, we simply turn the button's
        // visibility level down to INVISIBLE for a moment, reset the isChecked and set visibility back
        holder.isEnabled.setVisibility(View.INVISIBLE);
        holder.isEnabled.setChecked(pt.isEnabled);
        holder.isEnabled.setVisibility(View.VISIBLE);
        holder.name.setText(pt.paymentType.name);

        // rebind listeners
        holder.isDefault.setOnCheckedChangeListener(mDefaultListener);
        holder.isEnabled.setOnCheckedChangeListener(mEnabledListener);

        return convertView;
    }

    /**
     * Stored in the row view's tag, so a listener can reach the sibling widgets through
     * buttonView.getParent().getTag().
     */
    static class ViewHolder {
        TextView name;
        Switch isEnabled;
        CheckBox isDefault;
    }

    private CompoundButton.OnCheckedChangeListener mEnabledListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position tag is set in getView, and the button's parent must be the row
                    // view that holds the ViewHolder.
                    int position = (Integer) buttonView.getTag();
                    // Handle data changes in the list
                    SelectablePaymentTypePM paymentTypePM = _m.get(position);
                    paymentTypePM.isEnabled = isChecked;

                    // if the currently loosing-isEnabled row is default, make it
                    // loose its isDefault status too
                    if (paymentTypePM.isDefault && !paymentTypePM.isEnabled) {
                        paymentTypePM.isDefault = false;

                        // propagate the isChecked status right into the row's checkbox
                        SelectablePaymentTypeAdapter.ViewHolder holder = (ViewHolder) ((View) buttonView.getParent()).getTag();
                        // Unchecking the box fires mDefaultListener for this row, which clears the
                        // checkboxes again and sets isDefault to false.
                        holder.isDefault.setChecked(false);
                    }

                    // At least one type must stay enabled. If this change turned off the last
                    // enabled switch, it is undone and a toast is shown. Setting the switch back
                    // re-enters this listener with true.
                    boolean allOff = true;
                    for (SelectablePaymentTypePM pm : _m) {
                        if (pm.isEnabled) allOff = false;
                    }
                    if (allOff) {
                        paymentTypePM.isEnabled = true;
                        buttonView.setChecked(true);
                        ViewUtil.toast(R.string.toast_at_least_one_payment_type_required);
                    }
                }
            };

    private CompoundButton.OnCheckedChangeListener mDefaultListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Get the current data row position, update ListView data
                    int position = (Integer) buttonView.getTag();
                    SelectablePaymentTypePM paymentTypePM = _m.get(position);

                    // The button's parent is the row and the row's parent is the list. Clearing
                    // every CheckBox there makes the boxes act as one choice across the visible
                    // rows, and each box that changes clears its own row's isDefault.
                    buttonView.setOnCheckedChangeListener(null);
                    uncheckAllChildrenCascade((ViewGroup) buttonView.getParent().getParent());   // get the root element in hierarchy
                    // Rows scrolled out of view have no CheckBox, so their data is cleared here.
                    for (SelectablePaymentTypePM pm : _m) {
                        pm.isDefault = false;
                    }

                    paymentTypePM.isDefault = isChecked;
                    // The cascade above also cleared this box, so its state is restored from the
                    // data row.
                    buttonView.setChecked(paymentTypePM.isDefault);
                    buttonView.setOnCheckedChangeListener(this);

                    // a default payment type has to be enabled
                    if (paymentTypePM.isDefault && !paymentTypePM.isEnabled) {
                        // A default payment type has to be enabled. Setting the switch below also
                        // fires mEnabledListener for this row.
                        paymentTypePM.isEnabled = true;
                        // propagate the isChecked status right into the row's switch
                        SelectablePaymentTypeAdapter.ViewHolder holder = (ViewHolder) ((View) buttonView.getParent()).getTag();
                        holder.isEnabled.setChecked(true);
                    }
                }
            };


    // we are not using RadioButton here, because then there would be one container of RadioButtons for all list items
    // and CheckBox is not often used and hence easily distinguishable so we turn the behaviour of checkboxes to YesNo
    // and simulate the behaviour on the ListView using multiple ones
    private void uncheckAllChildrenCascade(ViewGroup group) {
        // Depth-first walk over all descendants. A Switch is not a CheckBox, so the enabled
        // switches are left alone.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckBox) {
                ((CheckBox) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckAllChildrenCascade((ViewGroup) child);
            }
        }
    }


}
