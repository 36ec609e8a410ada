/*
 * Runs the payment and printing pipeline for one invoice on an AsyncTask worker thread, picking a
 * flow from the task type given to the constructor. Each flow takes the PayBag passed to execute
 * and works through some of these steps: rechecking amounts, numbering and dating, fiscal codes,
 * wallet and card payments, marking paid, stock update and printing. It returns the bag, or the
 * result of withStopError, to the listener in onPostExecute. Steps that change stored state
 * register RevertStep objects in a per-task list, and failures in the register and fiscalize flows
 * run them all before stopping. Print, warehouse and fiscal-service problems go into separate bag
 * fields instead, so a finished payment stands.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosError;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.fiscalization.hr.FiskalCallError;
import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.hr.FiskalTimeoutError;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.RSMoveData;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterFactory;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterType;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;
import eu.ralsaren.pantheonra.fiscalization.PrinterProduct;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.print.PrinterError;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.ReportCompleteInvoice;
import eu.ralsaren.pantheonra.report.ReportCompleteInvoiceRS;
import eu.ralsaren.pantheonra.report.ReportPosTransaction;
import app.mode.LicenseManager;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An instance serves one execution, as AsyncTask allows; the revert list and the taskRunning flag
 * are never reset, so the per-run state lives in the instance itself.
 */
public class PayTask extends AsyncTask<PayBag, String, PayBag> {

    private static final String LOG = "PayTask";
    /**
     * Pause in milliseconds used only by backgroundTaskAll before printing, and only when a
     * terminal card transaction ran and the printer type is ASSECO_ICT220.
     */
    private static final int POS_TERMINAL_PRINT_DELAY = 3000;

    /**
     * Task types read by doInBackground: REGISTER runs the full flow with forced new dates, and
     * REVIEW runs the same flow but keeps existing dates. FISCALIZE fiscalizes and finishes,
     * PRINT_ONLY reprints a paid invoice, and FISCALIZE_COPY fiscalizes a copy; any other value
     * returns the bag untouched.
     */
    static final int TASK_TYPE_REGISTER = 0;
    public final static int TASK_TYPE_FISCALIZE = 1;
    static final int TASK_TYPE_REVIEW = 2;
    static final int TASK_TYPE_PRINT_ONLY = 3;
    public static final int TASK_TYPE_FISCALIZE_COPY = 4;

    /**
     * Set in onPreExecute and cleared in onPostExecute; onProgressUpdate forwards text to the
     * listener only while it is true.
     */
    private boolean taskRunning = false;
    private final int taskType;
    /**
     * Undo steps collected during one run, in the order the changes were made. finishInvoice
     * appends its own steps with addAll, and each card transaction contributes the step returned
     * by its processor.
     */
    private ArrayList<RevertStep> revert = new ArrayList<>();
    private IPaymentServiceListener listener;

