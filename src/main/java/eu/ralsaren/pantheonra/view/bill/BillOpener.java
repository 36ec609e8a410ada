/*
 * Routes an invoice to the screen that handles it: read-only review when it is no longer editable,
 * otherwise the cash register or incoming-invoice screen by its type. A missing invoice or type
 * raises a BusinessError before any screen opens.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.content.Context;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

public class BillOpener {

    private Invoice invoice;

    public BillOpener(Invoice invoice) {
        this.invoice = invoice;
    }

    public void open(Context context) throws BusinessError {
        // This check comes first because the type check below reads a field of the invoice.
        if (invoice == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }
        if (invoice.invoice_type == null) {
            throw new BusinessError(R.string.error_invoice_insufficient_data);
        }
        // Editability outranks type, so a non-editable invoice goes to review even if its type has
        // no case below.
        if (!invoice.isEditable()) {
            // No editing possible
            BillReviewActivity.start2(context, invoice.id);
        } else {
            switch (invoice.invoice_type) {
                case CASH_RECEIPT:
                    IncomingInvoiceActivity.openInvoice(context, invoice);
                    break;
                case INVOICE:
                    //Pos
                    CashRegisterActivity.startExclusive(context, invoice.id);
                    break;
                case INCOMING_INVOICE:
                case INCOMING_RETURN:
                case INTERNAL:
                    //Incoming
                    IncomingInvoiceActivity.openInvoice(context, invoice);
                    break;
                case VKR:
                    //Vkr - pos
                    CashRegisterActivity.startExclusive(context, invoice.id);
                    break;
                // Any other type opens nothing and returns without an error.
                default:
                    break;
            }
        }
    }
}
