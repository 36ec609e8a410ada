package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of checkable items, each with an id. OK calls onConfirm, Cancel calls onOtherChosen and
 * cancelling calls onCancelled on a FullDialogListener (target fragment first, then the
 * activity); the receiver reads the checked ids through getSelectedIds().
 */
public class MultiChoiceDialogFragment extends DialogFragment {

    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;

        public final long id;
        public final String name;
        public boolean checked;

        public Item(long id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }
    }

    private FullDialogListener listener;
    private ArrayList<Item> items;

    public static MultiChoiceDialogFragment newInstance(String title, ArrayList<Item> items) {
        MultiChoiceDialogFragment f = new MultiChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("items", items);
        f.setArguments(args);
        return f;
    }

    /**
     * Ids of the checked items, in list order.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        if (items != null) {
            for (Item item : items) {
                if (item.checked)
                    ids.add(item.id);
            }
        }
        return ids;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof FullDialogListener) {
            listener = (FullDialogListener) getTargetFragment();
        } else if (activity instanceof FullDialogListener) {
            listener = (FullDialogListener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the checked state survives recreation through the saved state
        if (savedInstanceState != null && savedInstanceState.getSerializable("items") != null) {
            items = (ArrayList<Item>) savedInstanceState.getSerializable("items");
        } else {
            items = (ArrayList<Item>) getArguments().getSerializable("items");
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        CharSequence[] names = new CharSequence[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).name;
            checked[i] = items.get(i).checked;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"))
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        items.get(which).checked = isChecked;
                    }
                })
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onConfirm(MultiChoiceDialogFragment.this);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onOtherChosen(MultiChoiceDialogFragment.this);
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
        super.onSaveInstanceState(outState);
        outState.putSerializable("items", items);
    }
}
