/*
 * Cancels an invoice on a background thread and returns a PayBag with the outcome. It first
 * reverses external payments recorded on the invoice: the two Slovenian provider payments, then
 * card payments on the POS terminal. Next it creates the storno invoice through Billing and, where
 * needed, checks, numbers and fiscalizes it, then finishes and prints it. Progress strings go
 * through publishProgress and reach the IPaymentServiceListener only while taskRunning is set,
 * between onPreExecute and onPostExecute. Any failure after the storno invoice exists goes through
 * revertInvoice, which restores the original, runs the queued revert steps and deletes the storno
 * invoice.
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
import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import app.mode.LicenseManager;

import java.util.ArrayList;

/**
 * Task za storno računov
 * @apiNote ob napaki pri stornu se storno plačil pri drugih ponudnikih ne razveljavi
 */
public class StornoTask extends AsyncTask<StornoBag, String, PayBag> {

    private static final String LOG = "StornoTask";

    /**
     * Milliseconds to wait before printing, applied only when the POS terminal was used for a card
     * cancellation and the printer type is ASSECO_ICT220.
     */
    private static final int POS_TERMINAL_PRINT_DELAY = 3000;

    private IPaymentServiceListener listener;
    /**
     * Set in onPreExecute and cleared in onPostExecute; onProgressUpdate drops messages while it
     * is false.
     */
    private boolean taskRunning = false;

    /**
     * Type of the invoice being cancelled, captured in doInBackground so revertNumbering knows
     * which counter to roll back.
     */
    private InvoiceType invoiceType;
    /**
     * Undo actions run by revertInvoice. The only step this class adds is the numbering rollback,
     * and only when the storno invoice has no jir_code.
     */
    private ArrayList<PayTask.RevertStep> revert = new ArrayList<>();

    /**
     * Routes hold and error messages from the card processor to the progress display; PosResponse
     * messages are ignored.
     */
    private IPosListener posListener = new IPosListener() {
        @Override
        public void posMessage(PosResponse msg) {
            // not used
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

    public StornoTask(IPaymentServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the whole cancellation in a fixed order and returns the PayBag; only the first
     * StornoBag is read. Every failure returns through withStopError. Once a storno invoice has
     * been created, a failure first points payBag.invoice back at the original invoice.
     */
    @Override
    protected PayBag doInBackground(StornoBag... createBag) {
        StornoBag stornoBag = createBag[0];
        Invoice invoiceToCancel = stornoBag.invoiceToCancel;
        // Stays null when no invoice was passed; revertNumbering then receives a null type.
        invoiceType = invoiceToCancel != null ? invoiceToCancel.invoice_type : null;
        String stornoNote = stornoBag.stornoNote;

        Fiskal fiskal = new Fiskal();

        // The bag starts out holding the original invoice and is switched to the storno invoice
        // once that invoice is loaded.
        PayBag payBag = new PayBag(invoiceToCancel, false);
        payBag.forceDate = false;

        if (invoiceToCancel == null) {
            return payBag.withStopError(new PantheonError(R.string.error_invoice_not_found));
        }

        // For fiscalized INVOICE and VKR types, the original ZKI is regenerated with the same
        // Fiskal instance and the cancel data is validated. Doing this first stops the task on bad
        // data before any payment is reversed.
        if ((invoiceToCancel.invoice_type == InvoiceType.INVOICE || invoiceToCancel.invoice_type == InvoiceType.VKR) && AppSettings.isFiscalizationRequired()) {
            try {
                // ponovno generiramo ZKI originalnega računa
                PayTask.generateZKI(invoiceToCancel, fiskal);
                // prevalidiramo ali ni kaka napaka v podatkih, k jih potrebujemo pri cancel
                fiskal.checkIfDataForCancelAvailable();
            } catch (BusinessError businessError) {
                return payBag.withStopError(new PantheonError(businessError.getMessage(), businessError));
            }
        }

        // The secure payment type is looked up from its configured code only in Slovenia.
        // Elsewhere paymentTypeSecure stays null, which skips this block and means the card filter
        // below excludes nothing.
        PaymentType paymentTypeSecure = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.getByCode(AppSettings.getMonetaPaymentType()) : null;
        // najprej storno plačila z moneto
        if (paymentTypeSecure != null && LicenseManager.hasFullLicense()) {
            InvoicePaymentType invoicePaymentType = invoiceToCancel.getPaymentTypesByPaymentTypeCode(AppSettings.getMonetaPaymentType());
            // The reversal runs only when the invoice carries a payment of that code; a failure
            // stops the task before any storno invoice is created.
            if (invoicePaymentType != null) {
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_cancelling_payment));

                MonetaProcessor monetaTransactionProcessor = new MonetaProcessor();
                try {
                    monetaTransactionProcessor.cancelMonetaPayment(invoicePaymentType);
                } catch (PantheonError error) {
                    Monitor.signal(error);
                    return payBag.withStopError(error);
                }
            }
        }
        // Same pattern for the second Slovenian provider. ValuProcessor.cancelvaluPayment reads
        // the transaction reference stored in the payment's payment_number.
        PaymentType valuPaymentType = AppSettings.getCountry() == Country.SLOVENIA ? PaymentType.getByCode(AppSettings.getValuPaymentType()) : null;
        if (valuPaymentType != null && LicenseManager.hasFullLicense()) {
            InvoicePaymentType invoicePaymentType = invoiceToCancel.getPaymentTypesByPaymentTypeCode(AppSettings.getValuPaymentType());
            if (invoicePaymentType != null) {
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_valu_cancelling_payment));
                ValuProcessor valuPaymentProcessor = new ValuProcessor();
                try {
                    valuPaymentProcessor.cancelvaluPayment(invoicePaymentType);
                } catch (PantheonError error) {
                    Monitor.signal(error);
                    return payBag.withStopError(error);
                }
            }

        }
        // Remembered so the print step can add waits around printing on an ASSECO_ICT220 printer.
        boolean posTerminalWasUsed = false;

