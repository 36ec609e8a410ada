/*
 * Host callbacks for a framework dialog's three outcomes, positive, negative and cancel, each
 * given the dialog.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.DialogFragment;

public interface IDialogYesNoListener {
	public void onDialogPositiveClick(DialogFragment dialog);

	public void onDialogNegativeClick(DialogFragment dialog);

	public void onDialogCancel(DialogFragment dialog);
}
