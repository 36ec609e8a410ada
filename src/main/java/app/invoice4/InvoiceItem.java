/*
 * Converts a model invoice item into a line item. It copies the product name, the UPC code of the
 * product looked up by id, the measure and the quantity. It then derives the line total, the tax
 * inside that total and the remainder without tax.
 */
package app.invoice4;

import app.model.Product;
import app.money.Money;

public class InvoiceItem {

    public String receiptId;

    public String fiscalNumber;

    public Boolean cancelled = false;

    public String operatorCode;

    public Double total;

    public Money netBase;

    public Money tax;

    public Money grossTotal;

    public Boolean valid = false;

    public Money remainder;

    public Money roundedTax;

    public Money vatAmount;

    public Money taxAmount;

    public InvoiceItem(app.model.InvoiceItem item) {
        receiptId = item.productName;

        Product product = Product.loadById(item.productId);

        this.fiscalNumber = product.upcCode;

        this.operatorCode = item.measureRef;

        this.total = item.quantity.doubleValue();

        this.netBase = item.priceWithTax.roundToStandardScale();

        this.tax = item.originalPrice.roundToStandardScale();

        // Factors are fractions, so multiplying by 100 gives percentages; a factor of 0.25 becomes
        // 25.00.
        this.grossTotal = item.discountFactor.multiply(Money.ONE_HUNDRED).roundToCents();

        this.roundedTax = new Money(item.taxFactor).multiply(Money.ONE_HUNDRED).roundToCents();

        // Line total is the tax-inclusive price times quantity, rounded to the standard scale.
        this.taxAmount = netBase.multiply(item.quantity).roundToStandardScale();

        // Uses the percentage rate. A total of 125.00 at 25.00 gives 125 * (1 - 1/1.25) = 25.00,
        // and remainder becomes 100.00.
        vatAmount = computeTax(taxAmount, roundedTax);

        remainder = taxAmount.subtract(vatAmount).roundToStandardScale();
    }

    // Tax contained in a tax-inclusive amount: taxed * (1 - 1 / (1 + rate / 100))
    private Money computeTax(Money taxed, Money rate) {
        return taxed.multiply(Money.ONE.subtract(Money.ONE.divideScaled(Money.ONE.add(rate.divideScaled(Money.ONE_HUNDRED))))).roundToStandardScale();
    }
}
