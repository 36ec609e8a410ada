/*
 * Contract through which a host activity gives BillDataFragment its current invoice.
 */
package app.bill;

import app.entity.Invoice2;

public interface InvoiceProvider {
    Invoice2 getInvoice();
}
