package emv;

/**
 * Account type for EMV transactions
 */
public enum AccountType {
    /**
     * NONE is the account type of transaction types built without one.
     */
    NONE,
    DEBIT,
    CREDIT
}
