package eu.ralsaren.pantheonra.view.journal;

import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the printer's current-state report, then posts itself to EventBus with success or the
 * caught exception. Only FiscalizationPrinterException is caught; any other exception posts
 * nothing.
 */
public class CurrentStateReport implements Runnable {

    public static final String LOG = "DailyReport";
    public boolean success;
    public Exception exception;
    IFiscalizationPrinter printer;

    public CurrentStateReport(IFiscalizationPrinter p) {
        this.printer = p;
    }

    @Override
    public void run() {
        try {
            printer.currentStateReport();
            success = true;
            EventBus.getDefault().post(this);
        } catch (FiscalizationPrinterException e) {
            success = false;
            exception = e;
            EventBus.getDefault().post(this);
        }
    }
}
