/*
 * Registers a cash deposit with the fiscal service on a background thread, then optionally prints
 * a receipt for it. The caller passes a DepositTaskResult holding the request. doInBackground
 * fills in the response or an error, and onPostExecute hands the result to the DepositListener
 * before printing.
 */
package app.invoice;

import task.BackgroundTask;

import android.app.Activity;
import android.content.Context;

import error.AppException;
import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import app.mode.LicenseManager;
import app.model.CashDeposit;
import app.money.BillingException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.ReceiptDocument;
import app.report.ReportBuilder;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.fiscalization.hr.FiskalCallError;

public class DepositRegisterTask extends BackgroundTask<DepositTaskResult, String, DepositTaskResult> {
    private static String LOG_TAG = "DepositeRegisterTask";
    private final boolean printReceipt;
    private final DepositListener listener;
    /**
     * True from onPreExecute until onPostExecute; onProgressUpdate forwards messages only in that
     * span.
     */
    private boolean inProgress = false;

    public DepositRegisterTask(Activity activity, boolean printReceipt, DepositListener listener) {
        super(activity);
        this.printReceipt = printReceipt;
        this.listener = listener;
    }

    /**
     * Builds the receipt from the deposit's rowId and sends it to the printer with the cash drawer
     * opened, or only previews it when the version is not licensed. Returns null on success, or
     * else the error to report; a BillingException is already shown as a toast here, while other
     * errors are left to the caller.
     */
    static AppException printDeposit(CashDeposit input) {
        try {
            ReceiptDocument receipt = new ReceiptDocument(input.rowId);
            String filename = receipt.getFilename();
            ReportBuilder buffer = new ReportBuilder(filename);

            receipt.print(buffer);

            buffer.logBuffer();

            if (LicenseManager.isLicensedVersion()) {
                PrintController printController = new PrintController();
                try {
                    printController.printReport(buffer, DrawerOpenOption.OPEN);
                } catch (PrinterException e) {
                    Log.debugWithThrowable(LOG_TAG, "Printer error", e);
                    return new AppException(R.string.error_deposit_printer_arg, e, e.getLocalizedMessage());
                }
            } else {
                receipt.preview(buffer);
            }

            return null;
        } catch (BillingException e) {
            ViewHelper.showLongToastById(e.getErrorCode());

            Log.debugWithThrowable(LOG_TAG, "Error printing invoice", e);
            CrashReporter.reportException(e);

            return e;
        } catch (RuntimeException e) {
            Log.debugWithThrowable(LOG_TAG, "Error printing invoice", e);
            CrashReporter.reportException(e);

            return new AppException(R.string.error_deposit_print, e);
        }
    }

    /**
     * Starts the progress span with an empty message before doInBackground runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        inProgress = true;
        listener.onProgress("");
    }

    @Override
    protected DepositTaskResult doInBackground(DepositTaskResult... params) {
        // Only the first argument is used; the same object is filled and returned, so the caller's
        // reference sees the outcome.
        DepositTaskResult result = params[0];
        CashDepositRequest requestInvoice = result.invoice;

        Context context = PantheonRAApplication.getContext();
        try {
            publishProgress(context.getString(R.string.progress_registering));
            Fiskal validator = new Fiskal();
            // On success the response is stored in partner; a FiskalCallError lands in
            // validationError instead, and the result still goes on to onPostExecute.
            result.partner = validator.registerCashDeposit(requestInvoice);
        } catch (FiskalCallError connectionException) {
            CrashReporter.reportException(connectionException);
            result.validationError = connectionException;
        } catch (AppException e) {
            e.printStackTrace();
            result.taskException = e;
            return result;
        }

        return result;
    }

    @Override
    protected void onPostExecute(DepositTaskResult result) {
        super.onPostExecute(result);
        Context context = PantheonRAApplication.getContext();
        inProgress = false;
        // The listener runs before printing, because the receipt shows the fiscal code that
        // onTaskResult stores. A print error is therefore shown here.
        listener.onTaskResult(result);

        if (printReceipt) {
            publishProgress(context.getString(R.string.print_receipt));
            // printException is null after a successful print or preview.
            result.printException = DepositRegisterTask.printDeposit(result.invoice.cashDeposit);
            // printDeposit has already shown a BillingException.
            if (result.printException != null && !(result.printException instanceof BillingException))
                ViewHelper.showLongMessage(result.printException.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (inProgress)
            listener.onProgress(values[0]);
    }
}
