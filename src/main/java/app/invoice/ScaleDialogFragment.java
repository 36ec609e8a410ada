package app.invoice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import eu.ralsaren.pantheonra.R;

import app.dialog.FullDialogListener;

/**
 * These instances are dialog pages: depending on user choice, a result
 * is communicated back via an interface we specified. The usual procedure
 * is to implement {@link app.dialog.FullDialogListener} in the activity and
 * communicate whether the user answered in a positive or negative way, or
 * if the dialog was cancelled.
 */
public class ScaleDialogFragment extends DialogFragment {
    private Switch scaleSwitch;
    private FullDialogListener listener;

    public static ScaleDialogFragment newInstance(boolean status) {
        ScaleDialogFragment fragment = new ScaleDialogFragment();
        // status is the initial state of the scale switch. The theme is fixed here, before the
        // dialog is shown.
        fragment.setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
        Bundle args = new Bundle();
        args.putBoolean("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the target fragment or the host activity implements the callback interface
        if (getTargetFragment() instanceof FullDialogListener) {
            listener = (FullDialogListener) getTargetFragment();
        } else {
            if (!(activity instanceof FullDialogListener)) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement IDialogYesNoListener");
            }
            listener = (FullDialogListener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel (back or outside touch) reports onCancelled. The OK button dismisses instead, so
        // onCancelled is not called on that path.
        if (listener != null) listener.onCancelled(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View it = inflater.inflate(R.layout.fragment_scale_dialog, container, false);

        boolean status = getArguments().getBoolean("status");
        scaleSwitch = (Switch) it.findViewById(R.id.switchScale);
        scaleSwitch.setChecked(status);

        Button yesButton = (Button) it.findViewById(R.id.buttonOk);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The switch state at the moment of the click selects the callback: on calls
                    // onConfirm, off calls onOtherChosen.
                    if (scaleSwitch.isChecked())
                        listener.onConfirm(ScaleDialogFragment.this);
                    else
                        listener.onOtherChosen(ScaleDialogFragment.this);
                }
                ScaleDialogFragment.this.dismiss();
            }
        });
        return it;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, clicks still dismiss the dialog but reach no callback.
        listener = null;
    }
}
