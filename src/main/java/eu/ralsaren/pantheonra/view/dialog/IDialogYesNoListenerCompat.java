/*
 * The same three outcome callbacks, typed on the androidx DialogFragment for dialogs built on that
 * library.
 */
package eu.ralsaren.pantheonra.view.dialog;

import androidx.fragment.app.DialogFragment;

public interface IDialogYesNoListenerCompat {
	public void onDialogPositiveClick(DialogFragment dialog);

	public void onDialogNegativeClick(DialogFragment dialog);

	public void onDialogCancel(DialogFragment dialog);
}
