/*
 * Caps the size a relative layout is measured with at limits read from its attributes, keeping the
 * parent's measure mode.
 */
package eu.ralsaren.pantheonra.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import eu.ralsaren.pantheonra.R;

/**
 * Limits the height/width of RelativeLayout (or its subclass) to the maximum
 * height and width given in its layout attributes.
 */
public class BoundRelativeLayout extends RelativeLayout {

	private final int maxHeight;
	private final int maxWidth;
	
	public BoundRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundRelativeLayout);
		// Reads the styleable entries by position, 0 for height and 1 for width; a missing value
		// gives 0, which means no cap.
		maxHeight = a.getDimensionPixelSize(0, 0);
		maxWidth = a.getDimensionPixelSize(1, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int hspec = heightMeasureSpec;
		// check height
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Only shrinks: with maxHeight 300 and an offered 500 AT_MOST the spec becomes 300
		// AT_MOST, while a smaller offer such as 200 passes through unchanged.
		if ((maxHeight > 0) && (maxHeight < height)) {
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			hspec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
		}
		// check width
		int wspec = widthMeasureSpec;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if ((maxWidth > 0) && (maxWidth < width)) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			wspec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
		}

		super.onMeasure(wspec, hspec);
	}
}
