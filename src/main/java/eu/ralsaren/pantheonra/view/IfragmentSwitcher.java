package eu.ralsaren.pantheonra.view;

import android.app.Fragment;

/**
 * Navigation interface to handle fragment activation
 */
public interface IfragmentSwitcher {
    void selectFragment(int position);
    /**
     * Takes the framework android.app.Fragment, not the androidx Fragment.
     */
    void removeFragment(Fragment fragment);
}
