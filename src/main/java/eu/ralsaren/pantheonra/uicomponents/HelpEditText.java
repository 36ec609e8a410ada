/*
 * Edit text whose right-hand compound drawable acts as a help button. The constructor reads a
 * title and message from the HelpEditText styleable attributes, recycles the TypedArray, and
 * installs a touch listener. When a touch is released over the strip at the right edge as wide as
 * that drawable, the listener opens an alert dialog with those two strings.
 */
package eu.ralsaren.pantheonra.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.ralsaren.pantheonra.R;

public class HelpEditText extends androidx.appcompat.widget.AppCompatEditText {
    private String title = "";
    private String message = "";
    private Context context;

    public HelpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HelpEditText, 0, 0
        );
        try {
            // Indexes 0 and 1 follow the order of R.styleable.HelpEditText; getString returns
            // null for an unset attribute, and the dialog then has no title or message.
            this.title = ta.getString(0);
            this.message = ta.getString(1);
        } finally {
            ta.recycle();
        }

        installTouchListener();
    }

    private HelpEditText getRef() {
        return this;
    }

    private void installTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the release is checked; a hit returns true to consume it, and every other
                // touch returns false so normal editing goes on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getRawX is in screen coordinates, so the view's left offset summed up
                    // through its parents turns it into a position inside the view; for example a
                    // view at left 20 in a parent at 100 gives x 120, and a raw X of 400 becomes
                    // 280.
                    int x = getAbsoluteLeft(view);
                    float clickPos = event.getRawX() - x;
                    // If there is no right drawable, the lookup throws, iconPos stays 0 and any
                    // release inside the view opens the dialog.
                    float iconPos = 0;
                    try {
                        // For example a width of 300 and a 48-pixel-wide drawable give iconPos
                        // 252, so releases from 252 up to the right edge open the dialog.
                        iconPos = getRef().getWidth() - getRef().getCompoundDrawables()[2].getBounds().width();
                    } catch(Exception nullEx) {
                    }

                    if (clickPos >= iconPos) {
                        getRef().showHelpDialog();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void showHelpDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this.context, R.style.AlertDialogTheme);
        dlg.setMessage(this.message);
        dlg.setTitle(this.title);
        dlg.setPositiveButton("OK", null);
        dlg.show();
    }

    private int getAbsoluteLeft(View v) {
        // The recursion stops at the direct child of the root view, whose getLeft is still added,
        // while the root's own position is not included.
        if (v.getParent() == v.getRootView())
            return v.getLeft();
        else
            return v.getLeft() + getAbsoluteLeft((View) v.getParent());
    }
}
