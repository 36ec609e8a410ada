/*
 * Runs one of several invoice workflows off the UI thread, chosen by an integer task type: full
 * payment, completing an invoice without external payments, generating fiscal codes, or
 * reprinting. Each workflow takes the invoice carried in a StornoResult through some of these
 * steps: validation, numbering, ZKI generation, wallet and card-terminal payments, fiscalization,
 * marking paid, warehouse update and printing. Numbering, card payments, fiscal codes and
 * finishing push RevertAction objects onto a shared list. When a later step fails, revertAll runs
 * every collected action and the workflow returns the result carrying the error instead of
 * throwing. Progress strings go through publishProgress to the TaskListener, which also receives
 * the final result.
 */
package app.payment;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.BillingException;
import app.money.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.JournalManager;
import app.money.Money;
import app.money.InvoiceNumber;
import app.money.WarehouseService;

import app.model.InvoiceItem;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.MoveVetInsurance;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.PaymentType;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import app.report.CardReport;
import app.report.InvoiceDocument;
import app.report.InvoiceReport;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;

import app.config.AppSettings;

import error.AppException;

import app.mode.LicenseManager;

import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import app.util.ViewHelper;
import app.pay.ValuProcessor;

import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;

import db.DbSession;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import eu.ralsaren.fiscalization.hr.FiskalCallError;
import fiscal2.FiscalException;
import fiscal2.FiscalFormat;
import eu.ralsaren.fiscalization.hr.FiskalTimeoutError;

/**
 * AsyncTask that takes a StornoResult, publishes String progress and returns the same
 * StornoResult. The result is filled in with an error, paymentInfo, fiscalError or rollback. The
 * revertActions list lives on the instance, so everything a run registers stays on this task
 * object, and an AsyncTask instance can only be executed once.
 */
public class PayTask extends AsyncTask<StornoResult, String, StornoResult> {
    /**
     * Set in onPreExecute and cleared in onPostExecute; onProgressUpdate forwards messages only
     * while this is true.
     */
    private boolean running = false;

    /**
     * Dispatched in doInBackground. 0 pays with checkOnly true, 2 pays with checkOnly false, 1
     * completes, 4 generates fiscal codes, and 3 reprints unless the Kosovo non-B2B setting is on.
     * Any other value returns the result untouched.
     */
    private final int taskType;
    /**
     * Undo steps in the order they were registered; revertAll runs them first to last, not in
     * reverse.
     */
    private ArrayList<RevertAction> revertActions = new ArrayList<>();

    private TaskListener callback;

    /**
     * Relays the card terminal's hold and error messages to the progress display; a final
     * PosResponse produces no progress text here.
     */
    private final IPosListener listener = new IPosListener() {

        @Override
        public void posMessage(PosHold message) {
            publishProgress(message.getDisplayMessage());
        }

        @Override
        public void posMessage(PosError message) {
            publishProgress(message.getDisplayMessage());
        }

        @Override
        public void posMessage(PosResponse response) {
        }
    };

