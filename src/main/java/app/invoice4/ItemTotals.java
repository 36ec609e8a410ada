/*
 * Per-tax summary built from an InvoiceTax. Base and tax amounts are copied as they are. The rate
 * is the tax entity's factor times 100, so 0.05 becomes 5.
 */
package app.invoice4;

import app.model.InvoiceTax;
import app.model.TaxEntity;
import app.money.Money;

public class ItemTotals {

    public Integer position;

    public Money netAmount;

    public Money vatRate;

    public Money grossAmount;

    public ItemTotals(InvoiceTax invoiceTax, Integer position) {
        this.position = position;
        this.netAmount = invoiceTax.baseAmount;
        this.vatRate = TaxEntity.findById(invoiceTax.taxId).factor.multiply(Money.ONE_HUNDRED);
        this.grossAmount = invoiceTax.taxAmount;
    }
}
