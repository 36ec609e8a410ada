/*
 * Shows a dialog holding a freshly inflated date and time picker on each click. Its set button
 * gets a DateTimeSetListener, which reads the pickers and writes the result back through this
 * listener's activity and root.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.ralsaren.pantheonra.R;

class DateTimePickerClickListener implements View.OnClickListener {

	final IkofCheckActivity activity;
	final View root;

	DateTimePickerClickListener(IkofCheckActivity activity, View root) {
		this.activity = activity;
		this.root = root;
	}

	@Override
	public void onClick(View v) {
		// A new layout and dialog are built on every click, so earlier picks are not kept.
		View dateTimePicker = View.inflate(root.getContext(), R.layout.date_time_picker, null);
		AlertDialog dialog = new AlertDialog.Builder(root.getContext()).create();
		dateTimePicker.findViewById(R.id.date_time_set).setOnClickListener(
				new DateTimeSetListener(this, dateTimePicker, dialog));
		dialog.setView(dateTimePicker);
		dialog.show();
	}

}
