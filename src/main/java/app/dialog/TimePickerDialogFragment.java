/*
 * Opens a 24-hour TimePickerDialog and passes the chosen time straight to an OnTimeSetListener.
 * newInstance stores the start time as epoch milliseconds and can set a target fragment. onAttach
 * takes the listener from the activity or that target, and onDetach clears it. onCreateDialog
 * starts the picker at the stored time, or at the current time when none was given.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDialogFragment  extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener listener;

    public static TimePickerDialogFragment newInstance(Date date, Fragment targetFragment) {
        TimePickerDialogFragment frag = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        // A null date stores no key, so the picker opens at the current time.
        if(date != null)
            args.putLong("date", date.getTime());
        frag.setArguments(args);
        if(targetFragment != null)
            frag.setTargetFragment(targetFragment, 0);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike the other dialogs, the activity is checked before getTargetFragment(), so an implementing
        // activity wins over the target fragment.
        if(activity instanceof TimePickerDialog.OnTimeSetListener)
            listener = (TimePickerDialog.OnTimeSetListener) activity;
        else if (getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener)
            listener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        else
            throw new ClassCastException(activity.toString() + " must implement OnTimeSetListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the detached activity or fragment be released.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if(getArguments().containsKey("date"))
            c.setTimeInMillis(getArguments().getLong("date"));

        // Hour and minute come from the default time zone. For example, a date at 14:05 local time
        // opens the picker at 14:05. The final true selects the 24-hour view.
        return new TimePickerDialog(getActivity(), listener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }
}
