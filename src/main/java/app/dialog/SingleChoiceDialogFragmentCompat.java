/*
 * Works like the framework single-choice dialog above, but as an androidx DialogFragment that
 * reports to a QuantityDialogListener. newInstance keeps the title, the toString() names and the
 * index of the preselected item (-1 when absent) in the arguments. onAttach picks the listener,
 * and onDetach clears it. A row tap stores its index, dismisses the dialog and calls onConfirmed;
 * a cancel calls onDismissed.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class SingleChoiceDialogFragmentCompat extends DialogFragment implements DialogInterface.OnClickListener {
    private QuantityDialogListener listener;

    private int selectedIndex;

    public static <T> SingleChoiceDialogFragmentCompat newInstance(String title, ArrayList<T> list, T selected) {
        SingleChoiceDialogFragmentCompat newFragment = new SingleChoiceDialogFragmentCompat();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("names", toStringArray(list));
        // When selected is missing from the list this stores -1, and the dialog then opens with no
        // row checked.
        args.putInt("selected", list.indexOf(selected));
        newFragment.setArguments(args);
        return newFragment;
    }

    private static <T> String[] toStringArray(ArrayList<T> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            // Each element must be non-null, or toString() throws.
            names[i] = list.get(i).toString();
        }
        return names;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from getParentFragment(), then getTargetFragment(), when that implements QuantityDialogListener, otherwise from
        // the context. If neither does, attaching throws.
        if(getParentFragment() != null && getParentFragment() instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) getParentFragment();
        else if (getTargetFragment() instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) getTargetFragment();
        else if (context instanceof QuantityDialogListener)
            listener = (QuantityDialogListener) context;
        else
            throw new ClassCastException(context.toString() + " must implement IDialogYesNoListenerCompat");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so onCancel and onClick skip their callbacks.
        listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Copying the field into a local means the null check and the call use the same reference.
        QuantityDialogListener listener;
        if((listener = this.listener) != null)
            listener.onDismissed(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index is stored before onConfirmed runs, so the listener reads the tapped row from
        // getSelectedIndex().
        selectedIndex = which;
        dismiss();
        QuantityDialogListener listener;
        if((listener = this.listener) != null)
            listener.onConfirmed(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String[] names = getArguments().getStringArray("names");
        // The stored index is reloaded from the arguments on every build, so a rebuilt dialog
        // returns to the original preselection.
        selectedIndex = getArguments().getInt("selected");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(names, selectedIndex, this)
                .setTitle(title);

        return builder.create();
    }
}
