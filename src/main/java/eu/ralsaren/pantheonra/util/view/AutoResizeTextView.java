/*
 * Shrinks a text view's font so its current text fits the measured content area, searching between
 * a minimum and a maximum size. Any change to text, view size, line limits or size limits calls
 * resizeToCurrentText, which computes the free area, and then findCachedSize either returns a size
 * cached by text length or runs findLargestFit. The binary search asks sizeTester whether a
 * candidate size fits, measuring with a private copy of the paint as one line or as a
 * StaticLayout. The chosen size is applied in pixels through the superclass, so maxTextSize stays
 * the upper bound.
 */
package eu.ralsaren.pantheonra.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {

	/**
	 * Judges a candidate size against the free area; findLargestFit acts only on the sign of the
	 * result.
	 */
	private interface SizeTester {
		/**
		 * 
		 * @param suggestedSize Size of text to be tested
		 * @param availableSpace available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to
		 *         text, it takes less space than {@code availableSpace}, > 0
		 *         otherwise
		 */
		public int compareToTarget(final int suggestedSize, final RectF availableSpace);
	}

	/**
	 * Stored in maxLines to mean any number of lines, which skips the line-count check in the
	 * tester.
	 */
	private static final int NO_LINE_LIMIT = -1;

	/**
	 * Scratch rectangle that each size test overwrites with the measured text extent.
	 */
	private RectF textBounds = new RectF();

	/**
	 * Maps text length to the chosen pixel size. A stored 0 reads as absent, since SparseIntArray
	 * returns 0 for missing keys, and texts of equal length share one entry until the cache is
	 * cleared.
	 */
	private SparseIntArray sizeCache;

	// upper limit for the text size
	private float maxTextSize;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingAdd = 0.0f;
	private float minTextSize = 14.0f;

	/**
	 * Whether computed sizes are cached by text length.
	 */
	private boolean cacheEnabled = true;

	// paint used for measuring the text
	private TextPaint textPaint;

	// available space for the text
	private RectF availableArea;

	// Lock for the resizing methods
	private boolean initialized;

	// Size tester object.
	// Used in binary search to see if text fits hinting area.
	private final SizeTester sizeTester = new SizeTester() {

		// Sets the candidate size on the measuring paint, measures the text and returns -1 if the
		// extent fits in availableSpace, else 1. With one line the extent is font spacing by text
		// width; otherwise a StaticLayout wrapped at availableWidth gives the height and widest
		// line, and going over the line limit counts as too big at once.
		@Override
		@TargetApi(16)
		public int compareToTarget(final int suggestedSize, final RectF availableSpace) {
			textPaint.setTextSize(suggestedSize);

			String text = getText().toString();
			if (getMaxLines() == 1) {
				textBounds.bottom = textPaint.getFontSpacing();
				textBounds.right = textPaint.measureText(text);
			} else {

				StaticLayout layout = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
						lineSpacingMultiplier, lineSpacingAdd, true);
				// Return early if we have more lines
				if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
					return 1;
				}
				textBounds.bottom = layout.getHeight();
				// The widest line sets the width, truncated to int, so a line of 120.7 pixels
				// counts as 120.
				int maxWidth = -1;
				for (int i = 0; i < layout.getLineCount(); i++) {
					if (maxWidth < layout.getLineWidth(i)) {
						maxWidth = (int) layout.getLineWidth(i);
					}
				}
				textBounds.right = maxWidth;
			}

			// The available area starts at 0,0, so the bounds are moved there and the containment
			// test compares only width and height.
			textBounds.offsetTo(0, 0);

			if (availableSpace.contains(textBounds)) {
				// May be too small, don't worry we will find the best match
				return -1;
			}
			// else, too big
			return 1;
		}
	};

	/**
	 * Content width without compound padding, written by resizeText before each search so the
	 * StaticLayout wraps at the same width the result is checked against.
	 */
	private int availableWidth;

	/**
	 * Computes the content area as measured size minus compound padding and applies the size found
	 * between minTextSize and maxTextSize.
	 */
	private void resizeText(String origText) {
		int vmax = (int) minTextSize;
		// Returns until initialize has built the paint, area and cache that the search needs.
		if (!initialized) {
			return;
		}

		int measuredHeight = getMeasuredHeight();
		int measuredPaddingBot = getCompoundPaddingBottom();
		int measuredPaddingTop = getCompoundPaddingTop();
		int whole = measuredHeight - measuredPaddingBot - measuredPaddingTop;
		availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

		availableArea.right = availableWidth;
		availableArea.bottom = whole;

		// Goes through super.setTextSize in pixels so the overridden setters don't replace
		// maxTextSize or clear the cache.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) findCachedSize(vmax, (int) maxTextSize, sizeTester,
				availableArea));

	}
	
	/**
	 * Binary search over mi to ma - 1 for the largest size the tester accepts, falling back to mi.
	 * With mi 14, ma 20 and sizes up to 17 fitting: 16 fits so min becomes 17, 18 is too big so
	 * max becomes 17, 17 fits so min becomes 18 and 17 is returned.
	 */
	private static int findLargestFit(final int mi, final int ma, final SizeTester tester, final RectF space) {
		int min = mi;
		int max = ma - 1;
		int textSize = min;
		while (min <= max) {
			// Addition binds tighter than >>>, so this is the midpoint of min and max, and the
			// unsigned shift keeps it non-negative if the sum overflows.
			textSize = min + max >>> 1;
			int comparison = tester.compareToTarget(textSize, space);
			if (comparison < 0) {
				// keep the previous lower bound as the best fit so far
				int next = textSize + 1;
				textSize = min;
				min = next;
			} else if (comparison > 0) {
				max = textSize - 1;
				textSize = max;
			} else {
				break;
			}
		}
		return textSize;
	}


	/**
	 * Bypasses the cache when it is disabled; otherwise returns the size stored for this text
	 * length, or searches and stores the result.
	 */
	private int findCachedSize(final int mi, final int ma, final SizeTester tester, final RectF space) {
		int min = mi;
		int max = ma;
		if (!cacheEnabled) {
			return findLargestFit(min, max, tester, space);
		}

		String comp = getText().toString();
		int key = comp.length();
		int size = sizeCache.get(key);

		if (size != 0) {
			return size;
		}

		size = findLargestFit(min, max, tester, space);
		sizeCache.put(key, size);

		return size;
	}

	private int maxLines;

	public AutoResizeTextView(Context context) {
		super(context);
		initialize();
	}

	public AutoResizeTextView(Context context, AttributeSet attr) {
		super(context, attr);
		initialize();
	}

	/**
	 * Scales the default minimum of 14 by density, so it is 14dp in pixels, e.g. 28 at density 2,
	 * and takes the text size in effect at construction as the upper bound. Test sizes are set on
	 * a copy of the paint, never on the one used for drawing.
	 */
	private void initialize() {

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		minTextSize *= metrics.density;
		textPaint = new TextPaint(getPaint());
		maxTextSize = getTextSize();
		availableArea = new RectF();
		sizeCache = new SparseIntArray();
		// A zero maxLines is turned into the no-limit marker.
		if (maxLines == 0) {
			maxLines = NO_LINE_LIMIT;
		}
		initialized = true;
	}

	private void resizeToCurrentText() {
		CharSequence text = getText();
		String s = text.toString();
		resizeText(s);
	}

	/**
	 * Returns the field kept by the setters below, which is the line limit the size tester reads.
	 */
	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached sizes depend on the old dimensions, so they are dropped before any resize.
		sizeCache.clear();
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			resizeToCurrentText();
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		resizeToCurrentText();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		this.lineSpacingMultiplier = mult;
		this.lineSpacingAdd = add;
	}

	@Override
	public void setLines(final int lines) {
		super.setLines(lines);
		maxLines = lines;
		resizeToCurrentText();
	}

	@Override
	public void setMaxLines(final int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		resizeToCurrentText();
	}

	/**
	 * Set the lower text size limit and resize the text
	 * 
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		resizeToCurrentText();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;
		resizeToCurrentText();
	}

	@Override
	public void setText(final CharSequence text, final TextView.BufferType type) {
		super.setText(text, type);
		resizeToCurrentText();
	}

	@Override
	public void setTextSize(float size) {
		maxTextSize = size;
		sizeCache.clear();
		resizeText(getText().toString());
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			maxLines = 1;
		} else {
			maxLines = NO_LINE_LIMIT;
		}
		resizeToCurrentText();
	}

	@Override
	public void setTextSize(int unit, float size) {
		Context c = getContext();
		Resources r;

		if (c == null)
			r = Resources.getSystem();
		else
			r = c.getResources();
		maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		sizeCache.clear();
		resizeText(getText().toString());
	}

}
