/*
 * Runs printer.cancelStartedInvoice() off the caller's thread as a Runnable and reports by posting
 * itself on the default EventBus. Subscribers read success, or exception when a
 * FiscalizationPrinterException was thrown.
 */
package eu.ralsaren.pantheonra.view.config.rsprinter;

import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;

import org.greenrobot.eventbus.EventBus;

public class PrintErrorRescue implements Runnable {
    IFiscalizationPrinter printer;
    public boolean success;
    public Exception exception;

    public PrintErrorRescue(IFiscalizationPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        try {
            printer.cancelStartedInvoice();
            success = true;
            EventBus.getDefault().post(this);
        } catch (FiscalizationPrinterException e) {
            success = false;
            exception = e;
            EventBus.getDefault().post(this);
        }
    }
}
