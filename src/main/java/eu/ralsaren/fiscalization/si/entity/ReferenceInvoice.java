package eu.ralsaren.fiscalization.si.entity;

import java.util.Date;

/**
 * Reference to an earlier electronically issued invoice (the one a cancellation cancels).
 */
public class ReferenceInvoice {
    public ReferenceInvoiceIdentifier ReferenceInvoiceIdentifier;
    public Date ReferenceInvoiceIssueDateTime;

    public static class ReferenceInvoiceIdentifier {
        public String BusinessPremiseID;
        public String ElectronicDeviceID;
        public String InvoiceNumber;
    }
}
