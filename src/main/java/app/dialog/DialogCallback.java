package app.dialog;

import android.app.DialogFragment;

/**
 * Callback of MessageDialogFragment: called when its only button closes the message. The
 * activities that implement it handle the message tags in the same onConfirm that also serves
 * FullDialogListener (for example HomeActivity and "tag_all_devices_active").
 */
public interface DialogCallback {

    void onConfirm(DialogFragment dialog);

}
