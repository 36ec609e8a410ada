package eu.ralsaren.pantheonra.view.order;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

/**
 * This is a lazily created singleton, built on the first call to getInstance().
 */
public class InvoiceItemFactory {
	private static InvoiceItemFactory _instance;
	
	private InvoiceItemFactory() {} 
	
	public static InvoiceItemFactory getInstance(){
		if(_instance == null)
			_instance = new InvoiceItemFactory();
		
		return _instance;
	}
	
	/**
	 * Copies an order item onto a new invoice item with a fresh uid. The invoice must already have
	 * an id. The quantity comes from quantityToDeliver, not from quantity. Each item is saved and
	 * committed right away.
	 */
	public InvoiceItem getInvoiceItem (OrderItem orderItem, Invoice invoice) {
		InvoiceItem invoiceItem = new InvoiceItem ();
		
		invoiceItem.invoice_id           = invoice.id;
		invoiceItem.invoice_item_uid     = Format.getNewUid();
		invoiceItem.product_id           = orderItem.product_id;
		invoiceItem.tax_group_id         = orderItem.tax_group_id;
		invoiceItem.product_name         = orderItem.product_name;
		invoiceItem.quantity             = orderItem.quantityToDeliver;
		invoiceItem.original_price       = orderItem.original_price;
        invoiceItem.original_price_fee   = orderItem.original_price_fee;
        invoiceItem.original_price_with_tax = orderItem.original_price_with_tax;
        invoiceItem.original_price_commission = orderItem.original_price_commission;
		invoiceItem.price                = orderItem.price;
		invoiceItem.price_with_tax       = orderItem.price_with_tax;
		invoiceItem.discount_factor      = orderItem.discount_factor;
		invoiceItem.total_price_with_tax = orderItem.total_price_with_tax;
		invoiceItem.tax_factor           = orderItem.tax_factor;
        invoiceItem.measure_ref          = orderItem.measure_ref;
        invoiceItem.anPrice              = orderItem.anPrice;
        invoiceItem.acNote               = orderItem.acNote;
		
		invoiceItem.saveAndCommit();
		
		return invoiceItem;
	}
	
	/**
	 * Result order follows the input order, with one commit per item. An empty input returns an
	 * empty list.
	 */
	public ArrayList<InvoiceItem> getInvoiceItems (ArrayList<OrderItem> orderItems, Invoice invoice) {
		ArrayList<InvoiceItem> list = new ArrayList<InvoiceItem>();
		for(OrderItem item : orderItems){
			list.add(getInvoiceItem(item, invoice));
		}
		
		return list;
	}
}
