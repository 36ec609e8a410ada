/*
 * Keeps arbitrary objects, keyed by int, in a UI-less fragment whose instance is retained. An
 * activity can then hand objects to its own recreated instance after a configuration change.
 */
package eu.ralsaren.pantheonra.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.SparseArray;

public class StorageFragment extends Fragment {
    public static final String TAG_STORAGE = "tag_storage";
    private SparseArray<Object> mRetainedObjects;

    /**
     * With create false, returns null when no fragment carries the tag. commit() runs later, so
     * findFragmentByTag may not see a new fragment until then.
     */
    public static StorageFragment getStorageFragment(FragmentManager fragmentManager, boolean create) {
        StorageFragment retainedFragment = (StorageFragment) fragmentManager.findFragmentByTag(TAG_STORAGE);
        if (retainedFragment == null && create) {
            retainedFragment = new StorageFragment();
            fragmentManager.beginTransaction().add(retainedFragment, TAG_STORAGE).commit();
        }
        return retainedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mRetainedObjects across activity recreation, but nothing goes into a Bundle, so
        // the objects are lost if the process dies.
        setRetainInstance(true);
    }

    public Object getObject(int key) {
        if (mRetainedObjects != null) {
            return mRetainedObjects.get(key);
        }
        return null;
    }

    public void retainObject(int key, Object object) {
        if (mRetainedObjects == null) {
            mRetainedObjects = new SparseArray<>();
        }
        mRetainedObjects.put(key, object);
    }
}
