/*
 * Shows an indeterminate ProgressDialog inside a support-library dialog fragment, with title and
 * message taken from optional arguments. The instance built in onCreateDialog is kept for
 * updateMessage, which does nothing until that has run.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Simple dialog with a progress indicator.
 */
public class ProgressSupportDialogFragment extends DialogFragment {

	private ProgressDialog progressDialog;

	/**
	 * Creates a new instance of this class
	 * 
	 * @param title
	 * @param message
	 * @param cancelable
	 * @return
	 */
	public static ProgressSupportDialogFragment newInstance(String title,
			String message, boolean cancelable) {
		ProgressSupportDialogFragment frag = new ProgressSupportDialogFragment();
		// The cancelable choice applies to the fragment here and, through the arguments, to the
		// dialog in onCreateDialog.
		frag.setCancelable(cancelable);
		Bundle args = new Bundle();
		if (title != null)
			args.putString("title", title);
		if (message != null)
			args.putString("msg", message);
		args.putBoolean("cancelable", cancelable);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Updates displayed message.
	 * 
	 * @param message
	 */
	public void updateMessage(String message) {
		if (this.progressDialog != null)
			this.progressDialog.setMessage(message);
	}

	/**
	 * Returns the progressDialog
	 * 
	 * @return
	 */
	public ProgressDialog getProgressDialog() {
		// A null dialog casts to null, so callers get null before the dialog is created.
		return (ProgressDialog) getDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		// Arguments are read without a null check, so the fragment must be built through
		// newInstance.
		if (getArguments().containsKey("title"))
			progressDialog.setTitle(getArguments().getString("title"));
		if (getArguments().containsKey("msg"))
			progressDialog.setMessage(getArguments().getString("msg"));
		progressDialog.setCancelable(getArguments().getBoolean("cancelable"));
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

}
