package drawables;

import android.graphics.drawable.Drawable;

import t.b_2;

public class CustomDrawable extends Drawable implements b_2
{

}
