/*
 * Holds a terminal's reply to a print request, which ResponseBuilder assembles from raw byte
 * fields. Each builder setter decodes its bytes with the builder's charset into a string, or
 * through fromCode into an enum, and single-byte flags become booleans by comparison with 1.
 * build() passes the builder to the constructor, which copies a subset of builder values into the
 * final fields that the getters read. Builder values not copied there, such as header, body or
 * cardHolder, stay on the builder. Several getters return a field filled from a differently named
 * setter, so the constructor is the map between the two.
 */
package app.printer;

import java.nio.charset.Charset;

import app.terminal.Currency2;
import app.terminal.EntryMode;
import app.terminal.MessageType;
import app.terminal.ResponseCode;
import app.terminal.TransactionType;

public class PrintResponse implements Message2
{
    private final ResponseCode status;
    private final String message;
    private final String terminalId;
    private final String merchant;
    private final String sequence;
    private final String currency;

    private final EntryMode result;
    private final String description;
    private final String code;
    private final String amount;
    private final String timestamp;
    private final String detail;
    private final String receipt;
    private final String signature;
    private final boolean success;

    /**
     * Takes the builder's values as they are at call time; the fields are final and hold immutable
     * strings and enums, so later builder calls do not change this response.
     */
    public PrintResponse(final ResponseBuilder responseBuilder)
    {
        MessageType messageType = MessageType.RESPONSE;
        Charset charset = responseBuilder.charset;
        String header = responseBuilder.header;
        String body = responseBuilder.body;
        String caption = responseBuilder.caption;
        TransactionType transactionType = responseBuilder.messageType;
        this.status = responseBuilder.status;
        this.message = responseBuilder.currencyCode;
        this.terminalId = responseBuilder.description;
        this.merchant = responseBuilder.prefix;
        this.sequence = responseBuilder.remark;
        this.currency = responseBuilder.cardNumber;
        String offset = responseBuilder.offset;
        Currency2 codePage = responseBuilder.codePage;
        this.result = responseBuilder.result;
        this.description = responseBuilder.sequence;
        String terminalId = responseBuilder.terminalId;
        this.code = responseBuilder.signature;
        this.amount = responseBuilder.trailer;
        this.timestamp = responseBuilder.tail;
        this.detail = responseBuilder.timestamp;
        this.receipt = responseBuilder.amount;
        String reference = responseBuilder.reference;
        this.signature = responseBuilder.currency;
        this.success = responseBuilder.flag;
        String cardHolder = responseBuilder.cardHolder;
        String memo = responseBuilder.memo;
        String merchant = responseBuilder.merchant;
        String printer = responseBuilder.printer;
        String label = responseBuilder.label;
        boolean successFlag = responseBuilder.successFlag;
        String message = responseBuilder.message;
        String receipt = responseBuilder.receipt;
        String footer = responseBuilder.footer;
        String payload = responseBuilder.payload;
        String detailLine = responseBuilder.detailLine;
        String code = responseBuilder.code;
        String subtitle = responseBuilder.subtitle;
        String note = responseBuilder.note;
    }

    /**
     * Returns code, which comes from the builder's signature field through setSignature, not from
     * setReference.
     */
    public String getReference() {
        return this.code;
    }

    /**
     * Filled from the builder's description, which setDescription sets.
     */
    public String getTerminalId() {
        return this.terminalId;
    }

    /**
     * The entry mode that setResult decoded through EntryMode.fromCode; null when setResult was
     * never called.
     */
    public EntryMode getResult() {
        return this.result;
    }

    /**
     * Filled from the builder's sequence, which setSequence sets.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Filled from the builder's timestamp, which setTimestamp sets.
     */
    public String getDetail() {
        return this.detail;
    }

    /**
     * Filled from the builder's amount, which setAmount sets.
     */
    public String getReceipt() {
        return this.receipt;
    }

