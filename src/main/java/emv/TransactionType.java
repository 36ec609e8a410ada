/*
 * Lists the supported transaction kinds, each with a numeric code, a byte-sized mask value and the
 * account side it affects. Purchase-style financial types use DEBIT, crediting types such as
 * refunds and replenishment use CREDIT, and types built with the two-argument constructor get
 * NONE. A static initializer indexes every constant by code and by name when the class loads.
 */
package emv;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of EMV transaction types
 */
public enum TransactionType {
    /**
     * Several types share a mask, e.g. PURCHASE, PURCHASE_WITH_TIP and PREAUTHORIZATION all carry
     * 0x00, so the mask alone does not identify a type but the code does.
     */
    PURCHASE(0, 0x00, AccountType.DEBIT),
    PURCHASE_WITH_TIP(1, 0x00, AccountType.DEBIT),
    PURCHASE_WITH_REFERENCE(2, 0x00, AccountType.DEBIT),
    PURCHASE_WITH_CASHBACK(3, 0x09, AccountType.DEBIT),
    CASH_ADVANCE(4, 0x01, AccountType.DEBIT),
    PREAUTHORIZATION(5, 0x00, AccountType.DEBIT),
    COMPLETION(6, 0x00, AccountType.DEBIT),
    /**
     * Omitting the account type, as here and for CANCEL and CARD_ACTIVATION, leaves it NONE.
     */
    BALANCE_INQUIRY(7, 0x31),
    REFUND(8, 0x20, AccountType.CREDIT),
    CANCEL(9, 0x02),
    CARD_ACTIVATION(10, 0x90),
    REPLENISHMENT(11, 0x20, AccountType.CREDIT),
    REDEMPTION(12, 0x00, AccountType.DEBIT),
    ADD_POINTS(13, 0x20, AccountType.CREDIT),
    SPEND_POINTS(14, 0x00, AccountType.DEBIT),
    INSTALLMENT_PURCHASE(15, 0x00, AccountType.DEBIT),
    MAIL_OR_TELEPHONE_ORDER(16, 0x80, AccountType.DEBIT),
    /**
     * Administrative types from code 100 and all loyalty types from code 200 share mask 0xFF and
     * account type NONE.
     */
    LOGON(100, 0xFF),
    LOGOFF(101, 0xFF),
    CLOSE_FINANCIAL_PERIOD(102, 0xFF),
    PRINT_RECEIPT_COPY(103, 0xFF),
    PRINT_TERMINAL_TOTALS(104, 0xFF),
    PRINT_TRANSACTION_JOURNAL(105, 0xFF),
    GET_TERMINAL_INFO(106, 0xFF),
    PRINT_TERMINAL_PARAMETERS(107, 0xFF),
    TEST_CONNECTION(108, 0xFF),
    GET_TRANSACTION_DATA(109, 0xFF),
    // Loyalty transaction types
    LOYALTY_BALANCE_INQUIRY(200, 0xFF),
    LOYALTY_VOUCHER_PAYMENT(201, 0xFF),
    LOYALTY_GET_CARD_DATA(202, 0xFF),
    LOYALTY_ISSUE_INSTANT_CARD(203, 0xFF),
    LOYALTY_REPLENISHMENT(204, 0xFF),
    LOYALTY_INSTALLMENT_PURCHASE(205, 0xFF),
    LOYALTY_GET_ACCOUNT_PROFILE(206, 0xFF),
    LOYALTY_PURCHASE(207, 0xFF),
    LOYALTY_ADD_POINTS(208, 0xFF),
    LOYALTY_SPEND_POINTS(209, 0xFF),
    LOYALTY_SPEND_POINTS_BY_DISCOUNT(210, 0xFF),
    LOYALTY_SPEND_POINTS_BY_CATALOGUE(211, 0xFF),
    LOYALTY_SETTLEMENT_OBLIGATION(212, 0xFF);

    /**
     * Codes run 0–16, 100–109 and 200–212 without repeats, so each code key holds one constant.
     */
    private static final Map<Integer, TransactionType> byCode = new HashMap<Integer, TransactionType>();
    private static final Map<String, TransactionType> byName = new HashMap<String, TransactionType>();
    static {
        for (TransactionType v : EnumSet.allOf(TransactionType.class)) {
            byCode.put(v.code, v);
            byName.put(v.name(), v);
        }
    }
    private final int code;
    private final int mask;
    private final AccountType accountType;

    /**
     * Sets accountType to NONE, so the field is never null for any constant.
     */
    private TransactionType(int code, int mask) {
        this.code = code;
        this.mask = mask;
        this.accountType = AccountType.NONE;
    }

    private TransactionType(int code, int mask, AccountType accountType) {
        this.code = code;
        this.mask = mask;
        this.accountType = accountType;
    }

    /**
     * Transaction type code
     * @return code
     */
    public int getCode() {
        // Returns the same value used as the key in byCode.
        return this.code;
    }
}
