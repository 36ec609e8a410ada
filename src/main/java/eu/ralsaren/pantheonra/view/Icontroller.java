package eu.ralsaren.pantheonra.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base interface for all controllers
 */
public interface Icontroller {

    /**
     * Rendering method to run controller on view presented by activity
     *
     * @param activity instance
     */
    public void render(AppCompatActivity activity);

}
