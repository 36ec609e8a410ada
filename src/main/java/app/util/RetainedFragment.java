/*
 * Headless fragment kept across configuration changes by setRetainInstance, holding arbitrary
 * objects under int keys in a SparseArray. getOrCreate finds it by the tag "tag_storage" and, when
 * create is true, adds a new one.
 */
package app.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.SparseArray;

public class RetainedFragment extends Fragment {

    private SparseArray<Object> values;

    /**
     * Returns null when none exists and create is false. The commit runs later, so keep the
     * returned instance instead of looking it up again at once.
     */
    public static RetainedFragment getOrCreate(FragmentManager manager, boolean create) {
        final String tag = "tag_storage";
        RetainedFragment currentFragment = (RetainedFragment) manager.findFragmentByTag(tag);
        if (currentFragment == null && create) {
            currentFragment = new RetainedFragment();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(currentFragment, tag);
            transaction.commit();
        }
        return currentFragment;
    }

    public Object get(int id) {
        // null for an unknown id or before the first put.
        return values != null ? values.get(id) : null;
    }

    public void put(int id, Object value) {
        if(values == null) {
            values = new SparseArray<>();
        }
        values.put(id, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
