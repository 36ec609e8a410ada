/*
 * The androidx counterpart of the framework date picker fragment, with the same arguments,
 * listener lookup and bound handling. It builds the DatePickerDialog before restoring bounds, and
 * bounds already set on the instance take precedence over saved ones.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragmentCompat extends DialogFragment {

	private OnDateSetListener mListener;

	private Date minDate;
	private Date maxDate;

	/**
	 * With no date the picker starts on the current day; with no target, onAttach uses the
	 * activity.
	 */
	public static DatePickerDialogFragmentCompat getInstance(Date date, Fragment targetFragment) {
		DatePickerDialogFragmentCompat f = new DatePickerDialogFragmentCompat();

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
	public void onSaveInstanceState(Bundle outState) {
		// Only bounds that were actually set get a key, so a missing key on restore means no
		// bound.
		super.onSaveInstanceState(outState);
		if (minDate != null) {
			outState.putLong("minDate", minDate.getTime());
		}
		if (maxDate != null) {
			outState.putLong("maxDate", maxDate.getTime());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		if (getArguments().containsKey("date")) {
			calendar.setTimeInMillis(getArguments().getLong("date"));
		}
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), 
				mListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// Same fragment tag on the picker, so a shared listener can tell pickers apart.
		dpd.getDatePicker().setTag(getTag());
		dpd.getDatePicker().setCalendarViewShown(false);
		if (savedInstanceState != null) {
			// Restored only while the field is still null, so a bound set through setMinDate or
			// setMaxDate before this runs is kept instead of the saved one.
			if (minDate == null && savedInstanceState.containsKey("minDate")) {
				minDate = new Date(savedInstanceState.getLong("minDate"));
			}
			if (maxDate == null && savedInstanceState.containsKey("maxDate")) {
				maxDate = new Date(savedInstanceState.getLong("maxDate"));
			}
		}
		if (minDate != null) {
			dpd.getDatePicker().setMinDate(minDate.getTime());
		}
		if (maxDate != null) {
			dpd.getDatePicker().setMaxDate(maxDate.getTime());
		}
		return dpd;
	}

	/**
	 * Applies at once when the dialog already exists, otherwise waits for onCreateDialog; returns
	 * this so calls can be chained after getInstance.
	 */
	public DatePickerDialogFragmentCompat setMinDate(Date date) {
		minDate = date;
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTime());
		}
		return this;
	}

	public DatePickerDialogFragmentCompat setMaxDate(Date date) {
		maxDate = date;
		if (getDialog() != null) {
			((DatePickerDialog) getDialog()).getDatePicker().setMaxDate(maxDate.getTime());
		}
		return this;
	}
}
