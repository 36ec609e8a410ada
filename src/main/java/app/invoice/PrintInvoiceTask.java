/*
 * Background task that submits a cash deposit request to the fiscal service, hands the filled
 * InvoiceTaskResult to the InvoiceEditListener and, when asked, prints the deposit report.
 * doInBackground writes either the response or the caught error into the same result object it was
 * given. onPostExecute reports that object and then prints. The static printInvoice turns print
 * failures into a returned AppException instead of throwing.
 */
package app.invoice;

import android.app.Activity;
import android.content.Context;

import app.entity.CashDeposit;
import app.fiscal4.FiscalSimpleException;
import app.invoice2.CashDepositRequest;
import app.money.BillingException;
import app.money.FiscalService;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.report.DepositReport;
import app.report.ReportBuilder;
import task.BackgroundTask;
import app.util.ViewUtils;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import error.AppException;
import app.mode.LicenseManager;

public class PrintInvoiceTask extends BackgroundTask<InvoiceTaskResult, String, InvoiceTaskResult> {

    private static String TAG = "DepositeRegisterTask";
    /**
     * Whether onPostExecute prints the deposit report after reporting the result.
     */
    private final boolean printInvoice;
    private final InvoiceEditListener listener;
    /**
     * Set by onCancelled and reset in onPostExecute; onProgressUpdate forwards messages only while
     * it is true.
     */
    private boolean cancelled = false;

    public PrintInvoiceTask(Activity context, boolean printInvoice, InvoiceEditListener listener) {
        super(context);
        this.printInvoice = printInvoice;
        this.listener = listener;
    }

    /**
     * Builds the deposit report and prints it. Returns the error, or null on success.
     */
    static AppException printInvoice(CashDeposit invoice) {
        try {
            DepositReport report = new DepositReport(invoice.entityId);
            ReportBuilder builder = new ReportBuilder(report.getTitle());
            report.printReport(builder);

            builder.printToLog();
            // With full access the report goes to the printer and opens the cash drawer; otherwise
            // report.print handles the builder.
            if (LicenseManager.hasFullAccess()) {
                PrintController printer = new PrintController();
                try {
                    printer.printReport(builder, DrawerOpenOption.OPEN);
                } catch (PrintException e) {
                    Log.debugWithThrowable(TAG, "Printer error", e);
                    // Printer failures become an AppException carrying the driver's message and
                    // are returned, not thrown.
                    return new AppException(R.string.error_print_driver_error_arg, e, e.getLocalizedMessage());
                }
            } else {
                report.print(builder);
            }
        } catch (BillingException ex) {
            // Billing errors are shown as a toast and returned as they are; any other runtime
            // error is wrapped in a generic print error.
            ViewUtils.showLongToastById(ex.getErrorCode());
            Log.debugWithThrowable(TAG, "Error printing invoice", ex);
            CrashMonitor.report(ex);
            return ex;
        } catch (RuntimeException ex) {
            Log.debugWithThrowable(TAG, "Error printing invoice", ex);
            CrashMonitor.report(ex);
            return new AppException(R.string.error_print, ex);
        }
        return null;
    }

    /**
     * Marks the task as cancelled and clears the listener's message.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        cancelled = true;
        listener.showMessage("");
    }

    /**
     * Submits the request to the fiscal service and stores the response or the error in the result.
     */
    @Override
    protected InvoiceTaskResult doInBackground(InvoiceTaskResult... params) {
        // Only the first parameter is used: the request is read from it and the outcome is written
        // back into it.
        InvoiceTaskResult result = params[0];
        CashDepositRequest transaction = result.invoice;
        Context context = PantheonRAApplication.getContext();
        try {
            publishProgress();
            result.result = new FiscalService()
                    .submitMontenegroCancel(transaction);

        } catch (FiscalSimpleException e) {
            // A fiscal error is reported to the crash monitor and kept in exception, other app
            // errors go to taskError, and result.result is then left unchanged.
            CrashMonitor.report(e);
            result.exception = e;
        } catch (AppException e) {
            e.printStackTrace();
            result.taskError = e;
        }
        return result;
    }

    /**
     * Passes the result to the listener and prints the invoice if requested.
     */
    @Override
    protected void onPostExecute(InvoiceTaskResult result) {
        super.onPostExecute(result);
        Context context = PantheonRAApplication.getContext();

        cancelled = false;
        // The listener gets the result before printing, so printError is filled in afterwards on
        // the same object.
        listener.onTaskResult(result);

        if (printInvoice) {
            publishProgress();
            // Prints the CashDeposit held inside the submitted request.
            result.printError = printInvoice(result.invoice.invoice);
        }
    }

    /**
     * Passes progress messages to the listener once the task was cancelled.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (cancelled) {
            listener.showMessage(values[0]);
        }
    }

}
