package hr.belralio.pa.transaction;

/**
 * Direction of the value change an operation applies to an account.
 */
public enum AccountValueTransferType {
    NONE,   /* no account specific transfer */
    DEBIT,  /* account value decreased */
    CREDIT; /* account value increased */
}
