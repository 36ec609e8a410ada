/*
 * Pairs a tax rate with a price; the constructor stores only those two arguments.
 */
package app.invoice2;

import app.money.Money;

public class InvoiceItem {
	public InvoiceItem(XmlConstants[] taxes, PaymentMethod2 taxRate, Money amount, String id) {
		this.taxRate = taxRate;
		this.price = amount;
	}

	public PaymentMethod2 taxRate;
	public Money price = Money.ZERO;
}
