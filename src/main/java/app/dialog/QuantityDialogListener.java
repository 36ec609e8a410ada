/*
 * Callbacks for a quantity dialog; QuantityDialogFragment calls onConfirmed and onCancelled from
 * its buttons.
 */
package app.dialog;

public interface QuantityDialogListener {

    void onConfirmed(androidx.fragment.app.DialogFragment dialogFragment);

    void onCancelled(androidx.fragment.app.DialogFragment dialogFragment);

    void onDismissed(androidx.fragment.app.DialogFragment quantityDialogFragment);

}
