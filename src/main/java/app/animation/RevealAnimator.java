/*
 * Builds the animation for an element with a reveal. It runs a property animation of the element's
 * reveal info alongside the platform circular reveal clip, and it offers a listener that forwards
 * animator start and end events back to the same element. The revealable object must also be a
 * View and must already hold a non-null RevealInfo, whose radius becomes the clip's start radius.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Provides methods for creating animators for use in elements that contain a reveal
 */

public final class RevealAnimator {

    public static Animator createRevealAnimator(DocumentWriter revealable, float xc,
                                                float yc, float endRadius) {
        ObjectAnimator revealAnimator = ObjectAnimator.ofObject(revealable,
                DocumentWriter.RevealProperties.CIRCULAR, DocumentWriter.RevealEvaluators.EVALUATOR,
                new DocumentWriter.RevealInfo(xc, yc, endRadius));

        // Need to grab the starting radius to ensure that the transitions proceed smoothly.
        DocumentWriter.RevealInfo info = revealable.getRevealInfo();
        // The property animator above is created before this check, but it is discarded when the
        // check throws.
        if (info == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float startRadius = info.radius;
        // The cast fails with ClassCastException if the revealable is not a View.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal((View) revealable,
                (int) xc, (int) yc, startRadius, endRadius);

        AnimatorSet set = new AnimatorSet();
        // Playing the two together keeps the stored reveal info and the visible clip moving in
        // step.
        set.playTogether(revealAnimator, circularReveal);
        return set;
    }

    public static Animator.AnimatorListener createRevealListener(final DocumentWriter revealable) {
        return new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                revealable.onRevealStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealable.onRevealEnd();
            }
        };
    }
}