    /**
     * Shows the Moneta token to the user, prefixed with the localized token label.
     */
    private final MonetaProcessor.TokenCallback monetaListener = new MonetaProcessor.TokenCallback() {
        @Override
        public void onToken(String message) {
            publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_token) + message);
        }
    };
    /**
     * Shows the Valu token to the user, prefixed with the msg_ret label.
     */
    private final ValuProcessor.TokenCallback tsWalletListener = new ValuProcessor.TokenCallback() {
        @Override
        public void onToken(String message) {
            publishProgress(PantheonRAApplication.getContext().getString(R.string.msg_ret) + message);
        }
    };

    public PayTask(int taskType, TaskListener callback) {
        this.taskType = taskType;
        this.callback = callback;
    }


    /**
     * Full payment workflow for taskType 0 and 2. An invoice already marked paid skips everything
     * up to the warehouse step and is only synced and printed. Otherwise every failing step
     * returns result.withError after reverting what was registered so far. Printing problems do
     * not fail the payment: they land in result.rollback or are only shown as toasts.
     */
    private StornoResult pay(final StornoResult result) {
        final Context context = PantheonRAApplication.getContext();
        final Invoice2 invoice = result.invoice;
        final Fiskal fiscalManager = new Fiskal();
        boolean cardPaid = false;

        if (!invoice.paid) {

            try {
                publishProgress(context.getString(R.string.msg_fiscal_check));

                // Checked before anything is written, so a missing POS device fails with no revert
                // needed.
                if (AppSettings.getPosDevice() == null) {
                    CrashReporter.reportMessage("Pos device is null when paying bill");
                    return result.withError(new AppException("Pos device misconfiguration"));
                }

                // An empty JIR means the invoice has not been fiscalized yet, so the paid total is
                // recomputed from scratch and any earlier change amounts are cleared first.
                if (TextUtils.isEmpty(invoice.jirCode)) {
                    Money paid = Money.ZERO;
                    for (InvoicePayment invoicePayment : invoice.getPayments()) {
                        invoicePayment.returnAmount = null;
                        paid = paid.add(invoicePayment.amount);
                    }
                    invoice.paidAmount = paid;
                    // Change goes only to the first cash payment found. For example, a total of
                    // 17.00 paid with 15.00 cash and 5.00 card gives paid 20.00, so the cash
                    // payment gets a return amount of 3.00. Without a cash payment, no return
                    // amount is stored.
                    if (paid.greaterThan(invoice.totalAmountWithTax)) {
                        for (InvoicePayment payment : invoice.getPayments()) {
                            if (PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.CASH) {
                                payment.returnAmount = invoice.paidAmount.subtract(invoice.totalAmountWithTax);
                                payment.saveInTransaction();
                                break;
                            }
                        }
                    }
                    invoice.saveInTransaction();

                    // The billing strategy hook runs before the fiscal check prepares the invoice;
                    // both are skipped once a JIR exists.
                    BillingFactory.createBillingStrategy().onDocumentDeleted(invoice);
                    fiscalManager.checkAndPrepareInvoice(invoice);
                }

            } catch (RuntimeException ex) {
                CrashReporter.reportException(ex);
                return result.withError(new BillingException(
                        R.string.error_validating_invoice, ex));
            } catch (BillingException ex) {
                Log.warn("PayTask", "Fiskal check failed: " + ex.getMessage());
                return result.withError(ex);
            }

            if (TextUtils.isEmpty(invoice.jirCode)) {
                // Registered before numbering starts, so a failure inside assignInvoiceNumber also
                // resets the output number counter.
                revertActions.add(new RevertAction() {
                    @Override
                    public void revert() {
                        revertInvoiceCounter();
                        Log.debug("PayTask", "Revert numbering");
                    }
                });
                // The numbering message appears only when the invoice has no receipt number yet.
                if (invoice.getReceipt() == null) {
                    publishProgress(context.getString(R.string.msg_invoice_number));
                }
                try {
                    assignInvoiceNumber(invoice, result.checkOnly);
                } catch (BillingException ex) {
                    revertAll();
                    Log.error("PayTask", "Error while generating invoice number");
                    CrashReporter.reportException(ex);
                    return result.withError(ex);
                }
            }
            // The ZKI is generated here only to prove it can be. The return value is discarded,
            // and the fiscalization block below generates it again and stores it. Failure reverts
            // the numbering.
            if (AppSettings.isFiscalizationRequired() && FiscalFormat.isBlank(invoice.jirCode)) {
                publishProgress(context.getString(R.string.msg_zki));
                try {
                    resolveZkiCode(invoice, fiscalManager);
                } catch (BillingException ex) {
                    revertAll();
                    CrashReporter.reportException(ex);
                    Log.error("PayTask", "Revert while trying to generate ZKI");
                    return result.withError(ex);
                }
            }

            // Moneta is used only in Slovenia with a full license and when the invoice holds a
            // payment of the configured Moneta type. No RevertAction is registered for it.
            PaymentType payonePayment = AppSettings.getCountry() == Country.SLOVENIA ?
                    PaymentType.findByCode(AppSettings.getMonetaPaymentType()) : null;
            if (payonePayment != null && LicenseManager.hasFullLicense()) {
                InvoicePayment payment = invoice.findPaymentByTypeUid(AppSettings.getMonetaPaymentType());
                if (payment != null) {
                    publishProgress(context.getString(R.string.msg_moneta_payment));
                    MonetaProcessor monetaProcessor = new MonetaProcessor();
                    try {
                        monetaProcessor.startPayment(payment, monetaListener);
                    } catch (AppException ex) {
                        revertAll();
                        Log.error("PayTask", "Revert while Moneta payment");
                        CrashReporter.reportException(ex);
                        return result.withError(ex);
                    }
                }
            }

            // Same rules as the Moneta step, for the configured Valu payment type.
            PaymentType valuPayment = AppSettings.getCountry() == Country.SLOVENIA ?
                    PaymentType.findByCode(AppSettings.getValuPaymentType()) : null;
            if (valuPayment != null && LicenseManager.hasFullLicense()) {
                InvoicePayment payment = invoice.findPaymentByTypeUid(AppSettings.getValuPaymentType());
                if (payment != null) {
                    publishProgress(context.getString(R.string.msg_valu_payment));
                    ValuProcessor returnSender = new ValuProcessor();
                    try {
                        returnSender.startPayment(payment, tsWalletListener);
                    } catch (AppException ex) {
                        revertAll();
                        Log.error("PayTask", "Revert while TS wallet payment");
                        CrashReporter.reportException(ex);
                        return result.withError(ex);
                    }
                }
            }

            // Collects card payments for the external terminal, leaving out the Moneta type, which
            // is also a card method but was handled above.
            if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullLicense()) {

                List<InvoicePayment> posPayments = new ArrayList<>();
                for (InvoicePayment payment : invoice.getPayments()) {
                    PaymentType type = PaymentType.findById(payment.paymentTypeId);
                    if (type.paymentMethod == PaymentMethod.CARD && !type.equals(payonePayment)) {
                        posPayments.add(payment);
                    }
                }

                if (posPayments.size() > 0) {
                    publishProgress(context.getString(R.string.msg_pos_title_payment));
                    // The terminal is probed first, but a missing IP or port is reported ahead of
                    // an offline terminal.
                    PosTerminalHelper.TerminalTest network = PosTerminalHelper.testTerminal();

                    if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                        revertAll();
                        return result.withError(new AppException(R.string.msg_pos_connection_non_configured));
                    }

                    if (!network.isConnected) {
                        revertAll();
                        return result.withError(new AppException(R.string.msg_pos_connection_non_offline));
                    }

                    // Each card payment is sent on its own. Each success adds its RevertAction, so
                    // if the second payment fails, the first card charge and the numbering are
                    // reverted too. cardPaid later drives the printer delay and the signature
                    // slip.
                    for (InvoicePayment payment : posPayments) {
                        publishProgress(context.getString(R.string.msg_pos_title_payment) + " " + payment.paymentTypeName);
                        FiscalSubmitter fiscalSubmitter = new FiscalSubmitter(listener);
                        try {
                            RevertAction action = fiscalSubmitter.submitInvoice(payment);
                            revertActions.add(action);
                            cardPaid = true;
                        } catch (FiscalResponseException ex) {
                            if (AppSettings.isDisabledForAll()) {
                                try {
                                    printPosResponse(ex.getResult());
                                } catch (AppException ex1) {
                                    // ignore
                                }
                            }
                            revertAll();
                            Log.error("PayTask", "Revert while POS payment");
                            CrashReporter.reportException(ex);
                            return result.withError(ex);
                        } catch (AppException ex) {
                            revertAll();
                            Log.error("PayTask", "Revert while POS payment");
                            CrashReporter.reportException(ex);
                            return result.withError(ex);
                        }
                    }
                }
            }


            if (AppSettings.isFiscalizationRequired()) {
                // Clears both fiscal codes and saves, so a reverted invoice looks unfiscalized
                // again.
                revertActions.add(new RevertAction() {
                    @Override
                    public void revert() {
                        invoice.jirCode = null;
                        invoice.zkiCode = null;
                        invoice.saveInTransaction();
                        Log.debug("PayTask", "Revert jir and zki code");
                    }
                });
                try {
                    // Skipped when a JIR already exists. Here the JIR is blank, so resolveZkiCode
                    // generates a fresh ZKI rather than returning the stored one.
                    if (FiscalFormat.isBlank(invoice.jirCode)) {
                        publishProgress(context.getString(R.string.msg_zki));
                        invoice.zkiCode = resolveZkiCode(invoice, fiscalManager);

                        publishProgress(context.getString(R.string.msg_waiting_for_fiscal_response));
                        // If the receipt cannot be resolved, a toast is shown and the payment
                        // is reverted.
                        if (invoice.invoiceRef == null || invoice.invoiceNum == null) {
                            // BillingException extends AppException, so rethrowing it reaches the
                            // outer catch, which runs revertAll.
                            try {
                                invoice.resolveReceipt();
                                invoice.saveInTransaction();
                                // Timeouts and fiscal call errors do not throw. They are stored in
                                // result.paymentInfo, and the payment goes on without a JIR.
                                fetchJirCode(invoice, result, fiscalManager);
                            } catch (BillingException ex) {
                                ex.printStackTrace();
                                CrashReporter.reportException(ex);
                                ViewHelper.showShortToastById(R.string.error_assigning_invoice_number);
                                throw ex;
                            }
                        } else {
                            fetchJirCode(invoice, result, fiscalManager);
                        }
                    }
                } catch (AppException ex) {
                    revertAll();
                    Log.error("PayTask", "Revert while generating zki and jir code");
                    CrashReporter.reportException(ex);
                    return result.withError(ex);
                }
            }

            // Marks the invoice delivered and paid. Its undo steps are appended to the task list,
            // and a failure inside it has already undone its own changes before throwing.
            try {
                ArrayList<RevertAction> revertActions = finishInvoice(invoice);
                this.revertActions.addAll(revertActions);
            } catch (BillingException ex) {
                revertAll();
                Log.error("PayTask", "Revert while finishing invoice");
                CrashReporter.reportException(ex);
                return result.withError(ex);
            }
        }

        // Warehouse stock is updated only when isAlwaysEnabled. A sync failure is stored in
        // result.fiscalError and does not stop printing.
        if (AppSettings.isAlwaysEnabled()) {
            if (!invoice.warehouseUpdated) {
                publishProgress(context.getString(R.string.msg_updating_warehouse));
                syncInvoice(invoice, result);
            }
        } else {
            invoice.warehouseUpdated = false;
        }

        publishProgress(context.getString(R.string.msg_printing));
        // Card payments on the ICT 220 printer wait 3000 ms before the invoice is printed.
        if (cardPaid && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
            // Wait after a card payment on ICT 220 before printing
            SystemClock.sleep(3000);
        }
        // An invoice still lacking its reference or number gets one before printing. If that
        // fails, a toast is shown, nothing is printed, and the result is returned without an
        // error.
        if (invoice.invoiceRef == null || invoice.invoiceNum == null) {
            try {
                invoice.resolveReceipt();
                invoice.saveInTransaction();
                // printInvoice returns null on success or the print error, which is kept in
                // result.rollback.
                result.rollback = printInvoice(invoice, result.keepOpen);
            } catch (BillingException ex) {
                ex.printStackTrace();
                CrashReporter.reportException(ex);
                ViewHelper.showShortToastById(R.string.error_assigning_invoice_number);
            }
        } else {
            result.rollback = printInvoice(invoice, result.keepOpen);
        }

        // The signature slip needs three things: a card payment, isDisabledForAll, and a payment
        // that FiscalSubmitter reports as containing a fiscal item. After a 1500 ms pause it
        // prints; a failure is only shown and reported.
        if (cardPaid && AppSettings.isDisabledForAll() && new FiscalSubmitter(listener).containsFiscalItem(invoice.getPayments())) {
            try {
                SystemClock.sleep(1500);
                printPosSlip(invoice);
            } catch (AppException ex) {
                ViewHelper.showLongToastById(ex.getErrorCode());
                Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
                CrashReporter.reportException(ex);
            }
        }

        return result;
    }

    /**
     * Completes an invoice for taskType 1 with checkOnly false, without Moneta, Valu or terminal
     * payments and without recomputing paid amounts. An invoice that already has a JIR skips
     * straight to the warehouse step. Each failure reverts and returns result.withError.
     */
    private StornoResult completeInvoice(final StornoResult result) {
        final Context context = PantheonRAApplication.getContext();
        final Invoice2 invoice = result.invoice;
        final Fiskal fiscalManager = new Fiskal();
        if (FiscalFormat.isBlank(invoice.jirCode)) {
            try {
                publishProgress(context.getString(R.string.msg_fiscal_check));
                BillingFactory.createBillingStrategy().onDocumentDeleted(invoice);
                fiscalManager.checkAndPrepareInvoice(invoice);
            } catch (RuntimeException ex) {
                CrashReporter.reportException(ex);
                return result.withError(new BillingException(
                        R.string.error_validating_invoice, ex));
            } catch (BillingException ex) {
                Log.warn("PayTask", "Fiskal check failed: " + ex.getMessage());
                return result.withError(ex);
            }

            if (invoice.getReceipt() == null) {
                publishProgress(context.getString(R.string.msg_invoice_number));
            }
            try {
                // Registered inside the try but before numbering, so a numbering failure resets
                // the counter through revertAll.
                revertActions.add(new RevertAction() {
                    @Override
                    public void revert() {
                        revertInvoiceCounter();
                    }
                });
                assignInvoiceNumber(invoice, result.checkOnly);
            } catch (BillingException ex) {
                revertAll();
                Log.error("PayTask", "Revert while generating invoice number");
                CrashReporter.reportException(ex);
                return result.withError(ex);
            }
            if (AppSettings.isFiscalizationRequired()) {
                publishProgress(context.getString(R.string.msg_zki));
                revertActions.add(new RevertAction() {
                    @Override
                    public void revert() {
                        invoice.jirCode = null;
                        invoice.zkiCode = null;
                        invoice.saveInTransaction();
                        Log.debug("PayTask", "Revert jir and zki code");
                    }
                });
                try {
                    // Unlike pay, the ZKI is generated and fetched in one go here, with no prior
                    // check for a blank JIR.
                    invoice.zkiCode = resolveZkiCode(invoice, fiscalManager);
                    publishProgress(context.getString(R.string.msg_waiting_for_fiscal_response));
                    fetchJirCode(invoice, result, fiscalManager);
                } catch (FiscalException | BillingException ex) {
                    revertAll();
                    Log.error("PayTask", "Revert while generating zki and jir code");
                    CrashReporter.reportException(ex);
                    return result.withError(ex);
                }
            }
            try {
                ArrayList<RevertAction> revertActions = finishInvoice(invoice);
                this.revertActions.addAll(revertActions);
            } catch (BillingException ex) {
                revertAll();
                Log.error("PayTask", "Revert while finishing invoice");
                CrashReporter.reportException(ex);
                return result.withError(ex);
            }
            // Saved with READY sync status only after numbering, fiscalization and finishing all
            // succeed.
            invoice.saveWithStatus(SyncStatus.READY);
        }

        // After a warehouse update the invoice is saved with READY status again; when
        // isAlwaysEnabled is off, only the in-memory flag is cleared.
        if (AppSettings.isAlwaysEnabled()) {
            if (!invoice.warehouseUpdated) {
                publishProgress(context.getString(R.string.msg_updating_roadlist));
                syncInvoice(invoice, result);
                invoice.saveWithStatus(SyncStatus.READY);
            }
        } else {
            invoice.warehouseUpdated = false;
        }
        return result;
    }

    /**
     * Fiscal codes for taskType 4. Nothing is registered for revert, so a failure only returns the
     * error.
     */
    private StornoResult generateFiscalCodes(final StornoResult result) {
        final Context context = PantheonRAApplication.getContext();
        final Invoice2 invoice = result.invoice;
        final Fiskal fiscalManager = new Fiskal();
        if (AppSettings.isFiscalizationRequired()) {
            try {
                publishProgress(context.getString(R.string.msg_waiting_for_fiscal_response));
                fetchZkiCode(invoice, result, fiscalManager);
            } catch (FiscalException | BillingException ex) {
                Log.error("PayTask", "Revert while generating zki and jir code");
                CrashReporter.reportException(ex);
                return result.withError(ex);
            }
        }
        return result;
    }

    /**
     * Reprints a paid invoice for taskType 3; an unpaid one returns an error without printing.
     */
    private StornoResult reprintInvoice(StornoResult result) {
        Invoice2 invoice = result.invoice;
        Context context = PantheonRAApplication.getContext();
        if (!invoice.paid) {
            return result.withError(new AppException("Invoice not finished"));
        }
        PaymentType payonePayment = AppSettings.getCountry() == Country.SLOVENIA ?
                PaymentType.findByCode(AppSettings.getMonetaPaymentType()) : null;
        boolean cardPaid = false;
        // Card detection here only decides whether to print the signature slip. It needs the
        // terminal in use, a full license and isDisabledForAll, and the Moneta type is excluded as
        // in pay.
        if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullLicense() && AppSettings.isDisabledForAll()) {
            List<InvoicePayment> posPayments = invoice.getPayments();
            for (InvoicePayment payment : posPayments) {
                PaymentType type = PaymentType.findById(payment.paymentTypeId);
                if (type.paymentMethod == PaymentMethod.CARD && !type.equals(payonePayment)) {
                    cardPaid = true;
                    break;
                }
            }
        }

        publishProgress(context.getString(R.string.msg_printing));
        // Unlike pay, there is no ICT 220 delay before the reprint.
        result.rollback = printInvoice(invoice, result.keepOpen);

        if (cardPaid && AppSettings.isDisabledForAll() && new FiscalSubmitter(listener).containsFiscalItem(invoice.getPayments())) {
            try {
                SystemClock.sleep(1500);
                printPosSlip(invoice);
            } catch (AppException ex) {
                ViewHelper.showLongToastById(ex.getErrorCode());
                Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
                CrashReporter.reportException(ex);
            }
        }
        return result;
    }

    /**
     * Serbian invoices use the InvoiceDocument layout and all other countries the InvoiceReport
     * layout. Both return null on success or the error to show.
     */
    static AppException printInvoice(Invoice2 invoice, boolean keepOpen) {
        if (AppSettings.getCountry() == Country.SERBIA) {
            return printInvoiceSerbia(invoice, keepOpen);
        } else {
            return printInvoiceStandard(invoice, keepOpen);
        }
    }

    /**
     * Builds the report and logs its buffer. A licensed version prints it and opens the drawer; an
     * unlicensed one shows a preview instead. With keepOpen, a second copy is printed after the
     * configured wait. Errors are returned, never thrown.
     */
    static AppException printInvoiceStandard(Invoice2 invoice, boolean keepOpen) {
        try {
            InvoiceReport report = new InvoiceReport(invoice.rowId);
            ReportBuilder builder = new ReportBuilder(report.getFilename());
            report.print(builder);
            builder.logBuffer();
            if (LicenseManager.isLicensedVersion()) {
                PrintController controller = new PrintController();
                try {
                    controller.printReport(builder, DrawerOpenOption.OPEN);
                    if (keepOpen) {
                        try {
                            // An interrupted wait is ignored, and the second copy is still
                            // printed.
                            Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        // The second copy is rebuilt from the invoice row, with a builder given no
                        // filename.
                        report = new InvoiceReport(invoice.rowId);
                        builder = new ReportBuilder(null);
                        report.print(builder);
                        controller.printReport(builder, DrawerOpenOption.OPEN);
                    }
                } catch (PrinterException ex) {
                    Log.debugWithThrowable("PayTask", "Printer error", ex);
                    // On a printer failure finalizePrints runs on the invoice before the error is
                    // returned.
                    invoice.finalizePrints();
                    return new AppException(R.string.error_printing_invoice, ex, ex.getLocalizedMessage());
                }
            } else {
                report.preview(builder);
            }
        } catch (BillingException ex) {
            Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
            CrashReporter.reportException(ex);
            return ex;
        } catch (RuntimeException ex) {
            Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
            CrashReporter.reportException(ex);
            return new AppException(R.string.error_creating_report, ex);
        }
        return null;
    }

    /**
     * Same flow as printInvoiceStandard, using the InvoiceDocument layout for both copies.
     */
    static AppException printInvoiceSerbia(Invoice2 invoice, boolean keepOpen) {
        try {
            InvoiceDocument document = new InvoiceDocument(invoice.rowId);
            ReportBuilder builder = new ReportBuilder(document.getFilename());
            document.print(builder);
            builder.logBuffer();
            if (LicenseManager.isLicensedVersion()) {
                PrintController controller = new PrintController();
                try {
                    controller.printReport(builder, DrawerOpenOption.OPEN);
                    if (keepOpen) {
                        try {
                            Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        document = new InvoiceDocument(invoice.rowId);
                        builder = new ReportBuilder(null);
                        document.print(builder);
                        controller.printReport(builder, DrawerOpenOption.OPEN);
                    }
                } catch (PrinterException ex) {
                    Log.debugWithThrowable("PayTask", "Printer error", ex);
                    invoice.finalizePrints();
                    return new AppException(R.string.error_printing_invoice, ex, ex.getLocalizedMessage());
                }
            } else {
                document.preview(builder);
            }
        } catch (BillingException ex) {
            Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
            CrashReporter.reportException(ex);
            return ex;
        } catch (RuntimeException ex) {
            Log.debugWithThrowable("PayTask", "Error printing invoice", ex);
            CrashReporter.reportException(ex);
            return new AppException(R.string.error_creating_report, ex);
        }
        return null;
    }

    /**
     * Marks the invoice delivered and paid, saves any changed vet insurance record, and recomputes
     * the total of the order linked to the invoice. On success the undo steps go back to the
     * caller. On a runtime failure it runs the steps gathered so far itself and throws
     * BillingException error_finishing_invoice.
     */
    static ArrayList<RevertAction> finishInvoice(final Invoice2 invoice) throws BillingException {
        Log.debug("PayTask", "Revert finish invoice");
        final ArrayList<RevertAction> revertActions = new ArrayList<>();
        // True when this call is the one that sets the flag. The revert resets only flags that
        // were false on entry, and saves the invoice.
        final boolean wasNotDelivered = !invoice.delivered;
        final boolean wasNotPaid = !invoice.paid;
        try {
            // Registered before the flags change, so a failure while saving still restores them.
            revertActions.add(new RevertAction() {
                @Override
                public void revert() {
                    if (wasNotDelivered)
                        invoice.delivered = false;
                    if (wasNotPaid)
                        invoice.paid = false;
                    invoice.saveInTransaction();
                }
            });
            invoice.delivered = true;
            invoice.paid = true;
            invoice.saveInTransaction();

            // The insurance record linked to this invoice is saved only if it changed.
            MoveVetInsurance ins = MoveVetInsurance.findByInvoiceId(invoice.rowId);
            if (ins != null) {
                ins.saveIfChanged();
            }

            // Only the first invoice item with an order link decides the order. With items A (no
            // link), B and C (both linked), B's order is used and C is never checked.
            Order order = null;
            List<InvoiceItem> items = invoice.getItems();
            for (InvoiceItem item : items) {
                OrderItemLink link = OrderItemLink.findByInvoiceItemId(item.rowId);
                if (link != null) {
                    order = Order.findById(OrderItem.findById(link.orderItemId).orderId);
                    break;
                }
            }

            if (order != null) {
                final Order finalOrder = order;
                // The undo recomputes the order total again rather than restoring an old value. It
                // runs after the flag reset registered earlier, so the order sees the invoice as
                // unpaid again.
                revertActions.add(new RevertAction() {
                    @Override
                    public void revert() {
                        finalOrder.computeTotal();
                    }
                });
                order.computeTotal();
            }
        } catch (RuntimeException ex) {
            // Undoes in registration order before wrapping the failure.
            for (RevertAction a : revertActions) {
                a.revert();
            }
            throw new BillingException(R.string.error_finishing_invoice, ex);
        }
        return revertActions;
    }

    /**
     * Sends the invoice for fiscalization by row id and saves the returned JIR, but only when
     * fiscalization is required. A FiskalTimeoutError is stored in paymentInfo without reporting;
     * a FiskalCallError is reported and stored. Other runtime failures become BillingException
     * error_fiscal. The same result object is returned.
     */
    static StornoResult fetchJirCode(Invoice2 invoice, StornoResult result, Fiskal fiscalManager) throws BillingException, FiscalException {
        Calendar zero = Calendar.getInstance();
        zero.set(Calendar.SECOND, 0);
        zero.set(Calendar.MINUTE, 0);
        zero.set(Calendar.HOUR_OF_DAY, 0);

        if (AppSettings.isFiscalizationRequired()) {
            try {
                invoice.jirCode = fiscalManager.fiskalizirajRacun(invoice.rowId);
                invoice.saveInTransaction();
            } catch (FiskalTimeoutError ex) {
                result.paymentInfo = ex;
            } catch (FiskalCallError ex) {
                CrashReporter.reportException(ex);
                result.paymentInfo = ex;
            } catch (RuntimeException ex) {
                throw new BillingException(R.string.error_fiscal, ex);
            }
        }
        return result;
    }

    /**
     * Used by generateFiscalCodes. It stores the result of fiscalizeInvoiceCopy in jirCode without
     * saving the invoice, and maps errors the same way as fetchJirCode.
     */
    static StornoResult fetchZkiCode(Invoice2 invoice, StornoResult result, Fiskal fiscalManager) throws BillingException, FiscalException {
        if (AppSettings.isFiscalizationRequired()) {
            try {
                invoice.jirCode = fiscalManager.fiscalizeInvoiceCopy(invoice.rowId);
            } catch (FiskalTimeoutError ex) {
                result.paymentInfo = ex;
            } catch (FiskalCallError ex) {
                CrashReporter.reportException(ex);
                result.paymentInfo = ex;
            } catch (RuntimeException ex) {
                throw new BillingException(R.string.error_fiscal, ex);
            }
        }
        return result;
    }

    /**
     * Gives an unnumbered invoice its receipt number, refreshes the subject's reference number,
     * then stamps or updates the invoice date and checks it against the journal before saving. Any
     * runtime failure becomes BillingException error_assigning_invoice_number. The date failures
     * are thrown directly as error_date_order_in_journal.
     */
    static void assignInvoiceNumber(Invoice2 invoice, boolean checkOnly) throws BillingException {
        final InvoiceNumber number = invoice.getReceipt();
        final MoveSubject subject = invoice.getSubject();
        HashMap<Long, InvoiceHolder> holderMap = new HashMap<>();
        // Loaded on every call, whatever the country and whether or not the invoice already has a
        // number.
        ArrayList<Invoice2> unreferenced = Invoice2.findUnreferenced();
        List<InvoiceHolder> unNumbered = new ArrayList<>();
        try {
            if (number == null) {
                // In Montenegro this invoice is not numbered directly. Every unreferenced invoice
                // is numbered instead, this one included if findUnreferenced returns it.
                if ((AppSettings.getCountry() == Country.MONTENEGRO) && (unreferenced != null)) {

                    try {
                        // Each unreferenced invoice is reloaded by row id and wrapped in a holder;
                        // holderMap indexes the holders by row id.
                        for (Invoice2 ref : unreferenced) {
                            Invoice2 refInvoice = Invoice2.findById(ref.rowId);
                            InvoiceHolder holder = new InvoiceHolder(refInvoice);
                            unNumbered.add(holder);
                            holderMap.put(refInvoice.rowId, holder);
                        }
                        // First pass: resolve and save every invoice whose reference is still
                        // missing.
                        int k = 0;
                        while (unNumbered.size() > k) {
                            Invoice2 inv2 = unNumbered.get(k++).invoice;
                            if (inv2.invoiceRef == null) {
                                inv2.resolveReceipt();
                                inv2.saveInTransaction();
                            }
                        }
                        int unreferencedCount = Invoice2.findUnreferenced().size();
                        if (unreferencedCount > 0) {
                            // Retry numbering up to four times while unreferenced invoices remain
                            int attempts = 0;
                            // attempts runs from 0 to 3, so up to four more passes follow the
                            // first. If two invoices remain and each pass numbers one, two passes
                            // are enough; if none ever succeed, all four run. The passes reuse the
                            // holders loaded above.
                            while ((unreferencedCount > 0) && (attempts <= 3)) {
                                int j = 0;
                                while (unNumbered.size() > j) {
                                    Invoice2 inv2 = unNumbered.get(j++).invoice;
                                    if (inv2.invoiceRef == null) {
                                        inv2.resolveReceipt();
                                        inv2.saveInTransaction();
                                    }
                                }
                                unreferencedCount = Invoice2.findUnreferenced().size();
                                attempts++;
                            }
                            // Invoices still unnumbered after the retries only raise a toast;
                            // processing goes on to the date checks.
                            if (unreferencedCount > 0) {
                                ViewHelper.showLongToastById(R.string.error_assigning_invoice_number);
                            }
                        }
                    } catch (RuntimeException ex) {
                        throw new BillingException(R.string.error_invoice_number_assign, ex);
                    }
                } else {
                    invoice.resolveReceipt();
                }
            }
            if (subject != null) {
                subject.refreshReferenceNumber();
                subject.saveInTransaction();
            }

            // A check-only run or an undated invoice gets a fresh date, which must be both allowed
            // and valid in the journal. Otherwise the existing dates are updated, and only
            // validity is checked.
            if (checkOnly || invoice.invoiceDate == null) {
                JournalManager.stampInvoiceDate(invoice);
                if (!JournalManager.isInvoiceDateAllowed(invoice) || !JournalManager.isInvoiceDateValid(invoice)) {
                    throw new BillingException(R.string.error_date_order_in_journal);
                }
            } else {
                JournalManager.updateInvoiceDates(invoice);
                if (!JournalManager.isInvoiceDateValid(invoice)) {
                    throw new BillingException(R.string.error_date_order_in_journal);
                }
            }

            invoice.saveInTransaction();
        } catch (RuntimeException ex) {
            throw new BillingException(R.string.error_assigning_invoice_number, ex);
        }
    }

    /**
     * When fiscalization is required and there is no JIR yet, generates the ZKI from the invoice
     * date, receipt and total with tax; otherwise it returns the stored zkiCode, which may be
     * null. An empty ZKI throws warn_missing_zki_code. Since BillingException is an AppException,
     * the catch below turns it into error_fiscal_configuration with its message. Runtime failures
     * map to warn_missing_zki_code.
     */
    static String resolveZkiCode(Invoice2 invoice, Fiskal fiscalManager) throws BillingException {
        if (AppSettings.isFiscalizationRequired()) {
            try {
                if (FiscalFormat.isBlank(invoice.jirCode)) {
                    String zki = fiscalManager.generateZki(invoice.invoiceDate, invoice.getReceipt(), invoice.totalAmountWithTax);
                    if (TextUtils.isEmpty(zki)) {
                        throw new BillingException(R.string.warn_missing_zki_code);
                    } else {
                        return zki;
                    }
                }
            } catch (AppException ex) {
                throw new BillingException(R.string.error_fiscal_configuration, ex, ex.getMessage());
            } catch (RuntimeException ex) {
                throw new BillingException(R.string.warn_missing_zki_code, ex);
            }
        }
        return invoice.zkiCode;
    }

    /**
     * Prints the card signature slips for the invoice without opening the drawer, and only when
     * CardReport produced some text. The builder name uses invoiceNum, which must be set. A
     * printer error shows a toast only for a positive error code and is rethrown; runtime failures
     * become error_creating_report.
     */
    private static void printPosSlip(Invoice2 invoice) throws AppException {
        try {
            ReportBuilder builder = new ReportBuilder("slip_" + invoice.invoiceNum.toString());
            CardReport.printSignatureSlips(builder, invoice);
            if (!TextUtils.isEmpty(builder.getText())) {
                builder.logBuffer();
                PrintController controller = new PrintController();
                controller.printReport(builder, DrawerOpenOption.SKIP);
            }
        } catch (PrinterException ex) {
            if (ex.getErrorCode() > 0) {
                ViewHelper.showLongToastById(ex.getErrorCode());
            }
            Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
            CrashReporter.reportException(ex);
            throw ex;
        } catch (RuntimeException ex) {
            Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_creating_report, ex);
        }
    }

    /**
     * Prints the terminal's response as a card report without opening the drawer. A printer error
     * always shows a toast and is rethrown as error_printing_invoice with the printer's message.
     */
    private static void printPosResponse(PosResponse response) throws AppException {
        try {
            CardReport report = new CardReport(response);
            ReportBuilder builder = new ReportBuilder(report.getFilename());
            report.print(builder);
            builder.logBuffer();
            PrintController controller = new PrintController();
            controller.printReport(builder, DrawerOpenOption.SKIP);
        } catch (PrinterException ex) {
            ViewHelper.showLongToastById(ex.getErrorCode());
            Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_printing_invoice, ex, ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_creating_report, ex);
        }
    }

    /**
     * Runs every registered undo step in registration order; the list itself is kept.
     */
    private void revertAll() {
        for (RevertAction a : revertActions) {
            a.revert();
        }
    }

    /**
     * Resets the invoice_output_number counter. A failure is only logged, so the remaining undo
     * steps still run.
     */
    private void revertInvoiceCounter() {
        try {
            InvoiceNumber.resetCounter("invoice_output_number");
        } catch (BillingException ex) {
            Log.debugWithThrowable("PayTask", "Error reverting invoice counter", ex);
        }
    }

    /**
     * Updates warehouse stock for the invoice inside its own transaction. Training invoices and a
     * disabled setting only clear the flag. Success marks the transaction successful and sets
     * warehouseUpdated in memory. Failures are reported into result.fiscalError and the
     * transaction is always ended.
     */
    private static StornoResult syncInvoice(Invoice2 invoice, StornoResult result) {
        if (AppSettings.isAlwaysEnabled() && invoice.invoiceType != InvoiceType.TRAINING) {
            if (!invoice.warehouseUpdated) {
                DbSession.beginTransaction2();
                try {
                    WarehouseService.updateWarehouseByOutputInvoice(invoice.rowId);
                    DbSession.markTransactionSuccessful();
                    invoice.warehouseUpdated = true;
                } catch (BillingException ex) {
                    CrashReporter.reportException(ex);
                    result.fiscalError = ex;
                } catch (RuntimeException ex) {
                    CrashReporter.reportException(ex);
                    result.fiscalError = new BillingException(R.string.error_fifo, ex);
                } finally {
                    DbSession.endTransaction2();
                }
            }
        } else {
            invoice.warehouseUpdated = false;
        }
        return result;
    }

    @Override
    protected StornoResult doInBackground(StornoResult... params) {
        StornoResult result = params[0];

        if (taskType == 0) {
            result.checkOnly = true;
            return pay(result);
        } else
            if (taskType == 1) {
            result.checkOnly = false;
            return completeInvoice(result);
        } else
            if (taskType == 4) {
            result.checkOnly = false;
            return generateFiscalCodes(result);
        } else
            if (taskType == 2) {
            result.checkOnly = false;
            return pay(result);
        } else
            if (taskType == 3 && !AppSettings.isKosovoNonB2b()) {
            result.checkOnly = false;
            return reprintInvoice(result);
        } else {
            return result;
        }
    }

    /**
     * An empty progress message is sent before any work starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        callback.onProgress("");
    }

    /**
     * Clearing running first means progress messages that arrive later are dropped.
     */
    @Override
    protected void onPostExecute(StornoResult stornoResult) {
        super.onPostExecute(stornoResult);
        running = false;
        callback.onFinished(stornoResult);
    }

    /**
     * Only the first string of each update is forwarded.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (running) {
            callback.onProgress(values[0]);
        }
    }


    /**
     * Holds one invoice during Montenegro numbering; toString shows its receipt number, which must
     * be present.
     */
    public static class InvoiceHolder {
        public Invoice2 invoice;

        public InvoiceHolder(Invoice2 invoice) {
            this.invoice = invoice;
        }

        public String toString() {
            return invoice.getReceipt().toString();
        }
    }

    /**
     * One undo step; the workflows call revert only through revertAll or the failure path of
     * finishInvoice.
     */
    public static abstract class RevertAction {
        public abstract void revert();
    }
}
