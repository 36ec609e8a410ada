/*
 * Shows a two-button confirmation alert on the platform DialogFragment and reports the user's
 * choice to a FullDialogListener. newInstance stores the title and message in the arguments, while
 * the chainable setters keep button labels in fields that must be set before onCreateDialog runs.
 * onAttach picks the listener, and onCreateDialog builds the AlertDialog, with labels falling back
 * to dialog_ok and dialog_cancel. onSaveInstanceState keeps the resolved labels so a recreated
 * dialog shows the same text. The positive button, the negative button and cancelling each reach a
 * different listener method.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

public class ConfirmDialogFragment extends DialogFragment {
    private FullDialogListener listener;
    private String positiveText;
    private String negativeText;

    public static ConfirmDialogFragment newInstance(String title, String message) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        f.setArguments(args);
        return f;
    }

    /**
     * Set button labels dynamically.
     */
    public ConfirmDialogFragment setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public ConfirmDialogFragment setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The target fragment wins over the activity. If neither implements
            // FullDialogListener, listener stays null and the buttons close the dialog without
            // notifying anyone.
            if (getTargetFragment() != null && getTargetFragment() instanceof FullDialogListener) {
                listener = (FullDialogListener) getTargetFragment();
            }
            else if (activity instanceof FullDialogListener){
                listener = (FullDialogListener) activity;
            }
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IDialogYesNoListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or an outside touch arrives here as onCancelled, separate from the negative
        // button, which calls onOtherChosen.
        if (listener != null) {
            listener.onCancelled(this);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved labels override the fields set by the setters, so a recreated fragment, whose
        // fields start out null, shows the same text as before.
        if (savedInstanceState != null) {
            positiveText = savedInstanceState.getString("positive");
            negativeText = savedInstanceState.getString("negative");
        }
        if (positiveText == null)
            positiveText = getString(R.string.dialog_ok);
        if (negativeText == null)
            negativeText = getString(R.string.dialog_cancel);
        String title = getArguments().getString("title");
        String message = getArguments().getString("msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onConfirm(ConfirmDialogFragment.this);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onOtherChosen(ConfirmDialogFragment.this);
                    }
                });

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs after onCreateDialog has filled in the defaults, so the resolved label text is what
        // comes back.
        outState.putString("positive", positiveText);
        outState.putString("negative", negativeText);
        super.onSaveInstanceState(outState);
    }
}
