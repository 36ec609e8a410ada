/*
 * Assembles the fields of a terminal print request and hands each one out as bytes encoded in the
 * request's charset, which is US-ASCII unless the builder sets another. Callers set values on a
 * Builder, call build() to copy them into the immutable request, and then read the encoded fields
 * one getter at a time. Optional text fields encode to an empty array when unset. Only
 * getFormattedText reshapes its content: it splits the text at carriage returns and prefixes each
 * line with a digit taken from the line mode. The constructor links builder fields to differently
 * named request fields, so it is the place to check which setter feeds which getter.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import app.terminal.Currency2;
import app.terminal.Language;
import app.terminal.MessageType;
import app.terminal.PrintFont;
import app.terminal.TransactionType;

public final class PrintRequest implements Message2
{
    private final MessageType messageType = MessageType.REQUEST;
    private final Charset charset;
    private final String caption;
    private final String remark;
    private final String footerText;
    private final TransactionType saleType;
    private final String lineSeparator;
    private final String terminator;
    private final String heading;
    private final String label;
    private final String header;
    private final Currency2 codePage;
    private final String footer;
    private final String memo;
    private final String subheading;
    private final String title;
    private final String body;
    private final String prefix;
    private final String suffix;
    private final Language alignment;
    private final String text;
    private final boolean trailingFeed;
    private final PrintFont lineMode;

    /**
     * Encodes the numeric code of the code page; null gives an empty array, but the builder starts
     * from Currency2.DEFAULT.
     */
    public byte[] getCodePage()
    {
        return this.codePage != null
            ? this.codePage.getNumericCode().getBytes(this.charset)
            : new byte[0];
    }

    public byte[] getHeader()
    {
        return (this.header == null
            ? new byte[0]
            : this.header.getBytes(this.charset));
    }

    public byte[] getFooter()
    {
        return (this.footer == null
            ? new byte[0]
            : this.footer.getBytes(this.charset));
    }

    /**
     * Comes from the builder's offset field, which starts as "00" and has no setter, so it is not
     * null here.
     */
    public byte[] getTerminator()
    {
        return this.terminator.getBytes(this.charset);
    }

    /**
     * The message type is fixed to REQUEST for every instance.
     */
    public byte[] getMessageType()
    {
        return this.messageType.getCode().getBytes(this.charset);
    }

    public byte[] getMemo()
    {
        return (this.memo == null
            ? new byte[0]
            : this.memo.getBytes(this.charset));
    }

    public byte[] getTitle()
    {
        return (this.title == null
            ? new byte[0]
            : this.title.getBytes(this.charset));
    }

    public byte[] getSubtitle()
    {
        return (this.subheading == null
            ? new byte[0]
            : this.subheading.getBytes(this.charset));
    }

    /**
     * Encoded without a null check; the builder starts from Language.DEFAULT and only setAlignment
     * replaces it.
     */
    public byte[] getAlignment()
    {
        return this.alignment.getCode().getBytes(this.charset);
    }

    public byte[] getSuffix()
    {
        return (this.suffix == null
            ? new byte[0]
            : this.suffix.getBytes(this.charset));
    }

    public byte[] getPrefix()
    {
        return (this.prefix == null
            ? new byte[0]
            : this.prefix.getBytes(this.charset));
    }

    public byte[] getBody()
    {
        return (this.body == null
            ? new byte[0]
            : this.body.getBytes(this.charset));
    }

    /**
     * Emits one marker digit per line, then the line's bytes, and keeps the carriage returns
     * between lines. For text "AB\rC" in BOLD with the trailing feed on, the output is
     * '2','A','B','\r','2','C','\f'. A null text returns an empty array before the trailing feed
     * is considered.
     */
    public byte[] getFormattedText()
    {
        if (this.text == null) {
            return new byte[0];
        }
        byte[] bytes = this.text.getBytes(this.charset);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int index = 0;
        while (index < bytes.length) {
            // The marker depends only on the line mode, so every line of one request gets the same
            // digit; a constant not listed here writes no marker.
            switch (this.lineMode) {
                case NORMAL:
                    result.write('1');
                    break;

                case BOLD:
                    result.write('2');
                    break;

                case SMALL:
                    result.write('3');
                    break;

                case BARCODE_1D:
                    result.write('4');
                    break;

                case QR_CODE:
                    result.write('5');
                    break;
            }
            // Copies bytes up to, but not including, the next carriage return and leaves index on
            // that return or at the end.
            for (; index < bytes.length; index++) {
                if (bytes[index] != '\r') {
                    result.write(bytes[index]);
                } else {
                    break;
                }
            }
            // Writes the return and steps past it so the next pass starts a new line; text ending
            // in "\r" stops here, with no marker for an empty last line.
            if (index < bytes.length) {
                result.write('\r');
                index++;
            }
        }
        if (this.trailingFeed) {
            // For empty text the loop writes nothing, so a space goes before the form feed and the
            // result is " \f".
            if (bytes.length == 0) {
                result.write(' ');
            }
            result.write('\f');
        }
        return result.toByteArray();
    }

    public byte[] getLineSeparator() {
        return this.lineSeparator.getBytes(this.charset);
    }

    /**
     * Reads footerText, which the constructor fills from the builder's caption, so setCaption
     * drives this getter.
     */
    public byte[] getSubheading() {
        return (this.footerText == null
            ? new byte[0]
            : this.footerText.getBytes(this.charset));
    }

    /**
     * Remark comes from the builder's footer field, which stays "00" because no setter writes it.
     */
    public byte[] getRemark() {
        return this.remark.getBytes(this.charset);
    }

    /**
     * Caption comes from the builder's header field, which stays "00" because no setter writes it.
     */
    public byte[] getCaption() {
        return this.caption.getBytes(this.charset);
    }

    /**
     * Label is filled from the builder's heading, which setHeading sets.
     */
    public byte[] getLabel() {
        return (this.label == null
            ? new byte[0]
            : this.label.getBytes(this.charset));
    }

    /**
     * Heading is filled from the builder's subheading, which setSubheading sets.
     */
    public byte[] getHeading() {
        return (this.heading == null
            ? new byte[0]
            : this.heading.getBytes(this.charset));
    }

    /**
     * Sale type starts as TransactionType.SALE in the builder and is encoded through its code
     * string.
     */
    public byte[] getSaleType() {
        return this.saleType.getCode().getBytes(this.charset);
    }

    /**
     * Copies builder values into fields with different names. setOffset reaches getHeader,
     * setSequence reaches getLineSeparator and setTail reaches getFormattedText. The builder's
     * body, suffix and trailer defaults "20", "01" and "0" come out of getPrefix, getBody and
     * getSuffix.
     */
    private PrintRequest(final Builder builder)
    {
        this.charset = builder.charset;
        this.caption = builder.header;
        this.remark = builder.footer;
        this.footerText = builder.caption;
        this.saleType = builder.saleType;
        this.lineSeparator = builder.sequence;
        this.terminator = builder.offset;
        this.heading = builder.subheading;
        this.label = builder.heading;
        this.header = builder.offset2;
        this.codePage = builder.codePage;
        this.footer = builder.lineMode;
        this.memo = builder.title;
        this.subheading = builder.memo;
        this.title = builder.prefix;
        this.body = builder.suffix;
        this.prefix = builder.body;
        this.suffix = builder.trailer;
        this.alignment = builder.alignment;
        this.text = builder.tail;
        this.trailingFeed = builder.trailingFeed;
        this.lineMode = builder.lineMode2;
    }

    /**
     * Holds defaults for every request field. Each setter returns the builder for chaining except
     * setTrailingFeed, which returns nothing and so must be called as its own statement.
     */
    public static class Builder
    {
        private Charset charset = Charset.forName("US-ASCII");
        private String header = "00";
        private String footer = "00";
        private TransactionType saleType = TransactionType.SALE;
        private String sequence = "1";
        private String offset = "00";
        private String offset2 = "+0";
        private Currency2 codePage = Currency2.DEFAULT;
        /**
         * No method here assigns this string; it becomes the request's footer, which getFooter
         * then encodes as an empty array.
         */
        private String lineMode;
        private String prefix;
        private String body = "20";
        private String suffix = "01";
        private String title;
        private String memo;
        private String caption;
        private String heading;
        private String subheading;
        private String trailer = "0";
        private Language alignment = Language.DEFAULT;
        private String tail;
        private boolean trailingFeed = true;
        /**
         * Public, so it can be assigned directly as well as through setLineMode; build() copies it
         * as the line mode that getFormattedText uses.
         */
        public PrintFont lineMode2 = PrintFont.NORMAL;

        public Builder setCharset(final Charset charset)
        {
            this.charset = charset;
            return this;
        }

        public Builder setLineMode(final PrintFont lineMode)
        {
            this.lineMode2 = lineMode;
            return this;
        }

        public Builder setAlignment(final Language alignment)
        {
            this.alignment = alignment;
            return this;
        }

        public void setTrailingFeed(final boolean trailingFeed)
        {
            this.trailingFeed = trailingFeed;
        }

        public Builder setTail(final String tail)
        {
            this.tail = tail;
            return this;
        }

        public Builder setSequence(final String sequence)
        {
            this.sequence = sequence;
            return this;
        }

        public Builder setCaption(final String caption)
        {
            this.caption = caption;
            return this;
        }

        public Builder setHeading(final String heading)
        {
            this.heading = heading;
            return this;
        }

        public Builder setSubheading(final String subheading)
        {
            this.subheading = subheading;
            return this;
        }

        public Builder setSaleType(final TransactionType saleType)
        {
            this.saleType = saleType;
            return this;
        }

        public PrintRequest build()
        {
            return new PrintRequest(this);
        }

        public Builder setCodePage(final Currency2 codePage)
        {
            this.codePage = codePage;
            return this;
        }

        /**
         * Writes offset2, the source of the request header, not the offset field that feeds the
         * terminator.
         */
        public Builder setOffset(final String offset)
        {
            this.offset2 = offset;
            return this;
        }
    }
}
