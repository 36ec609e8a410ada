/*
 * Registers a cash deposit with the fiscal service on a background thread and, on the UI thread,
 * hands the result to an IDepositRegisterListener, then optionally prints a deposit report. A
 * single DepositBag carries the request in, and the response or any registration, fiscal or print
 * error back out, so the listener reads every outcome from one object. Progress strings go to the
 * listener only while taskRunning is set, which onPreExecute turns on and onPostExecute turns off.
 * Printing runs in doPrintNoException, which turns every failure into a returned error.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.content.Context;

import eu.ralsaren.fiscalization.hr.FiskalCallError;
import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.print.PrinterError;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.ReportCashDeposit;
import app.mode.LicenseManager;
import eu.ralsaren.pantheonra.util.ViewUtil;
import task.BackgroundTask;

/**
 * Task for cash-deposit registration on ME FC.
 *
 * Task manages fiskalization and printing All async and
 * UI interface so activity and fragment can be relatively dummy.
 *
 */
public class CashDepositRegisterTask extends BackgroundTask<DepositBag, String, DepositBag> {

    /**
     * Log tag used by doPrintNoException when logging print failures.
     */
    private static String LOG = "DepositeRegisterTask";

    private final IDepositRegisterListener listener;
    private final boolean doPrint;

    /**
     * True from onPreExecute until onPostExecute starts; onProgressUpdate forwards messages to the
     * listener only while it is set.
     */
    private boolean taskRunning = false;

    /**
     * @param c activity the task is bound to
     * @param doPrint indicates should we print cash deposit
     *
     */
    public CashDepositRegisterTask(Activity c, boolean doPrint, IDepositRegisterListener listener) {
        super(c);
        this.doPrint = doPrint;
        this.listener = listener;
    }

    @Override
    protected DepositBag doInBackground(DepositBag... params) {
        // Only the first argument is used, so execute must be given at least one bag.
        DepositBag bag = params[0];
        FiskalME.CashDepositRequest cashDepositRequest = bag.cashDepositRequest;

        // Strings are read from the application context rather than from the activity the task is
        // bound to.
        Context c = PantheonRAApplication.getContext();

        try {
            publishProgress(c.getString(R.string.label_cash_deposit_registration));
            // On success the response is stored in the bag; on failure it stays as the bag was
            // built. Either way the same bag is returned.
            bag.cashDepositResponse = new Fiskal().registerCashDeposit(cashDepositRequest);
        } catch (FiskalCallError ex) {
            // A fiscal-service failure is reported to Monitor and kept in fiskalError, so the
            // listener can tell it apart from a PantheonError stored in error.
            Monitor.signal(ex);
            bag.fiskalError = ex;
        } catch (PantheonError ex) {
            ex.printStackTrace();
            bag.error = ex;
            return bag;
        }

        return bag;
    }
    
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskRunning = true;
        // Clears any progress text left from an earlier run before the background step begins.
        listener.updateProgress("");
    }

    @Override
    protected void onPostExecute(DepositBag bag) {
        super.onPostExecute(bag);

        Context c = PantheonRAApplication.getContext();

        taskRunning = false;

        // The listener gets the bag before printing runs, because the receipt shows the fiscal
        // code that the listener stores. A print error is therefore shown here.
        listener.onPostExecute(bag);

        // Printing depends only on doPrint, not on whether registration set error or fiskalError.
        if (doPrint) {
            publishProgress(c.getString(R.string.label_print_cash_deposit));
            // The bag is already with the listener, so printError is filled in after the listener
            // has seen it.
            bag.printError = doPrintNoException(bag.cashDepositRequest.cashDeposit);
            // doPrintNoException has already shown a BusinessError.
            if (bag.printError != null && !(bag.printError instanceof BusinessError))
                ViewUtil.toastLong(bag.printError.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first progress value is passed on.
        if (taskRunning)
            listener.updateProgress(values[0]);
    }
    
    
    
    

    /**
     * Builds the deposit report by id, logs it, then either prints it (licensed version) or shows
     * a preview. Returns null on success, or an error otherwise. A BusinessError is toasted here
     * before being returned, which is why onPostExecute skips its own toast for that type. A
     * PrinterError becomes a PantheonError carrying the driver message, and any other
     * RuntimeException becomes a generic print error.
     */
    static PantheonError doPrintNoException(CashDeposit cashDeposit) {
        try {
            ReportCashDeposit report = new ReportCashDeposit(cashDeposit.id);
            ReportBuilder rb = new ReportBuilder(report.getFilename());
            report.prepareForPrint(rb);

            // The report is logged before printing, so its content is recorded even when the
            // printer call fails.
            rb.sendToLog();

            if (LicenseManager.isLicensedVersion()) {
                PrintController printController = new PrintController();
                try {
                    // Drawer.OPEN is passed along with the report on each licensed print.
                    printController.sendToPrinter(rb, Drawer.OPEN);
                } catch (PrinterError pe) { 
                    Log.errorWithThrowable(LOG, "Printer error", pe);
                    return new PantheonError(R.string.error_print_driver_error_arg, pe, pe.getLocalizedMessage());
                }
            }else{
                report.printPreview(rb);
            }
        } catch (BusinessError ex) {
            ViewUtil.toastLong(ex.getId());
            Log.errorWithThrowable(LOG, "Error printing invoice", ex);
            Monitor.signal(ex);
            return ex;
        } catch (RuntimeException ex) {
            Log.errorWithThrowable(LOG, "Error printing invoice", ex);
            Monitor.signal(ex);
            return new PantheonError(R.string.error_print, ex);
        }
        
        return null;
    }

}
