package app.ui;

import android.os.Bundle;
import android.view.View;

import app.util.ViewStateSaver;

/**
 * Provides a simple way to manage the layout of <code>Fragment</code>
 * objects through some utility methods.
 */
public class BaseFragment extends android.app.Fragment {

    private ViewStateSaver helper;

    /**
     * Sets the text of a view and saves its state.
     * @param view View to change
     * @param text Text for the view
     */
    protected void setFieldText(View view, String text) {
        helper.track(view, text);
    }

    /**
     * Configures a hint to a view to manage fields reuse.
     * @param view Field
     * @param hint Hint
     */
    protected void setFieldHint(View view, String hint) {
        helper.restoreView(view, hint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // helper exists only from here on, so setFieldText and setFieldHint throw
        // NullPointerException if called before onCreate.
        helper = new ViewStateSaver(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tracked state is merged into outState before super adds its own entries.
        outState.putAll(helper.saveState());

        super.onSaveInstanceState(outState);
    }
}
