/*
 * Cancels an invoice on a background thread in a fixed order. It checks fiscal data, reverses
 * Moneta and Valu payments, and voids card payments on the terminal. It then creates the storno
 * invoice through the journal, numbers and fiscalizes it, finishes it and prints it. A failing
 * step returns a StornoResult with its error. Once the storno invoice exists, failures call
 * restoreInvoice to unmark the original, run the collected undo actions and delete the storno
 * invoice. Progress strings reach the listener only between onPreExecute and onPostExecute.
 */
package app.payment;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterType;
import app.config.AppSettings;
import app.pay.ValuProcessor;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import app.mode.LicenseManager;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.PaymentType;
import app.money.BillingException;
import app.money.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.InvoiceNumber;
import app.money.JournalManager;
import fiscal2.FiscalException;
import fiscal2.FiscalFormat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

public class StornoTask extends AsyncTask<StornoParams, String, StornoResult> {
    private TaskListener callback;
    /**
     * Set at the start of doInBackground and read by revertInvoiceCounter, so the counter must not
     * be reset before that point.
     */
    private InvoiceType invoiceType;
    /**
     * Progress is delivered only while this is true, from onPreExecute until onPostExecute.
     */
    private boolean reportProgress = false;
    /**
     * Run in insertion order by restoreInvoice. The only action added is a counter reset,
     * registered when the storno invoice has no JIR yet.
     */
    private ArrayList<PayTask.RevertAction> undoActions = new ArrayList<>();
    /**
     * Forwards terminal hold and error messages as progress text; final responses are ignored.
     */
    private IPosListener progressListener = new IPosListener() {
        @Override
        public void posMessage(PosHold message) {
            publishProgress(message.getDisplayMessage());
        }

        @Override
        public void posMessage(PosResponse message) {
        }

        @Override
        public void posMessage(PosError errorMessage) {
            publishProgress(errorMessage.getDisplayMessage());
        }
    };

    public StornoTask(TaskListener callback) {
        this.callback = callback;
    }

    /**
     * Marks the original invoice as not canceled and saves it, runs the undo actions, then deletes
     * the storno invoice with a cascade.
     */
    private void restoreInvoice(Invoice2 invoice2, Invoice2 stornoInvoice2) {
        invoice2.canceled = false;
        invoice2.canceledByInvoiceId = null;
        invoice2.saveInTransaction();
        for (PayTask.RevertAction action : undoActions) {
            action.revert();
        }
        stornoInvoice2.deleteCascade(true);
    }

    // resets the output invoice counter for the invoice type of this storno
    private void revertInvoiceCounter() {
        try {
            // A failed reset is only logged, so it never interrupts the caller's own error
            // handling.
            InvoiceNumber.resetCounterForType("invoice_output_number", invoiceType);
        } catch (BillingException e) {
            Log.debugWithThrowable("StornoTask", "Error reverting invoice counter", e);
        }
    }

    @Override
    @SneakyThrows
    protected StornoResult doInBackground(StornoParams... params) {
        Invoice2 invoice = params[0].invoice;
        invoiceType = invoice.invoiceType;
        String storno_note = params[0].note;

        Fiskal fiscalManager = new Fiskal();
        // The result starts with the original invoice, and checkOnly false is what
        // assignInvoiceNumber receives later.
        StornoResult result = new StornoResult(invoice, false);
        result.checkOnly = false;

        // resolve invoice ZKI Code
        if (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR) {
            // For INVOICE and VKR with fiscalization on, the ZKI is resolved with fiscalManager
            // and the data needed for a cancel is checked before any payment is reversed.
            if (AppSettings.isFiscalizationRequired()) {
                try {
                    PayTask.resolveZkiCode(invoice, fiscalManager);

                    fiscalManager.checkIfDataForCancelAvailable();
                } catch (BillingException e) {
                    return result.withError(new AppException(e.getMessage(), e));
                }
            }
        }

        //storniraj monetu
        PaymentType monetaPaymentType = null;
        // The Moneta reversal runs only in Slovenia, with a configured payment type and a full
        // license; otherwise it is skipped silently. A failed reversal stops the storno before any
        // card or journal change.
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            monetaPaymentType = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
        }
        if (monetaPaymentType != null) {
            if (!LicenseManager.hasFullLicense()) {
                //ignore moneta
            } else {
                InvoicePayment monetaPayment = invoice.findPaymentByTypeUid(AppSettings.getMonetaPaymentType());
                if (monetaPayment != null) {
                    publishProgress(PantheonRAApplication.getContext().getString(R.string.moneta_cancelling_payment));
                    MonetaProcessor processor = new MonetaProcessor();
                    try {
                        processor.cancelPayment(monetaPayment);
                    } catch (AppException e) {
                        CrashReporter.reportException(e);
                        return result.withError(e);
                    }
                }
            }
        }

