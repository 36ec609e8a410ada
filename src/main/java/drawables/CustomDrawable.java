package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import t.b_2;

public class CustomDrawable extends Drawable implements b_2
{

	// The class holds no state, so it draws nothing and has nothing to apply alpha or a filter to.
	@Override
	public void draw(Canvas canvas)
	{
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSPARENT;
	}
}
