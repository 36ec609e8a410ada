/*
 * Lists payment types as rows with a checkbox, pre-checks those already among the invoice's
 * payments, and reports user toggles to a PaymentTypeListener. Selection state lives in
 * selectedIds as row positions; getView rebuilds it from the selections list, checkbox clicks
 * update it, and the checkbox is then set from it at the end of each bind. The name strip is
 * coloured dark blue for a selected row and light blue otherwise.
 */
package app.ui.adapter;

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

import app.model.InvoicePayment;
import app.model.PaymentType;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

	private int itemLayout;
	private LayoutInflater inflater;

	/**
	 * Receives the clicked type on every toggle; the selected callback also gets the checkbox.
	 */
	public interface PaymentTypeListener {
		void onPaymentTypeSelected(PaymentType pt, CompoundButton checkBox);
		void onPaymentTypeDeselected(PaymentType pt);
	}

	private PaymentTypeListener listener;
	/**
	 * The caller's list is kept by reference and read on every bind, so changes to it take effect
	 * on the next redraw.
	 */
	private List<InvoicePayment> selections;
	/**
	 * Kept as strings so remove(String.valueOf(position)) removes by value; with an int argument
	 * List.remove would remove by index instead.
	 */
	private List<String> selectedIds = new ArrayList<>(); // positions of the selected payment types

	public PaymentTypeAdapter(Context context, int resourceId, List<PaymentType> items, List<InvoicePayment> selections, PaymentTypeListener listener) {
		super(context, resourceId, items);
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.itemLayout = resourceId;
		this.selections = selections;
	}

	/**
	 * Adds the position only if absent, so the list holds no duplicates.
	 */
	private void markSelected(int position) {
		if(!selectedIds.contains(String.valueOf(position))) {
			selectedIds.add(String.valueOf(position));
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PaymentTypeViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, parent, false);
			holder = new PaymentTypeViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.CheckBoxPaymentType);
			convertView.setTag(holder);
		} else {
			holder = (PaymentTypeAdapter.PaymentTypeViewHolder) convertView.getTag();
		}

		View layout = convertView.findViewById(R.id.payment_type_name);

		// Reset to light blue on each bind, because a recycled row may still carry the dark blue
		// of a selected row.
		if(layout!=null) {
			layout.setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_light_blue));
		}

		PaymentType item = this.getItem(position);
		holder.item = item;
		holder.nameView.setText(item.name);

		// A matching payment marks the position and stops the scan, and each non-matching payment
		// seen first unmarks it. With payments for types A and B, row B is unmarked by A and then
		// marked by B, while row C is unmarked twice and ends up unchecked.
		for(InvoicePayment invoicePayment : selections) {
			if(item.rowId.equals(invoicePayment.paymentTypeId)) { // Payment type info must be compared with paymentTypeId of selected payment
				markSelected(position); //add id to selectedids
				holder.checkBox.setChecked(true);
				View underline =  convertView.findViewById(R.id.payment_type_name);
				if(underline!=null) {
					underline.setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_blue));
				}
				break;
			} else {
				selectedIds.remove(String.valueOf(position));
			}
		}
		// With no payments the loop never runs, so every mark is dropped here, including boxes the
		// user checked that have not yet been recorded in selections.
		if(selections.size() == 0)
			selectedIds.clear();

		// The click handler reads the type from the clicked view's tag, so it always gets the item
		// of the current bind.
		holder.checkBox.setTag(item);
		final View finalConvertView = convertView;
		// A fresh listener replaces the old one on each bind, so the captured position and row
		// view belong to the row as it is now shown. CheckBox toggles its state before onClick
		// runs, so isChecked already gives the new state.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (holder.checkBox.isChecked()) {
					markSelected(position);

					listener.onPaymentTypeSelected((PaymentType) view.getTag(), holder.checkBox);

					if (finalConvertView.findViewById(R.id.payment_type_name) != null) {
						finalConvertView.findViewById(R.id.payment_type_name).setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_blue));
					}
				} else {
					selectedIds.remove(String.valueOf(position));
					listener.onPaymentTypeDeselected((PaymentType) view.getTag());

					if (finalConvertView.findViewById(R.id.payment_type_name) != null) {
						finalConvertView.findViewById(R.id.payment_type_name).setBackgroundColor(ContextCompat.getColor(PantheonRAApplication.getContext(), R.color.telekom_light_blue));
					}
				}
			}
		});

		// setChecked does not fire OnClickListener, so restoring the state here never calls the
		// listener.
		if(selectedIds.contains(String.valueOf(position))) {
			holder.checkBox.setChecked(true);
		}
		else {
			holder.checkBox.setChecked(false);
		}


		return convertView;
	}

	public static class PaymentTypeViewHolder {
		TextView nameView;
		CheckBox checkBox;
		public PaymentType item;

		/**
		 * Lets callers tick or clear the row's checkbox without going through the click handler.
		 */
		public void setChecked(boolean isChecked) {
			checkBox.setChecked(isChecked);
		}
	}
}