        //storniraj valu
        PaymentType valuPaymentType;
        // Valu follows the same rules as Moneta: Slovenia only, a configured type, and a full
        // license.
        valuPaymentType = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.findByCode(AppSettings.getValuPaymentType()) : null;
        if (valuPaymentType != null) {
            if (!LicenseManager.hasFullLicense()) {
                //ignore valu
            } else {
                InvoicePayment valuPayment = invoice.findPaymentByTypeUid(AppSettings.getValuPaymentType());
                if (valuPayment != null) {
                    publishProgress(PantheonRAApplication.getContext().getString(R.string.valu_return_payment));
                    ValuProcessor sender = new ValuProcessor();
                    try {
                        sender.cancelPayment(valuPayment);
                    } catch (AppException e) {
                        CrashReporter.reportException(e);
                        return result.withError(e);
                    }
                }
            }
        }

        //plati karticom
        boolean paidByCard = false;
        if (AppSettings.isPosTerminalUse()) {
            if (!LicenseManager.hasFullLicense()) {
                //ignore card
            } else {
                ArrayList<InvoicePayment> allPayments = new ArrayList<>();
                // A null payment list is an error only when the terminal is in use with a full
                // license.
                if (invoice.getPayments() == null) {
                    return result.withError(new AppException(R.string.invoice_missing_payment_types));
                }
                for (InvoicePayment invoicePayment : invoice.getPayments()) {
                    PaymentType paymentType = PaymentType.findById(invoicePayment.paymentTypeId);
                    // Card payments are collected except those of the Moneta type, which were
                    // handled above.
                    if (paymentType.paymentMethod == PaymentMethod.CARD && !paymentType.equals(monetaPaymentType)) {
                        allPayments.add(invoicePayment);
                    }
                }
                if (allPayments.size() > 0) {
                    // The terminal address is required only when at least one card payment exists.
                    if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                        return result.withError(new AppException(R.string.card_terminal_missing));
                    }

                    // Payments without a paymentNumber are skipped, since sendInvoice needs the
                    // JSON stored there. The first failed void stops the storno, and voids already
                    // done for earlier payments are left as they are.
                    for (InvoicePayment invoicePayment : allPayments) {
                        if (invoicePayment.paymentNumber != null) {
                            publishProgress(PantheonRAApplication.getContext().getString(R.string.card_reverse_payment));
                            FiscalSubmitter submitter = new FiscalSubmitter(progressListener);
                            try {
                                submitter.sendInvoice(invoicePayment);
                                // paidByCard later adds pauses around printing on one printer
                                // type.
                                paidByCard = true;
                            } catch (AppException e) {
                                CrashReporter.reportException(e);
                                return result.withError(e);
                            }
                        }
                    }
                }
            }
        }

        // id of the storno invoice, 0 if none was created
        long invoiceIdForSubtracting;
        try {
            publishProgress(PantheonRAApplication.getContext().getString(R.string.journal_storno_account));
            // A negative id also ends at cannot_cancel_invoice, because stornoInvoice then stays
            // null.
            invoiceIdForSubtracting = JournalManager.computeJournalTotal(invoice.rowId);
        } catch (BillingException e) {
            return result.withError(new AppException(e.getMessage(), e));
        }
        Invoice2 stornoInvoice = null;
        if (invoiceIdForSubtracting > 0) {
            stornoInvoice = Invoice2.findById(invoiceIdForSubtracting);
            // For Serbia, totals, payment and return amounts and item quantities on the storno
            // invoice are made positive.
            if (AppSettings.getCountry() == Country.SERBIA) {
                stornoInvoice.totalAmount = invoice.totalAmount.abs();
                stornoInvoice.totalAmountFee = invoice.totalAmountFee.abs();
                stornoInvoice.totalTax = invoice.totalTax.abs();
                stornoInvoice.totalAmountWithTax = invoice.totalAmountWithTax.abs();
                for (InvoicePayment payment : stornoInvoice.getPayments()) {
                    payment.amount = payment.amount.abs();
                    payment.returnAmount = payment.returnAmount == null ? null : payment.returnAmount.abs();
                }
                for (InvoiceItem item : stornoInvoice.getItems()) {
                    item.quantity = item.quantity.abs();
                }
            }
            if (storno_note != null) {
                // The note is appended after a space. For example, an existing "A" with note "B"
                // gives "A B".
                stornoInvoice.note = stornoInvoice.note != null ? stornoInvoice.note + " " + storno_note : storno_note;
                stornoInvoice.saveInTransaction();
            }

            // From here on, each failure path sets result.invoice back to the original before
            // restoring.
            result.invoice = stornoInvoice; // for later access
        }
        if (invoiceIdForSubtracting != 0 && stornoInvoice != null) {

            Context appContext = PantheonRAApplication.getContext();
            // issue output invoice which is stornoInvoice, and isn't paid yet
            if ((stornoInvoice.invoiceType == InvoiceType.INVOICE || stornoInvoice.invoiceType == InvoiceType.VKR) && !stornoInvoice.paid) {

                try {
                    publishProgress(appContext.getString(R.string.checking_with_fiscal));
                    BillingFactory.createBillingStrategy().onDocumentDeleted(stornoInvoice);
                    fiscalManager.checkAndPrepareInvoice(stornoInvoice);
                } catch (RuntimeException runtimeException) {
                    CrashReporter.reportException(runtimeException);
                    result.invoice = invoice;
                    restoreInvoice(invoice, stornoInvoice);
                    return result.withError(new BillingException(R.string.fiscal_generic_error, runtimeException));
                } catch (BillingException e) {
                    Log.warn("StornoTask", "Fiskal check failed: " + e.getMessage());
                    result.invoice = invoice;

                    restoreInvoice(invoice, stornoInvoice);
                    revertInvoiceCounter();

                    return result.withError(e);
                }

                // When the storno invoice has no JIR yet, later restores also reset the output
                // counter through this action.
                if (TextUtils.isEmpty(stornoInvoice.jirCode)) {
                    undoActions.add(new PayTask.RevertAction() {
                        @Override
                        public void revert() {
                            revertInvoiceCounter();
                        }
                    });
                }

                if (stornoInvoice.getReceipt() == null) {
                    publishProgress(appContext.getString(R.string.generating_output_invoice));
                }

                try {
                    // On failure, restoreInvoice runs the counter reset if the action above was
                    // registered.
                    PayTask.assignInvoiceNumber(stornoInvoice, result.checkOnly);
                } catch (BillingException e) {
                    CrashReporter.reportException(e);
                    result.invoice = invoice;

                    restoreInvoice(invoice, stornoInvoice);

                    return result.withError(e);
                }

                // Fiscalization runs only when it is required and the JIR is still blank. A
                // missing ZKI is generated before fetchJirCode is called.
                if (AppSettings.isFiscalizationRequired() && FiscalFormat.isBlank(stornoInvoice.jirCode)) {
                    Log.debug("StornoTask", "Stornirani račun je izlazni, fiskaliziraj ga");

                    if (FiscalFormat.isBlank(stornoInvoice.zkiCode)) {
                        publishProgress(appContext.getString(R.string.fiscal_zki_generating));
                        try {
                            stornoInvoice.zkiCode = PayTask.resolveZkiCode(stornoInvoice, fiscalManager);
                        } catch (BillingException e) {
                            CrashReporter.reportException(e);
                            result.invoice = invoice;

                            restoreInvoice(invoice, stornoInvoice);

                            return result.withError(e);
                        }
                    }

                    try {
                        publishProgress(appContext.getString(R.string.fiscal_submitting));
                        PayTask.fetchJirCode(stornoInvoice, result, fiscalManager);
                    } catch (FiscalException | BillingException e) {
                        CrashReporter.reportException(e);
                        result.invoice = invoice;

                        restoreInvoice(invoice, stornoInvoice);

                        return result.withError(e);
                    }
                }
            } // end output invoice

            try {
                // finishInvoice runs for every storno invoice, whether or not it went through the
                // output-invoice steps.
                PayTask.finishInvoice(stornoInvoice);
            } catch (BillingException e) {
                CrashReporter.reportException(e);
                result.invoice = invoice;

                restoreInvoice(invoice, stornoInvoice);

                return result.withError(e);
            }
            // print out storno invoice after fiscalization, so that the fiscal data is printed
            if (stornoInvoice.invoiceType == InvoiceType.INVOICE) {
                // Printing happens only for INVOICE type in a licensed version. With card payments
                // on an ASSECO_ICT220 printer, it waits 3 s before printing and 1 s after.
                if (LicenseManager.isLicensedVersion()) {
                    publishProgress(PantheonRAApplication.getContext().getString(R.string.print_ui));
                    if (paidByCard && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
                        SystemClock.sleep(3000);
                    }
                    // printInvoice's return value is kept in result.rollback rather than thrown,
                    // and the result is then returned without an error.
                    result.rollback = PayTask.printInvoice(stornoInvoice, false);
                    stornoInvoice.save();

                    if (paidByCard && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
                        SystemClock.sleep(1000);
                    }
                }
            }
            return result;
        }

        // Reached when the journal produced no storno invoice.
        return result.withError(new AppException(R.string.cannot_cancel_invoice));
    }

    @Override
    protected void onPostExecute(StornoResult result) {
        // Runs on the UI thread. Clearing reportProgress afterwards drops any progress update that
        // arrives later.
        super.onPostExecute(result);
        callback.onFinished(result);
        reportProgress = false;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first string of each update is forwarded.
        if (reportProgress) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        reportProgress = true;
    }

}
