/*
 * Carries the values parsed from an incoming response. Its Builder takes raw field bytes and turns
 * each into a String with the builder's current charset, or decodes a code and maps it to an enum
 * through fromCode. Single-byte flags become booleans. Because decoding happens inside each
 * setter, setCharset must come before the byte setters it should affect. Fields never set stay
 * null, or false for the two flags. Only the transaction flag, amount exponent and currency have
 * defaults. The identifier is RESPONSE.
 */
package eu.ralsaren.assecopos;

import eu.ralsaren.assecopos.enums.CardDataSource;
import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import eu.ralsaren.assecopos.enums.TransactionType;

import java.nio.charset.Charset;

public class PosResponse implements IPosCommand {

    /**
     * Fixed per instance, and returned by both getIdentifier and getCommandType.
     */
    private final MessageType identifier = MessageType.RESPONSE;
    /**
     * The charset the builder held when build ran. The strings below were already decoded by the
     * setters.
     */
    private final Charset charset;
    private final String terminalId;
    private final String sourceId;
    private final String sequentialNumber;
    private final TransactionType transactionType;
    private final TransactionFlag transactionFlag;
    private final String transactionNumber;
    private final String batchNumber;
    private final String transactionDate;
    private final String transactionTime;
    private final String transactionAmount;
    private final String amountExponent;
    private final Currency amountCurrency;
    private final CardDataSource cardDataSource;
    private final String cardNumber;
    private final String expirationDate;
    private final String authorizationCode;
    private final String tidNumber;
    private final String midNumber;
    private final String companyName;
    private final String displayMessage;
    private final String inputData;
    private final String emvData;
    /**
     * This flag and moreMessagesFlag are true only when their raw byte was exactly 1.
     */
    private final boolean signatureLinePrintFlag;
    private final String aquirerName;
    private final String debitTransactionCount;
    private final String debitTransactionAmount;
    private final String refundTransactionCount;
    private final String refundTransactionAmount;
    private final boolean moreMessagesFlag;
    private final String installmentsNumber;
    private final String fullResponseCode;
    private final String transactionStatus;
    private final String spdhTerminalTotals;
    private final String spdhHostTotals;
    private final String pinBlock;
    private final String cardholderName;
    private final String rrn;

    /**
     * Public, unlike the request's private constructor, so a response can be created from any
     * Builder as well as through build. It copies the builder's values as they are at this moment.
     */
    public PosResponse(Builder builder) {
        this.charset = builder.charset;
        this.terminalId = builder.terminalId;
        this.sourceId = builder.sourceId;
        this.sequentialNumber = builder.sequentialNumber;
        this.transactionType = builder.transactionType;
        this.transactionFlag = builder.transactionFlag;
        this.transactionNumber = builder.transactionNumber;
        this.batchNumber = builder.batchNumber;
        this.transactionDate = builder.transactionDate;
        this.transactionTime = builder.transactionTime;
        this.transactionAmount = builder.transactionAmount;
        this.amountExponent = builder.amountExponent;
        this.amountCurrency = builder.amountCurrency;
        this.cardDataSource = builder.cardDataSource;
        this.cardNumber = builder.cardNumber;
        this.expirationDate = builder.expirationDate;
        this.authorizationCode = builder.authorizationCode;
        this.tidNumber = builder.tidNumber;
        this.midNumber = builder.midNumber;
        this.companyName = builder.companyName;
        this.displayMessage = builder.displayMessage;
        this.inputData = builder.inputData;
        this.emvData = builder.emvData;
        this.signatureLinePrintFlag = builder.signatureLinePrintFlag;
        this.aquirerName = builder.aquirerName;
        this.debitTransactionCount = builder.debitTransactionCount;
        this.debitTransactionAmount = builder.debitTransactionAmount;
        this.refundTransactionCount = builder.refundTransactionCount;
        this.refundTransactionAmount = builder.refundTransactionAmount;
        this.moreMessagesFlag = builder.moreMessagesFlag;
        this.installmentsNumber = builder.installmentsNumber;
        this.fullResponseCode = builder.fullResponseCode;
        this.transactionStatus = builder.transactionStatus;
        this.spdhTerminalTotals = builder.spdhTerminalTotals;
        this.spdhHostTotals = builder.spdhHostTotals;
        this.pinBlock = builder.pinBlock;
        this.cardholderName = builder.cardholderName;
        this.rrn = builder.rrn;
    }

    /**
     * Returns the charset that was current at build time. This matches the charset the strings
     * were decoded with only if setCharset was called before the byte setters.
     */
    public Charset getCharset() {
        return charset;
    }

