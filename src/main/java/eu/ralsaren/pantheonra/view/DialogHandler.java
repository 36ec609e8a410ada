package eu.ralsaren.pantheonra.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import eu.ralsaren.pantheonra.util.ICallback;

public class DialogHandler {

    /**
     * Shows alert confirmation dialog; the context is used as dialog handler if it implements
     * {@link ISimpleDialogHandler}
     *
     * @param context   source context
     * @param title     title for dialog
     * @param confirm   confirmation text
     * @param no        maps to button No and negative leg on handler
     * @param yes       maps to button Yes and positive leg on handler
     * @return always true
     */
    public boolean confirm(final Context context, String title, String confirm, String no, String yes) {
        // If the context is not a handler, the dialog still shows, but its buttons only close it.
        ISimpleDialogHandler h = null;
        if (context instanceof ISimpleDialogHandler) {
            h = (ISimpleDialogHandler) context;
        }
        confirm(context, title, confirm, no, yes, h);
        return true;
    }

    public static interface ISimpleDialogHandler {
        void positive();
        void negative();
    }

    public static void confirm(final Context context, String title, String confirm, String no, String yes, final ISimpleDialogHandler handler){
        // ask user to confirm this operation
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(confirm);
        // Not cancelable, so Back and outside taps do not close it. Only the buttons do.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) {
                    handler.positive();
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (handler != null) {
                    handler.negative();
                }
            }
        });
        // set icon
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    /**
     * Simple option dialog
     * @param context source context
     * @param title dialog title
     * @param question optional dialog message
     * @param yes text for first (Yes) option
     * @param no text for second (No) option
     * @param cancel text for third (Cancel) option
     * @param callback callback implementation to handle the answer
     */
    public static void ask(Context context, String title, String question, String yes, String no, String cancel, final ICallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        if (question != null) {
            dialog.setMessage(question);
        }
        // With all three labels null, the dialog has no buttons and the user cannot close it.
        dialog.setCancelable(false);
        final ICallback c = callback;
        // A null label leaves that button out, so callers can pick any mix of the three.
        if (yes != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            if (c != null) {
                                // The first argument is true for Yes and No and false only for
                                // Cancel. The second tells which button was pressed.
                                c.callback(true, DialogInterface.BUTTON_POSITIVE);
                            }
                        }
                    });
        }
        if (no != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            if (c != null) {
                                c.callback(true, DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                    });
        }
        if (cancel != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            if (c != null) {
                                c.callback(false, DialogInterface.BUTTON_NEUTRAL);
                            }
                        }
                    });
        }
        // set icon
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }
}
