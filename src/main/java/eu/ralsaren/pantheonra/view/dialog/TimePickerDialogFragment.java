/*
 * Wraps a 24-hour TimePickerDialog in a fragment. The picker starts at the time passed to
 * getInstance, or at the current time if none was given. The chosen time goes to a listener taken
 * from the host activity or, failing that, from the target fragment; the listener is dropped on
 * detach.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener mListener;

    /**
     * A null date stores no "date" key, so onCreateDialog falls back to the current time. A null
     * target fragment leaves no target set.
     */
    public static TimePickerDialogFragment getInstance(Date date, Fragment targetFragment) {
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        if (date != null) {
            args.putLong("date", date.getTime());
        }
        dialog.setArguments(args);
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }
        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Unlike the text dialog, this checks the host activity before the target fragment. If
        // neither implements OnTimeSetListener, attaching throws ClassCastException.
        if (activity instanceof TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) activity;
        } else if (getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        } else {
            // Throw an exception cause the host activity does not implement the interface
            throw new ClassCastException(activity.toString() + " must implement OnTimeSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // For example, a stored date at 14:05 gives hour 14 and minute 5. The final argument true
        // selects 24-hour display.
        if (getArguments().containsKey("date")) {
            c.setTimeInMillis(getArguments().getLong("date"));
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), mListener, hour, minute,
                true);
    }

}
