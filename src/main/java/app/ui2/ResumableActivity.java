/*
 * Extends BaseActivity with a private flag that is true from onResume until the next onPause.
 */
package app.ui2;

public abstract class ResumableActivity extends BaseActivity {

    private boolean resumed = false;

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
