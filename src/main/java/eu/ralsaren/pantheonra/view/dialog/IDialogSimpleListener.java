/*
 * Callback a host implements to hear that a framework dialog was confirmed.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.DialogFragment;

public interface IDialogSimpleListener {
	public void onDialogPositiveClick(DialogFragment dialog);
}
