/*
 * Joins the dialog's date and time fields into one Date. It stores that Date as the activity's
 * selected date, shows it formatted in the root's date text view, then closes the dialog.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.dialog.TimePicker;

import app.util.FormatUtil;
import app.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;

class DateTimeSetListener implements View.OnClickListener {

	final DateTimePickerClickListener clickListener;
	final View root;
	final AlertDialog dialog;

	DateTimeSetListener(DateTimePickerClickListener clickListener, View root, AlertDialog dialog) {
		this.clickListener = clickListener;
		this.root = root;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DatePicker datePicker = root.findViewById(R.id.date_picker);
		TimePicker timePicker = root.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		Calendar c = Calendar.getInstance();
		// DatePicker months are zero-based like Calendar's, so they pass straight through.
		// Milliseconds are not set here and keep the value taken from the current time by
		// getInstance.
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
		long millisecDate = c.getTimeInMillis();

		clickListener.activity.selectedDate = new Date(millisecDate);
		ViewUtils.setViewText(clickListener.root, R.id.textDateTime,
				FormatUtil.formatDateLong(clickListener.activity.selectedDate));
		dialog.dismiss();
	}

}
