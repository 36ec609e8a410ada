/*
 * Shows the same indeterminate progress dialog as the platform variant, hosted by an AndroidX
 * DialogFragment: the arguments carry title, message and cancelable flag, and changeMessage
 * updates the text of the dialog it created.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SimpleProgressBarDialogFragmentCompat extends DialogFragment {
    public static final String TAG_PROGRESS = "tag_progress";
    private ProgressDialog dialog;

    public static SimpleProgressBarDialogFragmentCompat getInstance(String title, String message,
                                                              boolean cancelable) {
        SimpleProgressBarDialogFragmentCompat f = new SimpleProgressBarDialogFragmentCompat();
        // The flag goes both to the fragment and into the arguments, where onCreateDialog applies
        // it to the ProgressDialog.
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
        if (getArguments().containsKey("title")) {
            dialog.setTitle(getArguments().getString("title"));
        }
        if (getArguments().containsKey("msg")) {
            dialog.setMessage(getArguments().getString("msg"));
        }
        // A missing key reads as false.
        dialog.setCancelable(getArguments().getBoolean("cancelable"));
        dialog.setIndeterminate(true);

        return dialog;
    }

    public ProgressDialog getProgressDialog() {
        // Returns null while no dialog exists, since casting null succeeds.
        return (ProgressDialog) getDialog();
    }

    /**
     * Has no effect until onCreateDialog has stored the dialog.
     */
    public void changeMessage(String msg) {
        if (dialog != null) {
            dialog.setMessage(msg);
        }
    }
}
