/*
 * Shared base for settings screens: each instance holds its own FiscalPanel and ChangeNotifier,
 * calls onEnabledChanged after pausing, and calls loadStatus(false) before resuming.
 */
package app.fiscal.ui;

import app.ui2.HelpFragment;
import app.util.ChangeNotifier;

public abstract class BaseSettingsFragment extends HelpFragment {

    protected FiscalPanel controller = new FiscalPanel();
    protected ChangeNotifier repository = new ChangeNotifier();

    @Override
    public void onPause() {
        super.onPause();
        controller.onEnabledChanged();
    }

    @Override
    public void onResume() {
        controller.loadStatus(false);
        super.onResume();
    }
}
