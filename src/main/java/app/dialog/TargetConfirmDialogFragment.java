/*
 * Shows an OK/Cancel alert whose result goes only to the fragment set as its target, through
 * FullDialogListener. The title and message come from the arguments, and so do the optional
 * "confirm_text" and "cancel_text" labels. Everything is therefore rebuilt from the arguments on
 * recreation, and no instance state is saved. Confirm calls onConfirm, the negative button calls
 * onOtherChosen, and a back press or outside touch calls onCancelled.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

public class TargetConfirmDialogFragment extends DialogFragment {
    private FullDialogListener listener;

    public static TargetConfirmDialogFragment newInstance(String title, String message) {
        TargetConfirmDialogFragment f = new TargetConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
              // A missing target casts to null, leaving the buttons silent. A target of another
              // type throws, with its name in the message.
              listener = (FullDialogListener) getTargetFragment();
        }
        catch(ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement IDialogYesNoListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Kept apart from the negative button, so the target can tell cancelling from choosing the
        // other option.
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        String title = getArguments().getString("title");
        String message = getArguments().getString("msg");

        String positiveText =  getString(R.string.dialog_ok);

        String negativeText = getString(R.string.dialog_cancel);

        // Each label falls back to dialog_ok or dialog_cancel unless its own argument is present.
        if (getArguments().containsKey("cancel_text")) {
            negativeText = getArguments().getString("cancel_text");
        }
        if (getArguments().containsKey("confirm_text")) {
            positiveText = getArguments().getString("confirm_text");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onConfirm(TargetConfirmDialogFragment.this);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onOtherChosen(TargetConfirmDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
