/*
 * Wraps a framework DatePickerDialog in a framework DialogFragment and delivers the chosen date
 * straight to an OnDateSetListener taken from the target fragment or the activity. The initial
 * date comes from the arguments as epoch millis. Optional lower and upper bounds live in fields
 * that setMinDate and setMaxDate fill; they survive recreation through the saved state and are
 * applied when the dialog is built.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {

	private OnDateSetListener mListener;

	private Date minDate;
	private Date maxDate;

	/**
	 * A null date leaves out the "date" key, so the picker opens on today; a null target leaves
	 * the target unset, and onAttach then falls back to the activity.
	 */
	public static DatePickerDialogFragment getInstance(Date date, Fragment targetFragment) {
		DatePickerDialogFragment f = new DatePickerDialogFragment();

		Bundle b = new Bundle();
		if (date != null) {
			b.putLong("date", date.getTime());
		}
		f.setArguments(b);
		if (targetFragment != null) {
			f.setTargetFragment(targetFragment, 0);
		}

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() instanceof OnDateSetListener) {
			mListener = (OnDateSetListener) getTargetFragment();
		} else {
			if (activity instanceof OnDateSetListener) {
				mListener = (OnDateSetListener) activity;
			} else {
				throw new ClassCastException(activity.toString()
						+ " must implement OnDateSetListener");
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved bounds are read before the dialog is built and replace any bound set earlier on
		// this instance.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("minDate")) {
				minDate = new Date(savedInstanceState.getLong("minDate"));
			}
			if (savedInstanceState.containsKey("maxDate")) {
				maxDate = new Date(savedInstanceState.getLong("maxDate"));
			}
		}
		Calendar calendar = Calendar.getInstance();
		if (getArguments().containsKey("date")) {
			calendar.setTimeInMillis(getArguments().getLong("date"));
		}
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog takes.
		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				mListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// Tagging the DatePicker with the fragment tag lets a listener shared by several pickers
		// tell them apart through the view passed to onDateSet.
		dpd.getDatePicker().setTag(getTag());
		dpd.getDatePicker().setCalendarViewShown(false);
		if (minDate != null) {
			dpd.getDatePicker().setMinDate(minDate.getTime());
		}
		if (maxDate != null) {
			dpd.getDatePicker().setMaxDate(maxDate.getTime());
		}
		
		// Tint the dialog buttons with the accent color.
		dpd.setOnShowListener(dialog -> {
			int accentColor = 0xFF03A9F4;
			dpd.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
			dpd.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accentColor);
		});
		
		return dpd;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (minDate != null) {
			outState.putLong("minDate", minDate.getTime());
		}
		if (maxDate != null) {
			outState.putLong("maxDate", maxDate.getTime());
		}
	}

	/**
	 * Stores the bound and, once the dialog exists, applies it to the live picker; before show,
	 * onCreateDialog applies it instead. Returns this for chaining.
	 */
	public DatePickerDialogFragment setMinDate(Date date) {
		minDate = date;
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTime());
		}
		return this;
	}

	public DatePickerDialogFragment setMaxDate(Date date) {
		maxDate = date;
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).getDatePicker().setMaxDate(maxDate.getTime());
		}
		return this;
	}
}
