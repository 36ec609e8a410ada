/*
 * Gives a TextView a short pop: it grows to 120% over 50 ms, then its end callback shrinks it back
 * over 150 ms after a further 50 ms delay.
 */
package eu.ralsaren.pantheonra.util;

import android.animation.Animator;
import android.widget.TextView;

public class Animations {

	public static void animatePopLetters(final TextView tv) {
		tv.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).setStartDelay(0)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					// The return animation clears the listener, because the view's animator keeps
					// a listener across animations and would otherwise run this callback again.
					@Override
					public void onAnimationEnd(Animator animation) {
						// Scale values are absolute, so this returns the view to 1.0.
						tv.animate().scaleX(1f).scaleY(1f).setDuration(150).setStartDelay(50).setListener(null);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
	}

}
