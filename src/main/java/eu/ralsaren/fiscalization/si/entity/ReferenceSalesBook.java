package eu.ralsaren.fiscalization.si.entity;

/**
 * Reference to an earlier sales-book (pre-numbered book) invoice; issue date as yyyy-MM-dd.
 */
public class ReferenceSalesBook {
    public ReferenceSalesBookIdentifier ReferenceSalesBookIdentifier;
    public String ReferenceSalesBookIssueDate;

    public static class ReferenceSalesBookIdentifier {
        public String InvoiceNumber;
        public String SetNumber;
        public String SerialNumber;
    }
}
