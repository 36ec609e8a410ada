/*
 * Carries a FURS sales-book invoice as plain public fields, with amounts as BigDecimal and lists
 * for taxes and earlier invoices. IssueDate is a string, so setIssueDate fills it from a Date.
 */
package eu.ralsaren.fiscalization.si.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Invoice first written in a pre-numbered sales book and reported to FURS afterwards. Issue date
 * as yyyy-MM-dd.
 */
public class SalesBookInvoice {
    public int TaxNumber;
    public String IssueDate;
    public SalesBookIdentifier SalesBookIdentifier;
    public String BusinessPremiseID;
    public String CustomerVATNumber;
    public BigDecimal InvoiceAmount;
    public BigDecimal ReturnsAmount;
    public BigDecimal PaymentAmount;
    public List<TaxesPerSeller> TaxesPerSeller;
    public List<ReferenceInvoice> ReferenceInvoice;
    public List<ReferenceSalesBook> ReferenceSalesBook;
    public String SpecialNotes;

    public void setIssueDate(Date date) {
        // Locale.US keeps the digits ASCII under any default locale. A null date sets IssueDate to
        // null rather than throwing.
        IssueDate = date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static class SalesBookIdentifier {
        public String InvoiceNumber;
        public String SetNumber;
        public String SerialNumber;
    }
}
