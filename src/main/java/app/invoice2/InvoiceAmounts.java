/*
 * Derives per-line invoice values from a MoveItemEntity and its Product at construction. Rates are
 * scaled to percentages, the line gross is the unit price with tax times quantity, and the tax
 * contained in that gross is split out, with the remainder stored in marginAmount.
 */
package app.invoice2;

import app.entity.MoveItemEntity;
import app.entity.Product;
import app.money.Money;

public class InvoiceAmounts {
	public String taxId;
	public String businessSpaceCode;
	public Boolean isSelfBilled;
	public String invoiceNumber;
	public Double totalAmount;
	public Money unitNetAmount;
	public Money unitAmount;
	public Money vatBaseAmount;
	public Boolean marginApplied;
	public Money vatAmount;
	public Money grossAmount;
	public Money vatTotal;
	public Money marginAmount;
	

	public InvoiceAmounts(MoveItemEntity ii) {
		this.taxId = ii.productName;
		Product p = Product.findById(ii.productId);
		this.businessSpaceCode = p.upcCode;
		this.isSelfBilled = false;
		this.invoiceNumber = ii.measureRef;
		this.totalAmount = ii.quantity.doubleValue();
		this.unitNetAmount = ii.priceWithTax.roundToPolicyScale();
		this.unitAmount = ii.originalPrice.roundToPolicyScale();
		this.vatBaseAmount = ii.discountFactor
				.multiply(Money.ONE_HUNDRED)
				.roundToCents();
		this.marginApplied = false;
		// A taxFactor of 0.25 becomes 25.00 here, the percentage form that computeVat expects.
		this.vatAmount = new Money(ii.taxFactor).multiply(Money.ONE_HUNDRED)
				.roundToCents();
		this.grossAmount = unitNetAmount.multiply(ii.quantity)
				.roundToPolicyScale();
		this.vatTotal = computeVat(grossAmount, vatAmount);
		this.marginAmount = grossAmount
				.subtract(vatTotal)
				.roundToPolicyScale();
	}

	/**
	 * Extracts the tax included in a gross amount at percentage rate vat, as gross × (1 − 1/(1 +
	 * vat/100)). For vat 25 and gross 125.00 the steps give 1.25, 0.8 and 0.2, so the result is
	 * 25.00 and marginAmount becomes 100.00, ignoring rounding.
	 */
	private Money computeVat(Money grossAmount2, Money vat) {
		Money onePerc = Money.ONE;
		Money mult = onePerc.add(vat.divideScaled(Money.ONE_HUNDRED));
		Money div = onePerc.divideScaled(mult);
		Money b = onePerc.subtract(div);
		Money vatTotal = grossAmount2.multiply(b);
		return vatTotal.roundToPolicyScale();
	}

}
