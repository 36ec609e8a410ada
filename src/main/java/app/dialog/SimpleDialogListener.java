/*
 * Single confirm callback, which DateRangePickerDialog calls when OK is pressed.
 */
package app.dialog;

import android.app.DialogFragment;

public interface SimpleDialogListener {

    void onConfirm(DialogFragment dialog);

}
