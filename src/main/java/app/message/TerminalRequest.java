/*
 * Holds one outgoing terminal request and converts each field to bytes in the configured charset
 * when a caller reads it through the TerminalMessage getters. A Builder starts with defaults and
 * takes optional values, then build() copies them into an immutable request whose message type is
 * always MessageType.REQUEST. Enum fields are encoded through their getCode or getNumberCode
 * string, and nullable strings give an empty array. getBody also lays out multi-line text, adding
 * a style marker before each line and an optional trailing form feed.
 */
package app.message;

import eu.ralsaren.assecopos.enums.Language;
import eu.ralsaren.assecopos.enums.FontType;
import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;


/**
 * Immutable; the constructor is private, so instances come only from Builder.build().
 */
public final class TerminalRequest implements TerminalMessage {

    /**
     * Set to MessageType.REQUEST by the constructor, never from the builder; getType encodes its
     * code.
     */
    private final MessageType type;
    /**
     * Used by every getter; getBody splits lines on byte 13, which is CR in ASCII-compatible
     * charsets such as the US-ASCII default.
     */
    private final Charset charset;
    private final String prefix;
    private final String suffix;
    private final String terminalId;
    private final TransactionType transactionType;
    private final String version;
    private final String status;
    private final String merchantId;
    private final String receiptNo;
    private final String timezone;
    private final Currency format;
    private final String header;
    private final String customer;
    private final String footer;
    private final String date;
    private final String time;
    private final String text;
    private final String amount;
    private final Language encoding;
    private final String body;
    /**
     * When true, getBody ends its output with a form feed (12); the Builder defaults it to true.
     */
    private final boolean feed;
    /**
     * Chooses the one marker byte getBody writes at the start of every line.
     */
    private final FontType style;

    /**
     * Encodes the number code of the Currency held in format, which defaults to Currency.DEFAULT;
     * a null format gives an empty array.
     */
    public byte[] getCardData() {
        return format != null
                ? format.getNumberCode().getBytes(charset)
                : new byte[]{};
    }

    /**
     * Encodes timezone (default "+0"), or an empty array when setTimezone(null) was called.
     */
    public byte[] getFormat() {
        return timezone == null
                ? new byte[]{}
                : timezone.getBytes(charset);
    }

    public byte[] getHeader() {
        return header == null
                ? new byte[]{}
                : header.getBytes(charset);
    }

    /**
     * Encodes status, which the Builder fixes to "00"; there is no null check.
     */
    public byte[] getMerchantId() {
        return status.getBytes(charset);
    }

    /**
     * Always encodes the code of MessageType.REQUEST.
     */
    public byte[] getType() {
        return type.getCode().getBytes(charset);
    }

    public byte[] getCustomer() {
        return customer == null
                ? new byte[]{}
                : customer.getBytes(charset);
    }

    public byte[] getDate() {
        return date == null
                ? new byte[]{}
                : date.getBytes(charset);
    }

    public byte[] getTime() {
        return footer == null
                ? new byte[]{}
                : footer.getBytes(charset);
    }

    /**
     * Encodes the code of encoding (default Language.DEFAULT); after setEncoding(null) this throws
     * NullPointerException.
     */
    public byte[] getAmount() {
        return encoding.getCode().getBytes(charset);
    }

    /**
     * Encodes amount, which the Builder sets to "0".
     */
    public byte[] getText() {
        return amount == null
                ? new byte[]{}
                : amount.getBytes(charset);
    }

    /**
     * Encodes text, which the Builder sets to "20".
     */
    public byte[] getReference() {
        return text == null
                ? new byte[]{}
                : text.getBytes(charset);
    }

    /**
     * Encodes time, which the Builder sets to "01".
     */
    public byte[] getReceiptNo() {
        return (time == null)
                ? new byte[]{}
                : time.getBytes(charset);
    }

    /**
     * A null body returns an empty array even when feed is on, so no form feed is written in that
     * case.
     */
    public byte[] getBody() {
        if (body == null)
            return new byte[]{};

        // The text is encoded first, so the CR search and the inserted markers work on the bytes
        // that are actually sent.
        byte[] bytes = body.getBytes(charset);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Prepend a style marker ('1'..'5') before each CR-terminated line
        int i = 0;
        // Each pass writes one line: its marker, its bytes, then its CR if there is one. For
        // example, NORMAL style with feed on turns "A\rB" into 49 'A' 13 49 'B' 12. A trailing CR
        // ends the loop, so "A\r" gives 49 'A' 13 with no marker after it.
        while (i < bytes.length) {
            // A FontType that has no case here writes no marker; a null style throws
            // NullPointerException as soon as the body has any bytes.
            switch (style) {
                case NORMAL:
                    os.write(49);
                    break;
                case BOLD:
                    os.write(50);
                    break;
                case SMALL:
                    os.write(51);
                    break;
                case BARCODE_1D:
                    os.write(52);
                    break;
                case QR_CODE:
                    os.write(53);
                    break;
                default:
                    break;
            }
            // Copies the bytes up to the next CR, without the CR itself.
            while (i < bytes.length && bytes[i] != 13) {
                os.write(bytes[i++]);
            }
            // Writes the CR and steps past it, so the next pass starts a new line with its own
            // marker.
            if (i < bytes.length) {
                os.write(13);
                i++;
            }
        }

        // Trailing form feed; an empty body gets a space first
        if (feed) {
            // A body of "" skips the loop and gives 32 12 (a space, then the form feed) when feed
            // is on, or an empty array when it is off.
            if (bytes.length == 0)
                os.write(32);
            os.write(12);
        }

        return os.toByteArray();
    }

