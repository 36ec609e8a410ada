package app.printer3;

import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;

/**
 * The fields are set before the object is passed to org.greenrobot.eventbus.EventBus, so handlers read final values. Only
 * FiscalizationException is caught.
 */
public class CancelInvoiceTask implements Runnable {
    public boolean success;
    public Exception error;

    FiscalPrinter connection;
    public CancelInvoiceTask(FiscalPrinter connection) {
        this.connection = connection;
    }
    @Override
    public void run() {
        try {
            connection.endReceipt();
            success = true;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        } catch (PrinterException e) {
            success = false;
            error = e;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        }
    }
}
