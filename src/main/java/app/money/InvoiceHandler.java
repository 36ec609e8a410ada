/*
 * Callback contract for invoice item, document, slip and print events; item and slip callbacks
 * also receive the previous quantity or amount. Implementations are also asked to compute totals
 * and discounts for a POS.
 */
package app.money;

import app.model.InvoiceItem;
import app.model.Invoice2;
import app.model.MoveVetInsurance;
import app.model.Order;
import app.model.OrderItem;

public interface InvoiceHandler {

	public void onItemInserted(InvoiceItem item, Money prevQuantity)  throws BillingException;
	public void onItemChanged(InvoiceItem item, Money prevAmount)  throws BillingException;
	public void onItemValidated(InvoiceItem item, Money prevAmount)  throws BillingException;
	public void onItemDeleted(InvoiceItem item, Money prevAmount)  throws BillingException;
	public void onItemUpdated(InvoiceItem item, Money prevAmount)  throws BillingException;
	/**
	 * onDocumentChanged, onItemRemoved, onDocumentSaved and onPrinted declare no BillingException,
	 * unlike the other event callbacks.
	 */
	public void onDocumentChanged(Invoice2 invoice, boolean create);
	public void onDocumentDeleted(Invoice2 invoice)  throws BillingException;
	public void onSlipChanged(OrderItem orderItem, Money prevAmount)  throws BillingException;
	public void onItemRemoved(InvoiceItem item, Money prevAmount);
	public void onDocumentSaved(Invoice2 invoice, MoveVetInsurance mvi);
	public void onPrinted(Order order, boolean created);
	public Money computeTotal(long posId, Money positiveAmount, Money negativeAmount, Money total);
	public Money computeDiscount(long posId, Money total, Money discount, Money prediscount);
}
