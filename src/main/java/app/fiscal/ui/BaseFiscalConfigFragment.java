/*
 * Abstract base that gives each subclass instance its own FiscalConfigController; b1 saves the
 * demo VAT and reschedules the alarm, and g1 refreshes certificate status first.
 */
package app.fiscal.ui;

import app.ui.HelpFragment;
import app.util.ChangeNotifier;

public abstract class BaseFiscalConfigFragment extends HelpFragment {
    
    protected FiscalConfigController controller = new FiscalConfigController();

    public BaseFiscalConfigFragment() {
        new ChangeNotifier();
    }

    @Override
    public void b1() {
        super.b1();
        controller.resetFiscalization();
    }
    
    @Override
    public void g1() {
        controller.updateCertificateStatus(false);
        super.g1();
    }
}
