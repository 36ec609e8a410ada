/*
 * Shows an indeterminate platform ProgressDialog whose title, message and cancelable flag come
 * from the factory's arguments, and lets callers change the message while it is showing.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class SimpleProgressBarDialogFragment extends DialogFragment {
    public static final String TAG_PROGRESS = "tag_progress";
    private ProgressDialog dialog;

    public static SimpleProgressBarDialogFragment getInstance(String title, String message,
                                                              boolean cancelable) {
        SimpleProgressBarDialogFragment f = new SimpleProgressBarDialogFragment();
        // Cancelable is set on the fragment and also saved in the arguments, so a recreated
        // ProgressDialog gets the same flag.
        f.setCancelable(cancelable);
        Bundle b = new Bundle();
        if (title != null) {
            b.putString("title", title);
        }
        if (message != null) {
            b.putString("msg", message);
        }
        b.putBoolean("cancelable", cancelable);
        f.setArguments(b);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        if (getArguments() != null) {
            if (getArguments().containsKey("title")) {
                dialog.setTitle(getArguments().getString("title"));
            }
            if (getArguments().containsKey("msg")) {
                dialog.setMessage(getArguments().getString("msg"));
            }
            // A missing flag defaults to not cancelable.
            dialog.setCancelable(getArguments().getBoolean("cancelable", false));
        }
        dialog.setIndeterminate(true);

        return dialog;
    }

    public ProgressDialog getProgressDialog() {
        Dialog dialog = getDialog();
        // Null before the dialog exists or when it is not a ProgressDialog.
        if (dialog instanceof ProgressDialog) {
            return (ProgressDialog) dialog;
        } else {
            return null;
        }
    }

    /**
     * Updates the dialog built in onCreateDialog; before that the call is ignored.
     */
    public void changeMessage(String msg) {
        if (dialog != null) {
            dialog.setMessage(msg);
        }
    }
}
