/*
 * A dialog fragment that offers to open the device's date and time settings. The OK button opens
 * the settings screen through a DateTimeChecker, and the Cancel button does not. Both buttons call
 * cancel on s2(). Both also report the outcome to the host activity when that activity implements
 * QuantityDialogListener.
 */
package app.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.dialog.QuantityDialogListener;

import eu.ralsaren.pantheonra.R;

/**
 * Dialog shown for the date/time check.
 * <p/>
 * <ul>
 *   <li>{@code onConfirmed} — OK tapped; the date/time settings are opened</li>
 *   <li>{@code onDismissed} — Cancel tapped</li>
 * </ul>
 */
public class TimeCheckDialog extends DialogFragment {

    private DateTimeChecker checker;
    private QuantityDialogListener listener;

    /**
     * Takes no arguments and stores none, so it is equivalent to calling the no-arg constructor.
     */
    public static TimeCheckDialog newInstance() {
        TimeCheckDialog dialog = new TimeCheckDialog();
        return dialog;
    }

    public TimeCheckDialog() {
        super();
        // The checker is built here so the OK handler can use it as soon as the view exists.
        checker = new DateTimeChecker();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host implements the interface; otherwise it stays null
        // and both click handlers skip their callbacks.
        if (activity instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        s2().setTitle(R.string.label_date_time_check);
        View view = inflater.inflate(R.layout.fragment_time_check_dialog, container);
        s2().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button okButton = view.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On OK the order is: open settings, notify onConfirmed, then cancel. Cancel
                // reverses this and cancels before notifying onDismissed.
                checker.openDateSettings(F());
                if (listener != null) {
                    listener.onConfirmed(TimeCheckDialog.this);
                }
                if (s2() != null) s2().cancel();
            }
        });

        Button cancelButton = view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (s2() != null) s2().cancel();
                if (listener != null) {
                    listener.onDismissed(TimeCheckDialog.this);
                }
            }
        });
        return view;
    }
}
