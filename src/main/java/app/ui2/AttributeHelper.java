/*
 * Reads a color state list or drawable from a styled-attribute array, preferring an
 * AppCompatResources lookup by resource id. When the attribute is absent, is not a resource
 * reference, or AppCompat returns null, each method falls back to the TypedArray's own getter.
 */
package app.ui2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class AttributeHelper {
    public static ColorStateList getColorStateList(Context context,
                                                   TypedArray a,
                                                   int index)
    {
        if (a.hasValue(index)) {
            // A result of 0 means the value is a literal (an inline color, for example) rather
            // than a reference, which skips the AppCompat lookup.
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = androidx.appcompat.content.res.AppCompatResources.getColorStateList(context, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return a.getColorStateList(index);
    }

    public static Drawable getDrawable(Context context,
                                       TypedArray a,
                                       int index)
    {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                Drawable d = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
                if (d != null) {
                    return d;
                }
            }
        }
        return a.getDrawable(index);
    }
}
