package app.invoice.ui;

import app.entity.Invoice2;

/**
 * Interface for the parent activity holding invoice.
 * Fragments in this package should use the invoice shared
 * by the containing activity.
 */
public interface InvoiceProvider {
    /**
     * InvoiceItemsFragment calls this in onAttach and keeps the returned invoice.
     */
    public Invoice2 getInvoice();
}
