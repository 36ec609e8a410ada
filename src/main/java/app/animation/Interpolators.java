package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.interpolator.BounceAccelerateInterpolator;
import app.interpolator.FastOutInterpolator;
import app.interpolator.SlowInInterpolator;

/**
 * Common interpolators used in the app.
 */
public class Interpolators {

    /**
     * Linear.
     */
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator slowInInterpolator = new SlowInInterpolator();

    public static final TimeInterpolator fastOutInterpolator = new FastOutInterpolator();

    public static final TimeInterpolator bounceAccelerateInterpolator = new BounceAccelerateInterpolator();

    /**
     * Decelerate.
     */
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Interpolate between start and end.
     * @param start start value
     * @param end end value
     * @param fraction interpolation between 0 and 1
     * @return value between start and end
     */
    public static float lerp(float start, float end, float fraction) {
        // Not clamped, so a fraction outside 0..1 extrapolates. For example, lerp(10, 20, 0.25)
        // gives 12.5 and lerp(10, 20, 1.5) gives 25.
        return start + fraction * (end - start);
    }

}