    /**
     * Filled from the builder's currency, which setCurrency sets.
     */
    public String getSignature() {
        return this.signature;
    }

    /**
     * Filled from the builder's tail, which setTail sets.
     */
    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * Filled from the builder's trailer, which setTrailer sets.
     */
    public String getAmount() {
        return this.amount;
    }

    /**
     * Filled from the builder's cardNumber, which setCardNumber sets.
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Filled from the builder's prefix, which setPrefix sets.
     */
    public String getMerchant() {
        return this.merchant;
    }

    /**
     * ACCEPTED_WITH_AUTHORIZATION unless setStatus decoded another code.
     */
    public ResponseCode getStatus() {
        return this.status;
    }

    /**
     * Filled from the builder's currencyCode, which setCurrencyCode sets.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Filled from the builder's remark, which setRemark sets.
     */
    public String getSequence() {
        return this.sequence;
    }

    /**
     * Reflects setFlag; false when setFlag was never called.
     */
    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Collects reply fields one setter at a time. Every setter returns the builder so a parser can
     * chain them, and fields never set stay null, or false for flags.
     */
    public static class ResponseBuilder
    {
        private Charset charset;
        private String header;
        private String body;
        private String caption;
        private TransactionType messageType;
        private ResponseCode status;
        private String currencyCode;
        private String description;
        private String prefix;
        private String remark;
        private String cardNumber;
        private String offset;
        private Currency2 codePage;
        private EntryMode result;
        private String sequence;
        private String terminalId;
        private String signature;
        private String trailer;
        private String tail;
        private String timestamp;
        private String amount;
        private String reference;
        private String currency;
        private boolean flag;
        private String cardHolder;
        private String memo;
        private String merchant;
        private String printer;
        private String label;
        private boolean successFlag;
        private String message;
        private String receipt;
        private String footer;
        private String payload;
        private String detailLine;
        private String code;
        private String subtitle;
        private String note;

        /**
         * Starts with US-ASCII decoding, ACCEPTED_WITH_AUTHORIZATION as status, offset "+0" and
         * the default code page. No setter changes the charset, so every decode here uses
         * US-ASCII.
         */
        public ResponseBuilder()
        {
            this.charset = Charset.forName("US-ASCII");
            this.status = ResponseCode.ACCEPTED_WITH_AUTHORIZATION;
            this.offset = "+0";
            this.codePage = Currency2.DEFAULT;
        }

        /**
         * Used by the enum setters. Java's String constructor replaces bytes the charset cannot
         * map, so under US-ASCII a byte above 0x7F becomes U+FFFD rather than causing a failure.
         */
        private String decode(byte[] bytes)
        {
            return new String(bytes, this.charset);
        }

        /**
         * Maps the decoded text through TransactionType.fromCode.
         */
        public PrintResponse.ResponseBuilder setMessageType(final byte[] bytes) {
            this.messageType = TransactionType.fromCode(decode(bytes));
            return this;
        }

        public PrintResponse build() {
            return new PrintResponse(this);
        }

        /**
         * Returns cardNumber, which setCardNumber sets, not the timestamp field.
         */
        public String getTimestamp() {
            return this.cardNumber;
        }

        /**
         * The status set so far; it is the constructor default until setStatus runs.
         */
        public ResponseCode getStatus() {
            return this.status;
        }

