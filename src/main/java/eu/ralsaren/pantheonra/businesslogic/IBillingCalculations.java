/*
 * Declares the billing operations: recalculating whole orders, invoices and an invoice's vet
 * insurance, changing one item's quantity, price, price with tax or discount, and computing a
 * price or price with tax from plain values without any entity. Callers must be ready for a
 * BusinessError only from the methods that declare it.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;

/**
 * Calculate invoice prices, changes prices.
 */
@SuppressWarnings("rawtypes")
public interface IBillingCalculations {
	void recalculateOrder(Order order, boolean recalculateTaxPerItem);

	void recalculateInvoice(Invoice invoice, boolean recalculateTaxPerItem);

	void recalculateVetInsurance(Invoice invoice, 	InvoiceVetInsurance vetInsurance);	

	void changeQuantity(OrderItem orderItem, BDecimal quantity);

	
	/**
	 * These overloads, for order items and invoice items, differ from changeQuantity in declaring
	 * BusinessError, so a caller must handle a refused quantity.
	 */
	void changeQuantityWithZeroCheck(OrderItem orderItem, BDecimal quantity) throws BusinessError;

	void changeQuantityWithZeroCheck(InvoiceItem orderItem, BDecimal quantity) throws BusinessError;

	void changeQuantity(InvoiceItem item, BDecimal quantity);

	void changePrice(InvoiceItem invoiceItem, BDecimal price) throws BusinessError;

	void changePriceWithTax(InvoiceItem orderItem, BDecimal priceWithTax)
			throws BusinessError;

	void changeDiscount(InvoiceItem invoiceItem, BDecimal discount) throws BusinessError;

	void changeDiscountedPriceWithTax(InvoiceItem invoiceItem,
			BDecimal discountedPriceWithTax) throws BusinessError;

	/**
	 * Both calculate methods take priceWithTax as input; calculatePrice is keyed by a quantity id
	 * and calculatePriceWithTax by a tax type.
	 */
	BDecimal calculatePrice(long quantityId, BDecimal priceWithTax, BDecimal quantity,
			BDecimal discount);

	BDecimal calculatePriceWithTax(long taxType, BDecimal priceWithTax,
			BDecimal quantity, BDecimal discount);
	void checkCaclulations(Invoice invoice) throws BusinessError;

}
