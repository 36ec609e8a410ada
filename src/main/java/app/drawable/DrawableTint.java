/*
 * Builds a color filter from a tint list for a drawable's current state, or returns null when the
 * tint or the mode is missing.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableTint {

    public static PorterDuffColorFilter createTintFilter(
            Drawable mDrawable, ColorStateList tint, PorterDuff.Mode tintMode)
    {
        if (tint == null || tintMode == null) {
            return null;
        }

        // A state with no matching color falls back to transparent.
        final int color = tint.getColorForState(mDrawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }

}
