/*
 * Groups lines under a rate with an amount and a name. The constructor always overwrites the zero
 * amount default with its argument, even when that argument is null.
 */
package app.invoice4;

import app.money.Money;

public class TaxGroup {
    public Placeholder[] lines;
    public PaymentMethod2 taxRate;
    public Money amount = Money.ZERO;
    public String name;
    public TaxGroup(Placeholder[] lines, PaymentMethod2 taxRate, Money amount, String name) {
        this.lines = lines;
        this.taxRate = taxRate;
        this.amount = amount;
        this.name = name;
    }
}
