package app.util;

import android.animation.Animator;
import android.widget.TextView;

public class TextAnimator {

    /**
     * Grows the text to 1.2 scale in 50 ms. When that ends, it waits 50 ms and then scales back to
     * 1.0 over 150 ms.
     */
    public static void pulse(final TextView view) {

        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).setStartDelay(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                view.animate().scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .setStartDelay(50)
                        .setListener(null);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
    }

}
