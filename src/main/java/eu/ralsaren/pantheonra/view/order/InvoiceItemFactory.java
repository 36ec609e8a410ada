/*
 * Builds invoice items from order items for a given invoice through one lazily created shared
 * instance. getInvoiceItems walks the order items and hands each to getInvoiceItem. That method
 * copies product, tax, price, discount, measure and note fields, draws a new uid and saves the
 * item before returning it.
 */
package eu.ralsaren.pantheonra.view.order;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.OrderItem;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

public class InvoiceItemFactory {
	private static InvoiceItemFactory _instance;
	
	private InvoiceItemFactory() {} 
	
	/**
	 * Created on the first call and returned unchanged on every later call.
	 */
	public static InvoiceItemFactory getInstance(){
		if(_instance == null)
			_instance = new InvoiceItemFactory();
		
		return _instance;
	}
	
	/**
	 * Copies an order item onto a new invoice item with a fresh uid. The invoice must already have
	 * an id. The quantity comes from quantityAdded (the quantity still to deliver), not from quantity. Each item is saved and
	 * committed right away.
	 */
	public InvoiceItem getInvoiceItem (OrderItem orderItem, Invoice2 invoice) {
		InvoiceItem invoiceItem = new InvoiceItem ();
		
		invoiceItem.invoiceId            = invoice.rowId;
		invoiceItem.uid                  = Format.getNewUid();
		invoiceItem.productId            = orderItem.productId;
		invoiceItem.taxGroupId           = orderItem.taxGroupId;
		invoiceItem.productName          = orderItem.productName;
		invoiceItem.quantity             = orderItem.quantityAdded;
		invoiceItem.originalPrice        = orderItem.originalPrice;
        invoiceItem.originalPriceFee     = orderItem.originalPriceFee;
        invoiceItem.originalPriceWithTax = orderItem.originalPriceWithTax;
        invoiceItem.originalPriceCommission = orderItem.originalPriceCommission;
		invoiceItem.price                = orderItem.price;
		invoiceItem.priceWithTax         = orderItem.priceWithTax;
		invoiceItem.discountFactor       = orderItem.discountFactor;
		invoiceItem.totalPriceWithTax    = orderItem.totalPriceWithTax;
		invoiceItem.taxFactor            = orderItem.taxFactor;
        invoiceItem.measureRef           = orderItem.measureRef;
        invoiceItem.anPrice              = orderItem.anPrice;
        // The order item's note is stored in acNote on the invoice item.
        invoiceItem.acNote               = orderItem.note;
		
		invoiceItem.saveInTransaction();
		
		return invoiceItem;
	}
	
	/**
	 * The result keeps the order of orderItems, with one saved invoice item for each; an empty
	 * input list gives an empty list and saves nothing.
	 */
	public ArrayList<InvoiceItem> getInvoiceItems (ArrayList<OrderItem> orderItems, Invoice2 invoice) {
		ArrayList<InvoiceItem> list = new ArrayList<InvoiceItem>();
		for(OrderItem item : orderItems){
			list.add(getInvoiceItem(item, invoice));
		}
		
		return list;
	}
}
