/*
 * Operations a cash register can ask the terminal to run, each tied to a two-digit code. The codes
 * are grouped by tens: payments from 01, reversals from 10, installments at 20, batch operations
 * from 30, PIN verification at 80, and print, card read and input at 97 to 99.
 */
package app.terminal;

import java.util.HashMap;

public enum TransactionType {
    /**
     * 00 sets up the terminal rather than moving money.
     */
    INITIALIZATION					("00", "Initialization"),

    SALE							("01", "Sale"),
    PREAUTHORISATION				("02", "Preauthorisation"),
    CASH_ADVANCE					("03", "Cash Advance"),
    PREAUTHORISATION_COMPLETION		("04", "Preauthorisation Completion"),
    REFUND							("05", "Refund"),
    OFFLINE_SALE					("06", "Offline Sale"),

    VOID_TRANSACTION				("10", "Void Transaction"),
    CANCEL_PREVIOUS_TRANSACTION		("11", "Cancel Previous Transaction"),

    SALE_WITH_INSTALLMENTS			("20", "Sale With Installments"),

    SETTLEMENT						("30", "Settlement"),
    BATCH_STATUS					("31", "Batch Status"),
    CURRENT_TOTALS					("32", "Current Totals"),

    PIN_VERIFY_BEGIN				("80", "Pin Verify Begin"),
    PIN_VERIFY_END					("81", "Pin Verify End"),

    PRINT_DATA						("97", "Print Data"),
    CARD_READ						("98", "Card Read"),
    INPUT_DATA						("99", "Input Data");

    private String code;
    private static HashMap<String, TransactionType> byCode = new HashMap<>();

    static {
        // This runs once at class load. Every constant has its own code, so no entry overwrites
        // another.
        for(int i=0; i<TransactionType.values().length; i++) {
            TransactionType transactionType = TransactionType.values()[i];
            byCode.put(transactionType.code, transactionType);
        }
    }
    private TransactionType(String code, String description) {
        this.code = code;
    }

    /**
     * Returns null for gaps such as 07 or 12 and for any unknown code, so callers must check the
     * result before use.
     */
    public static TransactionType fromCode(String code) {
        return byCode.get(code);
    }

    public String getCode() {
        return code;
    }
}
