package eu.ralsaren.pantheonra.view;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base view/controller interface for dynamic fragments (mostly to run data update and rendering)
 */
public interface IfragmentController {
    /**
     * Hook method to run fragment
     */
    void render(Fragment fragment, View rootView);
}
