package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Used for displaying simple progress messages.
 * Programmer can reuse the same already created object but set different messages for display.
 */
public class CompatProgressDialogFragment extends androidx.fragment.app.DialogFragment {
    private ProgressDialog progressDialog;

    public static CompatProgressDialogFragment newInstance(String title, String msg, boolean cancelable) {
        CompatProgressDialogFragment f = new CompatProgressDialogFragment();
        // cancelable is also stored in the arguments, so onCreateDialog applies it to every ProgressDialog it
        // builds.
        f.setCancelable(cancelable);
        Bundle args = new Bundle();
        if (title != null)
            args.putString("title", title);
        if (msg != null)
            args.putString("msg", msg);
        args.putBoolean("cancelable", cancelable);
        f.setArguments(args);
        return f;
    }

    /**
     * Updates the displayed message once the dialog has been created.
     */
    public void setMessage(String msg) {
        // Before onCreateDialog has run, the call is ignored and the text is not kept, so only the "msg"
        // argument will show.
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Returns reference to an indeterminate {@code ProgressDialog}.
     */
    public ProgressDialog getProgressDialog() {
        // Null until onCreateDialog has produced the dialog.
        return (ProgressDialog) getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());


        if (getArguments().containsKey("title"))
            progressDialog.setTitle(getArguments().getString("title"));
        if (getArguments().containsKey("msg"))
            progressDialog.setMessage(getArguments().getString("msg"));
        progressDialog.setCancelable(getArguments().getBoolean("cancelable"));
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }
}