        /**
         * Offset kept as decoded text; it starts as "+0".
         */
        public PrintResponse.ResponseBuilder setOffset(final byte[] bytes) {
            this.offset = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setCardHolder(final byte[] bytes) {
            this.cardHolder = new String(bytes, this.charset);
            return this;
        }

        /**
         * Becomes the response's code, which getReference returns.
         */
        public PrintResponse.ResponseBuilder setSignature(final byte[] bytes) {
            this.signature = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setDescription(final byte[] bytes) {
            this.description = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setResult(final byte[] bytes) {
            this.result = EntryMode.fromCode(decode(bytes));
            return this;
        }

        public PrintResponse.ResponseBuilder setSequence(final byte[] bytes) {
            this.sequence = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setSubtitle(final byte[] bytes) {
            this.subtitle = new String(bytes, this.charset);
            return this;
        }

        /**
         * Becomes the response's detail, not its timestamp.
         */
        public PrintResponse.ResponseBuilder setTimestamp(final byte[] bytes) {
            this.timestamp = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setMerchant(final byte[] bytes) {
            this.merchant = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setMemo(final byte[] bytes) {
            this.memo = new String(bytes, this.charset);
            return this;
        }

        /**
         * Becomes the response's receipt, not its amount.
         */
        public PrintResponse.ResponseBuilder setAmount(final byte[] bytes) {
            this.amount = new String(bytes, this.charset);
            return this;
        }

        /**
         * Becomes the response's signature.
         */
        public PrintResponse.ResponseBuilder setCurrency(final byte[] bytes) {
            this.currency = new String(bytes, this.charset);
            return this;
        }

        public PrintResponse.ResponseBuilder setTerminalId(final byte[] bytes) {
            this.terminalId = new String(bytes, this.charset);
            return this;
        }

        /**
         * Kept on the builder; the response's receipt comes from setAmount instead.
         */
        public ResponseBuilder setReceipt(final byte[] bytes) {
            this.receipt = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setReference(final byte[] bytes) {
            this.reference = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setMessage(final byte[] bytes) {
            this.message = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setTail(final byte[] bytes) {
            this.tail = new String(bytes, this.charset);
            return this;
        }

        /**
         * Uses toBoolean, so only a byte equal to 1 sets the flag.
         */
        public ResponseBuilder setSuccessFlag(final byte b) {
            this.successFlag = this.toBoolean(b);
            return this;
        }

        public ResponseBuilder setCode(final byte[] bytes) {
            this.code = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setLabel(final byte[] bytes) {
            this.label = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setPrinter(final byte[] bytes) {
            this.printer = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setNote(final byte[] bytes) {
            this.note = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setCaption(final byte[] bytes) {
            this.caption = new String(bytes, this.charset);
            return this;
        }

        /**
         * Drives isSuccess on the built response and uses the same byte-to-boolean rule as
         * setSuccessFlag.
         */
        public ResponseBuilder setFlag(final byte b) {
            this.flag = this.toBoolean(b);
            return this;
        }

        public ResponseBuilder setBody(final byte[] bytes) {
            this.body = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setDetailLine(final byte[] bytes) {
            this.detailLine = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setPayload(final byte[] bytes) {
            this.payload = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setHeader(final byte[] bytes) {
            this.header = new String(bytes, this.charset);
            return this;
        }

        /**
         * Becomes the response's amount.
         */
        public ResponseBuilder setTrailer(final byte[] bytes) {
            this.trailer = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setCardNumber(final byte[] bytes) {
            this.cardNumber = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setPrefix(final byte[] bytes) {
            this.prefix = new String(bytes, this.charset);
            return this;
        }

        /**
         * Replaces the default status with ResponseCode.fromCode of the decoded text.
         */
        public ResponseBuilder setStatus(final byte[] bytes) {
            this.status = ResponseCode.fromCode(decode(bytes));
            return this;
        }

        public ResponseBuilder setCurrencyCode(final byte[] bytes) {
            this.currencyCode = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setFooter(final byte[] bytes) {
            this.footer = new String(bytes, this.charset);
            return this;
        }

        public ResponseBuilder setRemark(final byte[] bytes) {
            this.remark = new String(bytes, this.charset);
            return this;
        }

        /**
         * Compares with the numeric value 1, not the character '1' (0x31). A byte sent as ASCII
         * "1" gives false and only a raw 0x01 gives true; 0 and every other value give false.
         */
        private boolean toBoolean(final byte b) {
            return b == 1;
        }
    }
}
