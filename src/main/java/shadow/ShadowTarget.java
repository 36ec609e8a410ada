/*
 * Reports whether shadowing is enabled and accepts a shadow drawable plus padding around it.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowTarget {

	public boolean isEnabled (); public void setDrawable(Drawable drawable);

	public void setPadding(int shadowLeftPadding, int shadowTopPadding, int shadowRightPadding, int shadowBottomPadding);

}
