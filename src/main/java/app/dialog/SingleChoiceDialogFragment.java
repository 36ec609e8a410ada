/*
 * Shows a list of items as a single-choice dialog and reports the outcome to a FullDialogListener.
 * newInstance turns each item into a string with toString() and keeps the title, the names and the
 * preselected index in the fragment arguments. onAttach takes the listener from the target
 * fragment or the activity, and onDetach clears it. Tapping a row records its index, dismisses the
 * dialog and calls onConfirm, and cancelling calls onCancelled.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class SingleChoiceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private FullDialogListener listener;

    private int selectedIndex;

    public static <T> SingleChoiceDialogFragment newInstance(String title, ArrayList<T> list, T selected) {
        SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("names", toStringArray(list));
        // indexOf returns -1 when selected is not in the list (null included), and
        // setSingleChoiceItems then checks no row.
        args.putInt("selected", list.indexOf(selected));
        newFragment.setArguments(args);
        return newFragment;
    }

    private static <T> String[] toStringArray(ArrayList<T> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            // A null element throws NullPointerException here.
            names[i] = list.get(i).toString();
        }
        return names;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is tried before the activity. If neither implements
        // FullDialogListener, attaching fails.
        if (getTargetFragment() != null && getTargetFragment() instanceof FullDialogListener) {
            listener = (FullDialogListener) getTargetFragment();
        } else {
            if (activity instanceof FullDialogListener) {
                listener = (FullDialogListener) activity;
            } else {
                throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListener");
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The field is read once into a local, so one null check covers the call that follows.
        FullDialogListener listener;
        if((listener = this.listener) != null)
            listener.onCancelled(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index is stored before the callback, so onConfirm can read it through
        // getSelectedIndex(). One tap confirms; there is no OK button.
        selectedIndex = which;
        dismiss();
        FullDialogListener listener;
        if((listener = this.listener) != null)
            listener.onConfirm(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String[] names = getArguments().getStringArray("names");
        // The index is reset from the arguments each time the dialog is built, so it always starts
        // from the preselected row.
        selectedIndex = getArguments().getInt("selected");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(names, selectedIndex, this)
                .setTitle(title);

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes any later cancel or click skip its callback.
        listener = null;
    }
}
