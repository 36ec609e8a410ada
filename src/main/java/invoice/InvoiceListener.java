/*
 * Host contract supplying the shown invoice and its open and read-only flags.
 */
package invoice;

import app.model.Invoice2;

public interface InvoiceListener {
	boolean isReadOnly();
	boolean isInvoiceOpen();
	Invoice2 getInvoice();
}
