/*
 * Lists payment types, each with a checkbox that marks it as paid for the whole amount. The
 * checked state of each row is rebuilt on every bind from two sources. These are the invoice
 * payment types passed in and checkList, which holds the positions of checked rows. Tapping a
 * checkbox updates checkList, calls the IPayAll listener to pay or remove the full amount, and
 * switches the row between the dark and light blue backgrounds.
 */
package eu.ralsaren.pantheonra.view.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * PaymentType list adapter
 * Fills the list.
 */
public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Payment types already applied to the invoice. A row counts as paid when its id matches one
     * of these.
     */
    private List<InvoicePaymentType> paymentTypes;
    private IPayAll mListener;
    /**
     * Positions stored as strings. addToListChecked keeps each position in the list at most once.
     */
    private List<String> checkList=new ArrayList<>();


    public PaymentTypeAdapter(Context _context, int _resource, List<PaymentType> _objects, List<InvoicePaymentType> paymentTypesPaid, IPayAll listener) {
        super(_context, _resource, _objects);
        mInflater = LayoutInflater.from(_context);
        mListener = listener;
        mResource = _resource;
        paymentTypes = paymentTypesPaid;
    }

    public interface IPayAll {
        /**
         * The checkbox is passed along so the listener can change its state, for example to
         * uncheck it again.
         */
        void payAll(PaymentType paymentType, CompoundButton buttonAll);

        void removeAll(PaymentType paymentType);
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ViewHolder clickHolder;
        final View wholeView;
        View layout;

        if (convertView == null) {
            // Inflate new view
            convertView = mInflater.inflate(mResource, parent, false);
            // Initialize new view holder
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.buttonAll=(CheckBox) convertView.findViewById(R.id.CheckBoxPaymentType);
            convertView.setTag(holder);
        }
        else {
            // View already inflated reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // Copied into a final local so the click listener can recolour this row later.
        wholeView=convertView;
        // The background is reset to light blue first because a reused view may still carry the
        // dark blue from another row.
        layout =  convertView.findViewById(R.id.payment_type_name);
        if(layout != null){
            layout.setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(),R.color.telekom_light_blue));
        }
        // Get item
        PaymentType pt = this.getItem(position);
        holder.paymentType=pt;
        // Set data
        holder.name.setText(pt.name);

        // If any invoice payment type matches, the position is added and the row turns dark blue.
        // Each non-matching entry checked before the match removes the position, so the position
        // stays in checkList only when a match exists. For example, with entries [cash, card] and
        // a card row, the position is removed on cash and added again on card.
        for (InvoicePaymentType ipt: paymentTypes)
        {
            if(pt.id.equals(ipt.payment_type_id)) {
                addToListChecked(position);
                holder.buttonAll.setChecked(true);
                layout =  convertView.findViewById(R.id.payment_type_name);
                if(layout != null){
                    layout.setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(),R.color.telekom_blue));
                }
                break;
            }
            else {
                this.checkList.remove(String.valueOf(position));
            }
        }
        // With no payment types the loop above never runs, so every remembered position is cleared
        // here instead.
        if (paymentTypes.size()==0){
            checkList.clear();
        }
        // The PaymentType travels in the checkbox's tag, and the click handler reads it back from
        // the clicked view.
        holder.buttonAll.setTag(pt);
        clickHolder=holder;
        // The listener is replaced on each bind, so it always refers to this row's position and
        // holder.
        holder.buttonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickHolder.buttonAll.isChecked()) {
                    addToListChecked(position);
                    mListener.payAll((PaymentType) view.getTag(), clickHolder.buttonAll);
                    if(wholeView.findViewById(R.id.payment_type_name) != null) {
                        wholeView.findViewById(R.id.payment_type_name).setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_blue));
                    }
                }
                else {
                    checkList.remove(String.valueOf(position));
                    mListener.removeAll((PaymentType) view.getTag());
                    if (wholeView.findViewById(R.id.payment_type_name) != null) {
                        wholeView.findViewById(R.id.payment_type_name).setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_light_blue));
                    }
                }
            }
        });
        // checkList decides the final checked state and overrides the setChecked call made in the
        // loop.
        if(checkList.contains(String.valueOf(position))) {
            holder.buttonAll.setChecked(true);
        } else {
            holder.buttonAll.setChecked(false);
        }

        return convertView;
    }

    private void addToListChecked(int pos){
        if (!checkList.contains(String.valueOf(pos))) {
            checkList.add(String.valueOf(pos));
        }
    }

    public static class ViewHolder{
        TextView name;
        CheckBox buttonAll;
        public PaymentType paymentType;

        /**
         * Passes the state straight to the row's checkbox.
         */
        public void setChecked(boolean isChecked) {
            buttonAll.setChecked(isChecked);
        }
    }
}
