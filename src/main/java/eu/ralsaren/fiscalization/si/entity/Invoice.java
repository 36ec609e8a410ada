package eu.ralsaren.fiscalization.si.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Invoice sent to FURS for an electronically issued receipt. Null fields are left out of the JSON.
 */
public class Invoice {
    public int TaxNumber;
    public Date IssueDateTime;
    public NumberingStructureEnum NumberingStructure;
    public InvoiceIdentifier InvoiceIdentifier;
    public String CustomerVATNumber;
    public BigDecimal InvoiceAmount;
    public BigDecimal ReturnsAmount;
    public BigDecimal PaymentAmount;
    public List<TaxesPerSeller> TaxesPerSeller;
    public Integer OperatorTaxNumber;
    public Boolean ForeignOperator;
    public String ProtectedID;
    public Boolean SubsequentSubmit;
    public List<ReferenceInvoice> ReferenceInvoice;
    public List<ReferenceSalesBook> ReferenceSalesBook;
    public String SpecialNotes;

    /** B = numbered per business premise, C = numbered per electronic device. */
    public enum NumberingStructureEnum {
        B, C
    }

    public static class InvoiceIdentifier {
        public String BusinessPremiseID;
        public String ElectronicDeviceID;
        public String InvoiceNumber;
    }
}
