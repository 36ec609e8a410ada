/*
 * Handles the OK button of the date and time dialog opened by DatePickerListener. It combines the
 * picked day with the picked hour and minute into one Date, stores it in the check activity's
 * selectedDate, shows it in the date field and closes the dialog.
 */
package eu.ralsaren.pantheonra.view.bill;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import eu.ralsaren.pantheonra.R;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

class ConfirmListener implements View.OnClickListener {

    final DatePickerListener parent;
    final View dialogView;
    final AlertDialog dialog;

    ConfirmListener(DatePickerListener parent, View dialogView, AlertDialog dialog) {
        this.parent = parent;
        this.dialogView = dialogView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.da_date_picker);
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.da_time_picker);
        timePicker.setIs24HourView(true);
        Calendar mydate = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar months, so getMonth can be passed
        // directly.
        mydate.set(datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute(), 0); // a TimePicker has no seconds
        long timeInMilliseconds = mydate.getTimeInMillis();
        // IkofCheckActivity reads this field when computing the code and saves it across
        // recreation.
        parent.activity.selectedDate = new Date(timeInMilliseconds);

        ViewHelper.setTextById(parent.view, R.id.ikof_invoice_date, Format.localDateTime(parent.activity.selectedDate));
        dialog.dismiss();
    }

}
