/*
 * Enumerates transaction processing states. Each state carries a fixed integer code and a flag
 * telling whether that state ends processing. A static initializer indexes all constants by code
 * and by name once the class loads, and fromCode uses the code index to turn a raw numeric status
 * back into a constant. The codes fall into bands: 0–2 are final outcomes, 100–407 are
 * intermediate progress steps, 1000–1021 are final error results, and 2000–2010 are non-final
 * prompts and card-handling notices.
 */
package emv;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * EMV transaction processing statuses
 */
public enum ProcessStatus {
    /**
     * The two-argument constructor marks these three outcomes terminal, while constants given only
     * a code fall back to non-terminal.
     */
    APPROVED(0, true),
    DECLINED(1, true),
    ABORTED(2, true),
    IN_PROGRESS(100),
    PIN_ENTRY_STARTED(150),
    PIN_ENTRY_DIGIT_ENTERED(151),
    PIN_ENTRY_CLEARED(152),
    PIN_ENTRY_ENDED(153),
    /**
     * PIN_ENTRY_FAILED is the only PIN status flagged terminal, whereas the incorrect-PIN retry
     * and last-attempt statuses below leave processing open.
     */
    PIN_ENTRY_FAILED(154, true),
    PIN_ENTRY_OFFLINE_PIN_INCORRECT_TRY_AGAIN(155),
    PIN_ENTRY_OFFLINE_PIN_INCORRECT_LAST_ATTEMPT(156),
    PIN_ENTRY_OFFLINE_PIN_CORRECT(157),
    ONLINE_AUTHORIZATION_STARTED(200),
    ONLINE_AUTHORIZATION_ENDED(201),
    TRANSACTION_DATA_INPUT_REQUESTED(250), // Some extra data must be entered by a user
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
    /**
     * Every status from here through code 1021 is terminal. Codes 1001 and 1012–1014 are not
     * assigned, so fromCode returns null for them.
     */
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
    // specific statuses
    SWIPE_NOT_ALLOWED_INSERT_CARD(2000),
    /**
     * The 2000-range statuses use the one-argument constructor, so none of them is terminal even
     * when it reports a refused or unreadable card.
     */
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
     * All codes are distinct, so each key holds exactly one constant; a repeated code would
     * silently overwrite the earlier entry.
     */
    private static final Map<Integer, ProcessStatus> byCode = new HashMap<Integer, ProcessStatus>();
    private static final Map<String, ProcessStatus> byName = new HashMap<String, ProcessStatus>();
    static {
        // Enum constants are constructed before this static block runs, so every constant's code
        // is already set when the maps are filled.
        for (ProcessStatus v : EnumSet.allOf(ProcessStatus.class)) {
            byCode.put(v.code, v);
            byName.put(v.name(), v);
        }
    }
    private final int code;
    private final boolean terminal;

    /**
     * Non-terminal by default; only constants that pass true to the other constructor end
     * processing.
     */
    private ProcessStatus(int code) {
        this.code = code;
        this.terminal = false;
    }

    /**
     * Finds process status according to business code
     *
     * @param code business code
     * @return known process status or null if not found
     */
    public static ProcessStatus fromCode(int code) {
        // The int is boxed for the lookup. Any unlisted code, e.g. 403, yields null, so callers
        // must check the result before use.
        return byCode.get(code);
    }

    /**
     * Return terminal flag
     *
     * @return terminal flag (true is for all terminal statuses)
     */
    public boolean isTerminal() {
        return this.terminal;
    }

    /**
     * Used by constants that declare the terminal flag explicitly; every such declaration in this
     * enum passes true.
     */
    private ProcessStatus(int code, boolean terminal) {
        this.code = code;
        this.terminal = terminal;
    }
}
