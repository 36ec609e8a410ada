package eu.ralsaren.pantheonra.view.journal;

import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterException;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the printer's periodical report for the from–to range, then posts itself to EventBus with
 * success or the caught exception. Only PrinterException is caught.
 */
public class PeriodicalReport implements Runnable {

    public static final String LOG = "DailyReport";
    FiscalPrinter printer;
    Date from;
    Date to;
    public boolean success;
    public Exception exception;

    public PeriodicalReport(FiscalPrinter p, Date startDate, Date endDate) {
        printer = p;
        from = startDate;
        to = endDate;
    }

    @Override
    public void run() {
        try {
            printer.printReportByDate(from, to);
            success = true;
            EventBus.getDefault().post(this);
        } catch (PrinterException e) {
            success = false;
            exception = e;
            EventBus.getDefault().post(this);
        }
    }
}
