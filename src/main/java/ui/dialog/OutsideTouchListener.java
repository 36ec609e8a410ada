/*
 * Decides whether a touch falls outside a dialog's content view. If it does, a copy of the event
 * is forwarded to the dialog's onTouchEvent; touches inside return false and are left unhandled.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;

    private final int left;

    private final int top;

    private final int touchSlop;

    /**
     * Only location's left and top are used; they offset the content view's position when its
     * bounds are built.
     */
    public OutsideTouchListener(Dialog dialog, Rect location) {
        this.dialog = dialog;
        left = location.left;
        top = location.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View content = view.findViewById(android.R.id.content);

        int contentLeft = left + content.getLeft();
        int contentRight = content.getWidth() + contentLeft;
        int contentTop = top + content.getTop();
        int contentBottom = content.getHeight() + contentTop;

        RectF contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);

        // RectF.contains includes the left and top edges but excludes the right and bottom ones.
        // For example, with content spanning 100 to 300 on x, x of 100 is inside and x of 300 is
        // outside.
        if (contentRect.contains(event.getX(), event.getY())) {
            // inside dialog, ignore touch
            return false;
        } else {
            MotionEvent outsideEvent = MotionEvent.obtain(event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // a touch released outside the dialog is passed on as ACTION_OUTSIDE
                outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }

            // Before Android P the copy is turned into an ACTION_DOWN, overriding any
            // ACTION_OUTSIDE set above. With a slop of 8 it is placed at (-9, -9).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                outsideEvent.setAction(MotionEvent.ACTION_DOWN);
                // place the event beyond the touch slop so the dialog sees it as outside
                outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
            }

            view.performClick();

            return dialog.onTouchEvent(outsideEvent);
        }
    }
}