    /**
     * Encodes version (default "1"); there is no null check.
     */
    public byte[] getTerminalId() {
        return version.getBytes(charset);
    }

    /**
     * Encodes terminalId, which has no default, so call setTerminalId before reading this or it
     * throws NullPointerException.
     */
    public byte[] getTransactionType() {
        return terminalId.getBytes(charset);
    }

    /**
     * Encodes suffix, which the Builder fixes to "00".
     */
    public byte[] getExtra() {
        return suffix.getBytes(charset);
    }

    /**
     * Encodes prefix, which the Builder fixes to "00".
     */
    public byte[] getMerchantName() {
        return prefix.getBytes(charset);
    }

    /**
     * Encodes the value from setReceiptNo, or an empty array if it was never set.
     */
    public byte[] getTimezone() {
        return receiptNo == null
                ? new byte[]{}
                : receiptNo.getBytes(charset);
    }

    /**
     * Encodes the value from setMerchantId, or an empty array if it was never set.
     */
    public byte[] getVersion() {
        return merchantId == null
                ? new byte[]{}
                : merchantId.getBytes(charset);
    }

    /**
     * Encodes the code of transactionType (default SALE); after setTransactionType(null) this
     * throws NullPointerException.
     */
    public byte[] getStatus() {
        return transactionType.getCode().getBytes(charset);
    }

    /**
     * Copies the builder's values at this moment, so changing the builder later does not affect a
     * request that is already built.
     */
    private TerminalRequest(Builder builder) {
        type = MessageType.REQUEST;
        charset = builder.charset;
        prefix = builder.prefix;
        suffix = builder.suffix;
        terminalId = builder.terminalId;
        transactionType = builder.transactionType;
        version = builder.version;
        status = builder.status;
        merchantId = builder.merchantId;
        receiptNo = builder.receiptNo;
        timezone = builder.timezone;
        format = builder.format;
        header = builder.header;
        customer = builder.customer;
        footer = builder.footer;
        date = builder.date;
        time = builder.time;
        text = builder.text;
        amount = builder.amount;
        encoding = builder.encoding;
        body = builder.body;
        feed = builder.feed;
        style = builder.style;
    }

    /**
     * Collects values through chained setters; each build() makes a new request from the current
     * values, so one builder can produce several requests.
     */
    public static class Builder {
        private Charset charset;
        private String prefix;
        private String suffix;
        private TransactionType transactionType;
        private String version;
        private String status;
        private String timezone;
        private Currency format;
        private String time;
        private String text;
        private String amount;
        private Language encoding;
        private boolean feed;
        public FontType style;
        private String terminalId;
        private String merchantId;
        private String receiptNo;
        private String header;
        private String customer;
        private String footer;
        private String date;
        private String body;

        /**
         * Sets the defaults the getters rely on. terminalId, merchantId, receiptNo, body and the
         * other fields not set here start as null.
         */
        public Builder() {
            charset = Charset.forName("US-ASCII");
            prefix = "00";
            suffix = "00";
            transactionType = TransactionType.SALE;
            version = "1";
            status = "00";
            timezone = "+0";
            format = Currency.DEFAULT;
            time = "01";
            text = "20";
            amount = "0";
            encoding = Language.DEFAULT;
            feed = true;
            style = FontType.NORMAL;
        }

        public Builder setEncoding(Language encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * Returns void, so it cannot sit in a setter chain and must be called on the builder
         * separately.
         */
        public void setCut(boolean feed) {
            this.feed = feed;
        }

        /**
         * Stores the text that getBody lays out line by line with style markers.
         */
        public Builder setFooter(String body) {
            this.body = body;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder setReceiptNo(String receiptNo) {
            this.receiptNo = receiptNo;
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder setTransactionType(TransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        /**
         * Can be called repeatedly; every call builds a new request.
         */
        public TerminalRequest build() {
            return new TerminalRequest(this);
        }

        public Builder setFormat(Currency format) {
            this.format = format;
            return this;
        }

        public Builder setTimezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Builder setStyle(FontType style) {
            this.style = style;
            return this;
        }
    }
}
