/*
 * Draws a drawable divider between the items of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets reserves a gap before each item, and optionally after the last one. The gap is
 * the drawable's intrinsic height when vertical or its width when horizontal. onDraw then paints
 * the drawable into those gaps, using each attached child's edges and margins. Both methods
 * resolve the orientation through a cached field, so the first call fixes it for the decoration's
 * lifetime. When no drawable was loaded, both methods add no space and draw nothing.
 */
package app.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme or resource yields no drawable; both callbacks check for this before
     * using it.
     */
    private Drawable divider;

    /**
     * When false, the item at adapter position 0 gets neither a gap nor a divider, so dividers
     * appear only between items.
     */
    private boolean showFirstDivider = false;
    /**
     * When true, the final adapter item also gets a gap and a divider after it.
     */
    private boolean showLastDivider = false;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Only one attribute is requested, so index 0 below refers to the theme's listDivider
        // value.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        // Returns the TypedArray for reuse; it must come after the drawable has been read and must
        // not be used afterwards.
        a.recycle();
    }

    public DividerItemDecoration(Context context, int resId) {
        divider = ContextCompat.getDrawable(context, resId);
    }


    /**
     * -1 means not yet resolved. Once it is set it is never read again from the layout manager, so
     * a later change of orientation or layout manager is not seen.
     */
    int orientation = -1;

    // Caches the orientation of the parent's LinearLayoutManager.
    private int getOrientation(RecyclerView parent) {
        if (orientation == -1) {
            // Subclasses of LinearLayoutManager pass this check. Any other layout manager makes
            // the first offset or draw call throw.
            if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
                orientation = layoutManager.getOrientation();
            } else {
                throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
            }
        }
        return orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation zeroes outRect, so every branch below starts from an empty
        // inset.
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }
        int childPosition = parent.getChildAdapterPosition(view);
        // NO_POSITION covers views with no adapter position, such as ones being removed; these get
        // no gap.
        if (childPosition == RecyclerView.NO_POSITION || (childPosition == 0 && !showFirstDivider)) {
            return;
        }
        // Called only for its side effect of filling the cached field; the return value is
        // ignored.
        if (orientation == -1) getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap sits above each item. For example, a drawable 2 px high gives positions 1
            // and on a 2 px top inset, and position 0 none while showFirstDivider is false.
            outRect.top = divider.getIntrinsicHeight();
            // The last item uses the adapter count from state and gets a bottom gap equal to its
            // top gap.
            if (showLastDivider && childPosition == state.getItemCount() - 1) {
                outRect.bottom = outRect.top;
            }
        } else {
            outRect.left = divider.getIntrinsicWidth();
            if (showLastDivider && childPosition == state.getItemCount() - 1) {
                outRect.right = outRect.left;
            }
        }
    }

    // Draws a divider before each visible child, and after the last item when enabled.
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(canvas, parent, state);
            return;
        }

        int paddingLeft, paddingRight, paddingTop, paddingBottom, dividerSize;
        // A local copy is used for the drawing below; getOrientation also fills the field on first
        // use.
        int orientation = this.orientation;
        if (orientation == -1) orientation = getOrientation(parent);

        int childCount = parent.getChildCount();
        // The axis across the list is fixed inside the parent's padding here, while the axis along
        // the list is computed for each child in the loop.
        if (orientation == LinearLayoutManager.VERTICAL) {
            dividerSize = divider.getIntrinsicHeight();
            paddingLeft = parent.getPaddingLeft();
            paddingRight = parent.getWidth() - parent.getPaddingRight();
            paddingTop = 0;
            paddingBottom = 0;
        } else {
            dividerSize = divider.getIntrinsicWidth();
            paddingLeft = 0;
            paddingRight = 0;
            paddingTop = parent.getPaddingTop();
            paddingBottom = parent.getHeight() - parent.getPaddingBottom();
        }
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // This matches the skipped offset in getItemOffsets, so nothing is drawn where no gap
            // was reserved.
            if (!showFirstDivider && parent.getChildAdapterPosition(child) == 0) {
                continue;
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider fills the reserved gap just outside the top margin. For example, a
                // child top of 100, a topMargin of 4 and a size of 2 give vertical bounds 94 to
                // 96.
                paddingTop = child.getTop() - layoutParams.topMargin - dividerSize;
                paddingBottom = paddingTop + dividerSize;
            } else {
                paddingLeft = child.getLeft() - layoutParams.leftMargin - dividerSize;
                paddingRight = paddingLeft + dividerSize;
            }
            divider.setBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);
            divider.draw(canvas);
        }
        // Checks only the last attached child, so the trailing divider appears only while the
        // final adapter item is laid out.
        if (showLastDivider && childCount > 0) {
            View child = parent.getChildAt(childCount - 1);
            int position = parent.getChildAdapterPosition(child);
            // Only drawn when the last attached child is at position state.getItemCount() - 1.
            if (position == state.getItemCount() - 1) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Starts just past the child's bottom margin, inside the extra bottom gap that
                    // getItemOffsets gave the last item.
                    paddingTop = child.getBottom() + layoutParams.bottomMargin;
                    paddingBottom = paddingTop + dividerSize;
                } else {
                    paddingLeft = child.getRight() + layoutParams.rightMargin;
                    paddingRight = paddingLeft + dividerSize;
                }
                divider.setBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);
                divider.draw(canvas);
            }
        }
    }
}
