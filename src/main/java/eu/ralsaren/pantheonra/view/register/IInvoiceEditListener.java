/*
 * Callbacks a host activity provides so invoice fragments can read the invoice and report item
 * changes.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;

public interface IInvoiceEditListener {
	void itemChange(InvoiceItem item);
	void addDynamicProduct(InvoiceItem item);
	Invoice getInvoice();
}
