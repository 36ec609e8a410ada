package app.printer3;

import app.fiscal3.FiscalPrinter;
import app.fiscal3.FiscalizationException;

/**
 * The fields are set before the object is passed to z9.c_2, so handlers read final values. Only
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
            z9.c_2.c().i(this);
        } catch (FiscalizationException e) {
            success = false;
            error = e;
            z9.c_2.c().i(this);
        }
    }
}
