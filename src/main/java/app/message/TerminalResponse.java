/*
 * Holds one received terminal response as decoded strings, enums and flags. The Builder receives
 * raw byte arrays one field at a time and decodes text with its charset, which its constructor
 * sets to US-ASCII and no setter changes. The status, status-flag and approval codes become enums
 * through their fromCode methods, and a single byte becomes a boolean only when it equals 1.
 * build() copies every builder field into the immutable response, whose type is always RESPONSE.
 * Only some fields have getters, and several getters return a value stored by a setter with a
 * different name; each getter's comment names that setter.
 */
package app.message;

import eu.ralsaren.assecopos.enums.CardDataSource;
import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import eu.ralsaren.assecopos.enums.TransactionType;

import java.nio.charset.Charset;


/**
 * Immutable once built; the constructor is public but reads every value from a Builder.
 */
public class TerminalResponse implements TerminalMessage {

    private final MessageType type;
    private final Charset charset;
    private final String sessionId;
    private final String merchantRef;
    private final String terminalRef;
    private final TransactionType status;
    private final TransactionFlag statusFlag;
    private final String message;
    private final String receiptText;
    private final String timestamp;
    private final String authCode;
    private final String cardLabel;
    private final String displayMode;
    private final Currency displayFormat;
    private final CardDataSource approval;
    private final String date;
    private final String responseCode;
    private final String referenceNo;
    private final String receiptHeader;
    private final String receiptFooter;
    private final String merchantName;
    private final String merchantAddress;
    private final String errorText;
    private final String printed;
    private final boolean printedFlag;
    private final String time;
    private final String extra;
    private final String signature;
    private final String extraOne;
    private final String extraTwo;
    private final boolean reprint;
    private final String extraThree;
    private final String extraFour;
    private final String extraFive;
    private final String extraSix;
    private final String extraSeven;
    private final String extraEight;
    private final String extraNine;
    private final String extraTen;

    /**
     * Fields the builder never set arrive as null, or false for the booleans. Only statusFlag,
     * displayMode and displayFormat get defaults from the builder.
     */
    public TerminalResponse(Builder builder) {
        type = MessageType.RESPONSE;
        charset = builder.charset;
        sessionId = builder.sessionId;
        merchantRef = builder.merchantRef;
        terminalRef = builder.terminalRef;
        status = builder.status;
        statusFlag = builder.statusFlag;
        message = builder.message;
        receiptText = builder.receiptText;
        timestamp = builder.timestamp;
        authCode = builder.authCode;
        cardLabel = builder.cardLabel;
        displayMode = builder.displayMode;
        displayFormat = builder.displayFormat;
        approval = builder.approval;
        date = builder.date;
        responseCode = builder.responseCode;
        referenceNo = builder.referenceNo;
        receiptHeader = builder.receiptHeader;
        receiptFooter = builder.receiptFooter;
        merchantName = builder.merchantName;
        merchantAddress = builder.merchantAddress;
        errorText = builder.errorText;
        printed = builder.printed;
        printedFlag = builder.printedFlag;
        time = builder.time;
        extra = builder.extra;
        signature = builder.signature;
        extraOne = builder.extraOne;
        extraTwo = builder.extraTwo;
        reprint = builder.reprint;
        extraThree = builder.extraThree;
        extraFour = builder.extraFour;
        extraFive = builder.extraFive;
        extraSix = builder.extraSix;
        extraSeven = builder.extraSeven;
        extraEight = builder.extraEight;
        extraNine = builder.extraNine;
        extraTen = builder.extraTen;
    }

    /**
     * Returns the text stored by setReferenceNo.
     */
    public String getResponseCode() {
        return referenceNo;
    }

    public String getReceiptText() {
        return receiptText;
    }
    /**
     * Returns the CardDataSource parsed by setApproval, or null if it was never called.
     */
    public CardDataSource getResultCode() {
        return approval;
    }

    /**
     * Returns the text stored by setDate.
     */
    public String getApproval() {
        return date;
    }

