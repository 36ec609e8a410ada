package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a date. The listener is looked up in
 * {@link #onAttach(android.app.Activity)} from either the target {@link androidx.fragment.app.Fragment} or
 * the attached
 * {@link android.app.Activity}. {@link DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)} is called on the listener.
 */
public class SupportDatePickerFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach().
     */
    private DatePickerDialog.OnDateSetListener listener;
    private Date minDate;
    private Date maxDate;

    /**
     * The framework recreates fragments through this constructor, so the values travel in the
     * arguments Bundle.
     */
    public SupportDatePickerFragment(){
        // Empty constructor required for DialogFragment
    }

    /**
     * Creates a new {@link SupportDatePickerFragment} instance for the given values. The target fragment is used to send
     * results back to.
     */
    public static SupportDatePickerFragment newInstance(Date initialDate, Fragment targetFragment) {
        SupportDatePickerFragment f = new SupportDatePickerFragment();
        Bundle args = new Bundle();
        // Without a date the picker opens on today, because the Calendar starts at the current
        // time.
        if(initialDate != null){
            args.putLong("date", initialDate.getTime());
        }
        f.setArguments(args);
        // The target is optional. Without it, onAttach falls back to the activity as the listener.
        if(targetFragment != null) {
            f.setTargetFragment(targetFragment, 0);
        }
        return f;
    }

    /**
     * The value is kept for onCreateDialog and also pushed to a dialog that already exists, where
     * it must be non-null.
     */
    public SupportDatePickerFragment setMaxDate3(Date maxDate) {
        this.maxDate = maxDate;
        if(getDialog() != null){
            ((DatePickerDialog) getDialog()).getDatePicker().setMaxDate(maxDate.getTime());
        }
        return this;
    }

    /**
     * Same as setMaxDate3, for the lower bound.
     */
    public SupportDatePickerFragment setMinDate3(Date minDate) {
        this.minDate = minDate;
        if(getDialog() != null){
            ((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTime());
        }
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is what getTargetFragment() returns if it implements OnDateSetListener, else the activity.
        // Otherwise attaching throws ClassCastException.
        if(getTargetFragment() instanceof DatePickerDialog.OnDateSetListener){
            this.listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        } else if(activity instanceof DatePickerDialog.OnDateSetListener){
            this.listener = (DatePickerDialog.OnDateSetListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after the superclass step, so no stale callback target is kept.
        this.listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(minDate != null) outState.putLong("minDate", minDate.getTime());
        if(maxDate != null) outState.putLong("maxDate", maxDate.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("minDate")) minDate = new Date(savedInstanceState.getLong("minDate"));
            if(savedInstanceState.containsKey("maxDate")) maxDate = new Date(savedInstanceState.getLong("maxDate"));
        }

        if(getArguments().containsKey("date")) {
            // check if time is given
            calendar.setTimeInMillis(getArguments().getLong("date"));
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));

        // Remember tag for changing the value
        datePickerDialog.getDatePicker().setTag(getTag());
        // Spinner-only picker, matching DatePickerFragment.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        if(minDate != null) datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        if(maxDate != null) datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());

        return datePickerDialog;
    }

}
