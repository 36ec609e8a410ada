package app.invoice2;

import app.entity.InvoiceTax;
import app.entity.Tax;
import app.money.Money;

public class TaxSummary {
  public Integer rate;
  public Money taxableAmount;
  public Money taxAmount;
  public Money total;

  public TaxSummary(InvoiceTax tax, Integer rate) {
    this.rate = rate;
    this.taxableAmount = tax.baseAmount;
    Tax taxObject = Tax.findById(tax.taxId);
    // Stores the tax factor scaled by Money.ONE_HUNDRED, while the invoice tax amount goes to total.
    this.taxAmount = taxObject.factor.multiply(Money.ONE_HUNDRED);
    this.total = tax.taxAmount;
  }
}