    /**
     * Receives terminal events during Ict220Processor card transactions; hold and error events
     * become progress text for the user.
     */
    private IPosListener posListener = new IPosListener() {
        @Override
        public void posMessage(PosResponse msg) {
            // processed as return from processCard
        }

        @Override
        public void posMessage(PosHold msg) {
            publishProgress(msg.getDisplayMessage());
        }

        @Override
        public void posMessage(PosError msg) {
            publishProgress(msg.getDisplayMessage());
        }
    };
    /**
     * Shows the token reported by MonetaProcessor as progress text, after a localized label.
     */
    private MonetaProcessor.IMonetaTokenListener monetaListener = new MonetaProcessor.IMonetaTokenListener() {
        @Override
        public void tokenReceived(String token) {
            PayTask.this.publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_input_token) + token);
        }
    };
    /**
     * Same as monetaListener, for tokens reported by ValuProcessor.
     */
    private ValuProcessor.IvaluTokenListener valuListener = new ValuProcessor.IvaluTokenListener() {
        @Override
        public void tokenReceived(String token) {
            PayTask.this.publishProgress(PantheonRAApplication.getContext().getString(R.string.label_valu_input_token) + token);
        }
    };

    /**
     * The listener receives progress text and the final bag; it must not be null, because
     * onPreExecute calls it without a check.
     */
    public PayTask(int taskType, IPaymentServiceListener listener){
        this.taskType = taskType;
        this.listener = listener;
    }

    /**
     * Runs on the worker thread and uses only the first bag. forceDate is set here so that only
     * REGISTER always stamps new invoice dates; the other flows fill dates only when they are
     * missing. PRINT_ONLY does nothing while AppSettings.isKosovoNonB2b() is true, and the bag is
     * returned as given.
     */
    @Override
    protected PayBag doInBackground(PayBag... payBag) {
        PayBag myPayBag = payBag[0];
        if(taskType==TASK_TYPE_REGISTER) {
            myPayBag.forceDate = true;
            return backgroundTaskAll(myPayBag);
        }
        else if(taskType==TASK_TYPE_FISCALIZE) {
            myPayBag.forceDate = false;
            return backgroundTaskFiscal(myPayBag);
        } else if(taskType==TASK_TYPE_FISCALIZE_COPY) {
            myPayBag.forceDate = false;
            return backgroundTaskFiscalCopy(myPayBag);
        } else if(taskType==TASK_TYPE_REVIEW) {
            myPayBag.forceDate = false;
            return backgroundTaskAll(myPayBag);
        } else if(taskType==TASK_TYPE_PRINT_ONLY && !AppSettings.isKosovoNonB2b()) {
            myPayBag.forceDate = false;
            return backgroundTaskPrintOnly(myPayBag);
        }
        return myPayBag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground; the empty string clears any progress text
        // left from an earlier task.
        taskRunning = true;
        listener.updateProgress("");
    }

    @Override
    protected void onPostExecute(PayBag result) {
        super.onPostExecute(result);
        // Cleared before the listener is called, so any progress delivered afterwards is ignored.
        taskRunning = false;
        listener.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);

        // Only progress[0] is used, because every publishProgress call here passes exactly one
        // string.
        if(taskRunning) {
            this.listener.updateProgress(progress[0]);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // RS invoice
    //////////////////////////////////////////////////////////////////////////////////////////
    private PayBag backgroundTaskAllRS(PayBag payBag) {

        // Serbian flow: checks and numbers the invoice, and on a licensed version prints it
        // through the fiscal printer driver and stores the printer's document number in
        // RSMoveData. Only then is the invoice marked paid. It registers no revert steps.
        Log.debug(LOG, "Processing RS payment task");
        Invoice invoice = payBag.invoice;
        Context context = PantheonRAApplication.getContext();

        // set invoice data
        if(!invoice.is_paid) {

            // checkInvoice returns null on success; passing a null Fiskal skips fiscal preparation
            // in this flow.
            PayBag checkBag = checkInvoice(payBag, invoice, context, null);
            if(checkBag!=null && checkBag.stopError != null) {
                return checkBag;
            }

            // Returns null on success, so any non-null bag here means numbering or dating failed.
            checkBag = generateInvoiceDateAndNumber(payBag, invoice, context);
            if(checkBag != null) {
                return checkBag;
            }

            // check license
            if (LicenseManager.isLicensedVersion()) {
                // get printer
                IFiscalizationPrinter printer = null;
                FiscalizationPrinterFactory fpf = new FiscalizationPrinterFactory();
                printer = fpf.getFiscalizationPrinterInstance();

                // check printer connection, try to connect if needed
                try {
                    // A connection is attempted only when the driver reports the printer as
                    // disconnected. A false result from connectPrinter stops the payment before
                    // anything is printed.
                    if (!printer.isPrinterConnected()) {
                        if (!printer.connectPrinter()) {
                            Log.warn(LOG, "RS invoice printer not connected");
                            return payBag.withStopError(new PantheonError("Printer not connected"));
                        }
                    }
                } catch (FiscalizationPrinterException e) {
                    return payBag.withStopError(e);
                }

                // check if all items are with valid PLU code
                checkBag = checkInvoiceForPLUs(payBag, invoice, context, printer);
                // Stops on the first item without a usable PLU, before anything is sent to the
                // printer.
                if(checkBag!=null && checkBag.stopError != null) {
                    return checkBag;
                }

                // print Invoice
                publishProgress(context.getString(R.string.label_print_invoice));

                try {
                    // printInvoice returns the printer's document number. It is stored under a new
                    // UUID with the invoice id and committed at once, before the paper status is
                    // read.
                    long documentNumber = printer.printInvoice(invoice);

                    // save rsMoveData
                    RSMoveData rsMoveData = new RSMoveData();
                    rsMoveData.rsMoveDataUid = Format.getNewUUid();
                    rsMoveData.invoiceId = invoice.id;
                    rsMoveData.invoiceNumber = documentNumber;
                    rsMoveData.saveAndCommit();

                    // The printer buffers the document, so the response of the driver does not guarantee
                    // that the printing is done. Therefore, we wait for a little while...
                    SystemClock.sleep(500);

                    // check status
                    String pnpRegisters = printer.getPrinterPaperStatus();
                    // A non-empty paper status string is recorded as a print problem only; the
                    // invoice still goes on to be finished.
                    if(!TextUtils.isEmpty(pnpRegisters)) {
                        addToBagPrinterError(payBag, pnpRegisters, false);
                    }

                } catch (FiscalizationPrinterException e) {
                    // Cancels any invoice left open on the printer before reporting the localized
                    // print error.
                    cancelRSInvoice(printer);
                    Log.errorWithThrowable(LOG, "Printer error printing RS invoice", e);
                    return payBag.withStopError(new PrinterError(context.getString(R.string.error_invoice_rs_print)));
                }
            }

            // finish invoice
            try {
                // Reached after a successful print, or without printing on an unlicensed version;
                // the revert steps returned by finishInvoice are not kept in this flow.
                finishInvoice(invoice);
            } catch (BusinessError e) {
                Monitor.signal(e);
                return payBag.withStopError(e);
            }
        }

        // Warehouse update, if used and not already done
        if (AppSettings.isAlwaysEnabled()) {
            // Runs for already paid invoices too, so a stock update that failed before is tried
            // again.
            if(!invoice.is_warehouse_updated) {
                publishProgress(context.getString(R.string.label_update_warehouse));
                updateWarehouse(invoice, payBag);
            }
        } else {
            // When isAlwaysEnabled is false the flag is forced to false and no stock update is
            // made.
            invoice.is_warehouse_updated = false;
        }

        return  payBag;
    }

    /**
     * Records a print problem on the bag without setting a stop error, so the payment result is
     * not undone.
     */
    private void addToBagPrinterError(PayBag payBag, Context context, int resIdErrorText, boolean askToRepeatPrint) {
        payBag.printError = new PrinterError(context.getString(resIdErrorText));
        payBag.askToRepeatPrintOnError = false;
    }

    /**
     * String variant, used for the raw paper status text returned by the fiscal printer.
     */
    private void addToBagPrinterError(PayBag payBag, String errorText, boolean askToRepeatPrint) {
        payBag.printError = new PrinterError(errorText);
        payBag.askToRepeatPrintOnError = false;
    }

    /**
     * Best effort: a failed cancel is swallowed so that the caller's print error is the one
     * reported.
     */
    private void cancelRSInvoice(IFiscalizationPrinter printer) {
        try {
            printer.cancelStartedInvoice();
        } catch (FiscalizationPrinterException ignorable) {
        }
    }

    /**
     * Returns null when every item passes, otherwise the bag with a stop error naming the first
     * failing product. For the hcp printer model only the local PLU record is required. Other
     * models also download each product by PLU and require the printer to return it.
     */
    private PayBag checkInvoiceForPLUs(PayBag payBag, Invoice invoice, Context context, IFiscalizationPrinter printer) {
        publishProgress(context.getString(R.string.label_checking_invoice));
        for(InvoiceItem ii : invoice.getInvoiceItems()) {

            //RS - products must have plu
            RSItemData rsItemData = RSItemData.queryByProduct(ii.product_id);

            if(rsItemData == null || rsItemData.plu == null) {
                return payBag.withStopError(new PantheonError("Missing PLU code for item: " + ii.product_name));
            } else {
                FiscalizationPrinterType printerType = FiscalizationPrinterType.GetFromId(AppSettings.getFiscalPrinterModelId());
                if(!FiscalizationPrinterType.hcp.equals(printerType)) {
                    try {
                        PrinterProduct printerProduct = printer.downloadProduct(rsItemData.plu);
                        if(printerProduct == null) {
                            return payBag.withStopError(new PantheonError("Product: " + ii.product_name + " not present on the printer"));
                        }

                    } catch (Exception e) {
                        // Any exception from the download, checked or runtime, stops the payment
                        // with the product name and the cause attached.
                        return payBag.withStopError(new PantheonError("Error getting product data from the printer for: " + ii.product_name, e));
                    }
                }
            }
        }
        return null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // {ALL, TRAINING}
    //////////////////////////////////////////////////////////////////////////////////////////
    private PayBag backgroundTaskAll(PayBag payBag) {

        // Full payment flow for REGISTER and REVIEW. For an unpaid invoice the steps run in a
        // fixed order: recheck amounts, number and date, ZKI precheck, the Slovenian wallet
        // payments, terminal card payments, fiscalization, then marking paid. Each failure runs
        // revertAll and returns a stop error. Stock update and printing follow even for invoices
        // already paid, and their problems are only recorded on the bag.
        Invoice invoice = payBag.invoice;
        Context context = PantheonRAApplication.getContext();

        // Set once any terminal card transaction starts; later it enables the print delay and the
        // printing of the signature slip.
        boolean wasUsedPosTerminal = false;
        // Class to generate JIR and ZKI
        Fiskal fiskal = new Fiskal();

        // check data, calculate jir and pay
        if(!invoice.is_paid) {
            // perform last check of data
            try {
                publishProgress(context.getString(R.string.label_checking_invoice));
                // A missing POS device stops the payment before any invoice data is changed.
                if(AppSettings.getPosDevice()==null) {
                    Monitor.signal("Pos device is null when paying bill");
                    return payBag.withStopError(new PantheonError("Pos device misconfiguration"));
                }
                // The recheck runs only while the invoice has no JIR, so a fiscalized invoice that
                // is being retried keeps its stored amounts.
                if(TextUtils.isEmpty(invoice.jir_code)) {
                    // calculate paid - payment settings might be changed
                    BDecimal paidAmount = BDecimal.ZERO;
                    // Return amounts are cleared before summing, so change left by an earlier
                    // attempt with different payment lines does not survive.
                    for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                        ipt.return_amount = null;
                        paidAmount = paidAmount.add(ipt.amount);
                    }
                    invoice.paid_amount = paidAmount;

                    // check total amount with to paid amount - if payment with cash
                    if (invoice.paid_amount.above(invoice.total_amount_with_tax)) {
                        // Change goes to the first cash line found, as paid minus total. Example:
                        // 30.00 card and 20.00 cash on a 42.30 total give a paid amount of 50.00
                        // and a return of 7.70 on the cash line. With no cash line, no change is
                        // recorded.
                        for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                            PaymentType pt = PaymentType.get(ipt.payment_type_id);
                            if (pt.payment_method == PaymentMethod.CASH) {
                                ipt.return_amount = invoice.paid_amount.subtract(invoice.total_amount_with_tax);
                                ipt.saveAndCommit();
                                break;
                            }
                        }
                    }

                    invoice.saveAndCommit();

                    BillingFactory.getBillingCalculations().checkCaclulations(invoice);
                    fiskal.checkAndPrepareInvoice(invoice);
                }

            } catch (RuntimeException e) {
                // Unexpected runtime failures are signalled and wrapped in error_invoice_recheck;
                // a BusinessError from the checks is only logged and returned.
                Monitor.signal(e);
                return payBag.withStopError(new BusinessError(R.string.error_invoice_recheck, e));
            } catch (BusinessError e) {
                Log.warn(LOG, "Fiskal check failed: " + e.getMessage());
                return payBag.withStopError(e);
            }

            // Numbering runs only while there is no JIR. Its revert step is registered before
            // generation, so a failure during generation can undo it at once.
            if(TextUtils.isEmpty(invoice.jir_code)) {
                // generate invoice date and invoice number
                final boolean drawsNumber = invoice.getInvoiceNumber() == null;
                revert.add(new RevertStep() {
                    @Override
                    public void revert() {
                        if (drawsNumber) {
                            revertNumbering();
                            invoice.invoice_ref = null;
                            invoice.invoice_num = null;
                            invoice.saveAndCommit();
                            Log.debug(LOG, "Revert numbering");
                        }
                    }
                });

                if(invoice.getInvoiceNumber() == null) {
                    publishProgress(context.getString(R.string.label_generating_invoice_number));
                }
                try {
                    generateInvoiceNumberAndDates(invoice, payBag.forceDate);
                } catch (BusinessError e) {
                    revertAll();
                    Log.error(LOG, "Error while generating invoice number");
                    Monitor.signal(e);
                    return payBag.withStopError(e);
                }
            }

            // generate ZKI if there is no JIR yet
            if (AppSettings.isFiscalizationRequired() && eu.ralsaren.fiscalization.hr.Format.isEmpty(invoice.jir_code)) {
                // The ZKI is computed here only as an early check of its inputs. The value is
                // discarded and computed again right before fiscalization.
                publishProgress(context.getString(R.string.label_generating_zki));
                try {
                    generateZKI(invoice, fiskal);
                } catch (BusinessError e) {
                    revertAll();
                    Monitor.signal(e);
                    Log.error(LOG, "Revert while trying to generate ZKI");
                    return payBag.withStopError(e);
                }
            }

            // moneta payment
            PaymentType monetaPaymentType = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.getByCode(AppSettings.getMonetaPaymentType()) : null;
            // Runs only in Slovenia, with a configured payment type and a full license, and only
            // when the invoice has a line of that type.
            if (monetaPaymentType != null && LicenseManager.hasFullLicense()) {

                InvoicePaymentType ipt = invoice.getPaymentTypesByPaymentTypeCode(AppSettings.getMonetaPaymentType());           // returns single payment
                if (ipt != null) {

                    publishProgress(context.getString(R.string.label_moneta_getting_token));
                    MonetaProcessor processor = new MonetaProcessor();
                    try {
                        // A failure runs every step registered so far, which at this point is the
                        // numbering step.
                        processor.processMonetaPayment(ipt, monetaListener);
                    } catch (PantheonError e) {
                        revertAll();
                        Log.error(LOG, "Revert while Moneta payment");
                        Monitor.signal(e);
                        return payBag.withStopError(e);
                    }
                }
            }

            // TS valu wallet payment
            PaymentType valuPaymentType = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.getByCode(AppSettings.getValuPaymentType()) : null;
            // Same rules as the Moneta step above, checked after it, using the getValuPaymentType
            // code.
            if (valuPaymentType != null && LicenseManager.hasFullLicense()) {

                InvoicePaymentType ipt = invoice.getPaymentTypesByPaymentTypeCode(AppSettings.getValuPaymentType());           // returns single payment
                if (ipt != null) {

                    publishProgress(context.getString(R.string.label_valu_getting_token));
                    ValuProcessor processor = new ValuProcessor();
                    try {
                        processor.proceedPayment(ipt, valuListener);
                    } catch (PantheonError e) {
                        revertAll();
                        Log.error(LOG, "Revert while TS wallet payment");
                        Monitor.signal(e);
                        return payBag.withStopError(e);
                    }
                }
            }

            // card payment
            if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullLicense()) {

                // collect card payments, excluding the Moneta payment type
                ArrayList<InvoicePaymentType> cardPaymentLines = new ArrayList<>();
                // The getMonetaPaymentType line is excluded because it was handled above, even if
                // its payment method is CARD.
                for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                    PaymentType pt = PaymentType.get(ipt.payment_type_id);
                    if (pt.payment_method == PaymentMethod.CARD && !pt.equals(monetaPaymentType)) {
                        cardPaymentLines.add(ipt);
                    }
                }
                if(cardPaymentLines.size()>0) {
                    publishProgress(context.getString(R.string.label_validate_card_transaction));
                    // The terminal test runs first, but missing IP or port settings are reported
                    // before a failed connection is.
                    PosTerminalHelper.TerminalTest test = PosTerminalHelper.testTerminal();
                    if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                        revertAll();
                        return payBag.withStopError(new PantheonError(R.string.error_pos_not_configured));
                    }
                    if (!test.isConnected) {
                        revertAll();
                        return payBag.withStopError(new PantheonError(R.string.error_pos_not_detected));
                    }

                    // Each card line gets its own processor. The step it returns is appended, so a
                    // failure on a later line, in fiscalization or in finishing also runs the
                    // steps for earlier card transactions.
                    for (InvoicePaymentType ipt : cardPaymentLines) {

                        wasUsedPosTerminal = true;
                        publishProgress(context.getString(R.string.label_validate_card_transaction) + " " + ipt.payment_type_name);

                        // get new processor
                        Ict220Processor processor = new Ict220Processor(posListener);

                        try {
                            revert.add(processor.processCardTransaction(ipt));
                        } catch (PosTerminalError e) {
                            // While isDisabledForAll is true, the terminal response of the failed
                            // transaction is printed before reverting. Print errors there are
                            // ignored so that the terminal error is what gets returned.
                            if(AppSettings.isDisabledForAll()) {
                                // print the terminal response on error
                                try {
                                    printPosTerminalResponse(e.getResponse());
                                } catch (PantheonError ignored) {
                                    // swallow
                                }
                            }
                            revertAll();
                            Log.error(LOG, "Revert while POS payment");
                            Monitor.signal(e);
                            return payBag.withStopError(e);
                        } catch (PantheonError e) {
                            revertAll();
                            Log.error(LOG, "Revert while POS payment");
                            Monitor.signal(e);
                            return payBag.withStopError(e);
                        }
                    }
                }
            }

            // generate JIR
            if (AppSettings.isFiscalizationRequired()) {
                // Registered before the fiscal call, so a failure here or in finishInvoice clears
                // both codes and saves the invoice.
                revert.add(new RevertStep() {
                    @Override
                    public void revert() {
                        invoice.jir_code = null;
                        invoice.zki_code = null;
                        invoice.saveAndCommit();
                        Log.debug(LOG, "Revert jir and zki code");
                    }
                });
                try {
                    // only if there is no jir yet
                    if(eu.ralsaren.fiscalization.hr.Format.isEmpty(invoice.jir_code)) {

                        // generate zki
                        publishProgress(context.getString(R.string.label_generating_zki));
                        // Recomputed with the number and dates now fixed. generateZKI returns the
                        // stored zki_code when fiscalization is off or a JIR already exists.
                        invoice.zki_code = generateZKI(invoice, fiskal);

                        publishProgress(context.getString(R.string.label_invoice_fiscalizing));
                        // A number still missing at this point is made and committed before
                        // fiscalizing. A failure there is shown as a toast and rethrown into the
                        // catch below, which runs revertAll.
                        if(invoice.invoice_ref != null && invoice.invoice_num != null) {
                            fiscalize(invoice, payBag, fiskal);
                        }
                        else {
                            try {
                                invoice.makeInvoiceNumber();
                                invoice.saveAndCommit();
                                fiscalize(invoice, payBag, fiskal);
                            } catch (BusinessError e) {
                                e.printStackTrace();
                                Monitor.signal(e);
                                ViewUtil.toastError(R.string.error_generating_invoice_number);
                                throw e;
                            }
                        }
                    }

                } catch (PantheonError e) {
                    // Fiscal timeouts and call errors do not arrive here: fiscalize stores them on
                    // the bag, and the payment continues without a JIR.
                    revertAll();
                    Log.error(LOG, "Revert while generating zki and jir code");
                    Monitor.signal(e);
                    return payBag.withStopError(e);
                }
            }

            // finish invoice
            try {
                // From here on no failure reverts the payment; warehouse and print problems are
                // only recorded on the bag.
                revert.addAll(finishInvoice(invoice));
            } catch (BusinessError e) {
                revertAll();
                Log.error(LOG, "Revert while finishing invoice");
                Monitor.signal(e);
                return payBag.withStopError(e);
            }

        }

        // Warehouse update, if used and not already done
        if (AppSettings.isAlwaysEnabled()) {
            // Runs for already paid invoices too, so a retry finishes a stock update that failed
            // before.
            if(!invoice.is_warehouse_updated) {
                publishProgress(context.getString(R.string.label_update_warehouse));
                updateWarehouse(invoice, payBag);
            }
        } else {
            invoice.is_warehouse_updated = false;
        }

        // print invoice
        publishProgress(context.getString(R.string.label_print_invoice));

        if(wasUsedPosTerminal && AppSettings.getPrinterType()== PrinterType.ASSECO_ICT220) {
            // wait so the POS slip is not printed before the invoice
            SystemClock.sleep(POS_TERMINAL_PRINT_DELAY);
        }

        // An invoice that reaches printing without a number gets one here first. If that fails,
        // the invoice is not printed and only a toast reports it.
        if(invoice.invoice_ref != null && invoice.invoice_num != null) {
            // doPrintNoException returns null on success, so after a successful print this
            // assignment leaves printError null.
            payBag.printError = doPrintNoException(invoice, payBag.printCopy);
        }
        else {
            try {
                invoice.makeInvoiceNumber();
                invoice.saveAndCommit();
                // print invoice
                payBag.printError = doPrintNoException(invoice, payBag.printCopy);
            } catch (BusinessError e) {
                e.printStackTrace();
                Monitor.signal(e);
                ViewUtil.toastError(R.string.error_generating_invoice_number);
            }
        }

        // also print pos terminal receipt
        if(wasUsedPosTerminal && AppSettings.isDisabledForAll()) {
            //only if signatures are present
            Ict220Processor processor = new Ict220Processor(posListener);
            // The slip is printed only when Ict220Processor finds a transaction that carries a
            // signature among the invoice's payment lines.
            if(processor.hasSignatureTransactions(invoice.getPaymentTypes())) {
                try {
                    // Idle here - to prevent race with printing invoice and slip from pos terminal
                    // overwriting signatures one on another in printing buffer
                    SystemClock.sleep(1500);
                    printPosSignatures(invoice);
                } catch (PantheonError e) {
                    // Signature print failures are reported to the user and the monitor, but they
                    // do not change the returned bag.
                    ViewUtil.toastLong(e.getId());
                    Log.errorWithThrowable(LOG, "Error printing invoice", e);
                    Monitor.signal(e);
                }
            }
        }

        return payBag;
    }

    /**
     * Wrapper for the RS flow: returns null on success, or the bag with a stop error. It registers
     * no revert step.
     */
    private PayBag generateInvoiceDateAndNumber(PayBag payBag, Invoice invoice, Context context) {
        if(invoice.getInvoiceNumber() == null) {
            publishProgress(context.getString(R.string.label_generating_invoice_number));
        }
        try {
            generateInvoiceNumberAndDates(invoice, payBag.forceDate);
        } catch (BusinessError e) {
            Monitor.signal(e);
            return payBag.withStopError(e);
        }
        return null;
    }

    /**
     * Same recheck as at the start of backgroundTaskAll, returning null on success. Fiscal
     * preparation runs only when the license is valid for the country and a Fiskal is given.
     */
    private PayBag checkInvoice(PayBag payBag, Invoice invoice, Context context, Fiskal fiskal) {
        try {
            publishProgress(context.getString(R.string.label_checking_invoice));
            if(AppSettings.getPosDevice()==null) {
                Monitor.signal("Pos device is null when paying bill");
                return payBag.withStopError(new PantheonError("Pos device misconfiguration"));
            }
            if(TextUtils.isEmpty(invoice.jir_code)) {
                // calculate paid - payment settings might be changed
                BDecimal paidAmount = BDecimal.ZERO;
                for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                    ipt.return_amount = null;
                    paidAmount = paidAmount.add(ipt.amount);
                }
                invoice.paid_amount = paidAmount;

                // check total amount with to paid amount - if payment with cash
                if (invoice.paid_amount.above(invoice.total_amount_with_tax)) {
                    // Same change rule as in backgroundTaskAll: only the first cash line receives
                    // paid minus total.
                    for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                        PaymentType pt = PaymentType.get(ipt.payment_type_id);
                        if (pt.payment_method == PaymentMethod.CASH) {
                            ipt.return_amount = invoice.paid_amount.subtract(invoice.total_amount_with_tax);
                            ipt.saveAndCommit();
                            break;
                        }
                    }
                }

                invoice.saveAndCommit();

                BillingFactory.getBillingCalculations().checkCaclulations(invoice);
                if(AppSettings.isLicenseValidForCountry() && fiskal!=null) {
                    fiskal.checkAndPrepareInvoice(invoice);
                }
            }

        } catch (RuntimeException e) {
            Monitor.signal(e);
            return payBag.withStopError(new BusinessError(R.string.error_invoice_recheck, e));
        } catch (BusinessError e) {
            return payBag.withStopError(e);
        }
        return null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // only {FISKAL}
    //////////////////////////////////////////////////////////////////////////////////////////
    private PayBag backgroundTaskFiscal(PayBag payBag) {

        // FISCALIZE flow: when the invoice has no JIR yet, it rechecks, numbers and dates,
        // fiscalizes and finishes the invoice, reverting on failure. Unlike backgroundTaskAll it
        // does not recompute paid or change amounts, and it runs no wallet, card or print step.
        Invoice invoice = payBag.invoice;
        Context context = PantheonRAApplication.getContext();

        // Class to generate JIR and ZKI
        Fiskal fiskal = new Fiskal();

        // An invoice that already has a JIR goes straight to the warehouse update.
        if(eu.ralsaren.fiscalization.hr.Format.isEmpty(invoice.jir_code)) {

            // perform last check of data
            try {
                publishProgress(context.getString(R.string.label_checking_invoice));
                BillingFactory.getBillingCalculations().checkCaclulations(invoice);
                fiskal.checkAndPrepareInvoice(invoice);
            } catch (RuntimeException e) {
                Monitor.signal(e);
                return payBag.withStopError(new BusinessError(R.string.error_invoice_recheck, e));
            } catch (BusinessError e) {
                Log.warn(LOG, "Fiskal check failed: " + e.getMessage());
                return payBag.withStopError(e);
            }

            // generate invoice date and invoice number
            if (invoice.getInvoiceNumber() == null) {
                publishProgress(context.getString(R.string.label_generating_invoice_number));
            }

            try {
                // This revert step only calls revertNumbering; the invoice's number fields are
                // left as they are.
                revert.add(new RevertStep() {
                    @Override
                    public void revert() {
                        revertNumbering();
                    }
                });
                generateInvoiceNumberAndDates(invoice, payBag.forceDate);
            } catch (BusinessError e) {
                revertAll();
                Log.error(LOG, "Revert while generating invoice number");
                Monitor.signal(e);
                return payBag.withStopError(e);
            }

            // generate ZKI
            if (AppSettings.isFiscalizationRequired()) {

                publishProgress(context.getString(R.string.label_generating_zki));

                // Registered before the ZKI is made, so a failed fiscal call or a failed
                // finishInvoice clears both codes.
                revert.add(new RevertStep() {
                    @Override
                    public void revert() {
                        invoice.jir_code = null;
                        invoice.zki_code = null;
                        invoice.saveAndCommit();
                        Log.debug(LOG, "Revert jir and zki code");
                    }
                });


                try {

                    // generate zki
                    invoice.zki_code = generateZKI(invoice, fiskal);

                    publishProgress(context.getString(R.string.label_invoice_fiscalizing));
                    // Timeouts and call failures come back on payBag.fiskalError instead of being
                    // thrown, so the invoice is still finished without a JIR.
                    fiscalize(invoice, payBag, fiskal);

                } catch (FiskalError | BusinessError e) {
                    revertAll();
                    Log.error(LOG, "Revert while generating zki and jir code");
                    Monitor.signal(e);
                    return payBag.withStopError(e);
                }
            }

            // finish invoice
            try {
                revert.addAll(finishInvoice(invoice));
            } catch (BusinessError e) {
                revertAll();
                Log.error(LOG, "Revert while finishing invoice");
                Monitor.signal(e);
                return payBag.withStopError(e);
            }

            // need this update here because printing might not be called
            invoice.save(SyncStatus.READY);
        }

        // Warehouse update, if used and not already done
        if (AppSettings.isAlwaysEnabled()) {
            if(!invoice.is_warehouse_updated) {
                publishProgress(context.getString(R.string.label_updating_stock));
                updateWarehouse(invoice, payBag);
                // need this update here because printing might not be called
                invoice.save(SyncStatus.READY);
            }
        } else {
            invoice.is_warehouse_updated = false;
        }

        return payBag;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // only {FISKAL COPY}
    //////////////////////////////////////////////////////////////////////////////////////////
    private PayBag backgroundTaskFiscalCopy(PayBag payBag) {

        // Fiscalizes a copy of an existing invoice. It runs no check, numbering, finishing or
        // warehouse step and registers no revert step, so an error only stops the task.
        Invoice invoice = payBag.invoice;
        Context context = PantheonRAApplication.getContext();

        // Class to generate JIR and ZKI
        Fiskal fiskal = new Fiskal();

        if (AppSettings.isFiscalizationRequired()) {
            try {

                publishProgress(context.getString(R.string.label_invoice_fiscalizing));
                // fiscalizeCopy puts timeouts and call errors on payBag.fiskalError, so only other
                // failures reach the catch below.
                fiscalizeCopy(invoice, payBag, fiskal);

            } catch (FiskalError | BusinessError e) {
                Log.error(LOG, "Revert while generating zki and jir code");
                Monitor.signal(e);
                return payBag.withStopError(e);
            }
        }

        return payBag;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Transaction segments
    //////////////////////////////////////////////////////////////////////////////////////////
    private static PayBag updateWarehouse(Invoice invoice, PayBag payBag) {
        // ne učitava se lager tip TRAINING
        if(AppSettings.isAlwaysEnabled() && invoice.invoice_type != InvoiceType.TRAINING)
        {
            // Uses its own DB session: success() is reached only when the warehouse update returns
            // normally, and end() runs in finally whatever happens. Failures go to
            // payBag.warehouseError instead of a stop error, so the paid invoice stays paid.
            if(!invoice.is_warehouse_updated) {
                DbSession.begin();
                try {
                    WarehouseBLL.updateWarehouseByOutputInvoice(invoice.id);
                    DbSession.success();
                } catch (BusinessError e) {
                    Monitor.signal(e);
                    payBag.warehouseError = e;
                } catch (RuntimeException e) {
                    Monitor.signal(e);
                    payBag.warehouseError = new BusinessError(R.string.error_warehouse_update, e);
                } finally {
                    DbSession.end();
                }
            }
        } else {
            invoice.is_warehouse_updated = false;
        }
        return payBag;
    }

    /**
     * Returns a new ZKI only when fiscalization is required and there is no JIR; otherwise it
     * returns the stored zki_code unchanged, which may be null. The code is derived from the
     * invoice timestamp, number and total with tax, so numbering and dating must come first.
     * PantheonError from Fiskal becomes error_zki_arg carrying its message, and runtime failures
     * become error_zki.
     */
    static String generateZKI(Invoice invoice, Fiskal fiskal) throws BusinessError {
        if (AppSettings.isFiscalizationRequired()) {
            try {
                if (eu.ralsaren.fiscalization.hr.Format.isEmpty(invoice.jir_code)) {
                    String zki_code = fiskal.generateZki(invoice.invoice_uts, invoice.getInvoiceNumber(), invoice.total_amount_with_tax);
                    if(TextUtils.isEmpty(zki_code)) {
                        // this shouldn't happen
                        throw new BusinessError(R.string.error_zki);
                    }
                    return zki_code;
                }
            } catch (PantheonError e) {
                throw new BusinessError(R.string.error_zki_arg, e, e.getMessage());
            } catch (RuntimeException e) {
                throw new BusinessError(R.string.error_zki, e);
            }
        }
        return invoice.zki_code;
    }

    /**
     * Mutable holder used by Montenegro numbering, so the caller's invoice object can replace the
     * copy loaded from the database. toString requires the invoice to have a number.
     */
    public static class InvoiceListItem {
        public Invoice invoice;

        public InvoiceListItem(Invoice invoice) {
            this.invoice = invoice;
        }

        @Override
        public String toString() {
            return invoice.getInvoiceNumber().toString();
        }
    }

    /**
     * Sends the invoice to the fiscal service by id and commits the returned JIR at once. A
     * timeout is kept on payBag.fiskalError without signalling, and a call error is also
     * signalled; in both cases the invoice goes on without a JIR. Only runtime failures are
     * thrown, as error_fiskal_invoke.
     */
    static PayBag fiscalize(Invoice invoice, PayBag payBag, Fiskal fiskal) throws BusinessError, FiskalError {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);

        if (AppSettings.isFiscalizationRequired()) {
            try {
                invoice.jir_code = fiskal.fiskalizirajRacun(invoice.id);
                invoice.saveAndCommit();
            } catch (FiskalTimeoutError e) {
                payBag.fiskalError = e;
            } catch (FiskalCallError e) {
                Monitor.signal(e);
                payBag.fiskalError = e;
            } catch (RuntimeException e) {
                throw new BusinessError(R.string.error_fiskal_invoke, e);
            }
        }
        return payBag;
    }

    /**
     * Same error handling as fiscalize, but it calls the copy service and assigns the returned
     * code to invoice.jir_code.
     */
    static PayBag fiscalizeCopy(Invoice invoice, PayBag payBag, Fiskal fiskal) throws BusinessError, FiskalError {
        if (AppSettings.isFiscalizationRequired()) {
            try {
                invoice.jir_code = fiskal.fiscalizeInvoiceCopy(invoice.id);
            } catch (FiskalTimeoutError e) {
                payBag.fiskalError = e;
            } catch (FiskalCallError e) {
                Monitor.signal(e);
                payBag.fiskalError = e;
            } catch (RuntimeException e) {
                throw new BusinessError(R.string.error_fiskal_invoke, e);
            }
        }
        return payBag;
    }

    /**
     * Marks the invoice delivered and paid, clears its vet insurance record if there is one,
     * recalculates delivered quantities of the linked order, and returns revert steps to the
     * caller. The first step restores only the flags that were false on entry: an invoice already
     * delivered but unpaid gets just is_paid reset. On a runtime failure the steps collected so
     * far are run here before error_invoice_cant_mark_as_paid is thrown.
     */
    static ArrayList<RevertStep> finishInvoice(final Invoice invoice) throws BusinessError {

        Log.debug(LOG, "Revert finish invoice");
        ArrayList<RevertStep> revert = new ArrayList<>();
        final boolean revertDelivery = !invoice.is_delivered;
        final boolean revertPayment = !invoice.is_paid;

        try {
            revert.add(new RevertStep() {
                @Override
                public void revert() {
                    if(revertDelivery) {
                        invoice.is_delivered = false;
                    }
                    if (revertPayment) {
                        invoice.is_paid = false;
                    }
                    invoice.saveAndCommit();
                }
            });

            invoice.is_delivered = true;
            invoice.is_paid = true;
            invoice.saveAndCommit();

            InvoiceVetInsurance vetInsurance = InvoiceVetInsurance.queryByInvoiceId(invoice.id);
            if(vetInsurance != null) {
                vetInsurance.cleanVetInsurance();
            }

            // check for orders and recalculate if order is used
            Order order = null;
            // Only the first invoice item with an order link decides the order; links on later
            // items are not looked at.
            for(InvoiceItem ii : invoice.getInvoiceItems()) {
                OrderItemLink link = OrderItemLink.queryByInvoiceItemId(ii.id);
                if (link != null) {
                    OrderItem oi = OrderItem.get(link.order_item_id);
                    order = Order.get(oi.order_id);
                    break;
                }
            }

            if (order != null) {
                final Order finalOrder = order;
                // Added after the flag step, so when the list runs in order the flags are reset
                // and saved before the order is recalculated again.
                revert.add(new RevertStep() {
                    @Override
                    public void revert() {
                        finalOrder.recalculateDeliveredForAllItems();
                    }
                });

                order.recalculateDeliveredForAllItems();
            }

            return revert;
        } catch (RuntimeException e) {
            for (RevertStep revertStep : revert) {
                revertStep.revert();
            }
            throw new BusinessError(R.string.error_invoice_cant_mark_as_paid, e);
        }
    }

    /**
     * Draws a number when the invoice has none, advances the subject's transaction call number,
     * sets or fixes the invoice dates, and commits. New dates must pass both the
     * last-invoice/business-year check and the journal check, while kept dates are only fixed and
     * journal-checked. Runtime failures are wrapped as error_generating_invoice_number.
     */
    static void generateInvoiceNumberAndDates(Invoice invoice, boolean forceInvoiceDates) throws BusinessError {
        InvoiceNumber number = invoice.getInvoiceNumber();
        MoveSubject moveSubject = invoice.getInvoiceSubject();

        // For Montenegro, lookup maps the ids of unnumbered invoices to list items, so the invoice
        // being paid can be found among them.
        HashMap<Long, InvoiceListItem> lookup = new HashMap<>();
        ArrayList<Invoice> ids = Invoice.invoicesWithoutNumber();
        ArrayList<InvoiceListItem> invoices = new ArrayList<>();
        try {
            if (number == null) {

                // In Montenegro, every stored invoice without a number is numbered in the same
                // pass, this invoice included.
                if (AppSettings.getCountry() == Country.MONTENEGRO && ids != null) {

                    // number all invoices that are still without a number
                    try {
                        // add new invoices
                        for (Invoice id : ids) {
                            Invoice listed = Invoice.get(id.id);
                            InvoiceListItem item = new InvoiceListItem(listed);
                            invoices.add(item);
                            lookup.put(listed.id, item);
                        }
                        // The loaded copy of this invoice is replaced by the caller's object, so
                        // the number lands on the instance the task keeps using. If the invoice is
                        // not among the unnumbered ones, it is added at the end.
                        InvoiceListItem own = lookup.get(invoice.id);
                        if (own != null) {
                            own.invoice = invoice;
                        } else {
                            invoices.add(new InvoiceListItem(invoice));
                        }

                        // loop through all invoices in the list
                        int counter = 0;
                        // List order decides numbering order; entries that already have an
                        // invoice_ref are skipped.
                        while (invoices.size() > counter) {
                            Invoice listed = invoices.get(counter++).invoice;
                            if (listed.invoice_ref == null) {
                                listed.makeInvoiceNumber();
                                listed.saveAndCommit();
                            }
                        }

                        // retry while there are still invoices without number
                        int count = Invoice.invoicesWithoutNumber().size();
                        int cnt = 0;
                        // At most four extra passes run (cnt 0 to 3) while the database still
                        // reports unnumbered invoices. For example, one invoice that never gets a
                        // number makes all four passes run before the toast.
                        while (count > 0 && cnt <= 3) {
                            counter = 0;
                            while (invoices.size() > counter) {
                                Invoice listed = invoices.get(counter++).invoice;
                                if (listed.invoice_ref == null) {
                                    listed.makeInvoiceNumber();
                                    listed.saveAndCommit();
                                }
                            }
                            // recalculate new count
                            count = Invoice.invoicesWithoutNumber().size();
                            cnt++;
                        }

                        // Leftover unnumbered invoices only produce a toast; the method goes on to
                        // date this invoice.
                        if (count > 0) {
                            // some invoices are still without number
                            ViewUtil.toastLong(R.string.error_generating_invoice_number);
                        }
                    } catch (RuntimeException e) {
                        throw new BusinessError(R.string.error_generating_invoice_number_to_invoices_without_number, e);
                    }
                } else {
                    invoice.makeInvoiceNumber();
                }
            }

            // The subject's call number advances on every call, also when the invoice already had
            // a number.
            if (moveSubject != null) {
                moveSubject.updateTransactionCallNumber();
                moveSubject.saveAndCommit();
            }

            // Update invoice date
            if(forceInvoiceDates || invoice.invoice_uts == null) {
                // New dates are assigned here. REGISTER always takes this path because
                // doInBackground sets forceDate for it.
                Billing.setInvoiceDates(invoice);
                if (!Billing.checkInvoiceDateLastInvoiceAndBusinessYear(invoice) || !Billing.checkInvoiceDateJournal(invoice)) {
                    throw new BusinessError(R.string.error_invoice_date);
                }
            }
            else {
                // Existing dates are adjusted by fixInvoiceDates; the last-invoice and
                // business-year check is not applied to them.
                Billing.fixInvoiceDates(invoice);
                if (!Billing.checkInvoiceDateJournal(invoice)) {
                    throw new BusinessError(R.string.error_invoice_date);
                }
            }

            invoice.saveAndCommit();

        } catch (RuntimeException e) {
            throw new BusinessError(R.string.error_generating_invoice_number, e);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Print and reports
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void printPosTerminalResponse(PosResponse response) throws PantheonError {

        //builds report
        try {
            // Prints the terminal's response for a failed card transaction without opening the
            // cash drawer, and logs the text as well. Printer errors are toasted and rethrown as
            // error_print_driver_error_arg with the driver message, and other runtime errors as
            // error_print.
            ReportPosTransaction report = new ReportPosTransaction(response);
            ReportBuilder rb = new ReportBuilder(report.getFilename());
            report.prepareForPrint(rb);

            // this will log text
            rb.sendToLog();
            // and print
            PrintController printController = new PrintController();
            printController.sendToPrinter(rb, Drawer.SKIP);
        } catch (PrinterError e) {
            ViewUtil.toastLong(e.getId());
            Log.errorWithThrowable(LOG, "Error printing pos terminal response", e);
            Monitor.signal(e);
            throw new PantheonError(R.string.error_print_driver_error_arg, e, e.getLocalizedMessage());
        } catch (RuntimeException e) {
            Log.errorWithThrowable(LOG, "Error printing pos terminal response", e);
            Monitor.signal(e);
            throw new PantheonError(R.string.error_print, e);
        }
    }

    private static void printPosSignatures(Invoice invoice) throws PantheonError {

        // build report
        try {
            // The slip name uses invoice_num, so the invoice must already be numbered. Nothing is
            // sent to the printer when printSignaturesIfNeeded adds no text.
            ReportBuilder rb = new ReportBuilder("slip_" + invoice.invoice_num.toString());
            ReportPosTransaction.printSignaturesIfNeeded(rb, invoice);
            if(!TextUtils.isEmpty(rb.getText())) {
                // this will log text
                rb.sendToLog();
                PrintController printController = new PrintController();
                printController.sendToPrinter(rb, Drawer.SKIP);
            }

        } catch (PrinterError e) {
            // A toast is shown only for a positive message id. The PrinterError is rethrown as it
            // is, not wrapped as in printPosTerminalResponse.
            if(e.getId()>0) {
                ViewUtil.toastLong(e.getId());
            }

            Log.errorWithThrowable(LOG, "Error printing pos terminal response", e);
            Monitor.signal(e);
            throw e;
        } catch (RuntimeException e) {
            Log.errorWithThrowable(LOG, "Error printing pos terminal response", e);
            Monitor.signal(e);
            throw new PantheonError(R.string.error_print, e);
        }
    }

    /**
     * Serbian counterpart of doPrintNoExceptionAll, built on ReportCompleteInvoiceRS with the same
     * copy, drawer and error handling.
     */
    static PantheonError doPrintNoExceptionRS(Invoice invoice, boolean printCopy) {

        try {
            ReportCompleteInvoiceRS report = new ReportCompleteInvoiceRS(invoice.id);
            ReportBuilder rb = new ReportBuilder(report.getFilename());
            report.prepareForPrint(rb);

            // this will log text
            rb.sendToLog();

            // and print
            if(LicenseManager.isLicensedVersion()) {
                PrintController printController = new PrintController();
                try {
                    printController.sendToPrinter(rb, Drawer.OPEN);

                    if (printCopy) {
                        try {
                            Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
                        } catch (InterruptedException e) {
                            // swallow
                        }

                        report = new ReportCompleteInvoiceRS(invoice.id);
                        rb = new ReportBuilder(null);
                        report.prepareForPrint(rb);
                        printController.sendToPrinter(rb, Drawer.OPEN);
                    }
                } catch (PrinterError e) {
                    Log.errorWithThrowable(LOG, "Printer error", e);
                    invoice.removeLastPrint();
                    return new PantheonError(R.string.error_print_driver_error_arg, e, e.getLocalizedMessage());
                }
            } else {
                // print preview
                report.printPreview(rb);
            }
        } catch (BusinessError e) {
            Log.errorWithThrowable(LOG, "Error printing invoice", e);
            Monitor.signal(e);
            return e;
        } catch (RuntimeException e) {
            Log.errorWithThrowable(LOG, "Error printing invoice", e);
            Monitor.signal(e);
            return new PantheonError(R.string.error_print, e);

        }

        return null;
    }

    // static method to allow printing without PayTask class
    static PantheonError doPrintNoException(Invoice invoice, boolean printCopy) {

        // Serbia uses the RS invoice report and every other country the general one; both return
        // null on success and an error object instead of throwing.
        if(AppSettings.getCountry() == Country.SERBIA) {
            return doPrintNoExceptionRS(invoice, printCopy);
        }
        return doPrintNoExceptionAll(invoice, printCopy);
    }

    static PantheonError doPrintNoExceptionAll(Invoice invoice, boolean printCopy) {
        ReportCompleteInvoice report = null;
        try {
            // Errors are returned, not thrown, so callers can store them as a non-stopping
            // printError after the payment is already final.
            report = new ReportCompleteInvoice(invoice.id);
            ReportBuilder rb = new ReportBuilder(report.getFilename());
            report.prepareForPrint(rb);

            // this will log text
            rb.sendToLog();

            // and print
            if(LicenseManager.isLicensedVersion()) {
                // Only licensed versions reach the printer; the else branch shows a preview
                // instead.
                PrintController printController = new PrintController();
                try {
                    // The original is printed with the drawer opened. For printCopy the code waits
                    // the configured double-print time, then prints a newly built report through
                    // an unnamed builder, again with Drawer.OPEN.
                    printController.sendToPrinter(rb, Drawer.OPEN);

                    if (printCopy) {
                        try {
                            Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
                        } catch (InterruptedException e) {
                            // swallow
                        }

                        report = new ReportCompleteInvoice(invoice.id);
                        rb = new ReportBuilder(null);
                        report.prepareForPrint(rb);
                        printController.sendToPrinter(rb, Drawer.OPEN);
                    }
                } catch (PrinterError e) {
                    Log.errorWithThrowable(LOG, "Printer error", e);
                    // removeLastPrint is called on the invoice before the wrapped driver message
                    // is returned, also when only the copy failed.
                    invoice.removeLastPrint();
                    return new PantheonError(R.string.error_print_driver_error_arg, e, e.getLocalizedMessage());
                }
            } else {
                // print preview
                report.printPreview(rb);
            }
        } catch (BusinessError e) {
            // A BusinessError from building the report is returned as it is; other runtime
            // failures become error_print.
            Log.errorWithThrowable(LOG, "Error printing invoice", e);
            Monitor.signal(e);
            return e;
        } catch (RuntimeException e) {
            Log.errorWithThrowable(LOG, "Error printing invoice", e);
            Monitor.signal(e);
            return new PantheonError(R.string.error_print, e);

        }

        return null;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Class to allow revert on certain steps in the transaction
    public static abstract class RevertStep {
        /**
         * The implementations in this class capture flags or objects when they are created, and
         * act on them when revertAll or finishInvoice runs them later.
         */
        public abstract void revert();
    }


    private void revertNumbering() {
        try {
            // Rolls back the invoice_output_number counter. A failure is only logged, so the
            // remaining revert steps still run.
            InvoiceNumber.revertNumberCounter("invoice_output_number");
        } catch (BusinessError e) {
            Log.errorWithThrowable(LOG, "Error reverting invoice counter", e);
        }
    }

    /**
     * Runs every registered step in the order it was added.
     */
    private void revertAll() {
        // turn back all active steps
        for (RevertStep revertStep : revert) {
            revertStep.revert();
        }
    }

    private PayBag backgroundTaskPrintOnly(PayBag payBag) {
        // PRINT_ONLY flow: reprints a paid invoice, plus its signature slip when a terminal card
        // payment carries signatures. An unpaid invoice stops with an error and nothing is
        // printed.
        Invoice invoice = payBag.invoice;
        Context context = PantheonRAApplication.getContext();

        boolean wasUsedPosTerminal = false;
        if(!invoice.is_paid) {
            return payBag.withStopError(new PantheonError("Invoice not finished"));
        } else {
            // moneta payment
            PaymentType monetaPaymentType = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.getByCode(AppSettings.getMonetaPaymentType()) : null;

            // The labelled break leaves the whole block at the first card line that is not the
            // Moneta type. Card lines count only when the terminal is in use, the license is full
            // and isDisabledForAll is true.
            checkWasUsedPosTerminal:
            if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullLicense() && AppSettings.isDisabledForAll()) {
                for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                    PaymentType pt = PaymentType.get(ipt.payment_type_id);
                    if (pt.payment_method == PaymentMethod.CARD && !pt.equals(monetaPaymentType)) {
                        wasUsedPosTerminal = true;
                        break checkWasUsedPosTerminal;
                    }
                }
            }
        }

        publishProgress(context.getString(R.string.label_print_invoice));
        // Unlike the full flow, there is no numbering fallback and no terminal delay before
        // printing.
        payBag.printError = doPrintNoException(invoice, payBag.printCopy);

        // also print pos terminal receipt
        if(wasUsedPosTerminal && AppSettings.isDisabledForAll()) {
            //only if signatures are present
            Ict220Processor processor = new Ict220Processor(posListener);
            if(processor.hasSignatureTransactions(invoice.getPaymentTypes())) {
                try {
                    // Idle here - to prevent race with printing invoice and slip from pos terminal
                    // overwriting signatures one on another in printing buffer
                    SystemClock.sleep(1500);
                    printPosSignatures(invoice);
                } catch (PantheonError e) {
                    ViewUtil.toastLong(e.getId());
                    Log.errorWithThrowable(LOG, "Error printing invoice", e);
                    Monitor.signal(e);
                }
            }
        }

        return payBag;
    }
}
