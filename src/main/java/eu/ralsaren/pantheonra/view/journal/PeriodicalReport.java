package eu.ralsaren.pantheonra.view.journal;

import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the printer's periodical report for the from–to range, then posts itself to EventBus with
 * success or the caught exception. Only FiscalizationPrinterException is caught.
 */
public class PeriodicalReport implements Runnable {

    public static final String LOG = "DailyReport";
    IFiscalizationPrinter printer;
    Date from;
    Date to;
    public boolean success;
    public Exception exception;

    public PeriodicalReport(IFiscalizationPrinter p, Date startDate, Date endDate) {
        printer = p;
        from = startDate;
        to = endDate;
    }

    @Override
    public void run() {
        try {
            printer.periodicalReport(from, to);
            success = true;
            EventBus.getDefault().post(this);
        } catch (FiscalizationPrinterException e) {
            success = false;
            exception = e;
            EventBus.getDefault().post(this);
        }
    }
}
