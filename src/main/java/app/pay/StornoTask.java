/*
 * Reverses (storno) a paid invoice on a background thread and reports the outcome to a
 * PaymentListener. doInBackground first checks fiscal data on the original invoice and cancels any
 * Moneta, Valu or POS card payments, all before the invoice itself is touched. It then creates the
 * storno invoice and, for fiscal types, recalculates, numbers, fiscalizes, finishes and prints it.
 * Any failure after the storno exists runs rollbackInvoice, which uses the undo actions collected
 * in rollbacks. onPreExecute, onProgressUpdate and onPostExecute run on the UI thread; progress
 * text reaches the callback only between the first and last of these.
 */
package app.pay;

import eu.ralsaren.pantheonra.enums.PrinterType;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.MoveItemEntity;
import app.entity.PaymentType;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import app.fiscal4.DateFormats;
import app.fiscal4.FiscalException;

import app.money.BillingChecks;
import app.money.BillingException;
import app.money.FiscalService;
import app.money.InvoiceNumber;
import app.money.PolicyFactory;

import app.printer.ErrorMessage;
import app.printer.HoldMessage;
import app.printer.PrintResponse;
import app.printer.ResponseListener;

import app.settings.AppSettings;

import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;

import app.mode.LicenseManager;

import java.util.ArrayList;

public class StornoTask extends AsyncTask<PaymentReference, String, PaymentContext> {

    /**
     * Receives progress text through onMessage and the final PaymentContext through
     * onPaymentResult.
     */
    private PaymentListener callback;
    /**
     * Set by onPreExecute and cleared by onPostExecute; progress messages published outside that
     * window are dropped.
     */
    private boolean running = false;
    /**
     * Undo actions run by rollbackInvoice; the only one added here releases the storno's reserved
     * invoice number.
     */
    private ArrayList<PayTask.Revert> rollbacks = new ArrayList<>();

    public StornoTask(PaymentListener callback) {
        this.callback = callback;
    }

    /**
     * Restores the original invoice first, then runs the undo actions, and deletes the storno
     * invoice last, cascading to its dependent records.
     */
    private void rollbackInvoice(Invoice2 invoice, Invoice2 cancellation) {
        // remove cancel reference in the invoice
        invoice.canceled = false;
        invoice.canceledByInvoiceId = null;
        invoice.saveInTransaction();

        // undo changes generated during fiscal processing
        for (PayTask.Revert revert : rollbacks) {
            revert.undo();
        }

        // remove the generated storno invoice with cascade
        cancellation.deleteCascade(true);
    }

    /**
     * A failure to release the number is only logged, so the rest of the rollback still runs.
     */
    private void revertInvoiceCounter() {
        try {
            InvoiceNumber.releaseInputNumbers("invoice_output_number");
        } catch (BillingException e) {
            Log.debugWithThrowable("StornoTask", "Error reverting invoice counter", e);
        }
    }

