/*
 * Mutable invoice record whose public fields callers fill in before wrapping it in an
 * InvoiceRequest2. Only a few fields get defaults: cash payment, sequence zero, and the cancelled,
 * corrected and reverse flags off. The constructor starts the four money totals at zero.
 */
package app.invoice4;

import app.money.Money;

import java.util.ArrayList;
import java.util.Date;

public class Invoice2 {

    public String invoiceNumber;

    public TaxGroup[] taxGroups;

    public ArrayList<ItemTotals> itemTotals;

    public ArrayList<InvoiceItem> summaries;

    public String deviceCode;

    public Date createdAt;

    public DocumentRef paymentInfo;

    public Date issueDate;

    public InvoiceType options;

    public String storeName;

    public Taxpayer2 seller;

    public Taxpayer buyer;

    public PaymentClass paymentType = PaymentClass.CASH;

    public Money vatAmount;

    public String locationName;

    public Boolean cancelled = false;

    public String series;

    public Money discount;

    public String operatorName;

    public Integer sequence = 0;

    public Money totalAmount;

    public String cashierName;

    public String currency;

    public Money grossAmount;

    public String reference;

    public Money balance;

    public String note;

    public OfflineReason customer;

    public Money change;

    public Boolean corrected = false;

    public Boolean reverse = false;

    public DateRange period;

    public Invoice2() {
        // The chained assignment points total, VAT, gross and discount at the same Money.ZERO
        // value, so none of them starts out null.
        totalAmount = vatAmount = grossAmount = discount = Money.ZERO;
    }
}
