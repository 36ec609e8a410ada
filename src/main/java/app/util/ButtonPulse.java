package app.util;

import android.animation.Animator;
import android.widget.TextView;

public class ButtonPulse {
    /**
     * Grows the view to 1.2x (300/250) over 50 ms, then shrinks it back to 1.0x over 150 ms after a
     * 50 ms delay. Scales are absolute, so the view ends at its original size.
     */
    public static void pulse(final TextView view) {
        view.animate()
                .scaleX(300f / (float) 250).
                scaleY(300f / (float) 250).
                setDuration(50).setStartDelay(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.animate().
                                scaleX(1f).
                                scaleY(1f).setDuration(150).
                                setStartDelay(50).setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

}
