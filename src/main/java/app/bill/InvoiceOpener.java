/*
 * Opens an invoice on the screen that matches its state and type, and reports a missing invoice or
 * type as a BillingException carrying a message resource. Invoices that isStornable() rejects go
 * to the review screen. The rest open in the cash register or the incoming-invoice editor,
 * depending on their type.
 */
package app.bill;

import android.content.Context;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

import app.model.Invoice2;

import app.money.BillingException;

public class InvoiceOpener {
    private Invoice2 invoice;

    public InvoiceOpener(Invoice2 invoice) {
        this.invoice = invoice;
    }

    /**
     * Throws the not-found error for a null invoice and the insufficient-data error for a null
     * invoiceType. A non-stornable invoice opens the review screen whatever its type.
     */
    public void openInvoice(Context context) throws BillingException {
        if (invoice != null) {
            if (invoice.invoiceType != null) {
                if (!invoice.isStornable()) {
                    BillReviewActivity.start2(context, invoice.rowId);
                } else {
                    // INVOICE and VKR open in the cash register by rowId. The incoming, internal
                    // and cash-receipt types pass the whole invoice to IncomingInvoiceActivity.
                    // Any other type value opens nothing.
                    switch (invoice.invoiceType) {
                        case INVOICE:
                            CashRegisterActivity.startWithInvoice(context, invoice.rowId);
                            break;
                        case VKR:
                            CashRegisterActivity.startWithInvoice(context, invoice.rowId);
                            break;
                        case INCOMING_RETURN:
                        case INCOMING_INVOICE:
                        case INTERNAL:
                            IncomingInvoiceActivity.openInvoice(context, invoice);
                            break;
                        case CASH_RECEIPT:
                            IncomingInvoiceActivity.openInvoice(context, invoice);
                            break;
                    }
                }
            } else {
                throw new BillingException(R.string.error_invoice_insufficient_data);
            }
        } else {
            throw new BillingException(R.string.error_invoice_not_found);
        }
    }
}
