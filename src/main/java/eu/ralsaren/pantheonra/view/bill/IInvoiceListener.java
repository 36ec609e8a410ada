/*
 * Supplies the current invoice, its edit permissions, and cancellation with a given reason.
 */
package eu.ralsaren.pantheonra.view.bill;

import eu.ralsaren.pantheonra.entity.Invoice;

public interface IInvoiceListener {
    Invoice getInvoice();
    boolean canEditInvoiceData();
    boolean isPaymentChangeOnly();
    void cancelInvoice(String reason);
}
