package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

/**
 * Confirmation dialog for a QuantityDialogListener. Positive calls onConfirmed, negative calls
 * onCancelled, and back or an outside touch calls onDismissed.
 */
public class CompatConfirmDialogFragment extends androidx.fragment.app.DialogFragment {
    private QuantityDialogListener listener;
    private String positiveText;
    private String negativeText;

    public static CompatConfirmDialogFragment newInstance(String title, String message) {
        CompatConfirmDialogFragment f = new CompatConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", message);
        f.setArguments(args);
        return f;
    }

    /**
     * Button texts may be {@code null} to use default values.
     * @param positiveText may be {@code null}
     * @param negativeText may be {@code null}
     */
    public static CompatConfirmDialogFragment newInstanceWithButtons(String title, String message, String negativeText, String positiveText) {
        // Null texts are kept as null, and onCreateDialog replaces them with dialog_cancel and dialog_ok.
        CompatConfirmDialogFragment f = newInstance(title, message);
        f.setNegativeText(negativeText);
        f.setPositiveText(positiveText);
        return f;
    }

    /**
     * Set button label dynamically.
     */
    public CompatConfirmDialogFragment setNegativeText(String negativeText) {
        // Must be called before onCreateDialog. Later calls do not change an already built dialog.
        this.negativeText = negativeText;
        return this;
    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Lookup order: getParentFragment(), then getTargetFragment(), then the activity. If none implements
        // QuantityDialogListener, attaching throws.
        if (getParentFragment() != null && getParentFragment() instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) getParentFragment(); // first, try in the parent fragment
        }
        else if (getTargetFragment() != null && getTargetFragment() instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) getTargetFragment();
        }
        else if (activity instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) activity; // then check if parent activity implements interface
        }
        else {
            throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
        }
    }

    public CompatConfirmDialogFragment setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, button and cancel callbacks reach no listener.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Labels are fields, not arguments, so they are saved here and read back in onCreateDialog. Otherwise
        // a recreated dialog would show the default labels.
        outState.putString("positive", positiveText);
        outState.putString("negative", negativeText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onDismissed is used here, so cancelling can be told apart from the negative button's
        // onCancelled.
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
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
                            listener.onConfirmed(CompatConfirmDialogFragment.this);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onCancelled(CompatConfirmDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
