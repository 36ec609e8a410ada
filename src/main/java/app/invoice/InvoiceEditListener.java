/*
 * InvoiceEditFragment casts its activity to this type and takes the invoice from getInvoice.
 */
package app.invoice;

import app.model.Invoice2;
import app.model.InvoiceItem;

public interface InvoiceEditListener {
    void onPaymentAdded(InvoiceItem payment);

    void onPaymentRemoved(InvoiceItem payment);

    Invoice2 getInvoice();
}
