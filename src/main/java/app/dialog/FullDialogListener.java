/*
 * Callbacks for a dialog's confirm, other-choice and cancel outcomes, each given the dialog.
 */
package app.dialog;

import android.app.DialogFragment;

public interface FullDialogListener {

    void onConfirm(DialogFragment dialog);

    void onOtherChosen(DialogFragment dialog);

    void onCancelled(DialogFragment dialog);

}
