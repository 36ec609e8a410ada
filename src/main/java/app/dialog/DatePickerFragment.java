/*
 * Shows a platform date picker dialog preset to an initial date from the fragment arguments, with
 * optional lower and upper bounds on the selectable date. newInstance stores the date and target
 * fragment, and onAttach picks the object that receives the chosen date. onCreateDialog then
 * builds the dialog with that receiver and applies the bounds, restoring any that
 * onSaveInstanceState wrote. The bounds can be set before or after the dialog exists, because the
 * setters also push them into a live picker.
 */
package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a date. The listener is looked up in
 * {@link #onAttach(android.app.Activity)} from either the target {@link android.app.Fragment} or the attached
 * {@link android.app.Activity}. {@link DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)} is called on the
 * listener.
 */
public class DatePickerFragment extends android.app.DialogFragment {

    /**
     * Receives the picked date. It is set in onAttach and handed to the dialog in onCreateDialog,
     * so onAttach must run first. It is cleared in onDetach.
     */
    private DatePickerDialog.OnDateSetListener listener;
    /**
     * Lower bound on selectable dates, null for none. The arguments bundle holds only the initial
     * date, so this bound is saved in onSaveInstanceState to survive recreation.
     */
    private Date minDate;
    /**
     * Upper bound on selectable dates, null for none. It is persisted the same way as minDate.
     */
    private Date maxDate;

    /**
     * Creates a new {@link DatePickerFragment} instance for the given values. The target fragment is used to send
     * results back to.
     */
    public static DatePickerFragment newInstance(Date initialDate, Fragment targetFragment) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        // The date is stored as epoch milliseconds under "date" only when given. Without it,
        // onCreateDialog leaves the Calendar at the current time.
        if(initialDate != null){
            args.putLong("date", initialDate.getTime());
        }
        f.setArguments(args);
        // The request code 0 is not read by anything in this class.
        if(targetFragment != null) {
            f.setTargetFragment(targetFragment, 0);
        }
        return f;
    }

    /**
     * Stores the bound and, if the dialog is already built, applies it to the live picker;
     * otherwise onCreateDialog applies it later. Returns this so it can be chained after
     * newInstance.
     */
    public DatePickerFragment setMaxDate2(Date maxDate) {
        this.maxDate = maxDate;
        if(getDialog() != null){
            ((DatePickerDialog) getDialog()).getDatePicker().setMaxDate(maxDate.getTime());
        }
        return this;
    }

    /**
     * Lower-bound counterpart of setMaxDate2, with the same before-or-after-creation behaviour.
     */
    public DatePickerFragment setMinDate2(Date minDate) {
        this.minDate = minDate;
        if(getDialog() != null){
            ((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTime());
        }
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment wins over the activity, so a listening target fragment gets the
        // result even when the activity also implements the listener.
        if(getTargetFragment() instanceof DatePickerDialog.OnDateSetListener){
            this.listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        } else if(activity instanceof DatePickerDialog.OnDateSetListener){
            this.listener = (DatePickerDialog.OnDateSetListener) activity;
        } else {
            // Attaching fails when neither the target fragment nor the activity implements
            // OnDateSetListener.
            throw new ClassCastException(activity.toString()
                    + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each bound is written only when set, so containsKey in onCreateDialog tells an absent
        // bound from a set one.
        if(minDate != null) outState.putLong("minDate", minDate.getTime());
        if(maxDate != null) outState.putLong("maxDate", maxDate.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();

        // A recreated fragment comes from the empty constructor with null fields, so saved bounds
        // must be read back here before they are applied below.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("minDate")) minDate = new Date(savedInstanceState.getLong("minDate"));
            if(savedInstanceState.containsKey("maxDate")) maxDate = new Date(savedInstanceState.getLong("maxDate"));
        }

        if(getArguments().containsKey("date")) {
            // check if time is given
            calendar.setTimeInMillis(getArguments().getLong("date"));
        }

        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so 15 March passes 2;
        // Calendar.DATE is the day of the month.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));

        // Remember tag for changing the value
        datePickerDialog.getDatePicker().setTag(getTag());
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        // Bounds are applied after construction, and a null bound leaves the picker's default
        // limit in place.
        if(minDate != null) datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        if(maxDate != null) datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());

        return datePickerDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a detached fragment holds no reference to its former host;
        // onAttach sets it again on reattach.
        this.listener = null;
    }

}
