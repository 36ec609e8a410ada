/*
 * Lists the transaction types, each with an internal code, an ISO 8583 code and an account value
 * transfer type. Types are resolved by internal code or exact constant name through maps filled
 * once at class load. Internal codes of 100 and up mark administrative types, which are not
 * reversible, and neither is CANCEL. Types built with the two-argument constructor get
 * AccountValueTransferType.NONE.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents payment app transaction type.
 * Contains common transaction types.
 */
public enum TransactionType {
	PURCHASE(0, 0, AccountValueTransferType.DEBIT),
	PURCHASE_WITH_TIP(1, 0, AccountValueTransferType.DEBIT),
	PURCHASE_WITH_REFERENCE(2, 0, AccountValueTransferType.DEBIT),
	PURCHASE_WITH_CASHBACK(3, 9, AccountValueTransferType.DEBIT),
	CASH_ADVANCE(4, 1, AccountValueTransferType.DEBIT),
	PREAUTHORIZATION(5, 0, AccountValueTransferType.DEBIT),
	COMPLETION(6, 0, AccountValueTransferType.DEBIT),
	/**
	 * No transfer type is given here, so BALANCE_INQUIRY, CANCEL, CARD_ACTIVATION and every type
	 * coded 100 or more get NONE.
	 */
	BALANCE_INQUIRY(7, 49),
	REFUND(8, 32, AccountValueTransferType.CREDIT),
	CANCEL(9, 2),
	CARD_ACTIVATION(10, 0x90),
	REPLENISHMENT(11, 32, AccountValueTransferType.CREDIT),
	REDEMPTION(12, 0, AccountValueTransferType.DEBIT),
	ADD_POINTS(13, 32, AccountValueTransferType.CREDIT),
	SPEND_POINTS(14, 0, AccountValueTransferType.DEBIT),
	INSTALLMENT_PURCHASE(15, 0, AccountValueTransferType.DEBIT),
	MAIL_OR_TELEPHONE_ORDER(16, 0x80, AccountValueTransferType.DEBIT),
	/**
	 * ISO codes repeat across types, with many sharing 0, 32 or 255, so an ISO code cannot
	 * identify a type and only the internal code is unique.
	 */
	LOGON(100, 255),
	LOGOFF(101, 255),
	CLOSE_FINANCIAL_PERIOD(102, 255),
	PRINT_RECEIPT_COPY(103, 255),
	PRINT_TERMINAL_TOTALS(104, 255),
	PRINT_TRANSACTION_JOURNAL(105, 255),
	GET_TERMINAL_INFO(106, 255),
	PRINT_TERMINAL_PARAMETERS(107, 255),
	TEST_CONNECTION(108, 255),
	GET_TRANSACTION_DATA(109, 255),
	LOYALTY_BALANCE_INQUIRY(200, 255),
	LOYALTY_VOUCHER_PAYMENT(201, 255),
	LOYALTY_GET_CARD_DATA(202, 255),
	LOYALTY_ISSUE_INSTANT_CARD(203, 255),
	LOYALTY_REPLENISHMENT(204, 255),
	LOYALTY_INSTALLMENT_PURCHASE(205, 255),
	LOYALTY_GET_ACCOUNT_PROFILE(206, 255),
	LOYALTY_PURCHASE(207, 255),
	LOYALTY_ADD_POINTS(208, 255),
	LOYALTY_SPEND_POINTS(209, 255),
	LOYALTY_SPEND_POINTS_BY_DISCOUNT(210, 255),
	LOYALTY_SPEND_POINTS_BY_CATALOGUE(211, 255),
	LOYALTY_SETTLEMENT_OBLIGATION(212, 255);

	private static final Map<Integer, TransactionType> lookupByCode = new HashMap<Integer, TransactionType>();
	private static final Map<String, TransactionType> lookupByName = new HashMap<String, TransactionType>();

	static {
		for (TransactionType transactionType : EnumSet.allOf(TransactionType.class)) {
			lookupByCode.put(transactionType.code, transactionType);
			lookupByName.put(transactionType.name(), transactionType);
		}
	}

	private final AccountValueTransferType accountValueTransferType;
	private final int code;
	private final int isoCode;
	private static final int ADMINISTRATIVE_TRANSACTION_START = 100;
	/**
	 * Matches the 255 passed for every type coded 100 or more.
	 */
	public static final int ISO_CODE_UNDEFINED = 255;

	public int getCode() {
		return code;
	}

	/**
	 * Gets ISO 8583 code.
	 *
	 * @return ISO 8583 code.
	 */
	public int getIsoCode() {
		return isoCode;
	}

	public AccountValueTransferType getAccountValueTransferType() {
		return accountValueTransferType;
	}

	/**
	 * Indicates if transaction type is administrative.
	 *
	 * @return true if transaction type is administrative, false otherwise.
	 */
	public boolean isAdministrative() {
		// The test uses the internal code, not the ISO code. LOGON (100) and LOYALTY_PURCHASE
		// (207) are administrative, while MAIL_OR_TELEPHONE_ORDER (16) is not.
		return code >= ADMINISTRATIVE_TRANSACTION_START;
	}

	/**
	 * Indicates if transaction type is reversible.
	 *
	 * @return true if possible to reverse transaction type, false otherwise.
	 */
	public boolean isReversible() {
		// REFUND and BALANCE_INQUIRY give true, while CANCEL (code 9) gives false despite being
		// below 100, and every administrative type gives false.
		return !isAdministrative() && this != CANCEL;
	}

	TransactionType(int code, int isoCode) {
		this.code = code;
		this.isoCode = isoCode;
		this.accountValueTransferType = AccountValueTransferType.NONE;
	}

	TransactionType(int code, int isoCode, AccountValueTransferType accountValueTransferType) {
		this.code = code;
		this.isoCode = isoCode;
		this.accountValueTransferType = accountValueTransferType;
	}

	public static TransactionType getByName(String name) {
		return lookupByName.get(name);
	}

    /**
     * Looks up the internal code, not the ISO code, so getByCode(32) returns null rather than
     * REFUND, and getByCode(8) returns REFUND.
     */
    public static TransactionType getByCode(int code) {
        return lookupByCode.get(code);
    }
}
