package app.printer3;

import app.fiscal3.FiscalPrinter;
import app.fiscal3.FiscalizationException;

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
            connection.reset();
            success = true;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        } catch (FiscalizationException e) {
            success = false;
            error = e;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        }
    }
}
