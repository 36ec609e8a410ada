/*
 * Plain mutable holder for one invoice: its period, parties, items, fees, tax summaries, amounts
 * and fiscal codes, set field by field and carried to the service inside an InvoiceRequest2.
 */
package app.invoice2;

import app.money.Money;

import java.util.ArrayList;
import java.util.Date;

public class Invoice2 {
  public DateRange period;
  public Buyer buyer;
  public InvoiceItem[] items;
  public Seller seller;
  public InvoiceCorrection correction;
  public ArrayList<Fee> fees;
  public ArrayList<TaxSummary> taxSummaries;
  /**
   * Defaults: cash payment, order number 0, advance and vat-free false, and the tax-free, payed
   * and change amounts at Money.ZERO.
   */
  public PaymentKind paymentKind = PaymentKind.CASH;
  public OfflineReason offlineReason;
  public Date issueDate;
  public String number;
  public Integer orderNumber = 0;
  public String deviceCode;
  public Boolean advance = false;
  public Money taxFreeAmount = Money.ZERO;
  public Money baseAmount;
  public Money payedAmount = Money.ZERO;
  public Money taxAmount;
  public Money changeAmount = Money.ZERO;
  public String company;
  public String operatorCode;
  public String businessUnitCode;
  public String softwareCode;
  public String securityCode;
  public String note;
  public Boolean vatFree = false;
  public Date dueDate;
  public String bankAccount;
  public InvoiceCurrency currency;
  public String receiptNumber;
}