        // cancel online kreditnih kartic, ki so se izvedle preko POS terminala
        if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullLicense()) {
            // storniramo samo plačila s kartico
            ArrayList<InvoicePaymentType> cardPayments = new ArrayList<>();
            if (invoiceToCancel.getPaymentTypes() == null) {
                return payBag.withStopError(new PantheonError(R.string.error_invoice_missing_payment_type));
            }
            // Collects card-method payments, leaving out those of the secure type that were
            // already reversed above.
            for (InvoicePaymentType ipt : invoiceToCancel.getPaymentTypes()) {
                PaymentType paymentType = PaymentType.get(ipt.payment_type_id);
                if (paymentType.payment_method == PaymentMethod.CARD) {
                    // moneta payments were already cancelled above
                    if (!paymentType.equals(paymentTypeSecure)) {
                        cardPayments.add(ipt);
                    }
                }
            }

            // With card payments present, a missing terminal IP or port is an error. Payments
            // without a payment_number are skipped, because there is no original transaction to
            // cancel.
            if (cardPayments.size() > 0) {
                if (!TextUtils.isEmpty(AppSettings.getPosTerminalIp()) && !TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                    for (InvoicePaymentType cardPayment : cardPayments) {

                        // cance transakcijo samo, ce imamo oznako transakcije iz prvotne transakcije
                        if (cardPayment.payment_number != null) {
                            publishProgress(PantheonRAApplication.getContext().getString(R.string.label_pos_confirm));
                            posTerminalWasUsed = true;
                            // A new processor for each payment; its listener sends terminal
                            // messages to progress.
                            Ict220Processor pos = new Ict220Processor(posListener);
                            try {
                                pos.cancelCardTransaction(cardPayment);
                            } catch (PantheonError error) {
                                Monitor.signal(error);
                                return payBag.withStopError(error);
                            }
                        }
                    }
                } else {
                    return payBag.withStopError(new PantheonError(R.string.error_pos_not_configured));
                }
            }
        }

        long stornoInvoiceId;
        try {
            publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_cancelling_invoice));
            // Billing.stornoInvoice returns the new invoice id. A value of zero or less leaves
            // stornoInvoice null, which leads to the generic cancel error at the end.
            stornoInvoiceId = Billing.stornoInvoice(invoiceToCancel.id);
        } catch (BusinessError businessError) {
            return payBag.withStopError(new PantheonError(businessError.getMessage(), businessError));
        }

        Invoice stornoInvoice = null;
        if (stornoInvoiceId > 0) {
            stornoInvoice = Invoice.get(stornoInvoiceId);

            // For Serbia, the storno totals are copied from the original as absolute values, and
            // payment amounts and item quantities are also made non-negative; for example, a
            // quantity of -2 becomes 2.
            if (AppSettings.getCountry() == Country.SERBIA) {
                stornoInvoice.total_amount = invoiceToCancel.total_amount.abs();
                stornoInvoice.total_amount_fee = invoiceToCancel.total_amount_fee.abs();
                stornoInvoice.total_tax = invoiceToCancel.total_tax.abs();
                stornoInvoice.total_amount_with_tax = invoiceToCancel.total_amount_with_tax.abs();

                // enako še za razmerja ipt ter invoice items
                for (InvoicePaymentType ipt : stornoInvoice.getPaymentTypes()) {
                    ipt.amount = ipt.amount.abs();
                }
                for (InvoiceItem item : stornoInvoice.getInvoiceItems()) {
                    item.quantity = item.quantity.abs();
                }
            }

            if (stornoNote != null) {
                // Uses the note alone when the invoice has none, otherwise appends it after a
                // space, and commits at once.
                stornoInvoice.note = stornoInvoice.note == null ? stornoNote : stornoInvoice.note + " " + stornoNote;
                stornoInvoice.saveAndCommit();
            }
            payBag.invoice = stornoInvoice;
        }
        // now we can update all the tables if storno went OK
        if (stornoInvoiceId != 0 && stornoInvoice != null) {
            Context context = PantheonRAApplication.getContext();
            // Checks, numbering and fiscalization run only for unpaid INVOICE and VKR storno
            // invoices; other types go straight to finishInvoice.
            if ((stornoInvoice.invoice_type == InvoiceType.INVOICE || stornoInvoice.invoice_type == InvoiceType.VKR) && !stornoInvoice.is_paid) {
                try {
                    // recheck if invoice amounts are OK
                    publishProgress(context.getString(R.string.label_checking_invoice));
                    BillingFactory.getBillingCalculations().checkCaclulations(stornoInvoice);

                    /* check fiscalization data */
                    fiskal.checkAndPrepareInvoice(stornoInvoice);

                } catch (RuntimeException e) {
                    // Restores the original invoice in the bag, undoes the storno and reports the
                    // recheck error wrapping the cause.
                    Monitor.signal(e);
                    payBag.invoice = invoiceToCancel;
                    revertInvoice(invoiceToCancel, stornoInvoice);
                    return payBag.withStopError(new BusinessError(R.string.error_invoice_recheck, e));
                } catch (BusinessError e) {
                    // The counter is rolled back directly here, since no revert step has been
                    // queued at this point.
                    Log.warn(LOG, "Fiskal check failed: " + e.getMessage());
                    payBag.invoice = invoiceToCancel;
                    revertInvoice(invoiceToCancel, stornoInvoice);
                    revertNumbering();
                    return payBag.withStopError(e);
                }
                // Queuing the rollback here means later failures in numbering, fiscalization or
                // finishing also undo the counter through revertInvoice.
                if (TextUtils.isEmpty(stornoInvoice.jir_code)) {
                    // on failure revert the number counter
                    revert.add(new PayTask.RevertStep() {
                        @Override
                        public void revert() {
                            revertNumbering();
                        }
                    });
                }

                // The message appears only when a number is missing; generateInvoiceNumberAndDates
                // runs either way, with forceDate false as set at the start.
                if (stornoInvoice.getInvoiceNumber() == null) {
                    // first generate number as we need it for ZKI
                    publishProgress(context.getString(R.string.label_generating_invoice_number));
                }
                try {
                    PayTask.generateInvoiceNumberAndDates(stornoInvoice, payBag.forceDate);
                } catch (BusinessError businessError) {
                    Monitor.signal(businessError);
                    payBag.invoice = invoiceToCancel;
                    revertInvoice(invoiceToCancel, stornoInvoice);
                    return payBag.withStopError(businessError);
                }

                // Fiscalizes only when this is required and no jir_code exists yet. A missing
                // zki_code is generated first and stored on the invoice.
                if (AppSettings.isFiscalizationRequired() && Format.isEmpty(stornoInvoice.jir_code)) {
                    Log.debug(LOG,"Stornirani račun je izlazni, fiskaliziraj ga");
                    if (Format.isEmpty(stornoInvoice.zki_code)) {
                        publishProgress(context.getString(R.string.label_generating_zki));
                        try {
                            stornoInvoice.zki_code = PayTask.generateZKI(stornoInvoice, fiskal);
                        } catch (BusinessError businessError) {
                            Monitor.signal(businessError);
                            payBag.invoice = invoiceToCancel;
                            revertInvoice(invoiceToCancel, stornoInvoice);
                            return payBag.withStopError(businessError);
                        }
                    }
                    try {
                        publishProgress(context.getString(R.string.label_invoice_fiscalizing));
                        PayTask.fiscalize(stornoInvoice, payBag, fiskal);
                    } catch (FiskalError | BusinessError fiscalException) {
                        Monitor.signal(fiscalException);
                        payBag.invoice = invoiceToCancel;
                        revertInvoice(invoiceToCancel, stornoInvoice);
                        return payBag.withStopError(fiscalException);
                    }
                }
            }

            try {
                // Every storno invoice that gets this far is finished, whatever its type, and a
                // failure still rolls everything back.
                PayTask.finishInvoice(stornoInvoice);
            } catch (BusinessError businessError) {
                Monitor.signal(businessError);
                payBag.invoice = invoiceToCancel;
                revertInvoice(invoiceToCancel, stornoInvoice);
                return payBag.withStopError(businessError);
            }

            // Printing runs only for the INVOICE type in a licensed version. A print error is
            // stored on the bag instead of stopping the task, and the invoice is saved afterwards.
            if (stornoInvoice.invoice_type == InvoiceType.INVOICE && LicenseManager.isLicensedVersion()) {
                // storniran se tiska vedno
                publishProgress(PantheonRAApplication.getContext().getString(R.string.label_print_invoice));

                // When the card terminal was just used and is also the printer, the task waits 3 s
                // before printing and 1 s after.
                if (posTerminalWasUsed && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
                    SystemClock.sleep(POS_TERMINAL_PRINT_DELAY);
                }
                payBag.printError = PayTask.doPrintNoException(stornoInvoice, false);
                stornoInvoice.save();

                // short pause before returning control to ICT220
                if (posTerminalWasUsed && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
                    SystemClock.sleep(1000);
                }
            }
        } else {
            return payBag.withStopError(new PantheonError(R.string.error_invoice_cancel));
        }


        return payBag;
    }

    /**
     * Undo path for failures after the storno invoice exists. It clears the cancel mark on the
     * original, runs the queued revert steps in order, then removes the storno invoice with
     * deleteCascade.
     */
    private void revertInvoice(Invoice revertTo, Invoice scrap) {
        // undo cancellation of the original invoice
        revertTo.is_canceled = false;
        revertTo.canceled_by_invoice_id = null;
        revertTo.saveAndCommit();

        for ( PayTask.RevertStep r : revert ) {
            r.revert();
        }

        // delete the invoice
        scrap.deleteCascade(true);
    }

    /**
     * Rolls back the storno counter for "invoice_output_number" using the captured invoiceType. A
     * failure is only logged, so it cannot replace the error being returned.
     */
    private void revertNumbering() {
        try {
            InvoiceNumber.revertNumberCounterStorno("invoice_output_number", invoiceType);
        } catch (BusinessError e) {
            Log.errorWithThrowable(LOG, "Error reverting invoice counter" ,e);
        }
    }

    /**
     * Hands the result to the listener, then clears taskRunning so that any late progress update
     * is dropped.
     */
    @Override
    protected void onPostExecute(PayBag payBag) {
        super.onPostExecute(payBag);
        listener.onPostExecute(payBag);
        taskRunning = false;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first string of each update is forwarded.
        if (taskRunning) {
            listener.updateProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskRunning = true;
    }

}
