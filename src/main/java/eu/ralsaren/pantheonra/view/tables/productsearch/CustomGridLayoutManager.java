/*
 * A grid layout manager that can work out its span count from the available size. When autoSpan is
 * set and columnWidth and both parent sizes are positive, it computes the count once and hands it
 * to e3(), then delegates each layout pass to GridLayoutManager.
 */
package eu.ralsaren.pantheonra.view.tables.productsearch;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean autoSpan;

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int parentWidth = o0();
        int parentHeight = W();

        if (autoSpan && columnWidth > 0 && parentWidth > 0 && parentHeight > 0) {
            int spanCount;
            if (p2() == RecyclerView.VERTICAL) {
                // Example: parentWidth 1000, f0() and e0() each 20, and columnWidth 240 give 960 /
                // 240 = 4 spans; Math.max keeps at least 1 when columnWidth exceeds what remains.
                spanCount = Math.max(1, (parentWidth - f0() - e0()) / columnWidth);
            } else {
                spanCount = Math.max(1, (parentHeight - g0() - d0()) / columnWidth);
            }
            e3(spanCount);
            // Clearing the flag makes the calculation run on the first qualifying layout only, so
            // later passes skip it.
            autoSpan = false;
        }

        super.onLayoutChildren(recycler, state);
    }

    /**
     * Starts with a span count of 1 and passes no context to GridLayoutManager.
     */
    protected CustomGridLayoutManager() {
        super(null, 1);
    }
}
