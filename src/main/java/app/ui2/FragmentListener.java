/*
 * Declares one callback that receives an android.app Fragment.
 */
package app.ui2;

import android.app.Fragment;

public interface FragmentListener {

    public void onFragmentChanged(Fragment fragment);
}
