/*
 * Shows a titled message in an AlertDialog with one neutral OK button, taking the title and text
 * from the arguments set by newInstance. The host activity becomes the callback when it implements
 * DialogCallback. Pressing OK reports to it, and the reference is dropped on detach. Once the
 * dialog is shown, the OK button text is drawn in black.
 */
package app.dialog;

import eu.ralsaren.pantheonra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Dialog fragment that displays a message and an OK button.
 * 
 */
public class MessageDialogFragment extends DialogFragment {
	
	/**
	 * Holds the host activity, or null when the activity doesn't implement DialogCallback or the
	 * fragment is detached; the click handler checks for null.
	 */
	private DialogCallback listener;
	
	public static MessageDialogFragment newInstance(String title,
			String message) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", message);
		frag.setArguments(args);
		return frag;
	}

	private static void styleNeutralButton (AlertDialog dialog, DialogInterface shownDialog) {
		// The button exists only once the dialog is shown, so this runs from the show listener and
		// still checks for null.
		TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (neutralButton != null)
			neutralButton.setTextColor(Color.BLACK);
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			listener = (DialogCallback) activity;
		} catch (ClassCastException e) {
			listener = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String msg = getArguments().getString("msg");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg)
				.setTitle(title)
				.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener != null) listener.onConfirm(MessageDialogFragment.this);
							}
						});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(shownDialog ->
				styleNeutralButton(dialog, shownDialog));
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
