/*
 * Fiscal settings screen that inflates its layout, attaches the inherited controller to this
 * fragment and that view, and forwards dialog and time-picker results to the controller. A
 * confirmed PasswordDialogFragment passes its password to onPasswordSaved, a confirmed
 * TextInputDialogFragment passes its text to setPac, and cancel or dismiss do nothing.
 */
package app.fiscal.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import app.dialog.QuantityDialogListener;
import app.dialog.TextInputDialogFragment;
import app.dialog.PasswordDialogFragment;

public class CounterSettingsFragment extends BaseSettingsFragment implements TimePickerDialog.OnTimeSetListener, QuantityDialogListener {
	@Override
	public void onCancelled(DialogFragment dialog) {
	}

	@Override
	public void onConfirmed(DialogFragment dialog) {
		 // PasswordDialogFragment is checked first, so a dialog matching both types is handled as
		 // a password dialog; any other confirmed dialog is ignored.
		 if (dialog instanceof PasswordDialogFragment) {
			 
			 String password = ((PasswordDialogFragment) dialog).getPassword();
			 controller.onPasswordSaved(password);
		 }
		 else if (dialog instanceof TextInputDialogFragment)
		 {
			String pac = ((TextInputDialogFragment) dialog).getInputText();
			controller.setPac(pac);
		 }

	}

	@Override
	public void onDismissed(DialogFragment dialog) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fiscal_settings, container, false);
		applyNavigationBarPadding(view);
		controller.attach(this, view);
		return view;
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		controller.onTimeSet(view, hour, minute);
	}
}
