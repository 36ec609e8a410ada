package printing;

/**
 * Data of the last card transaction answered by the mStart (DorvoVan) terminal app, stored by
 * FinishInvoiceActivity.storeTransactionResult for the card slip of the receipt. Values are the
 * texts the app returned; fields stay null until a transaction was answered.
 */
public class CardTransactionData {
    public static String amount;
    public static String cardBrandName;
    public static String transactionDate;
    public static String transactionTime;
    public static String authorisationCode;
    public static String batchReference;
    public static String retrievalReferenceNumber;
    public static String maskedPan;
    public static String posEntryMode;
    public static String applicationLabel;
    public static String aid;
    public static String tid;
    public static String mid;
    public static String expirationDateMasked;

    private CardTransactionData() {
    }
}
