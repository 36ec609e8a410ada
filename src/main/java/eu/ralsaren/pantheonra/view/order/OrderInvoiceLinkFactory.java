/*
 * Hands out OrderItemLink objects that join an invoice item to an order item, each with a new uid,
 * through one lazily created shared instance.
 */
package eu.ralsaren.pantheonra.view.order;

import app.model.OrderItemLink;
import eu.ralsaren.pantheonra.util.Format;

public class OrderInvoiceLinkFactory {
private static OrderInvoiceLinkFactory _instance;
	
	private OrderInvoiceLinkFactory() {} 
	
	public static OrderInvoiceLinkFactory getInstance(){
		if(_instance == null)
			_instance = new OrderInvoiceLinkFactory();
		
		return _instance;
	}
	
	/**
	 * Ids go to the constructor in the order given, invoice item first and order item second.
	 */
	public OrderItemLink getOrderItemLink (Long invoiceItemId, Long orderItemId){
		
		OrderItemLink link = new OrderItemLink(invoiceItemId, orderItemId, Format.getNewUid());
		
		return link;
	}
}
