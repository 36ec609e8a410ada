package app.theme;

import attrs.ThemeAttributes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import graphics.BitUtils;

public class ThemeColorUtils {

    public static int resolveAttrColor(Context context, int attrId, int defaultColor) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attrId);
        // Returns the raw data of the resolved value, not a resolved color state. A null
        // resolution yields defaultColor.
        return typedValue != null ? typedValue.data : defaultColor;
    }

    public static int resolveColorByName(Context context, int id, String name) {
        return ThemeAttributes.resolveColor(context, id, name);
    }

    public static int getViewAttrColor(View view, int attributeResource) {
        return ThemeAttributes.resolveViewColor(view, attributeResource);
    }

    public static int getViewAttrColorOrDefault(View view, int attrId, int defaultColor) {
        // Resolves through the view's context theme and falls back to defaultColor, unlike
        // getViewAttrColor.
        return resolveAttrColor(view.getContext(), attrId, defaultColor);
    }

    /**
     * Passes color first and alphaResId second to compositeColors. blendColorsWithAlpha relies on
     * this order to place the alpha-adjusted foreground first.
     */
    public static int applyAlpha(int alphaResId, int color) {
        return BitUtils.compositeColors(color, alphaResId);
    }


    /**
     * Blends a foreground color over a background color.
     *
     * @param backgroundColor a background color to blend with
     * @param foregroundColor a foreground color to blend with
     * @param alpha           a factor applied to the alpha of the foreground color
     * @return a blended color
     */
    public static int blendColorsWithAlpha(int backgroundColor, int foregroundColor, float alpha) {
        // Scales the foreground's own alpha by the factor, for example 255 × 0.4 = 102. Math.round
        // yields the nearest int.
        float destAlpha = Color.alpha(foregroundColor) * alpha;
        return applyAlpha(backgroundColor, BitUtils.setAlphaComponent(foregroundColor, Math.round(destAlpha)));
    }

    /**
     * Resolves two color attributes from the view's theme and blends the second over the first.
     *
     * @param view                  a view to search theme attributes in
     * @param backgroundAttrResId   an attribute ID of the background color
     * @param foregroundAttrColorId an attribute ID of the foreground color
     * @param alpha                 a factor applied to the alpha of the foreground color
     * @return a blended color integer
     */
    public static int blendViewColors(View view, int backgroundAttrResId, int foregroundAttrColorId, float alpha) {
        // Both colors come from the view's theme with no fallback value.
        int backgroundColor = getViewAttrColor(view, backgroundAttrResId);
        int foregroundColor = getViewAttrColor(view, foregroundAttrColorId);
        return blendColorsWithAlpha(backgroundColor, foregroundColor, alpha);
    }

}
