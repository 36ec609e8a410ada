/*
 * Wraps a Context in a d_2 built from the style id read through b_2.u, then applies a theme from
 * android:theme or b_2.E on top. wrapWithTheme returns the context unchanged when that style id is
 * 0 or when the context is already a d_2 whose c() equals it.
 */
package app.theme2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import i.d_2;

import w0.b_2;

public class ThemeUtils {
   private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, b_2.E};
   private static final int[] STYLE_ATTRS = new int[]{b_2.u};

   private static int getThemeResourceId(Context context, AttributeSet attrs) {
      TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
      int themeId = a.getResourceId(0, 0);
      int altThemeId = a.getResourceId(1, 0);
      a.recycle();
      // android:theme wins; the second attribute counts only when the first is 0, and 0 means
      // neither is set.
      return themeId == 0 ? altThemeId : themeId;
   }

   private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
      int themeId = a.getResourceId(0, 0);
      a.recycle();
      return themeId;
   }

   public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int themeId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
      boolean sameThemeApplied = context instanceof d_2 && ((d_2)context).c() == themeId;
      if (themeId != 0 && !sameThemeApplied) {
         Context wrappedContext = new d_2(context, themeId);
         themeId = getThemeResourceId(context, attrs);
         if (themeId != 0) {
            Resources.Theme theme = wrappedContext.getTheme();
            // force true lets the theme's values replace those already in the wrapper's theme.
            theme.applyStyle(themeId, true);
         }

         return wrappedContext;
      } else {
         return context;
      }
   }
}
