package eu.ralsaren.pantheonra.view.journal;

import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;

import org.greenrobot.eventbus.EventBus;

/**
 * Prints the daily report, then posts itself to EventBus with success or the caught exception.
 * Only PrinterException is caught; any other exception posts nothing. (FiscalPrinter.openDay
 * prints the daily report on every app/fiscal printer.)
 */
public class DailyReport implements Runnable {

    public static final String LOG = "DailyReport";
    public boolean success;
    public Exception exception;
    FiscalPrinter printer;

    public DailyReport(FiscalPrinter p) {
        this.printer = p;
    }

    @Override
    public void run() {
        try {
            printer.openDay();
            success = true;
            EventBus.getDefault().post(this);
        } catch (PrinterException e) {
            success = false;
            exception = e;
            EventBus.getDefault().post(this);
        }
    }
}
