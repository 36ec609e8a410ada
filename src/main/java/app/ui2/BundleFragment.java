package app.ui2;

import app.util.ViewStateSaver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Framework Fragment whose bound views are saved and restored through ViewStateSaver.
 */
public class BundleFragment extends Fragment {

    private ViewStateSaver bundleStore;

    /**
     * Delegates view binding to ViewStateSaver under the given key.
     */
    protected void bindView(View view, String key) {
        // bundleStore is created in onCreate. Calling this earlier throws NullPointerException.
        bundleStore.bind(view, key);
    }

    protected void bindLabel(View view, String key) {
        bundleStore.restore(view, key);
    }

    /**
     * Initializes ViewStateSaver with the saved instance state bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first creation
        bundleStore = new ViewStateSaver(savedInstanceState);
    }

    /**
     * Stores the state collected by ViewStateSaver in the outgoing bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These entries are added before the superclass writes its own state into outState.
        outState.putAll(bundleStore.save());

        super.onSaveInstanceState(outState);
    }

}
