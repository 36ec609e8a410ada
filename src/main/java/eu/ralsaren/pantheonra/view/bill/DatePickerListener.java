/*
 * Opens a dialog with date and time pickers when the date field is tapped. It passes itself, so
 * ConfirmListener can reach the activity and the root view where the result is shown.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.ralsaren.pantheonra.R;

class DatePickerListener implements View.OnClickListener {

    final IkofCheckActivity activity;
    final View view;

    DatePickerListener(IkofCheckActivity activity, View v) {
        this.activity = activity;
        this.view = v;
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built on every tap, so the pickers start fresh each time.
        final View mDialogView = View.inflate(view.getContext(), R.layout.dialog_date, null);
        final AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
        View confirmButton = mDialogView.findViewById(R.id.da_btn_ok);
        confirmButton.setOnClickListener(new ConfirmListener(this, mDialogView, dialog));
        dialog.setView(mDialogView);
        dialog.show();
    }

}
