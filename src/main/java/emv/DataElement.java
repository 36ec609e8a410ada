/*
 * Maps numeric data-element identifiers to a fixed description of each element: a format, a prefix
 * length and a maximum length, all set once per constant. Constants declared with four arguments
 * carry their own values. Constants declared bare fall through two constructors to id -1,
 * ALPHANUMERIC and lengths of 0. When the class initialises, a static block walks every constant
 * in declaration order and indexes it by id and by name. fromId answers lookups from the id index,
 * and callers read each element's settings through the four getters.
 */
package emv;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant's arguments are, in order, id, format, prefix length and maximum length; the
 * getters return them unchanged, so editing a row here changes what every caller reads for that
 * element.
 */
public enum DataElement {

    /**
     * Example: APPLICATION_LABEL stores id 0x50, format ALPHANUMERIC_SPECIAL, prefix length 0 and
     * maximum length 16, and fromId(0x50) returns this constant.
     */
    APPLICATION_LABEL(0x50, DataFormat.ALPHANUMERIC_SPECIAL, 0, 16),
    ISSUER_CODE_TABLE_INDEX(0x9F11, DataFormat.NUMERIC, 0, 2),
    APPLICATION_PREFERRED_NAME(0x9F12, DataFormat.ALPHANUMERIC_SPECIAL, 0, 16),
    TRACK2_CUSTOMER(0x57, DataFormat.BINARY, 0, 19),
    TRACK2_DATA(0x9F6B, DataFormat.BINARY, 0, 19),
    /**
     * The only row in the table that uses the COMPRESSED_NUMERIC format.
     */
    PRIMARY_ACCOUNT_NUMBER(0x5A, DataFormat.COMPRESSED_NUMERIC, 0, 10),
    ISSUER_SCRIPT_71(0x71, DataFormat.BINARY, 0, 512),
    ISSUER_SCRIPT_72(0x72, DataFormat.BINARY, 0, 512),
    /**
     * Here prefix length and maximum length are both 2, while rows such as DEDICATED_FILE_NAME
     * give them different values; the constructor enforces no relation between the two.
     */
    APPLICATION_INTERCHANGE_PROFILE(0x82, DataFormat.BINARY, 2, 2),
    DEDICATED_FILE_NAME(0x84, DataFormat.BINARY, 5, 16),
    AUTHORISATION_CODE(0x89, DataFormat.ALPHANUMERIC, 2, 6),
    AUTHORISATION_RESPONSE_CODE(0x8A, DataFormat.ALPHANUMERIC, 2, 2),
    ISSUER_PUBLIC_KEY_INDEX(0x8F, DataFormat.BINARY, 1, 1),
    ISSUER_AUTHENTICATION_DATA(0x91, DataFormat.BINARY, 8, 16),
    TERMINAL_VERIFICATION_RESULTS(0x95, DataFormat.BINARY, 5, 5),
    TRANSACTION_STATUS_INFORMATION(0x9B, DataFormat.BINARY, 2, 2),
    APPLICATION_IDENTIFIER_CARD(0x4F, DataFormat.BINARY, 5, 16),
    APPLICATION_IDENTIFIER_TERMINAL(0x9F06, DataFormat.BINARY, 5, 16),
    TERMINAL_RISK_MANAGEMENT_DATA(0x9F1D, DataFormat.BINARY, 1, 8),
    TRANSACTION_DATE(0x9A, DataFormat.NUMERIC, 3, 3),
    ENCIPHERED_PIN_BLOCK(0x99, DataFormat.BINARY, 8, 8),
    TRANSACTION_TYPE(0x9C, DataFormat.BINARY, 1, 1),
    EXPIRATION_DATE(0x5F24, DataFormat.NUMERIC, 3, 3),
    CARDHOLDER_NAME(0x5F20, DataFormat.ALPHANUMERIC_SPECIAL, 2, 26),
    TRANSACTION_CURRENCY_CODE(0x5F2A, DataFormat.NUMERIC, 2, 2),
    SERVICE_CODE(0x5F30, DataFormat.NUMERIC, 2, 2),
    TRANSACTION_CURRENCY_EXPONENT(0x5F36, DataFormat.NUMERIC, 0, 1),
    PAN_SEQUENCE_NUMBER(0x5F34, DataFormat.NUMERIC, 1, 1),
    AMOUNT_AUTHORISED(0x9F02, DataFormat.NUMERIC, 6, 6),
    AMOUNT_OTHER(0x9F03, DataFormat.NUMERIC, 6, 6),
    APPLICATION_VERSION_NUMBER_TERMINAL(0x9F09, DataFormat.BINARY, 2, 2),
    APPLICATION_VERSION_NUMBER_CARD(0x9F08, DataFormat.BINARY, 2, 2),
    ISSUER_APPLICATION_DATA(0x9F10, DataFormat.BINARY, 0, 32),
    MID(0x9F16, DataFormat.ALPHANUMERIC, 0, 15),
    CARD_ACCEPTOR_COUNTRY_CODE(0x9F1A, DataFormat.NUMERIC, 2, 2),
    TID(0x9F1C, DataFormat.ALPHANUMERIC, 8, 8),
    IFD_SERIAL_NUMBER(0x9F1E, DataFormat.ALPHANUMERIC, 1, 8),
    TRANSACTION_TIME(0x9F21, DataFormat.NUMERIC, 3, 3),
    ISSUER_TRANSACTION_CERTIFICATE(0x9F26, DataFormat.BINARY, 8, 8),
    CRYPTOGRAM_INFORMATION_DATA(0x9F27, DataFormat.BINARY, 1, 1),
    CARDHOLDER_VERIFICATION_RESULTS(0x9F34, DataFormat.BINARY, 3, 3),
    TERMINAL_TYPE(0x9F35, DataFormat.NUMERIC, 1, 1),
    APPLICATION_TRANSACTION_COUNTER(0x9F36, DataFormat.BINARY, 2, 2),
    UNPREDICTABLE_NUMBER(0x9F37, DataFormat.BINARY, 4, 4),
    POS_ENTRY_MODE(0x9F39, DataFormat.NUMERIC, 1, 1),
    TERMINAL_TRANSACTION_QUALIFIERS(0x9F66, DataFormat.BINARY, 2, 4),
    CARD_TRANSACTION_QUALIFIERS(0x9F6C, DataFormat.BINARY, 2, 2),
    FORM_FACTOR_INDICATOR_OR_THIRD_PARTY_DATA(0x9F6E, DataFormat.BINARY, 4, 32),
    /**
     * Identifiers are not declared in numeric order: this three-byte value sits among two-byte
     * ones. That does not affect fromId, because BY_ID is a hash map and declaration order only
     * matters among constants that share an id.
     */
    ENHANCED_CONTACTLESS_READER_CAPABILITIES(0xDF8F56, DataFormat.BINARY, 4, 4),
    CUSTOMER_EXCLUSIVE_DATA(0x9F7C, DataFormat.BINARY, 0, 32),
    KERNEL_IDENTIFIER(0x9F2A, DataFormat.BINARY, 1, 1),
    TERMINAL_CAPABILITIES(0x9F33, DataFormat.BINARY, 3, 3),
    ACQUIRER_IDENTIFIER(0x9F01, DataFormat.NUMERIC, 6, 11),
    MERCHANT_CATEGORY_CODE(0x9F15, DataFormat.NUMERIC, 2, 2),
    ADDITIONAL_TERMINAL_CAPABILITIES(0x9F40, DataFormat.BINARY, 5, 5),
    TRANSACTION_SEQUENCE_COUNTER(0x9F41, DataFormat.NUMERIC, 2, 4),
    TRANSACTION_CATEGORY_CODE(0x9F53, DataFormat.BINARY, 1, 1),
    DEFAULT_DDOL(0xDF15, DataFormat.BINARY, 0, 256),
    DEFAULT_TDOL(0xDF18, DataFormat.BINARY, 0, 256),
    STORE_NAME(0xDF8822, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_POST_OFFICE_BOX(0xDF8823, DataFormat.ALPHANUMERIC_SPECIAL, 0, 10),
    STORE_CITY(0xDF8824, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_ADDRESS(0xDF8825, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    STORE_PHONE_NUMBER(0xDF8826, DataFormat.ALPHANUMERIC_SPECIAL, 0, 20),
    MERCHANT_NAME(0xDF8827, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_POST_OFFICE_BOX(0xDF8828, DataFormat.ALPHANUMERIC_SPECIAL, 0, 10),
    MERCHANT_CITY(0xDF8829, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_ADDRESS(0xDF882A, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    MERCHANT_PHONE_NUMBER(0xDF882B, DataFormat.ALPHANUMERIC_SPECIAL, 0, 20),
    MERCHANT_INTERNAL_CODE(0xDF8A3E, DataFormat.ALPHANUMERIC_SPECIAL, 0, 20),
    STORE_INTERNAL_CODE(0xDF8A3F, DataFormat.ALPHANUMERIC, 0, 20),
    MERCHANT_NUMBER(0xDF8A40, DataFormat.ALPHANUMERIC_SPECIAL, 0, 50),
    CVM_CAPABILITY_CVM_REQUIRED(0xDF8118, DataFormat.BINARY, 1, 1),
    CVM_CAPABILITY_NO_CVM_REQUIRED(0xDF8119, DataFormat.BINARY, 1, 1),
    TERMINAL_ACTION_CODE_DEFAULT(0xDF8120, DataFormat.BINARY, 5, 5),
    TERMINAL_ACTION_CODE_DENIAL(0xDF8121, DataFormat.BINARY, 5, 5),
    TERMINAL_ACTION_CODE_ONLINE(0xDF8122, DataFormat.BINARY, 5, 5),
    KERNEL_CONFIGURATION(0xDF811B, DataFormat.BINARY, 1, 1),
    /**
     * Bare constants such as this one go through DataElement() and DataElement(int) and end with
     * id -1, ALPHANUMERIC format and both lengths 0; because they all share id -1, fromId cannot
     * tell them apart.
     */
    APPLICATION_ACCOUNT_TYPE,
    APPLICATION_ACCOUNT_NUMBER,
    MESSAGE_AUTHENTICATION_CODE,
    PIN_SESSION_KEY(0xDF8F57, DataFormat.BINARY, 16, 24),
    MESSAGE_AUTHENTICATION_KEY(0xDF8F58, DataFormat.BINARY, 16, 24),
    DATA_ENCRYPTION_KEY(0xDF8F59, DataFormat.BINARY, 16, 24),
    AVAILABLE_BALANCE(0xDF877C, DataFormat.ALPHANUMERIC_SPECIAL, 0, 18),
    LEDGER_BALANCE(0xDF8A20, DataFormat.ALPHANUMERIC_SPECIAL, 0, 18),
    STORED_VALUE_CARD_EXPIRATION_DATE(0xDF8906, DataFormat.NUMERIC, 2, 2),
    /**
     * Another run of bare constants; each has id -1 and maximum length 0, so getMaxLength returns
     * 0 for it.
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
    AUTHORISATION_RESULT_DESCRIPTION(0xDF8810, DataFormat.ALPHANUMERIC_SPECIAL, 0, 48),
    STATE_CODE,
    TRACK1_CUSTOMER,
    TRACK3_CUSTOMER,
    TRACK1_SUPERVISOR,
    TRACK2_SUPERVISOR,
    TRACK3_SUPERVISOR,
    CASHIER_IDENTIFIER(0xDF880F, DataFormat.ALPHANUMERIC, 0, 6),
    CASHIER_PASSWORD(0xDF881C, DataFormat.BINARY, 0, 20),
    CASHIER_ACCESS_RIGHTS(0xDF881B, DataFormat.ALPHANUMERIC, 0, 1),
    APPLICATION_TRANSACTION_TYPE(0xDF877A, DataFormat.NUMERIC, 0, 2),
    TRANSACTION_NAME(0xDF883E, DataFormat.ALPHANUMERIC_SPECIAL, 0, 30),
    PROCESSING_TYPE(0xDF8769, DataFormat.NUMERIC, 1, 1),
    BATCH_TRANSACTION_NUMBER(0xDF8811, DataFormat.NUMERIC, 0, 2),
    CARD_VERIFICATION_VALUE_OR_CODE(0xDF876D, DataFormat.ALPHANUMERIC, 3, 4),
    BATCH_NUMBER(0xDF876F, DataFormat.NUMERIC, 0, 2),
    SHIFT_NUMBER(0xDF877F, DataFormat.NUMERIC, 0, 2),
    ORIGINAL_BATCH_TRANSACTION_NUMBER(0xDF8801, DataFormat.NUMERIC, 0, 2),
    ORIGINAL_BATCH_NUMBER(0xDF8802, DataFormat.NUMERIC, 0, 2),
    ORIGINAL_SHIFT_NUMBER(0xDF8803, DataFormat.NUMERIC, 0, 2),
    HOST_DATE,
    HOST_TIME,
    PROTOCOL_RESPONSE_CODE(0xDF876C, DataFormat.ALPHANUMERIC, 0, 3),
    SYSTEM_TRACE_AUDIT_NUMBER(0xDF8768, DataFormat.NUMERIC, 0, 3),
    RETRIEVAL_REFERENCE_NUMBER(0xDF8774, DataFormat.ALPHANUMERIC, 0, 12),
    NUMBER_OF_DEBITS_TERMINAL(0xDF8805, DataFormat.NUMERIC, 0, 2),
    DEBITS_AMOUNT_SIGN_TERMINAL(0xDF8806, DataFormat.NUMERIC, 0, 1),
    DEBITS_AMOUNT_TERMINAL(0xDF8807, DataFormat.NUMERIC, 0, 9),
    NUMBER_OF_CREDITS_TERMINAL(0xDF8808, DataFormat.NUMERIC, 0, 2),
    CREDITS_AMOUNT_SIGN_TERMINAL(0xDF8809, DataFormat.NUMERIC, 0, 1),
    CREDITS_AMOUNT_TERMINAL(0xDF880A, DataFormat.NUMERIC, 0, 9),
    NUMBER_OF_ADJUSTMENTS_TERMINAL(0xDF880B, DataFormat.NUMERIC, 0, 2),
    ADJUSTMENTS_AMOUNT_SIGN_TERMINAL(0xDF880C, DataFormat.NUMERIC, 0, 1),
    ADJUSTMENTS_AMOUNT_TERMINAL(0xDF880D, DataFormat.NUMERIC, 0, 9),
    NUMBER_OF_DEBITS_HOST(0xDF8830, DataFormat.NUMERIC, 0, 2),
    DEBITS_AMOUNT_SIGN_HOST(0xDF8831, DataFormat.NUMERIC, 0, 1),
    DEBITS_AMOUNT_HOST(0xDF8832, DataFormat.NUMERIC, 0, 9),
    NUMBER_OF_CREDITS_HOST(0xDF8833, DataFormat.NUMERIC, 0, 2),
    CREDITS_AMOUNT_SIGN_HOST(0xDF8834, DataFormat.NUMERIC, 0, 1),
    CREDITS_AMOUNT_HOST(0xDF8835, DataFormat.NUMERIC, 0, 9),
    NUMBER_OF_ADJUSTMENTS_HOST(0xDF8836, DataFormat.NUMERIC, 0, 2),
    ADJUSTMENTS_AMOUNT_SIGN_HOST(0xDF8837, DataFormat.NUMERIC, 0, 1),
    ADJUSTMENTS_AMOUNT_HOST(0xDF8838, DataFormat.NUMERIC, 0, 9),
    TIP_AMOUNT(0xDF883C, DataFormat.NUMERIC, 0, 12),
    CARD_BRAND_NAME(0xDF876B, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    CARD_BRAND_ID(0xDF8846, DataFormat.ALPHANUMERIC, 0, 2),
    PRIMARY_ACCOUNT_NUMBER_MASKED(0xDF8845, DataFormat.ALPHANUMERIC_SPECIAL, 0, 19),
    EXPIRATION_DATE_MASKED(0xDF887A, DataFormat.ALPHANUMERIC_SPECIAL, 0, 6),
    TRANSACTION_CURRENCY_SYMBOL(0xDF8844, DataFormat.ALPHANUMERIC, 0, 3),
    DOCUMENT_REFERENCE_TYPE(0xDF8A41, DataFormat.ALPHANUMERIC, 0, 3),
    DOCUMENT_REFERENCE_NUMBER(0xDF876A, DataFormat.ALPHANUMERIC, 0, 32),
    CREDIT_PROCESSOR(0xDF8777, DataFormat.NUMERIC, 0, 1),
    NUMBER_OF_INSTALLMENTS(0xDF8778, DataFormat.NUMERIC, 0, 1),
    POSTPONEMENT_UNIT(0xDF8869, DataFormat.NUMERIC, 0, 1),
    POSTPONEMENT(0xDF8779, DataFormat.NUMERIC, 0, 2),
    NUMBER_OF_BILLS_TO_PAY(0xDF8A12, DataFormat.NUMERIC, 0, 1),
    SCA_INDICATOR(0xDF8776, DataFormat.NUMERIC, 0, 1),
    /**
     * Its maximum length of 8192 is the largest in the table, and this is the only row using
     * ALPHANUMERIC_CONTROL.
     */
    ORIGINAL_HOST_RESPONSE_MESSAGE(0xDF881F, DataFormat.ALPHANUMERIC_CONTROL, 0, 8192),
    AUTHORIZATION_HOST_SYSTEM_ID(0xDF8821, DataFormat.ALPHANUMERIC, 0, 16),
    TRANSACTION_POINTS(0xDF8861, DataFormat.NUMERIC, 0, 6),
    TRANSACTION_POINTS_EQUIVALENT_AMOUNT(0xDF8863, DataFormat.NUMERIC, 0, 6),
    PIKA_INTERNAL_TRANSACTION_TYPE(0xDF8A4E, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_CARD_STATUS(0xDF8A4F, DataFormat.NUMERIC, 0, 1),
    PIKA_MEMBERSHIP(0xDF8A50, DataFormat.NUMERIC, 0, 60),
    PIKA_PRODUCT_CATEGORIES(0xDF8A51, DataFormat.ALPHANUMERIC, 0, 260),
    PIKA_FIRST_SETTLEMENT_DATE(0xDF8A52, DataFormat.NUMERIC, 0, 4),
    PIKA_LAST_SETTLEMENT_DATE(0xDF8A53, DataFormat.NUMERIC, 0, 4),
    PIKA_CONTRACT_NUMBER(0xDF8A54, DataFormat.ALPHANUMERIC, 0, 11),
    PIKA_STIP_INDICATOR(0xDF8A55, DataFormat.ALPHANUMERIC, 0, 1),
    PIKA_INSTANT_CARD_EXPIRATION(0xDF8A56, DataFormat.NUMERIC, 0, 4),
    PIKA_INSTANT_CARD_NUMBER(0xDF8A57, DataFormat.NUMERIC, 0, 8),
    PIKA_VERSION(0xDF8A58, DataFormat.NUMERIC, 0, 1),
    PIKA_MERCHANT_RECEIPT_NUMBER(0xDF8A59, DataFormat.NUMERIC, 0, 4),
    PIKA_LAST_TRANSACTION_DATE(0xDF8A5A, DataFormat.NUMERIC, 0, 4),
    PIKA_GROUP_NUMBER(0xDF8A5B, DataFormat.NUMERIC, 0, 5),
    PIKA_AVAILABLE_NUMBER_OF_LOANS(0xDF8A5C, DataFormat.NUMERIC, 0, 2),
    PIKA_MAXIMUM_NUMBER_OF_LOANS(0xDF8A5D, DataFormat.NUMERIC, 0, 2),
    PIKA_CARD_STATUS_IN_BW3(0xDF8A5E, DataFormat.NUMERIC, 0, 2),
    /**
     * Rows in this run come in groups of amount or points, sign and currency code, each NUMERIC
     * with maximum length 6, 1 and 2 respectively.
     */
    PIKA_BEST_SCENARIO_AMOUNT(0xDF8A5F, DataFormat.NUMERIC, 0, 6),
    PIKA_BEST_SCENARIO_AMOUNT_SIGN(0xDF8A60, DataFormat.NUMERIC, 0, 1),
    PIKA_BEST_SCENARIO_AMOUNT_CURRENCY_CODE(0xDF8A61, DataFormat.NUMERIC, 0, 2),
    PIKA_BEST_SCENARIO_POINTS(0xDF8A62, DataFormat.NUMERIC, 0, 6),
    PIKA_BEST_SCENARIO_POINTS_SIGN(0xDF8A63, DataFormat.NUMERIC, 0, 1),
    PIKA_BEST_SCENARIO_POINTS_CURRENCYCODE(0xDF8A64, DataFormat.NUMERIC, 0, 2),
    PIKA_CAT_LOYALTY_POINTS(0xDF8A65, DataFormat.NUMERIC, 0, 6),
    PIKA_CAT_LOYALTY_POINTS_SIGN(0xDF8A66, DataFormat.NUMERIC, 0, 1),
    PIKA_CAT_LOYALTY_POINTS_CURRENCY_CODE(0xDF8A67, DataFormat.NUMERIC, 0, 2),
    PIKA_TOTAL_INSTALLMENT_AMOUNT(0xDF8A68, DataFormat.NUMERIC, 0, 6),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_SIGN(0xDF8A69, DataFormat.NUMERIC, 0, 1),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8A6A, DataFormat.NUMERIC, 0, 2),
    PIKA_NEXT_INSTALLMENT_AMOUNT(0xDF8A6B, DataFormat.NUMERIC, 0, 6),
    PIKA_NEXT_INSTALLMENT_AMOUNT_SIGN(0xDF8A6C, DataFormat.NUMERIC, 0, 1),
    PIKA_NEXT_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8A6D, DataFormat.NUMERIC, 0, 2),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT(0xDF8A6E, DataFormat.NUMERIC, 0, 6),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_SIGN(0xDF8A6F, DataFormat.NUMERIC, 0, 1),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_CURRENCY_CODE(0xDF8A70, DataFormat.NUMERIC, 0, 2),
    PIKA_EBON_BALANCE(0xDF8A71, DataFormat.NUMERIC, 0, 6),
    PIKA_EBON_BALANCE_SIGN(0xDF8A72, DataFormat.NUMERIC, 0, 1),
    PIKA_EBON_BALANCE_CURRENCY_CODE(0xDF8A73, DataFormat.NUMERIC, 0, 2),
    PIKA_TRANSACTION_SAVING_AMOUNT(0xDF8A74, DataFormat.NUMERIC, 0, 6),
    PIKA_TRANSACTION_SAVING_AMOUNT_SIGN(0xDF8A75, DataFormat.NUMERIC, 0, 1),
    PIKA_TRANSACTION_SAVING_AMOUNT_CURRENCY_CODE(0xDF8A76, DataFormat.NUMERIC, 0, 2),
    PIKA_CUMULATIVE_SAVING_AMOUNT(0xDF8A77, DataFormat.NUMERIC, 0, 6),
    PIKA_CUMULATIVE_SAVING_AMOUNT_SIGN(0xDF8A78, DataFormat.NUMERIC, 0, 1),
    PIKA_CUMULATIVE_SAVING_AMOUNT_CURRENCY_CODE(0xDF8A79, DataFormat.NUMERIC, 0, 2),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL(0xDF8A7A, DataFormat.NUMERIC, 0, 6),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_SIGN(0xDF8A7B, DataFormat.NUMERIC, 0, 1),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_CURRENCY_CODE(0xDF8A7C, DataFormat.NUMERIC, 0, 2),
    PIKA_CREDIT_LIMIT(0xDF8A7D, DataFormat.NUMERIC, 0, 6),
    PIKA_CREDIT_LIMIT_SIGN(0xDF8A7E, DataFormat.NUMERIC, 0, 1),
    PIKA_CREDIT_LIMIT_CURRENCY_CODE(0xDF8A7F, DataFormat.NUMERIC, 0, 2),
    PIKA_LOYALTY_POINTS(0xDF8B00, DataFormat.NUMERIC, 0, 6),
    PIKA_LOYALTY_POINTS_SIGN(0xDF8B01, DataFormat.NUMERIC, 0, 1),
    PIKA_LOYALTY_POINTS_CURRENCY_CODE(0xDF8B02, DataFormat.NUMERIC, 0, 2),
    PIKA_LOYALTY_POINTS_BALANCE(0xDF8B03, DataFormat.NUMERIC, 0, 6),
    PIKA_LOYALTY_POINTS_BALANCE_SIGN(0xDF8B04, DataFormat.NUMERIC, 0, 1),
    PIKA_LOYALTY_POINTS_BALANCE_CURRENCY_CODE(0xDF8B05, DataFormat.NUMERIC, 0, 2),
    PIKA_REQUIRED_FLAG(0xDF8B06, DataFormat.NUMERIC, 0, 1),
    PIKA_FIRST_INSTALLMENT_AMOUNT(0xDF8B07, DataFormat.NUMERIC, 0, 6),
    PIKA_FIRST_INSTALLMENT_AMOUNT_SIGN(0xDF8B08, DataFormat.NUMERIC, 0, 1),
    PIKA_FIRST_INSTALLMENT_AMOUNT_CURRENCY_CODE(0xDF8B09, DataFormat.NUMERIC, 0, 2),
    /**
     * Currency-name rows pair with the currency-code rows above them but are ALPHANUMERIC with
     * maximum length 3 rather than NUMERIC with 2.
     */
    PIKA_BEST_SCENARIO_AMOUNT_CURRENCY_NAME(0xDF8B0A, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_BEST_SCENARIO_POINTS_CURRENCY_NAME(0xDF8B0B, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_CAT_LOYALTY_POINTS_CURRENCY_NAME(0xDF8B0C, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_TOTAL_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B0D, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_NEXT_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B0E, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_AVAILABLE_INSTALLMENT_LIMIT_CURRENCY_NAME(0xDF8B0F, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_EBON_BALANCE_CURRENCY_NAME(0xDF8B10, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_TRANSACTION_SAVING_AMOUNT_CURRENCY_NAME(0xDF8B11, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_CUMULATIVE_SAVING_AMOUNT_CURRENCY_NAME(0xDF8B12, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_AVAILABLE_BALANCE_ON_CARD_LEVEL_CURRENCY_NAME(0xDF8B13, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_CREDIT_LIMIT_CURRENCY_NAME(0xDF8B14, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_LOYALTY_POINTS_CURRENCY_NAME(0xDF8B15, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_LOYALTY_POINTS_BALANCE_CURRENCY_NAME(0xDF8B16, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_FIRST_INSTALLMENT_AMOUNT_CURRENCY_NAME(0xDF8B17, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_CARDHOLDER_BIRTHDAY(0xDF8B18, DataFormat.NUMERIC, 0, 8),
    PIKA_LOYALTY_ACCOUNT_NUMBER(0xDF8B19, DataFormat.ALPHANUMERIC, 0, 20),
    PIKA_TOTAL_INSTALLMENT_LIMIT(0xDF8B1A, DataFormat.NUMERIC, 0, 6),
    PIKA_TOTAL_INSTALLMENT_LIMIT_SIGN(0xDF8B1B, DataFormat.NUMERIC, 0, 1),
    PIKA_TOTAL_INSTALLMENT_LIMIT_CURRENCY_CODE(0xDF8B1C, DataFormat.NUMERIC, 0, 2),
    PIKA_TOTAL_INSTALLMENT_LIMIT_CURRENCY_NAME(0xDF8B1D, DataFormat.ALPHANUMERIC, 0, 3),
    PIKA_WAIT_CARD_INSERTION(0xDF8B1E, DataFormat.NUMERIC, 0, 1),
    PIKA_ACCOUNT_TYPE(0xDF8B1F, DataFormat.NUMERIC, 0, 1),
    PIKA_PRODUCT_CATEGORIES_RESPONSE(0xDF8B24, DataFormat.ALPHANUMERIC, 0, 260),
    PIKA_POINTS_EXPIRATION(0xDF8B25, DataFormat.NUMERIC, 0, 3),
    PIKA_REFERENCE_LOYALTY_CARD_NUMBER(0xDF8B26, DataFormat.NUMERIC, 0, 10),
    PIKA_CARD_INPUT_SOURCE(0xDF8B64, DataFormat.ALPHANUMERIC, 0, 2),
    RECEIPT_REQUIRED_INDICATOR(0xDF8F55, DataFormat.NUMERIC, 0, 1),
    ACCOUNT_VALUE_TRANSFER_TYPE(0xDF8F5A, DataFormat.ALPHANUMERIC, 0, 6),
    KEY_SERIAL_NUMBER(0xDF8A36, DataFormat.BINARY, 10, 10),
    KEY_SERIAL_NUMBER_DESCRIPTOR(0xDF8F5B, DataFormat.ALPHANUMERIC, 0, 3),
    IS_CONSUMER_DEVICE_CVM(0xDF8F5C, DataFormat.ALPHANUMERIC, 0, 1),
    PLATFORM_NAME(0xDF8F5D, DataFormat.ALPHANUMERIC, 0, 32),
    EXTERNAL_TRANSACTION_IDENTIFIER(0xDF885B, DataFormat.ALPHANUMERIC_SPECIAL, 0, 32),
    TRANSACTION_INITIATOR(0xDF885C, DataFormat.NUMERIC, 0, 1),

    /**
     * The totals and settings below are bare constants, so each adds another entry for id -1 and
     * changes which constant that key ends up holding.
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
     * Declared last and bare, this constant is the one BY_ID keeps under key -1, so fromId(-1)
     * returns it; a bare constant added after it would take over that key.
     */
    SEMICOLON_ANCHOR_;

    /**
     * Index from id to constant, used by fromId. It is filled in the static block rather than in
     * the constructors because an enum constructor may not read a non-constant static field, and
     * this map is not yet assigned while the constants are being built.
     */
    private static final Map<Integer, DataElement> BY_ID = new HashMap<>();
    /**
     * Index from each constant's name string to the constant, filled in the same static block as
     * BY_ID.
     */
    private static final Map<String, DataElement> BY_NAME = new HashMap<>();

    static {
        // EnumSet.allOf iterates in declaration order and put replaces an existing key, so for a
        // shared id the last declared constant wins; for the bare constants at -1 that is
        // SEMICOLON_ANCHOR_.
        for (DataElement e : EnumSet.allOf(DataElement.class)) {
            BY_ID.put(e.id, e);
        }

        // toString is not overridden, so each key is the constant's declared name, e.g. TID maps
        // to TID; enum names are unique, so no entry here is overwritten.
        for (DataElement e : EnumSet.allOf(DataElement.class)) {
            BY_NAME.put(e.toString(), e);
        }
    }

    /**
     * Numeric identifier, one byte (0x4F) to three bytes (0xDF8B64) wide in this table, or -1 for
     * bare constants; every value fits in an int without truncation.
     */
    private final int id;
    /**
     * Format passed to the constructor; bare constants get ALPHANUMERIC.
     */
    private final DataFormat format;
    /**
     * Stored as given: 0 for bare constants and between 0 and 16 among the rows with arguments.
     */
    private final int prefixLength;
    /**
     * Stored as given: 0 for bare constants and at most 8192 among the rows in the table.
     */
    private final int maxLength;

    /**
     * Used by every bare constant; it delegates to DataElement(int) with -1, so those constants
     * take that constructor's defaults.
     */
    DataElement() {
        this(-1);
    }

    /**
     * Autoboxes id and looks it up in BY_ID. It returns null for an id that no constant declares,
     * e.g. fromId(0x1234), so callers must check the result before calling its getters. For -1 it
     * returns SEMICOLON_ANCHOR_ rather than any earlier bare constant.
     */
    public static DataElement fromId(int id) {
        return BY_ID.get(id);
    }

    /**
     * Never null, because every constructor path assigns a format, with ALPHANUMERIC as the
     * default.
     */
    public DataFormat getFormat() {
        return format;
    }

    /**
     * For example, MID gives 15 and ORIGINAL_HOST_RESPONSE_MESSAGE gives 8192; bare constants give
     * 0.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns the third constructor argument unchanged, e.g. 6 for AMOUNT_AUTHORISED and 0 for
     * APPLICATION_LABEL.
     */
    public int getPrefixLength() {
        return prefixLength;
    }

    /**
     * Returns -1 for every bare constant, so the value alone does not show which of them it came
     * from.
     */
    public int getId() {
        return id;
    }

    /**
     * Fills in ALPHANUMERIC and lengths of 0 for a constant given only an id; the no-argument
     * constructor reaches the full constructor through here.
     */
    DataElement(int id) {
        this(id, DataFormat.ALPHANUMERIC, 0, 0);
    }

    /**
     * Assigns all four final fields without checking them, so any combination of lengths is stored
     * exactly as passed.
     */
    DataElement(int id, DataFormat format, int prefixLength, int maxLength) {
        this.id = id;
        this.format = format;
        this.prefixLength = prefixLength;
        this.maxLength = maxLength;
    }

    /**
     * Six formats split by code into two groups: the three alphanumeric kinds carry 1, and
     * NUMERIC, BINARY and COMPRESSED_NUMERIC carry 2.
     */
    public enum DataFormat {
        ALPHANUMERIC(1),
        ALPHANUMERIC_SPECIAL(1),
        ALPHANUMERIC_CONTROL(1),
        NUMERIC(2),
        BINARY(2),
        COMPRESSED_NUMERIC(2);

        /**
         * Set once from the constant's argument and has no getter; because DataFormat is nested,
         * code inside DataElement can still read it directly.
         */
        private final int code;

        DataFormat(int code) {
            this.code = code;
        }
    }
}
