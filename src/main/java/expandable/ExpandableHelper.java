package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Keeps the expanded state of an <code>Expandable</code> view and saves and restores it.
 */
public final class ExpandableHelper {

    private final View view;

    private boolean expanded = false;

    private int expandedComponentId = 0;

    /**
     * Creates a new <code>ExpandableHelper</code> instance.
     *
     * @param expandableComponent the {@link View} that is expandable.
     */
    public ExpandableHelper(Expandable expandableComponent) {
        // The cast requires the Expandable passed in to also be a View; any other implementation
        // throws ClassCastException here.
        this.view = (View) expandableComponent;
    }

    /**
     * Only a CoordinatorLayout parent is told about the view; other parents, or no parent at all
     * (null fails instanceof), are skipped.
     */
    private void notifyParentLayout() {
        ViewParent parent = this.view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    /**
     * Gets the id hint of the expanded component.
     *
     * @return the id hint, 0 if none was set
     */
    public int getExpandedComponentId() {
        return this.expandedComponentId;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Restores the state saved by {@link #onSaveInstanceState()} and notifies the parent layout when expanded.
     */
    public void onRestoreInstanceState(Bundle state) {
        // Missing keys fall back to collapsed and id hint 0, the same as a new instance.
        this.expanded = state.getBoolean("expanded", false);
        this.expandedComponentId = state.getInt("expandedComponentIdHint", 0);

        // The parent layout is notified only when the restored state is expanded.
        if (this.expanded) {
            this.notifyParentLayout();
        }
    }

    /**
     * Saves the expanded state and the id hint into a new {@link Bundle}.
     */
    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentId);
        return bundle;
    }

    /**
     * Sets the id hint of the expanded component.
     *
     * @param expandedComponentId the id to set
     */
    public void setExpandedComponentId(int expandedComponentId) {
        this.expandedComponentId = expandedComponentId;
    }
}