    public MessageType getIdentifier() {
        return identifier;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSequentialNumber() {
        return sequentialNumber;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * ACCEPTED_WITH_AUTHORIZATION unless a flag field was passed to the builder.
     */
    public TransactionFlag getTransactionFlag() {
        return transactionFlag;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public String getAmountExponent() {
        return amountExponent;
    }

    /**
     * Currency.DEFAULT unless setAmountCurrency replaced it with the result of Currency.fromCode.
     */
    public Currency getAmountCurrency() {
        return amountCurrency;
    }

    public CardDataSource getCardDataSource() {
        return cardDataSource;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getTidNumber() {
        return tidNumber;
    }

    public String getMidNumber() {
        return midNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public String getInputData() {
        return inputData;
    }

    public String getEmvData() {
        return emvData;
    }

    /**
     * False both when the byte was not 1 and when the flag was never set.
     */
    public boolean isSignatureLinePrintFlag() {
        return signatureLinePrintFlag;
    }

    public String getAquirerName() {
        return aquirerName;
    }

    public String getDebitTransactionCount() {
        return debitTransactionCount;
    }

    public String getDebitTransactionAmount() {
        return debitTransactionAmount;
    }

    public String getRefundTransactionCount() {
        return refundTransactionCount;
    }

    public String getRefundTransactionAmount() {
        return refundTransactionAmount;
    }

    /**
     * Uses the same rule as the signature flag: true only for a raw byte value of 1.
     */
    public boolean isMoreMessagesFlag() {
        return moreMessagesFlag;
    }

    public String getInstallmentsNumber() {
        return installmentsNumber;
    }

    public String getFullResponseCode() {
        return fullResponseCode;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getSpdhTerminalTotals() {
        return spdhTerminalTotals;
    }

    public String getSpdhHostTotals() {
        return spdhHostTotals;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getRrn() {
        return rrn;
    }

    @Override
    public MessageType getCommandType() {
        return identifier;
    }

    /**
     * Each setter converts raw bytes as soon as it is called and returns the builder for chaining.
     * A setter called twice keeps the last value.
     */
    public static class Builder {

        /**
         * Used by every later string setter until setCharset replaces it.
         */
        private Charset charset = Charset.forName("US-ASCII");
        private String terminalId;
        private String sourceId;
        private String sequentialNumber;
        private TransactionType transactionType;
        /**
         * Applies when the incoming data has no transaction flag field.
         */
        private TransactionFlag transactionFlag = TransactionFlag.ACCEPTED_WITH_AUTHORIZATION;
        private String transactionNumber;
        private String batchNumber;
        private String transactionDate;
        private String transactionTime;
        private String transactionAmount;
        /**
         * Applies when no exponent field was supplied, and matches the request's default.
         */
        private String amountExponent = "+0";
        private Currency amountCurrency = Currency.DEFAULT;
        private CardDataSource cardDataSource;
        private String cardNumber;
        private String expirationDate;
        private String authorizationCode;
        private String tidNumber;
        private String midNumber;
        private String companyName;
        private String displayMessage;
        private String inputData;
        private String emvData;
        private boolean signatureLinePrintFlag;
        private String aquirerName;
        private String debitTransactionCount;
        private String debitTransactionAmount;
        private String refundTransactionCount;
        private String refundTransactionAmount;
        private boolean moreMessagesFlag;
        private String installmentsNumber;
        private String fullResponseCode;
        private String transactionStatus;
        private String spdhTerminalTotals;
        private String spdhHostTotals;
        private String pinBlock;
        private String cardholderName;
        private String rrn;


        /**
         * Uses the charset field as it is at call time. String(byte[], Charset) replaces malformed
         * or unmappable byte sequences with the charset's replacement string instead of throwing,
         * and a null array throws NullPointerException.
         */
        private String getStringFromByteArray(byte[] input) {
            return new String(input, charset);
        }

        /**
         * Compares with the numeric value 1, not the character '1'. The byte 0x01 gives true,
         * while '1' (value 49) and 0 both give false.
         */
        private boolean getBooleanFromByte(byte input) {
            return input == 1;
        }

        /**
         * Affects only the setters called after it, because values already decoded are not
         * converted again.
         */
        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Builder setTerminalId(byte[] input) {
            // With the default US-ASCII charset, bytes 0x30 0x31 become "01". The other plain
            // string setters decode the same way.
            this.terminalId = getStringFromByteArray(input);
            return this;

        }

        public Builder setSourceId(byte[] input) {
            this.sourceId = getStringFromByteArray(input);
            return this;
        }

        public Builder setSequentialNumber(byte[] input) {
            this.sequentialNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setTransactionType(byte[] input) {
            // Decodes the code and then maps it with TransactionType.fromCode. This field has no
            // default, so it stays null if this setter is never called.
            this.transactionType = TransactionType.fromCode(getStringFromByteArray(input));
            return this;
        }

        public Builder setTransactionFlag(byte[] input) {
            this.transactionFlag = TransactionFlag.fromCode(getStringFromByteArray(input));
            return this;
        }

        public Builder setTransactionNumber(byte[] input) {
            this.transactionNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setBatchNumber(byte[] input) {
            this.batchNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setTransactionDate(byte[] input) {
            this.transactionDate = getStringFromByteArray(input);
            return this;
        }

        public Builder setTransactionTime(byte[] input) {
            this.transactionTime = getStringFromByteArray(input);
            return this;
        }

        public Builder setTransactionAmount(byte[] input) {
            this.transactionAmount = getStringFromByteArray(input);
            return this;
        }

        public Builder setAmountExponent(byte[] input) {
            this.amountExponent = getStringFromByteArray(input);
            return this;
        }

        /**
         * Replaces the Currency.DEFAULT default with whatever Currency.fromCode returns for the
         * decoded code.
         */
        public Builder setAmountCurrency(byte[] input) {
            this.amountCurrency = Currency.fromCode(getStringFromByteArray(input));
            return this;
        }

        public Builder setCardDataSource(byte[] input) {
            this.cardDataSource = CardDataSource.fromCode(getStringFromByteArray(input));
            return this;
        }

        public Builder setCardNumber(byte[] input) {
            this.cardNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setExpirationDate(byte[] input) {
            this.expirationDate = getStringFromByteArray(input);
            return this;
        }

        public Builder setAuthorizationCode(byte[] input) {
            this.authorizationCode = getStringFromByteArray(input);
            return this;
        }

        public Builder setTidNumber(byte[] input) {
            this.tidNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setMidNumber(byte[] input) {
            this.midNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setCompanyName(byte[] input) {
            this.companyName = getStringFromByteArray(input);
            return this;
        }

        public Builder setDisplayMessage(byte[] input) {
            this.displayMessage = getStringFromByteArray(input);
            return this;
        }

        public Builder setInputData(byte[] input) {
            this.inputData = getStringFromByteArray(input);
            return this;
        }

        public Builder setEmvData(byte[] input) {
            this.emvData = getStringFromByteArray(input);
            return this;
        }

        /**
         * Takes one byte rather than an array, because the flag is read as a single value through
         * getBooleanFromByte.
         */
        public Builder setSignatureLinePrintFlag(byte input) {
            this.signatureLinePrintFlag = getBooleanFromByte(input);
            return this;
        }

        public Builder setAquirerName(byte[] input) {
            this.aquirerName = getStringFromByteArray(input);
            return this;
        }

        public Builder setDebitTransactionCount(byte[] input) {
            this.debitTransactionCount = getStringFromByteArray(input);
            return this;
        }

        public Builder setDebitTransactionAmount(byte[] input) {
            this.debitTransactionAmount = getStringFromByteArray(input);
            return this;
        }

        public Builder setRefundTransactionCount(byte[] input) {
            this.refundTransactionCount = getStringFromByteArray(input);
            return this;
        }

        public Builder setRefundTransactionAmount(byte[] input) {
            this.refundTransactionAmount = getStringFromByteArray(input);
            return this;
        }

        /**
         * Uses the same single-byte conversion as the signature flag.
         */
        public Builder setMoreMessagesFlag(byte input) {
            this.moreMessagesFlag = getBooleanFromByte(input);
            return this;
        }

        public Builder setInstallmentsNumber(byte[] input) {
            this.installmentsNumber = getStringFromByteArray(input);
            return this;
        }

        public Builder setFullResponseCode(byte[] input) {
            this.fullResponseCode = getStringFromByteArray(input);
            return this;
        }

        public Builder setTransactionStatus(byte[] input) {
            this.transactionStatus = getStringFromByteArray(input);
            return this;
        }

        public Builder setSpdhTerminalTotals(byte[] input) {
            this.spdhTerminalTotals = getStringFromByteArray(input);
            return this;
        }

        public Builder setSpdhHostTotals(byte[] input) {
            this.spdhHostTotals = getStringFromByteArray(input);
            return this;
        }

        public Builder setPinBlock(byte[] input) {
            this.pinBlock = getStringFromByteArray(input);
            return this;
        }

        public Builder setCardholderName(byte[] input) {
            this.cardholderName = getStringFromByteArray(input);
            return this;
        }

        public Builder setRrn(byte[] input) {
            this.rrn = getStringFromByteArray(input);
            return this;
        }


        /**
         * Lets a caller read the decoded amount before calling build. It returns null if no amount
         * was set.
         */
        public String getTransactionAmount() {
            return transactionAmount;
        }

        /**
         * Returns ACCEPTED_WITH_AUTHORIZATION until setTransactionFlag replaces it.
         */
        public TransactionFlag getTransactionFlag() {
            return transactionFlag;
        }

        /**
         * Creates the response through the public constructor, which copies the current values, so
         * the builder can be reused afterwards without changing this result.
         */
        public PosResponse build() {
            return new PosResponse(this);
        }
    }

}
