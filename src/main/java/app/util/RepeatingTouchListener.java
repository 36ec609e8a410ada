/*
 * Calls onRepeat once on touch-down, again after 500 ms, then every 200 ms while the touched view
 * stays pressed. Returning false leaves the view's own touch handling in place, and that handling
 * updates the pressed state repeatTask checks to stop.
 */
package app.util;

import android.view.MotionEvent;
import android.view.View;

public abstract class RepeatingTouchListener implements View.OnTouchListener {

    private View pressedView;
    private final int initialDelayMs;
    private final int repeatDelayMs;

    public abstract void onRepeat(View v);

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (pressedView.isPressed()) {
                onRepeat(pressedView);
                pressedView.postDelayed(repeatTask, repeatDelayMs);
            }
        }
    };

    public RepeatingTouchListener() {
        this.initialDelayMs = 500;
        this.repeatDelayMs = 200;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press cancels the pending repeat for the previous view so only one chain runs.
            if (pressedView != null) pressedView.removeCallbacks(repeatTask);
            pressedView = v;
            onRepeat(v);
            pressedView.postDelayed(repeatTask, initialDelayMs);
        }
        return false;
    }
}