    /**
     * Returns the text stored by setMerchantName.
     */
    public String getReceiptFooter() {
        return merchantName;
    }

    /**
     * Returns the text stored by setMerchantAddress.
     */
    public String getMerchantName() {
        return merchantAddress;
    }

    /**
     * Returns the text stored by setPrinted.
     */
    public String getErrorText() {
        return printed;
    }

    /**
     * Returns the text stored by setReceiptFooter.
     */
    public String getReceiptHeader() {
        return receiptFooter;
    }

    /**
     * Returns the text stored by setReceiptHeader.
     */
    public String getReferenceNo() {
        return receiptHeader;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the TransactionFlag from setStatusFlag, or ACCEPTED_WITH_AUTHORIZATION when that
     * setter never ran.
     */
    public TransactionFlag getStatus() {
        return statusFlag;
    }
    public String getMessage() {
        return message;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * True only when setPrintedFlag received the byte 1; otherwise false.
     */
    public boolean isPrinted() {
        return printedFlag;
    }

    /**
     * Setters may be called in any order. Calling the same setter again overwrites the earlier
     * value, and each setter returns the builder for chaining.
     */
    public static class Builder {

        private Charset charset;

        private String timestamp;

        private TransactionType status;
        private TransactionFlag statusFlag;
        private String displayMode;
        private Currency displayFormat;
        private String date;
        private String responseCode;
        private String referenceNo;
        private String receiptHeader;
        private String receiptFooter;
        private String merchantName;
        private String merchantAddress;
        private String errorText;
        private String printed;
        private boolean printedFlag;
        private String time;
        private CardDataSource approval;
        private String extra;
        private String signature;
        private String extraOne;
        private String extraTwo;
        private String extraThree;
        private boolean reprint;
        private String extraFour;
        private String extraFive;
        private String extraSix;
        private String extraSeven;
        private String extraEight;
        private String extraNine;
        private String extraTen;
        private String sessionId;
        private String merchantRef;
        private String terminalRef;
        private String message;
        private String receiptText;
        private String authCode;
        private String cardLabel;

        /**
         * Only charset, statusFlag, displayMode and displayFormat get defaults; every other field
         * starts as null or false.
         */
        public Builder() {
            charset = Charset.forName("US-ASCII");
            statusFlag = TransactionFlag.ACCEPTED_WITH_AUTHORIZATION;
            displayMode = "+0";
            displayFormat = Currency.DEFAULT;
        }

        /**
         * Only the byte value 1 counts as true, so the ASCII digit '1' (49) gives false.
         */
        private boolean isReprint(byte value) {
            return value == 1;
        }

        /**
         * A null array throws NullPointerException. With US-ASCII, any byte above 127 decodes to
         * the replacement character U+FFFD rather than throwing.
         */
        private String decodeText(byte[] value) {
            return new String(value, charset);
        }

        /**
         * Decodes the bytes and maps the code to a TransactionType through
         * TransactionType.fromCode.
         */
        public Builder setStatus(byte[] value) {
            status = TransactionType.fromCode(decodeText(value));
            return this;
        }

        /**
         * Each call copies the current values into a new response, so the builder can be reused.
         */
        public TerminalResponse build() {
            return new TerminalResponse(this);
        }

        /**
         * Reads the builder's own state before build() and returns the value set by setCardLabel.
         */
        public String getAuthCode() {
            return cardLabel;
        }

        /**
         * Lets a caller check the parsed flag before build(); it stays ACCEPTED_WITH_AUTHORIZATION
         * until setStatusFlag runs.
         */
        public TransactionFlag getStatusFlag() {
            return statusFlag;
        }

        public Builder setDisplayMode(byte[] value) {
            displayMode = decodeText(value);
            return this;
        }

        public Builder setTime(byte[] value) {
            time = decodeText(value);
            return this;
        }

        public Builder setReferenceNo(byte[] value) {
            referenceNo = decodeText(value);
            return this;
        }

        public Builder setReceiptText(byte[] value) {
            receiptText = decodeText(value);
            return this;
        }

        /**
         * Parses the decoded text with CardDataSource.fromCode; the built response returns it from
         * getResultCode.
         */
        public Builder setApproval(byte[] value) {
            approval = CardDataSource.fromCode(decodeText(value));
            return this;
        }

        public Builder setDate(byte[] value) {
            date = decodeText(value);
            return this;
        }

        public Builder setExtraNine(byte[] value) {
            extraNine = decodeText(value);
            return this;
        }

        public Builder setMerchantName(byte[] value) {
            merchantName = decodeText(value);
            return this;
        }

        public Builder setSignature(byte[] value) {
            signature = decodeText(value);
            return this;
        }

        public Builder setExtra(byte[] value) {
            extra = decodeText(value);
            return this;
        }

        public Builder setMerchantAddress(byte[] value) {
            merchantAddress = decodeText(value);
            return this;
        }

        public Builder setPrinted(byte[] value) {
            printed = decodeText(value);
            return this;
        }

        public Builder setResponseCode(byte[] value) {
            responseCode = decodeText(value);
            return this;
        }

        public Builder setExtraFour(byte[] value) {
            extraFour = decodeText(value);
            return this;
        }

        public Builder setErrorText(byte[] value) {
            errorText = decodeText(value);
            return this;
        }

        public Builder setExtraThree(byte[] value) {
            extraThree = decodeText(value);
            return this;
        }

        public Builder setReceiptFooter(byte[] value) {
            receiptFooter = decodeText(value);
            return this;
        }

        /**
         * Goes through isReprint, so only the byte 1 sets the flag.
         */
        public Builder setReprint(byte value) {
            reprint = isReprint(value);
            return this;
        }

        public Builder setExtraEight(byte[] value) {
            extraEight = decodeText(value);
            return this;
        }

        public Builder setExtraTwo(byte[] value) {
            extraTwo = decodeText(value);
            return this;
        }

        public Builder setExtraOne(byte[] value) {
            extraOne = decodeText(value);
            return this;
        }

        public Builder setExtraTen(byte[] value) {
            extraTen = decodeText(value);
            return this;
        }

        public Builder setTerminalRef(byte[] value) {
            terminalRef = decodeText(value);
            return this;
        }

        /**
         * Shares isReprint with setReprint; the result is what the response's isPrinted returns.
         */
        public Builder setPrintedFlag(byte value) {
            printedFlag = isReprint(value);
            return this;
        }

        public Builder setMerchantRef(byte[] value) {
            merchantRef = decodeText(value);
            return this;
        }

        public Builder setExtraSeven(byte[] value) {
            extraSeven = decodeText(value);
            return this;
        }

        public Builder setExtraSix(byte[] value) {
            extraSix = decodeText(value);
            return this;
        }

        public Builder setSessionId(byte[] value) {
            sessionId = decodeText(value);
            return this;
        }

        public Builder setReceiptHeader(byte[] value) {
            receiptHeader = decodeText(value);
            return this;
        }

        /**
         * Both the response's getCardLabel and this builder's getAuthCode return this value.
         */
        public Builder setCardLabel(byte[] value) {
            cardLabel = decodeText(value);
            return this;
        }

        public Builder setTimestamp(byte[] value) {
            timestamp = decodeText(value);
            return this;
        }

        /**
         * Replaces the default flag with the TransactionFlag for the decoded code.
         */
        public Builder setStatusFlag(byte[] value) {
            statusFlag = TransactionFlag.fromCode(decodeText(value));
            return this;
        }

        public Builder setMessage(byte[] value) {
            message = decodeText(value);
            return this;
        }

        public Builder setExtraFive(byte[] value) {
            extraFive = decodeText(value);
            return this;
        }

        /**
         * The built response's getAuthCode returns this value, while the builder's own getAuthCode
         * returns the card label.
         */
        public Builder setAuthCode(byte[] value) {
            authCode = decodeText(value);
            return this;
        }
    }
}
