/*
 * Catalogues the transaction data elements this code handles and gives lookups from a tag or a
 * name back to a constant. Each constant carries a numeric tag, a value Format and a minimum and
 * maximum length counted in units. The getEncoded* methods multiply those lengths by the Format's
 * encodedSize, and getEncodedTag renders the tag as uppercase hex. Two static maps are filled
 * once, when the enum class initialises, by walking every constant in declaration order; getByTag
 * and getByName only read them afterwards. Constants declared without arguments get no tag and
 * zero lengths, so in practice only their names identify them.
 */
package hr.belralio.pa.transaction;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant is declared either as (tag, format, minLength, maxLength) through the
 * four-argument constructor, or with no arguments through the no-argument constructor. Declaration
 * order matters, because the static block walks constants in ordinal order and a later constant
 * replaces an earlier one in a lookup map when both share a key.
 */
public enum Element {
    /**
     * A minimum of 0 lets the element be empty; with ALPHANUMERIC_SPECIAL, whose encodedSize is 1,
     * the encoded range stays 0 to 16, the same as the unit range.
     */
    APPLICATION_LABEL(0x50, Format.ALPHANUMERIC_SPECIAL, 0, 16),
    ISSUER_CODE_TABLE_INDEX(0x9F11, Format.NUMERIC, 0, 2),
    APPLICATION_PREFERRED_NAME(0x9F12, Format.ALPHANUMERIC_SPECIAL, 0, 16),
    /**
     * Track 2 Equivalent Data Tag: '57' Tag Length: var. up to 19 bytes Track 2 information from the chip. Contains the PAN,
     * delimiter, expiry data, service code and discretionary data. When composed together with the sequence number this is
     * the magstripe equivalent data. The format shall be as follows: PAN . D . Expiry date . Service Code . Discretionary
     * data where the D is a hex 'D' to indicate the delimiter. If there are an odd number of digits in the PAN, then a single
     * hex 'F' is added to the end to force even nibble alignment. EMV 2000 expiry. "YYMM" Note: Tag '57' takes precedence
     * over 'Tag '5A' and 'Tag '5F34' for cardholder validation
     */
    TRACK2_CUSTOMER(0x57, Format.BINARY, 0, 19),
    /**
     * Tag: '9F6B'
     * <p>
     * Track 2 data is defined as the data objects, excluding start sentinel, end sentinel, and Longitudinal Redundancy Check
     * (LRC), as defined in ISO/IEC 7813, encoded on track 2. The contents of Track 2 are encoded in the same format used by
     * the track 2 read from a magnetic stripe card and should be the same data used for authorization if the application were
     * being processed using the magnetic stripe.
     */
    TRACK2_DATA(0x9F6B, Format.BINARY, 0, 19),
    /**
     * PAN - Primary Account Number identifies the customer and the particular account, and includes a checksum digit
     * calculated using the Luhn formula to validate the number.
     */
    PRIMARY_ACCOUNT_NUMBER(0x5A, Format.COMPRESSED_NUMERIC, 0, 10),
    /**
     * Issuer scripts allow up to 512 units; as BINARY, getEncodedMaxLength gives 512 * 2 = 1024.
     */
    ISSUER_SCRIPT_71(0x71, Format.BINARY, 0, 512),
    ISSUER_SCRIPT_72(0x72, Format.BINARY, 0, 512),
    /**
     * Fixed-length elements set minLength equal to maxLength, here 2 and 2, so getEncodedMinLength
     * and getEncodedMaxLength both return 4.
     */
    APPLICATION_INTERCHANGE_PROFILE(0x82, Format.BINARY, 2, 2),
    DEDICATED_FILE_NAME(0x84, Format.BINARY, 5, 16),
    AUTHORISATION_CODE(0x89, Format.ALPHANUMERIC, 2, 6),
    AUTHORISATION_RESPONSE_CODE(0x8A, Format.ALPHANUMERIC, 2, 2),
    ISSUER_PUBLIC_KEY_INDEX(0x8F, Format.BINARY, 1, 1),
    ISSUER_AUTHENTICATION_DATA(0x91, Format.BINARY, 8, 16),
    /**
     * TVR - Terminal Verification Results Used to indicate and record errors and events that occurred during the transaction
     * processing.
     */
    TERMINAL_VERIFICATION_RESULTS(0x95, Format.BINARY, 5, 5),
    TRANSACTION_STATUS_INFORMATION(0x9B, Format.BINARY, 2, 2),
    APPLICATION_IDENTIFIER_CARD(0x4F, Format.BINARY, 5, 16),
    APPLICATION_IDENTIFIER_TERMINAL(0x9F06, Format.BINARY, 5, 16),
    TERMINAL_RISK_MANAGEMENT_DATA(0x9F1D, Format.BINARY, 1, 8),
    TRANSACTION_DATE(0x9A, Format.NUMERIC, 3, 3),
    ENCIPHERED_PIN_BLOCK(0x99, Format.BINARY, 8, 8),
    TRANSACTION_TYPE(0x9C, Format.BINARY, 1, 1),
    EXPIRATION_DATE(0x5F24, Format.NUMERIC, 3, 3),
    CARDHOLDER_NAME(0x5F20, Format.ALPHANUMERIC_SPECIAL, 2, 26),
    TRANSACTION_CURRENCY_CODE(0x5F2A, Format.NUMERIC, 2, 2),
    SERVICE_CODE(0x5F30, Format.NUMERIC, 2, 2),
    TRANSACTION_CURRENCY_EXPONENT(0x5F36, Format.NUMERIC, 0, 1),
    PAN_SEQUENCE_NUMBER(0x5F34, Format.NUMERIC, 1, 1),
    /**
     * NUMERIC with 6 units at both bounds, so both encoded lengths are 6 * 2 = 12.
     */
    AMOUNT_AUTHORISED(0x9F02, Format.NUMERIC, 6, 6),
    AMOUNT_OTHER(0x9F03, Format.NUMERIC, 6, 6),
    APPLICATION_VERSION_NUMBER_TERMINAL(0x9F09, Format.BINARY, 2, 2),
    APPLICATION_VERSION_NUMBER_CARD(0x9F08, Format.BINARY, 2, 2),
    ISSUER_APPLICATION_DATA(0x9F10, Format.BINARY, 0, 32),
    MID(0x9F16, Format.ALPHANUMERIC, 0, 15),
    CARD_ACCEPTOR_COUNTRY_CODE(0x9F1A, Format.NUMERIC, 2, 2),
    TID(0x9F1C, Format.ALPHANUMERIC, 8, 8),
    IFD_SERIAL_NUMBER(0x9F1E, Format.ALPHANUMERIC, 1, 8),
    TRANSACTION_TIME(0x9F21, Format.NUMERIC, 3, 3),
    ISSUER_TRANSACTION_CERTIFICATE(0x9F26, Format.BINARY, 8, 8),
    CRYPTOGRAM_INFORMATION_DATA(0x9F27, Format.BINARY, 1, 1),
    CARDHOLDER_VERIFICATION_RESULTS(0x9F34, Format.BINARY, 3, 3),
    TERMINAL_TYPE(0x9F35, Format.NUMERIC, 1, 1),
    APPLICATION_TRANSACTION_COUNTER(0x9F36, Format.BINARY, 2, 2),
    UNPREDICTABLE_NUMBER(0x9F37, Format.BINARY, 4, 4),
    POS_ENTRY_MODE(0x9F39, Format.NUMERIC, 1, 1),
    /**
     * A variable BINARY range of 2 to 4 units gives encoded bounds of 4 and 8.
     */
    TERMINAL_TRANSACTION_QUALIFIERS(0x9F66, Format.BINARY, 2, 4),
    CARD_TRANSACTION_QUALIFIERS(0x9F6C, Format.BINARY, 2, 2),
    FORM_FACTOR_INDICATOR_OR_THIRD_PARTY_DATA(0x9F6E, Format.BINARY, 4, 32),
    /**
     * Tags are plain ints of one to three bytes; this one prints through getEncodedTag as DF8F56,
     * while 0x50 prints as 50, because the hex format adds no leading zeros.
     */
    ENHANCED_CONTACTLESS_READER_CAPABILITIES(0xDF8F56, Format.BINARY, 4, 4),
    CUSTOMER_EXCLUSIVE_DATA(0x9F7C, Format.BINARY, 0, 32),
    KERNEL_IDENTIFIER(0x9F2A, Format.BINARY, 1, 1),
    TERMINAL_CAPABILITIES(0x9F33, Format.BINARY, 3, 3),
    /**
     * NUMERIC from 6 to 11 units, giving encoded bounds of 12 and 22.
     */
    ACQUIRER_IDENTIFIER(0x9F01, Format.NUMERIC, 6, 11),
    MERCHANT_CATEGORY_CODE(0x9F15, Format.NUMERIC, 2, 2),
    ADDITIONAL_TERMINAL_CAPABILITIES(0x9F40, Format.BINARY, 5, 5),
    TRANSACTION_SEQUENCE_COUNTER(0x9F41, Format.NUMERIC, 2, 4),
    TRANSACTION_CATEGORY_CODE(0x9F53, Format.BINARY, 1, 1),
    DEFAULT_DDOL(0xDF15, Format.BINARY, 0, 256),
    DEFAULT_TDOL(0xDF18, Format.BINARY, 0, 256),
    STORE_NAME(0xDF8822, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_POST_OFFICE_BOX(0xDF8823, Format.ALPHANUMERIC_SPECIAL, 0, 10),
    STORE_CITY(0xDF8824, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_ADDRESS(0xDF8825, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_PHONE_NUMBER(0xDF8826, Format.ALPHANUMERIC_SPECIAL, 0, 20),
    MERCHANT_NAME(0xDF8827, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_POST_OFFICE_BOX(0xDF8828, Format.ALPHANUMERIC_SPECIAL, 0, 10),
    MERCHANT_CITY(0xDF8829, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_ADDRESS(0xDF882A, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_PHONE_NUMBER(0xDF882B, Format.ALPHANUMERIC_SPECIAL, 0, 20),
    MERCHANT_INTERNAL_CODE(0xDF8A3E, Format.ALPHANUMERIC_SPECIAL, 0, 20),
    STORE_INTERNAL_CODE(0xDF8A3F, Format.ALPHANUMERIC, 0, 20),
    MERCHANT_NUMBER(0xDF8A40, Format.ALPHANUMERIC_SPECIAL, 0, 50),
    CVM_CAPABILITY_CVM_REQUIRED(0xDF8118, Format.BINARY, 1, 1),
    CVM_CAPABILITY_NO_CVM_REQUIRED(0xDF8119, Format.BINARY, 1, 1),
    TERMINAL_ACTION_CODE_DEFAULT(0xDF8120, Format.BINARY, 5, 5),
    TERMINAL_ACTION_CODE_DENIAL(0xDF8121, Format.BINARY, 5, 5),
    TERMINAL_ACTION_CODE_ONLINE(0xDF8122, Format.BINARY, 5, 5),
    KERNEL_CONFIGURATION(0xDF811B, Format.BINARY, 1, 1),
    /**
     * Constants without arguments take tag NO_TAG_ASSIGNED, Format.ALPHANUMERIC and both lengths
     * 0, so their encoded lengths are 0 and they all share the key -1 in the tag map.
     */
    APPLICATION_ACCOUNT_TYPE,
    APPLICATION_ACCOUNT_NUMBER,
    MESSAGE_AUTHENTICATION_CODE,
    /**
     * Key elements are BINARY from 16 to 24 units, so the encoded range is 32 to 48.
     */
    PIN_SESSION_KEY(0xDF8F57, Format.BINARY, 16, 24),
    MESSAGE_AUTHENTICATION_KEY(0xDF8F58, Format.BINARY, 16, 24),
    DATA_ENCRYPTION_KEY(0xDF8F59, Format.BINARY, 16, 24),
    AVAILABLE_BALANCE(0xDF877C, Format.ALPHANUMERIC_SPECIAL, 0, 18),
    LEDGER_BALANCE(0xDF8A20, Format.ALPHANUMERIC_SPECIAL, 0, 18),
    STORED_VALUE_CARD_EXPIRATION_DATE(0xDF8906, Format.NUMERIC, 2, 2),
    /**
     * Another run of untagged constants; getByName finds each of them, but getByTag cannot single
     * them out because they all share -1.
     */
    BUSINESS_DATE,
    CHECK_TYPE,
    CUSTOMER_ID,
    CUSTOMER_ID_TYPE,
    ECHO_DATA,
    CARD_TYPE,
    INVOICE_NUMBER,
    ORIGINAL_INVOICE_NUMBER,
    ISO_CODE_TABLE,
    POSTAL_CODE,
    ENCIPHERED_PIN_BLOCK_SUPERVISOR,
    POS_CONDITION_CODE,
    PIN_LENGTH,
    RECEIPT_DATA,
    AUTHORISATION_RESULT_DESCRIPTION(0xDF8810, Format.ALPHANUMERIC_SPECIAL, 0, 48),
    STATE_CODE,
    TRACK1_CUSTOMER,
    TRACK3_CUSTOMER,
    TRACK1_SUPERVISOR,
    TRACK2_SUPERVISOR,
    TRACK3_SUPERVISOR,
    CASHIER_IDENTIFIER(0xDF880F, Format.ALPHANUMERIC, 0, 6),
    CASHIER_PASSWORD(0xDF881C, Format.BINARY, 0, 20),
    CASHIER_ACCESS_RIGHTS(0xDF881B, Format.ALPHANUMERIC, 0, 1),
    APPLICATION_TRANSACTION_TYPE(0xDF877A, Format.NUMERIC, 0, 2),
    TRANSACTION_NAME(0xDF883E, Format.ALPHANUMERIC_SPECIAL, 0, 30),
    PROCESSING_TYPE(0xDF8769, Format.NUMERIC, 1, 1),
    BATCH_TRANSACTION_NUMBER(0xDF8811, Format.NUMERIC, 0, 2),
    CARD_VERIFICATION_VALUE_OR_CODE(0xDF876D, Format.ALPHANUMERIC, 3, 4),
    BATCH_NUMBER(0xDF876F, Format.NUMERIC, 0, 2),
    SHIFT_NUMBER(0xDF877F, Format.NUMERIC, 0, 2),
    ORIGINAL_BATCH_TRANSACTION_NUMBER(0xDF8801, Format.NUMERIC, 0, 2),
    ORIGINAL_BATCH_NUMBER(0xDF8802, Format.NUMERIC, 0, 2),
    ORIGINAL_SHIFT_NUMBER(0xDF8803, Format.NUMERIC, 0, 2),
    HOST_DATE,
    HOST_TIME,
    PROTOCOL_RESPONSE_CODE(0xDF876C, Format.ALPHANUMERIC, 0, 3),
    SYSTEM_TRACE_AUDIT_NUMBER(0xDF8768, Format.NUMERIC, 0, 3),
    RETRIEVAL_REFERENCE_NUMBER(0xDF8774, Format.ALPHANUMERIC, 0, 12),
    NUMBER_OF_DEBITS_TERMINAL(0xDF8805, Format.NUMERIC, 0, 2),
    DEBITS_AMOUNT_SIGN_TERMINAL(0xDF8806, Format.NUMERIC, 0, 1),
    DEBITS_AMOUNT_TERMINAL(0xDF8807, Format.NUMERIC, 0, 9),
    NUMBER_OF_CREDITS_TERMINAL(0xDF8808, Format.NUMERIC, 0, 2),
    CREDITS_AMOUNT_SIGN_TERMINAL(0xDF8809, Format.NUMERIC, 0, 1),
    CREDITS_AMOUNT_TERMINAL(0xDF880A, Format.NUMERIC, 0, 9),
    NUMBER_OF_ADJUSTMENTS_TERMINAL(0xDF880B, Format.NUMERIC, 0, 2),
    ADJUSTMENTS_AMOUNT_SIGN_TERMINAL(0xDF880C, Format.NUMERIC, 0, 1),
    ADJUSTMENTS_AMOUNT_TERMINAL(0xDF880D, Format.NUMERIC, 0, 9),
    NUMBER_OF_DEBITS_HOST(0xDF8830, Format.NUMERIC, 0, 2),
    DEBITS_AMOUNT_SIGN_HOST(0xDF8831, Format.NUMERIC, 0, 1),
    DEBITS_AMOUNT_HOST(0xDF8832, Format.NUMERIC, 0, 9),
    NUMBER_OF_CREDITS_HOST(0xDF8833, Format.NUMERIC, 0, 2),
    CREDITS_AMOUNT_SIGN_HOST(0xDF8834, Format.NUMERIC, 0, 1),
    CREDITS_AMOUNT_HOST(0xDF8835, Format.NUMERIC, 0, 9),
    NUMBER_OF_ADJUSTMENTS_HOST(0xDF8836, Format.NUMERIC, 0, 2),
    ADJUSTMENTS_AMOUNT_SIGN_HOST(0xDF8837, Format.NUMERIC, 0, 1),
    ADJUSTMENTS_AMOUNT_HOST(0xDF8838, Format.NUMERIC, 0, 9),
    TIP_AMOUNT(0xDF883C, Format.NUMERIC, 0, 12),
    CARD_BRAND_NAME(0xDF876B, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    CARD_BRAND_ID(0xDF8846, Format.ALPHANUMERIC, 0, 2),
    PRIMARY_ACCOUNT_NUMBER_MASKED(0xDF8845, Format.ALPHANUMERIC_SPECIAL, 0, 19),
    EXPIRATION_DATE_MASKED(0xDF887A, Format.ALPHANUMERIC_SPECIAL, 0, 6),
    TRANSACTION_CURRENCY_SYMBOL(0xDF8844, Format.ALPHANUMERIC, 0, 3),
    DOCUMENT_REFERENCE_TYPE(0xDF8A41, Format.ALPHANUMERIC, 0, 3),
    DOCUMENT_REFERENCE_NUMBER(0xDF876A, Format.ALPHANUMERIC, 0, 32),
    CREDIT_PROCESSOR(0xDF8777, Format.NUMERIC, 0, 1),
    NUMBER_OF_INSTALLMENTS(0xDF8778, Format.NUMERIC, 0, 1),
    POSTPONEMENT_UNIT(0xDF8869, Format.NUMERIC, 0, 1),
    POSTPONEMENT(0xDF8779, Format.NUMERIC, 0, 2),
    NUMBER_OF_BILLS_TO_PAY(0xDF8A12, Format.NUMERIC, 0, 1),
    SCA_INDICATOR(0xDF8776, Format.NUMERIC, 0, 1),
    /**
     * The widest range in the list; ALPHANUMERIC_CONTROL has encodedSize 1, so the encoded maximum
     * stays 8192.
     */
    ORIGINAL_HOST_RESPONSE_MESSAGE(0xDF881F, Format.ALPHANUMERIC_CONTROL, 0, 8192),
    AUTHORIZATION_HOST_SYSTEM_ID(0xDF8821, Format.ALPHANUMERIC, 0, 16),
    TRANSACTION_POINTS(0xDF8861, Format.NUMERIC, 0, 6),
    TRANSACTION_POINTS_EQUIVALENT_AMOUNT(0xDF8863, Format.NUMERIC, 0, 6),
    PIKA_INTERNAL_TRANSACTION_TYPE(0xDF8A4E, Format.ALPHANUMERIC, 0, 3),
    PIKA_CARD_STATUS(0xDF8A4F, Format.NUMERIC, 0, 1),
    PIKA_MEMBERSHIP(0xDF8A50, Format.NUMERIC, 0, 60),
    PIKA_PRODUCT_CATEGORIES(0xDF8A51, Format.ALPHANUMERIC, 0, 260),
    PIKA_FIRST_SETTLEMENT_DATE(0xDF8A52, Format.NUMERIC, 0, 4),
    PIKA_LAST_SETTLEMENT_DATE(0xDF8A53, Format.NUMERIC, 0, 4),
    PIKA_CONTRACT_NUMBER(0xDF8A54, Format.ALPHANUMERIC, 0, 11),
    PIKA_STIP_INDICATOR(0xDF8A55, Format.ALPHANUMERIC, 0, 1),
    PIKA_INSTANT_CARD_EXPIRATION(0xDF8A56, Format.NUMERIC, 0, 4),
    PIKA_INSTANT_CARD_NUMBER(0xDF8A57, Format.NUMERIC, 0, 8),
    PIKA_VERSION(0xDF8A58, Format.NUMERIC, 0, 1),
    PIKA_MERCHANT_RECEIPT_NUMBER(0xDF8A59, Format.NUMERIC, 0, 4),
    PIKA_LAST_TRANSACTION_DATE(0xDF8A5A, Format.NUMERIC, 0, 4),
    PIKA_GROUP_NUMBER(0xDF8A5B, Format.NUMERIC, 0, 5),
    PIKA_AVAILABLE_NUMBER_OF_LOANS(0xDF8A5C, Format.NUMERIC, 0, 2),
    PIKA_MAXIMUM_NUMBER_OF_LOANS(0xDF8A5D, Format.NUMERIC, 0, 2),
    PIKA_CARD_STATUS_IN_BW3(0xDF8A5E, Format.NUMERIC, 0, 2),
    PIKA_BEST_SCENARIO_AMOUNT(0xDF8A5F, Format.NUMERIC, 0, 6),
    PIKA_BEST_SCENARIO_AMOUNT_SIGN(0xDF8A60, Format.NUMERIC, 0, 1),
    PIKA_BEST_SCENARIO_AMOUNT_CURRENCY_CODE(0xDF8A61, Format.NUMERIC, 0, 2),
    PIKA_BEST_SCENARIO_POINTS(0xDF8A62, Format.NUMERIC, 0, 6),
    PIKA_BEST_SCENARIO_POINTS_SIGN(0xDF8A63, Format.NUMERIC, 0, 1),
    PIKA_BEST_SCENARIO_POINTS_CURRENCYCODE(0xDF8A64, Format.NUMERIC, 0, 2),
    PIKA_CAT_LOYALTY_POINTS(0xDF8A65, Format.NUMERIC, 0, 6),
    PIKA_CAT_LOYALTY_POINTS_SIGN(0xDF8A66, Format.NUMERIC, 0, 1),
    PIKA_CAT_LOYALTY_POINTS_CURRENCY_CODE(0xDF8A67, Format.NUMERIC, 0, 2),
    PIKA_TOTAL_INSTALLMENT_AMOUNT(0xDF8A68, Format.NUMERIC, 0, 6),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_SIGN(0xDF8A69, Format.NUMERIC, 0, 1),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8A6A, Format.NUMERIC, 0, 2),
    PIKA_NEXT_INSTALLMENT_AMOUNT(0xDF8A6B, Format.NUMERIC, 0, 6),
    PIKA_NEXT_INSTALLMENT_AMOUNT_SIGN(0xDF8A6C, Format.NUMERIC, 0, 1),
    PIKA_NEXT_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8A6D, Format.NUMERIC, 0, 2),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT(0xDF8A6E, Format.NUMERIC, 0, 6),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_SIGN(0xDF8A6F, Format.NUMERIC, 0, 1),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_CURRENCY_CODE(0xDF8A70, Format.NUMERIC, 0, 2),
    PIKA_EBON_BALANCE(0xDF8A71, Format.NUMERIC, 0, 6),
    PIKA_EBON_BALANCE_SIGN(0xDF8A72, Format.NUMERIC, 0, 1),
    PIKA_EBON_BALANCE_CURRENCY_CODE(0xDF8A73, Format.NUMERIC, 0, 2),
    PIKA_TRANSACTION_SAVING_AMOUNT(0xDF8A74, Format.NUMERIC, 0, 6),
    PIKA_TRANSACTION_SAVING_AMOUNT_SIGN(0xDF8A75, Format.NUMERIC, 0, 1),
    PIKA_TRANSACTION_SAVING_AMOUNT_CURRENCY_CODE(0xDF8A76, Format.NUMERIC, 0, 2),
    PIKA_CUMULATIVE_SAVING_AMOUNT(0xDF8A77, Format.NUMERIC, 0, 6),
    PIKA_CUMULATIVE_SAVING_AMOUNT_SIGN(0xDF8A78, Format.NUMERIC, 0, 1),
    PIKA_CUMULATIVE_SAVING_AMOUNT_CURRENCY_CODE(0xDF8A79, Format.NUMERIC, 0, 2),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL(0xDF8A7A, Format.NUMERIC, 0, 6),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_SIGN(0xDF8A7B, Format.NUMERIC, 0, 1),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_CURRENCY_CODE(0xDF8A7C, Format.NUMERIC, 0, 2),
    PIKA_CREDIT_LIMIT(0xDF8A7D, Format.NUMERIC, 0, 6),
    PIKA_CREDIT_LIMIT_SIGN(0xDF8A7E, Format.NUMERIC, 0, 1),
    PIKA_CREDIT_LIMIT_CURRENCY_CODE(0xDF8A7F, Format.NUMERIC, 0, 2),
    PIKA_LOYALTY_POINTS(0xDF8B00, Format.NUMERIC, 0, 6),
    PIKA_LOYALTY_POINTS_SIGN(0xDF8B01, Format.NUMERIC, 0, 1),
    PIKA_LOYALTY_POINTS_CURRENCY_CODE(0xDF8B02, Format.NUMERIC, 0, 2),
    PIKA_LOYALTY_POINTS_BALANCE(0xDF8B03, Format.NUMERIC, 0, 6),
    PIKA_LOYALTY_POINTS_BALANCE_SIGN(0xDF8B04, Format.NUMERIC, 0, 1),
    PIKA_LOYALTY_POINTS_BALANCE_CURRENCY_CODE(0xDF8B05, Format.NUMERIC, 0, 2),
    PIKA_REQUIRED_FLAG(0xDF8B06, Format.NUMERIC, 0, 1),
    PIKA_FIRST_INSTALLMENT_AMOUNT(0xDF8B07, Format.NUMERIC, 0, 6),
    PIKA_FIRST_INSTALLMENT_AMOUNT_SIGN(0xDF8B08, Format.NUMERIC, 0, 1),
    PIKA_FIRST_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8B09, Format.NUMERIC, 0, 2),
    PIKA_BEST_SCENARIO_AMOUNT_CURRENCY_NAME(0xDF8B0A, Format.ALPHANUMERIC, 0, 3),
    PIKA_BEST_SCENARIO_POINTS_CURRENCY_NAME(0xDF8B0B, Format.ALPHANUMERIC, 0, 3),
    PIKA_CAT_LOYALTY_POINTS_CURRENCY_NAME(0xDF8B0C, Format.ALPHANUMERIC, 0, 3),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B0D, Format.ALPHANUMERIC, 0, 3),
    PIKA_NEXT_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B0E, Format.ALPHANUMERIC, 0, 3),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_CURRENCY_NAME(0xDF8B0F, Format.ALPHANUMERIC, 0, 3),
    PIKA_EBON_BALANCE_CURRENCY_NAME(0xDF8B10, Format.ALPHANUMERIC, 0, 3),
    PIKA_TRANSACTION_SAVING_AMOUNT_CURRENCY_NAME(0xDF8B11, Format.ALPHANUMERIC, 0, 3),
    PIKA_CUMULATIVE_SAVING_AMOUNT_CURRENCY_NAME(0xDF8B12, Format.ALPHANUMERIC, 0, 3),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_CURRENCY_NAME(0xDF8B13, Format.ALPHANUMERIC, 0, 3),
    PIKA_CREDIT_LIMIT_CURRENCY_NAME(0xDF8B14, Format.ALPHANUMERIC, 0, 3),
    PIKA_LOYALTY_POINTS_CURRENCY_NAME(0xDF8B15, Format.ALPHANUMERIC, 0, 3),
    PIKA_LOYALTY_POINTS_BALANCE_CURRENCY_NAME(0xDF8B16, Format.ALPHANUMERIC, 0, 3),
    PIKA_FIRST_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B17, Format.ALPHANUMERIC, 0, 3),
    PIKA_CARDHOLDER_BIRTHDAY(0xDF8B18, Format.NUMERIC, 0, 8),
    PIKA_LOYALTY_ACCOUNT_NUMBER(0xDF8B19, Format.ALPHANUMERIC, 0, 20),
    PIKA_TOTAL_INSTALLMENT_LIMIT(0xDF8B1A, Format.NUMERIC, 0, 6),
    PIKA_TOTAL_INSTALLMENT_LIMIT_SIGN(0xDF8B1B, Format.NUMERIC, 0, 1),
    PIKA_TOTAL_INSTALLMENT_LIMIT_CURRENCY_CODE(0xDF8B1C, Format.NUMERIC, 0, 2),
    PIKA_TOTAL_INSTALLMENT_LIMIT_CURRENCY_NAME(0xDF8B1D, Format.ALPHANUMERIC, 0, 3),
    PIKA_WAIT_CARD_INSERTION(0xDF8B1E, Format.NUMERIC, 0, 1),
    PIKA_ACCOUNT_TYPE(0xDF8B1F, Format.NUMERIC, 0, 1),
    PIKA_PRODUCT_CATEGORIES_RESPONSE(0xDF8B24, Format.ALPHANUMERIC, 0, 260),
    PIKA_POINTS_EXPIRATION(0xDF8B25, Format.NUMERIC, 0, 3),
    PIKA_REFERENCE_LOYALTY_CARD_NUMBER(0xDF8B26, Format.NUMERIC, 0, 10),
    PIKA_CARD_INPUT_SOURCE(0xDF8B64, Format.ALPHANUMERIC, 0, 2),
    RECEIPT_REQUIRED_INDICATOR(0xDF8F55, Format.NUMERIC, 0, 1),
    ACCOUNT_VALUE_TRANSFER_TYPE(0xDF8F5A, Format.ALPHANUMERIC, 0, 6),
    /**
     * Fixed at 10 BINARY units, so both encoded lengths are 20.
     */
    KEY_SERIAL_NUMBER(0xDF8A36, Format.BINARY, 10, 10),
    KEY_SERIAL_NUMBER_DESCRIPTOR(0xDF8F5B, Format.ALPHANUMERIC, 0, 3),
    IS_CONSUMER_DEVICE_CVM(0xDF8F5C, Format.ALPHANUMERIC, 0, 1),
    PLATFORM_NAME(0xDF8F5D, Format.ALPHANUMERIC, 0, 32),
    EXTERNAL_TRANSACTION_IDENTIFIER(0xDF885B, Format.ALPHANUMERIC_SPECIAL, 0, 32),
    TRANSACTION_INITIATOR(0xDF885C, Format.NUMERIC, 0, 1),
    /**
     * Untagged again, with ALPHANUMERIC format and zero lengths taken from the defaults.
     */
    TOTAL_AMOUNT_PROCESSED,
    TOTAL_AMOUNT_CANCELED,
    TOTAL_AMOUNT_EFFECTIVE,
    TOTAL_COUNT_PROCESSED,
    TOTAL_COUNT_CANCELED,
    TOTAL_COUNT_EFFECTIVE,
    CVM_OVERRIDE,
    CONSECUTIVE_REQUIRED,
    CONSECUTIVE_ACTION,
    SIGNATURE_VERIFICATION_REQUIRED,
    SIGNATURE_VERIFICATION_ACTION,
    PIN_BYPASS,
    FIRST_RECEIPT_AFTER_STARTUP,
    SUPPORTED_APPLICATION_IDS,
    SELECTED_APPLICATION_INDEX,
    /**
     * Declared last without arguments, so it is the constant the tag map finally keeps under -1,
     * and getByTag(NO_TAG_ASSIGNED) returns it rather than any earlier untagged constant.
     */
    SEMICOLON_ANCHOR_;

    /**
     * Sentinel tag for constants declared without one; every tag literal in this enum is positive,
     * so comparing getTag() with -1 tells untagged constants apart.
     */
    public static final int NO_TAG_ASSIGNED = -1;

    /**
     * Describes how an element's value is represented and, through encodedSize, how many encoded
     * units one length unit occupies.
     */
    public enum Format {
        ALPHANUMERIC(1), ALPHANUMERIC_SPECIAL(1), ALPHANUMERIC_CONTROL(1),
        NUMERIC(2), BINARY(2), COMPRESSED_NUMERIC(2);

        /**
         * Multiplier used by Element.getEncodedMinLength and getEncodedMaxLength;
         * COMPRESSED_NUMERIC also uses 2, and all three ALPHANUMERIC variants use 1.
         */
        private final int encodedSize; // ALPHANUMERIC-1, NUMERIC-2, BINARY-2

        Format(int encodedSize) {
            this.encodedSize = encodedSize;
        }

        public int getEncodedSize() {
            return this.encodedSize;
        }
    }

    /**
     * Keyed by the int tag, boxed to Integer; the untagged constants collide on -1, and each later
     * put replaces the earlier entry.
     */
    private static final Map<Integer, Element> lookupByTag = new HashMap<>();
    /**
     * Keyed by toString(), which this enum does not override, so the keys are the exact uppercase
     * constant names that getByName matches after upper-casing its argument.
     */
    private static final Map<String, Element> lookupByName = new HashMap<>();

    static {
        // Runs only after every constant has been constructed, because enum constants are
        // initialised before the static fields and blocks that follow them in the source; the
        // constructors could not fill these maps, since the maps are still null while the
        // constructors run. EnumSet.allOf iterates in ordinal order, which decides which constant
        // a shared key keeps.
        for (Element element : EnumSet.allOf(Element.class))
            lookupByTag.put(element.getTag(), element);
        // Enum names are distinct, so every constant gets its own entry here, unlike in the tag
        // map.
        for (Element element : EnumSet.allOf(Element.class))
            lookupByName.put(element.toString(), element);
    }

    private final int tag;
    private final Format format;
    private final int minLength;
    private final int maxLength;

    /**
     * Used by every constant declared without arguments; it delegates through the tag-only
     * constructor to the full one.
     */
    Element() {
        this(NO_TAG_ASSIGNED);
    }

    /**
     * Supplies the defaults ALPHANUMERIC and zero lengths for a constant that has only a tag.
     */
    Element(int tag) {
        this(tag, Format.ALPHANUMERIC, 0, 0);
    }

    /**
     * Stores the four values unchanged; every declaration in this enum gives a minLength no
     * greater than its maxLength.
     */
    Element(int tag, Format format, int minLength, int maxLength) {
        this.tag = tag;
        this.format = format;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getTag() {
        return this.tag;
    }

    public Format getFormat() {
        return this.format;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * Unit minimum times Format.encodedSize; TRANSACTION_DATE, NUMERIC with minLength 3, gives 3 *
     * 2 = 6, and untagged constants give 0.
     */
    public int getEncodedMinLength() {
        return minLength * format.getEncodedSize();
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Unit maximum times encodedSize; CARDHOLDER_NAME, ALPHANUMERIC_SPECIAL with maxLength 26,
     * gives 26, while DEFAULT_DDOL, BINARY with 256, gives 512.
     */
    public int getEncodedMaxLength() {
        return maxLength * format.getEncodedSize();
    }

    /**
     * Uppercase hex with no prefix or padding, so 0x9F02 becomes 9F02 and 0x5A becomes 5A; for an
     * untagged constant, String.format renders the int -1 as its two's-complement form FFFFFFFF.
     */
    public String getEncodedTag() {
        return String.format("%X", tag);
    }

    /**
     * Returns null for a tag no constant uses; for -1 it returns the last untagged constant, as
     * set by the static block.
     */
    public static Element getByTag(int tag) {
        return lookupByTag.get(tag);
    }

    /**
     * Parses the string as base 16 before the lookup, so 9F02 becomes 40706; lowercase digits are
     * accepted, but null, non-hex text, or a value above 7FFFFFFF such as FFFFFFFF throws
     * NumberFormatException from Integer.parseInt.
     */
    public static Element getByTag(String encodedTag) {
        return lookupByTag.get(Integer.parseInt(encodedTag, 16));
    }

    /**
     * Upper-cases the argument before the lookup, so pin_bypass finds PIN_BYPASS; a null name
     * throws NullPointerException from toUpperCase, and an unknown name returns null.
     */
    public static Element getByName(String name) {
        return lookupByName.get(name.toUpperCase());
    }
}
