package app.paymenttypes;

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

import java.util.List;

import app.util.ViewHelper;

/**
 * Lists payment types with an enabled switch and a default checkbox
 */
public class PaymentTypeAdapter extends ArrayAdapter<PaymentTypeItem> {

    /**
     * These are the same items the controller holds. The listeners below change them directly.
     */
    private LayoutInflater inflater;
    private List<PaymentTypeItem> items;
    private int layoutRes;

    public PaymentTypeAdapter(Context context, int layoutResourceId, List<PaymentTypeItem> objects) {

        super(context, layoutResourceId, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutResourceId;
        this.items = objects;
    }

    /**
     * Recursively uncheck all checkboxes
     * @param container The container in which to search for checkboxes
     */
    private void uncheckAll(ViewGroup container) {
        // Clears every CheckBox at any depth, including the one that was just clicked.
        // defaultListener restores that one afterwards.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof CheckBox) {
                ((CheckBox)child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckAll((ViewGroup)child);
            }
        }
    }

    /**
     * Handles the enabled switch. The tag is the row position set in getView.
     */
    private CompoundButton.OnCheckedChangeListener enabledListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the row position set in getView, stored as an Integer and unboxed
            // here.
            PaymentTypeItem item = items.get((int)buttonView.getTag());
            item.enabled = isChecked;

            // If the disabled payment type is the default one, uncheck the default too
            if (item.isDefault && !item.enabled) {
                // This relies on the switch's direct parent being the row root, whose tag is the
                // ViewHolder.
                item.isDefault = false;
                ((ViewHolder)((View)buttonView.getParent()).getTag()).defaultCheckBox.setChecked(false);
            }

            boolean all_items_disabled = true;
            for(PaymentTypeItem temp_item : items)
                if (temp_item.enabled == true) all_items_disabled = false;

            // At least one payment type must stay enabled
            if (all_items_disabled)
            {
                // Turns the last switch back on. This runs the listener again with isChecked true.
                // That pass finds an enabled item and stops. A default flag cleared above stays
                // cleared.
                item.enabled = true;
                buttonView.setChecked(true);
                ViewHelper.showShortToast(R.string.toast_at_least_one_payment_type_required);
            }
        }
    };

    /**
     * Handles the default checkbox. At most one box among the list's current child views stays
     * checked.
     */
    private CompoundButton.OnCheckedChangeListener defaultListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PaymentTypeItem item = items.get((int)buttonView.getTag());

            // The checkbox's grandparent is taken to be the list that holds all row views.
            // Unchecking the old default runs its listener, which clears that item's isDefault.
            // This box's own listener is off meanwhile, so clearing and re-checking it does not
            // re-enter here.
            buttonView.setOnCheckedChangeListener(null);
            ViewGroup container = (ViewGroup)buttonView.getParent().getParent();
            uncheckAll(container);
            // Rows scrolled out of view have no CheckBox, so their items are cleared here.
            for (PaymentTypeItem other : items) {
                other.isDefault = false;
            }

            // Unchecking the current default leaves no default, and save then stores null.
            item.isDefault = isChecked;
            buttonView.setChecked(item.isDefault);
            buttonView.setOnCheckedChangeListener(this);

            // If a payment type is set as the default one, then it should also be enabled
            if (item.isDefault && !item.enabled) {
                // Turning the switch on runs enabledListener, which finds the item already enabled
                // and changes nothing.
                item.enabled = true;
                ((ViewHolder)((View)buttonView.getParent()).getTag()).enabledSwitch.setChecked(true);
            }
        }
    };

    /**
     * Stored as the row root's tag. The listeners reach it through the button's parent.
     */
    static class ViewHolder {
        TextView nameText;
        Switch enabledSwitch;
        CheckBox defaultCheckBox;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuse views
        if (view == null) {
            view = inflater.inflate(layoutRes, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.enabledSwitch = (Switch) view.findViewById(R.id.enabledSwitch);
            holder.defaultCheckBox = (CheckBox) view.findViewById(R.id.defaultCB);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Remember the position (tag) so we can access it again later
        holder.defaultCheckBox.setTag(position);

        holder.enabledSwitch.setTag(position);

        // Remove listeners to prevent events firing while resetting the parameters
        holder.defaultCheckBox.setOnCheckedChangeListener(null);
        // Without this, the setChecked calls below would run the listeners while binding,
        // including defaultListener's uncheckAll.
        holder.enabledSwitch.setOnCheckedChangeListener(null);

        PaymentTypeItem item = items.get(position);
        holder.defaultCheckBox.setChecked(item.isDefault);

        // Hide the switch while its state is reset
        holder.enabledSwitch.setVisibility(View.INVISIBLE);
        holder.enabledSwitch.setChecked(item.enabled);

        // Show the switch again
        holder.enabledSwitch.setVisibility(View.VISIBLE);

        holder.nameText.setText(item.paymentType.name);

        // Re-assign the listeners
        holder.defaultCheckBox.setOnCheckedChangeListener(defaultListener);
        holder.enabledSwitch.setOnCheckedChangeListener(enabledListener);

        return view;
    }
}