    @Override
    protected PaymentContext doInBackground(PaymentReference... paymentReferences) {
        // Only the first reference is used; any further arguments are ignored.
        PaymentReference pay = paymentReferences[0];

        Invoice2 invoice = pay.session;
        String reference = pay.reference;
        FiscalService fiscalService = new FiscalService();
        // The context starts out holding the original invoice; it is switched to the storno once
        // that exists, and switched back on every rollback, so the caller always receives the
        // invoice that is currently valid.
        PaymentContext payContext = new PaymentContext(invoice, false);
        payContext.finished = false;

        // check if invoice exists
        if (invoice == null) {
            return payContext.setError(new AppException(R.string.error_invoice_not_found));
        }

        // check invoice for zki and fiscal data
        if ((invoice.type == InvoiceType.INVOICE || invoice.type == InvoiceType.VKR)
                && AppSettings.isFiscalizationRequired()) {
            try {
                // The returned ZKI is discarded; the call only proves that fiscal data can be
                // built for the original before anything is reversed.
                PayTask.generateZki(invoice, fiscalService);

                fiscalService.validateCompanyUnitAndUser();
            } catch (BillingException e) {
                return payContext.setError(new AppException(e.getMessage(), e));
            }
        }

        // cancel potential moneta payment
        final PaymentType monetaPaymentType = (AppSettings.getCountry() == Country.SLOVENIA) ?
                PaymentType.findByCode(AppSettings.getMonetaPaymentType()) : null;
        // Wallet reversals run before the invoice is cancelled, so an error here returns with the
        // invoice left untouched.
        if (monetaPaymentType != null && LicenseManager.hasFullAccess()) {
            // The payment is found by comparing its uid with the configured payment type code.
            InvoicePayment cardPayment = invoice.findPaymentByUid(AppSettings.getMonetaPaymentType());

            if (cardPayment != null) {
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_cancelling_payment));

                MonetaProcessor monetaProcessor = new MonetaProcessor();
                try {
                    monetaProcessor.cancelPayment(cardPayment);
                } catch (AppException e) {
                    CrashMonitor.report(e);
                    return payContext.setError(e);
                }
            }
        }

        // cancel potential valu payment
        final PaymentType valuPaymentType = (AppSettings.getCountry() == Country.SLOVENIA) ?
                PaymentType.findByCode(AppSettings.getValuPaymentType()) : null;
        if (valuPaymentType != null && LicenseManager.hasFullAccess()) {
            InvoicePayment cardPayment = invoice.findPaymentByUid(AppSettings.getValuPaymentType());

            if (cardPayment != null) {
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_valu_cancelling_payment));

                ValuProcessor valuProcessor = new ValuProcessor();
                try {
                    valuProcessor.cancelPayment(cardPayment);
                } catch (AppException e) {
                    CrashMonitor.report(e);
                    return payContext.setError(e);
                }
            }
        }

        // refund pos payment (if any)
        boolean posTransactionExecuted = false;
        if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullAccess()) {
            ArrayList<InvoicePayment> posPayment = new ArrayList<>();
            if (invoice.getPayments() == null)
                return payContext.setError(new AppException(R.string.error_invoice_missing_payment_type));

            // collect card payments
            for (InvoicePayment p : invoice.getPayments()) {
                // Card payments whose type equals the Moneta type are left out of the terminal
                // refund.
                PaymentType paymentType = PaymentType.findById(p.paymentTypeId);
                if (paymentType.paymentMethod == PaymentMethod.CARD &&
                        !paymentType.equals(monetaPaymentType)) {
                    posPayment.add(p);
                }
            }

            // if there are card payments execute refund method on payment terminal
            if (posPayment.size() > 0) {
                if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                    return payContext.setError(new AppException(R.string.error_pos_not_configured));
                }

                for (InvoicePayment payment : posPayment) {
                    // Only payments that carry a paymentNumber are sent to the terminal; others
                    // are skipped silently.
                    if (payment.paymentNumber != null) {
                        publishProgress(PantheonRAApplication.getContext().getString(R.string.label_pos_confirm));
                        PosTransactionProcessor posTransactionProcessor = new PosTransactionProcessor(progressListener);
                        try {
                            posTransactionProcessor.executePayment(payment);
                            // Remembered so the printer pauses further down are applied only after
                            // a terminal transaction.
                            posTransactionExecuted = true;
                        } catch (AppException e) {
                            CrashMonitor.report(e);
                            return payContext.setError(e);
                        }
                    }
                }
            }
        }

        Invoice2 storno = null;
        long stornoInvoiceId = 0;
        try {
            // cancel invoice
            publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_cancelling_invoice));
            // Returns the id of the newly created storno invoice; a value of 0 or below falls
            // through to the error_invoice_cancel result at the end.
            stornoInvoiceId = BillingChecks.cancelInvoiceById(invoice.entityId);
        } catch (BillingException e) {
            return payContext.setError(new AppException(e.getMessage(), e));
        }

        if (stornoInvoiceId > 0 ) {

            // store reference to the newly created storno invoice
            storno = Invoice2.findById(stornoInvoiceId);
            // use absolute totals, payment amounts and item quantities
            if (AppSettings.getCountry() == Country.SERBIA) {
                // Totals are copied as absolute values of the original's totals, and the storno's
                // own payment amounts and item quantities are made positive; for example, an item
                // quantity of -2 becomes 2.
                storno.totalAmount = invoice.totalAmount.abs();
                storno.totalAmountFee = invoice.totalAmountFee.abs();
                storno.totalTax = invoice.totalTax.abs();
                storno.totalAmountWithTax = invoice.totalAmountWithTax.abs();

                for (InvoicePayment payment : storno.getPayments()) {
                    payment.amount = payment.amount.abs();
                }
                for (MoveItemEntity item : storno.getItems()) {
                    item.quantity = item.quantity.abs();
                }
            }
            if (reference != null) {
                // Appends the reference after a space, e.g. note "X" and reference "R1" give "X
                // R1".
                storno.note = (storno.note != null) ? storno.note + " " + reference : reference;
                storno.saveInTransaction();
            }

            payContext.session = storno;
        }

        // Also covers findById returning null for the new id.
        if (stornoInvoiceId != 0 && storno != null) {
            Context context = PantheonRAApplication.getContext();

            // calculate and validate fiscal storno invoice
            if ((storno.type == InvoiceType.INVOICE || storno.type == InvoiceType.VKR)
                    && !storno.paid) {
                try {
                    publishProgress(context.getString(R.string.label_checking_invoice));

                    // tax policy - tax document items
                    PolicyFactory.createCalculator().calculate(storno);

                    // check fiscalization data
                    fiscalService.validateInvoice(storno);
                } catch (RuntimeException e) {
                    CrashMonitor.report(e);
                    payContext.session = invoice;
                    rollbackInvoice(invoice, storno);
                    // Unexpected runtime errors from calculation or validation are wrapped as a
                    // recheck error after rolling back.
                    return payContext.setError(new BillingException(R.string.error_invoice_recheck, e));
                } catch (BillingException e) {
                    Log.warn("StornoTask", "Fiskal check failed: " + e.getMessage());
                    payContext.session = invoice;
                    rollbackInvoice(invoice, storno);
                    return payContext.setError(e);
                }

                // register invoice counter revert routine
                if (TextUtils.isEmpty(storno.jirCode)) {
                    rollbacks.add(new PayTask.Revert() {
                        @Override
                        public void undo() {
                            revertInvoiceCounter();
                        }
                    });
                }

                // generate invoice number
                if (storno.getTotals() == null) {
                    publishProgress(context.getString(R.string.label_generating_invoice_number));
                }
                try {
                    // finished is still false at this point.
                    PayTask.generateInvoiceNumber(storno, payContext.finished);
                } catch (BillingException e) {
                    CrashMonitor.report(e);
                    payContext.session = invoice;
                    rollbackInvoice(invoice, storno);
                    return payContext.setError(e);
                }

                // Fiscalizes only when it is required and the storno has no JIR yet.
                if (AppSettings.isFiscalizationRequired() && DateFormats.isBlank(storno.jirCode)) {
                    Log.debug("StornoTask", "Stornirani račun je izlazni, fiskaliziraj ga");
                    // generate code - zki
                    if (DateFormats.isBlank(storno.zkiCode)) {
                        // Generate zki for a storno invoice (if not set)
                        publishProgress(context.getString(R.string.label_generating_zki));
                        try {
                            // generate initial zki code
                            storno.zkiCode = PayTask.generateZki(storno, fiscalService);
                        } catch (BillingException e) {
                            CrashMonitor.report(e);
                            payContext.session = invoice;
                            rollbackInvoice(invoice, storno);
                            return payContext.setError(e);
                        }
                    }

                    // fiscalization
                    try {
                        publishProgress(context.getString(R.string.label_invoice_fiscalizing));
                        PayTask.fiscalize(storno, payContext, fiscalService);
                    } catch (FiscalException | BillingException e) {
                        CrashMonitor.report(e);
                        payContext.session = invoice;
                        rollbackInvoice(invoice, storno);
                        return payContext.setError((AppException) e);
                    }
                }
            }

            try {
                // Each failure path from here back to the storno's creation sets the session to
                // the original and calls rollbackInvoice before returning.
                PayTask.finishInvoice(storno);
            } catch (BillingException e) {
                CrashMonitor.report(e);
                payContext.session = invoice;
                rollbackInvoice(invoice, storno);
                return payContext.setError(e);
            }

            // print storno
            if (storno.type == InvoiceType.INVOICE && LicenseManager.hasFullAccess()) {
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_print_invoice));
                // With this printer type and a completed terminal transaction, waits 3 seconds
                // before printing and 1 second after.
                if (posTransactionExecuted && (AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220)) {
                    // pauza na printeru (3 sekunde)
                    SystemClock.sleep(3000);
                }
                // A print failure is stored in payError and does not undo the storno; the context
                // is still returned as a result.
                payContext.payError = PayTask.printInvoice(storno, false);
                storno.refreshSyncStatus();
                if (posTransactionExecuted && (AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220)) {
                    // pauza na printeru (1 sekunda)
                    SystemClock.sleep(1000);
                }
            }

            return payContext;
        }

        return payContext.setError(new AppException(R.string.error_invoice_cancel));
    }

    @Override
    protected void onPostExecute(PaymentContext paymentContext) {
        super.onPostExecute(paymentContext);
        // The callback is invoked before running is cleared.
        callback.onPaymentResult(paymentContext);
        running = false;
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        super.onProgressUpdate(messages);
        if (running) {
            // Only the first message of each update is forwarded.
            callback.onMessage(messages[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    /**
     * Forwards the terminal's error and hold texts as progress messages; plain responses are
     * ignored.
     */
    private ResponseListener progressListener = new ResponseListener() {
        @Override
        public void onResponse(PrintResponse response) {

        }
        @Override
        public void onError(ErrorMessage error) {
            publishProgress(error.getText());
        }
        @Override
        public void onHold(HoldMessage hold) {
            publishProgress(hold.getText());
        }
    };
}
