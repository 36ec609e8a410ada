/*
 * Wraps an indeterminate ProgressDialog in a fragment, titled and worded from optional arguments.
 * The dialog built in onCreateDialog is kept so updateMessage can change its text later; updates
 * sent before then are ignored.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Simple dialog with a progress indicator.
 */
public class ProgressDialogFragment extends DialogFragment {
	
	private ProgressDialog progressDialog;

	/**
	 * Creates a new instance of this class
	 * 
	 * @param title
	 * @param message
	 * @param cancelable
	 * @return
	 */
	public static ProgressDialogFragment newInstance(String title,
			String message, boolean cancelable) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		// The flag goes both to the fragment and into the arguments, where onCreateDialog applies
		// it to the dialog itself.
		frag.setCancelable(cancelable);
		Bundle args = new Bundle();
		if (title != null) args.putString("title", title);
		if (message != null) args.putString("msg", message);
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
		if(this.progressDialog != null)
			this.progressDialog.setMessage(message);
	}

	/**
	 * Returns the progressDialog
	 * 
	 * @return
	 */
	public ProgressDialog getProgressDialog() {
		Dialog dialog = getDialog();
		// Returns null when no dialog exists yet or it is not a ProgressDialog.
		if (dialog instanceof ProgressDialog)
			return (ProgressDialog) dialog;
		else
			return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		if (this.getArguments() != null) {
			if (this.getArguments().containsKey("title"))
				progressDialog.setTitle(this.getArguments().getString("title"));
			if (this.getArguments().containsKey("msg"))
				progressDialog.setMessage(this.getArguments().getString("msg"));
			// Without a cancelable argument the dialog defaults to not cancelable.
			progressDialog.setCancelable(this.getArguments().getBoolean("cancelable", false));
		}
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

}
