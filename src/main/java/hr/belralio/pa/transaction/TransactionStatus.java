/*
 * Lists the transaction statuses, each with a numeric code and a flag telling whether it ends the
 * transaction, and resolves them by code or by exact constant name through maps filled once at
 * class load. The final statuses are APPROVED, DECLINED, ABORTED, PIN_ENTRY_FAILED and every
 * status coded 1000 to 1021. All others, including the 2000-range ones, are progress updates.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents payment app transaction status.
 */
public enum TransactionStatus {
	APPROVED(0, true),
	DECLINED(1, true),
	ABORTED(2, true),

	IN_PROGRESS(100),

	PIN_ENTRY_STARTED(150),
	PIN_ENTRY_DIGIT_ENTERED(151),
	PIN_ENTRY_CLEARED(152),
	PIN_ENTRY_ENDED(153),
	/**
	 * Unlike the other PIN entry statuses, this one is final.
	 */
	PIN_ENTRY_FAILED(154, true),
	PIN_ENTRY_OFFLINE_PIN_INCORRECT_TRY_AGAIN(155),
	PIN_ENTRY_OFFLINE_PIN_INCORRECT_LAST_ATTEMPT(156),
	PIN_ENTRY_OFFLINE_PIN_CORRECT(157),

	ONLINE_AUTHORIZATION_STARTED(200),
	ONLINE_AUTHORIZATION_ENDED(201),

	TRANSACTION_DATA_INPUT_REQUESTED(250),
	TRANSACTION_DATA_INPUT_STARTED(251),
	TRANSACTION_DATA_INPUT_ENDED(252),

	ESTABLISHING_CONNECTION(300),
	CONNECTION_ESTABLISHED(301),
	SENDING_OFFLINE_TRANSACTION(302),
	SENDING_PENDING_REVERSAL(303),
	SENDING_AUTHORIZATION_REQUEST(304),
	RECEIVING_AUTHORIZATION_RESPONSE(305),
	PROCESSING_AUTHORIZATION_RESPONSE(306),
	CLOSING_CONNECTION(307),
	CONNECTION_CLOSED(308),
	CONNECTION_FAILED(309),
	CONNECTION_FAILED_INVALID_ADDRESS(310),
	CONNECTION_FAILED_TIMEOUT(311),
	SEND_FAILED(312),
	RECEIVE_FAILED(313),
	RESPONSE_PROCESSING_FAILED(314),
	PENDING_TRANSACTION_PROCESSING_FAILED(315),
	RETRY_CONNECTION_PAUSE(316),
	ONLINE_AUTHORIZATION_CONNECTION_ERROR(317),
	ONLINE_AUTHORIZATION_TIMEOUT(318),
	ONLINE_AUTHORIZATION_FAILED(319),

	PRINTING_IN_PROGRESS(350),

	WAITING_FOR_CARD(400),
	CONTACTLESS_CARD_PRESENTED(401),
	CONTACT_CARD_INSERTED(402),
	MAGNETIC_CARD_SWIPED(404),
	MANUAL_CARD_DATA_INPUT_STARTED(405),
	MANUAL_CARD_DATA_INPUT_ENDED(406),
	CARD_PROCESSED_PROCEED_WITH_AUTHORIZATION(407),

	CANCELED_BY_USER(1000, true),
	INVALID_TRANSACTION_DATA(1002, true),
	CARD_NOT_SUPPORTED(1003, true),
	CARD_EXPIRED(1004, true),
	TRANSACTION_NOT_ALLOWED(1005, true),
	TRANSACTION_NOT_SUPPORTED(1006, true),
	TRANSACTION_NOT_FOUND(1007, true),
	TRANSACTION_ALREADY_CANCELED(1008, true),
	TRANSACTION_CANT_BE_CANCELED(1009, true),
	MANUAL_ENTRY_NOT_ALLOWED(1010, true),
	FALLBACK_NOT_ALLOWED(1011, true),
	APPLICATION_ERROR(1015, true),
	PIN_ENTRY_INTERRUPTED(1016, true),
	APPLICATION_BLOCKED(1017, true),
	CARD_BLOCKED(1018, true),
	USER_ENTRY_TIMEOUT(1019, true),
	UNABLE_TO_PROCESS_BUSY(1020, true),
	CARD_NOT_READABLE(1021, true),

	/**
	 * These codes are not final even though they come after the final 1000-range block, because
	 * finality comes only from the constructor argument and not from the code range.
	 */
	SWIPE_NOT_ALLOWED_INSERT_CARD(2000),
	INSERT_OR_SWIPE_CARD(2001),
	FALLBACK_TO_MAGSTRIPE_DETECTED(2002),
	FALLBACK_TO_MAGSTRIPE_CONFIRMED(2003),
	TRY_ANOTHER_CARD(2004),
	CARD_COMMUNICATION_TIMEOUT(2005),
	MANUAL_APPLICATION_SELECTION_REQUESTED(2006),
	USE_ANOTHER_FORM_OF_SCA(2007),
	SEE_MESSAGE_ON_MOBILE_DEVICE(2008),
	FALLBACK_TO_MAGSTRIPE_REQUESTED(2009),
	FALLBACK_TO_MAGSTRIPE_AID_NOT_SUPPORTED_REQUESTED(2010);

	/**
	 * Both maps are keyed, one by code and one by name(). The static block below fills them once
	 * all constants and these fields exist.
	 */
	private static final Map<Integer, TransactionStatus> lookupByCode = new HashMap<Integer, TransactionStatus>();
	private static final Map<String, TransactionStatus> lookupByName = new HashMap<String, TransactionStatus>();

	static {
		for (TransactionStatus transactionStatus : EnumSet.allOf(TransactionStatus.class)) {
			// Codes must stay unique, since a repeated code would silently replace the earlier
			// constant in lookupByCode.
			lookupByCode.put(transactionStatus.code, transactionStatus);
			lookupByName.put(transactionStatus.name(), transactionStatus);
		}
	}

	private final int code;

	private final boolean isFinal;

	/**
	 * Indicates if transaction status is final.
	 * @return true if transaction status is final, false otherwise.
	 */
	public boolean isFinal() {
		return isFinal;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Used by progress statuses, and isFinal defaults to false.
	 */
	TransactionStatus(int code) {
		this.code = code;
		this.isFinal = false;
	}

	TransactionStatus(int code, boolean isFinal) {
		this.code = code;
		this.isFinal = isFinal;
	}

	/**
	 * Matching is case-sensitive on the constant name, so "APPROVED" matches but "approved"
	 * returns null.
	 */
	public static TransactionStatus getByName(String name) {
		return lookupByName.get(name);
	}

    /**
     * Returns null for unused codes such as 403 or 1001, and the int is boxed to Integer for the
     * map lookup.
     */
    public static TransactionStatus getByCode(int code) {
        return lookupByCode.get(code);
    }
}
