/*
 * Holds the fields of an outgoing request as strings and enums and returns each one as bytes
 * encoded with the request's charset, so a caller can assemble the message field by field. The
 * Builder gives defaults to most fields. Optional string fields left null come back as empty
 * arrays. Terminal ID, source ID, sequential number, transaction type, printer flag, cashier ID
 * and language have no null check, so each must be non-null when its getter runs. Print data is
 * reshaped on the way out, and the identifier is REQUEST.
 */
package eu.ralsaren.assecopos;

import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.FontType;
import eu.ralsaren.assecopos.enums.Language;
import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public final class PosRequest implements IPosCommand {


    private final MessageType identifier = MessageType.REQUEST;
    private final Charset charset;
    private final String terminalId;
    private final String sourceId;
    private final String sequentialNumber;
    private final TransactionType transactionType;
    private final String printerFlag;
    private final String cashierId;
    private final String transactionNumber;
    private final String transactionAmount;
    private final String amountExponent;
    private final Currency amountCurrency;
    private final String authorizationCode;
    private final String inputLabel;
    private final String insurancePolicyNumber;
    private final String installmentsNumber;
    private final String minimumInputLength;
    private final String maximumInputLength;
    private final String maskInputData;
    private final Language languageId;
    private final String printData;
    private final FontType fontType;
    private final boolean lastPart;


    private PosRequest(Builder builder) {
        this.charset = builder.charset;
        this.terminalId = builder.terminalId;
        this.sourceId = builder.sourceId;
        this.sequentialNumber = builder.sequentialNumber;
        this.transactionType = builder.transactionType;
        this.printerFlag = builder.printerFlag;
        this.cashierId = builder.cashierId;
        this.transactionNumber = builder.transactionNumber;
        this.transactionAmount = builder.transactionAmount;
        this.amountExponent = builder.amountExponent;
        this.amountCurrency = builder.amountCurrency;
        this.authorizationCode = builder.authorizationCode;
        this.inputLabel = builder.inputLabel;
        this.insurancePolicyNumber = builder.insurancePolicyNumber;
        this.installmentsNumber = builder.installmentsNumber;
        this.minimumInputLength = builder.minimumInputLength;
        this.maximumInputLength = builder.maximumInputLength;
        this.maskInputData = builder.maskInputData;
        this.languageId = builder.languageId;
        this.printData = builder.printData;
        this.lastPart = builder.lastPart;
        this.fontType = builder.fontType;
    }

    /**
     * Encodes the message type's code string, not the enum name, with the same charset as every
     * other field.
     */
    public byte[] getIdentifier() {
        return identifier.getCode().getBytes(charset);
    }

    public byte[] getTerminalId() {
        return terminalId.getBytes(charset);
    }

    public byte[] getSourceId() {
        return sourceId.getBytes(charset);
    }

    public byte[] getSequentialNumber() {
        return sequentialNumber.getBytes(charset);
    }

    public byte[] getTransactionType() {
        return transactionType.getCode().getBytes(charset);
    }

    public byte[] getPrinterFlag() {
        return printerFlag.getBytes(charset);
    }

    public byte[] getCashierId() {
        return cashierId.getBytes(charset);
    }

    public byte[] getTransactionNumber() {
        // A null optional field yields a zero-length array rather than throwing, so the caller can
        // still write the field, empty. The optional getters below follow the same rule.
        return transactionNumber == null ? new byte[0] : transactionNumber.getBytes(charset);
    }

    public byte[] getTransactionAmount() {
        return transactionAmount == null ? new byte[0] : transactionAmount.getBytes(charset);
    }

    public byte[] getAmountCurrency() {
        // Sends the currency's numeric code. The builder default is Currency.DEFAULT, so the empty
        // result appears only when setAmountCurrency(null) was called.
        return (amountCurrency != null) ? amountCurrency.getNumberCode().getBytes(charset) : new byte[0];
    }

    public byte[] getAuthorizationCode() {
        return authorizationCode == null ? new byte[0] : authorizationCode.getBytes(charset);
    }

    public byte[] getInputLabel() {
        return inputLabel == null ? new byte[0] : inputLabel.getBytes(charset);
    }

    public byte[] getInsurancePolicyNumber() {
        return insurancePolicyNumber == null ? new byte[0] : insurancePolicyNumber.getBytes(charset);
    }

    public byte[] getInstallmentsNumber() {
        return installmentsNumber == null ? new byte[0] : installmentsNumber.getBytes(charset);
    }

    public byte[] getMinimumInputLength() {
        return minimumInputLength == null ? new byte[0] : minimumInputLength.getBytes(charset);
    }

    public byte[] getMaximumInputLength() {
        return maximumInputLength == null ? new byte[0] : maximumInputLength.getBytes(charset);
    }

    public byte[] getMaskInputData() {
        return maskInputData == null ? new byte[0] : maskInputData.getBytes(charset);
    }

    /**
     * No null check, unlike the optional fields; the builder default Language.DEFAULT covers the
     * case where no language was set.
     */
    public byte[] getLanguageId() {
        return languageId.getCode().getBytes(charset);
    }

    // Every line gets the font code as prefix; the last part ends with a form feed.
    public byte[] getPrintData() {
        // With no print data the result is empty, even for a last part, so no form feed is sent.
        if (printData == null)
            return new byte[0];
        // The text is encoded before splitting, so carriage returns are found as byte values in
        // the encoded output.
        byte[] data = printData.getBytes(this.charset);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // Each pass of this loop emits one line: a font prefix, the bytes up to the next carriage
        // return, then that carriage return if there is one.
        int i = 0;
        while (i < data.length) {
            // The same font prefix goes on every line. A null fontType throws NullPointerException
            // at this switch, and any constant without a case writes no prefix.
            switch (this.fontType) {
                case NORMAL:
                    byteBuffer.write('1');
                    break;
                case BOLD:
                    byteBuffer.write('2');
                    break;
                case SMALL:
                    byteBuffer.write('3');
                    break;
                case BARCODE_1D:
                    byteBuffer.write('4');
                    break;
                case QR_CODE:
                    byteBuffer.write('5');
                    break;
            }
            // Copies bytes up to the next carriage return, without including it.
            while (i < data.length && data[i] != '\r') {
                byteBuffer.write(data[i++]);
            }
            // Copies the carriage return and steps past it, so the next pass starts a new line
            // with its own prefix. For "AB\rCD" with NORMAL the output is 1AB\r1CD. With "AB\r"
            // the loop ends after the carriage return, so no prefix is written for the empty tail.
            if (i < data.length) {
                byteBuffer.write('\r');
                i++;
            }


        }
        // A non-last part gets no end marker. For the last part, empty text gives a single space
        // and then the form feed, with no font prefix, because the loop never ran. "AB" with
        // NORMAL gives 1AB\f.
        if (this.lastPart) {
            if (data.length == 0)
                byteBuffer.write(' ');
            byteBuffer.write('\f');
        }
        return byteBuffer.toByteArray();
    }

    public byte[] getAmountExponent() {
        return amountExponent == null ? new byte[0] : amountExponent.getBytes(charset);
    }


    @Override
    public MessageType getCommandType() {
        return identifier;
    }


    /**
     * Fills most fields with defaults so a minimal request needs only a sequential number and the
     * data for the chosen transaction. Every setter except setLastPart returns the builder for
     * chaining.
     */
    public static class Builder {

        private Charset charset = Charset.forName("US-ASCII");

        private String terminalId = "00";
        private String sourceId = "00";
        /**
         * This field has no default, and getSequentialNumber dereferences it, so it must be set
         * before that getter is called on the built request.
         */
        private String sequentialNumber;
        private TransactionType transactionType = TransactionType.SALE;
        private String printerFlag = "1";
        private String cashierId = "00";
        private String transactionNumber;
        private String transactionAmount;
        private String amountExponent = "+0";
        private Currency amountCurrency = Currency.DEFAULT;
        private String authorizationCode;
        private String inputLabel;
        private String insurancePolicyNumber;
        private String installmentsNumber;
        private String minimumInputLength = "01";
        private String maximumInputLength = "20";
        private String maskInputData = "0";
        private Language languageId = Language.DEFAULT;
        private String printData;
        private boolean lastPart = true;
        /**
         * This field is public as well as settable through setFontType, so it can also be assigned
         * directly.
         */
        public FontType fontType = FontType.NORMAL;

        /**
         * The charset is only stored here and is applied when the getters run, so here, unlike the
         * response builder, the order of setCharset relative to the other setters does not matter.
         */
        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Builder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder setSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder setSequentialNumber(String sequentialNumber) {
            this.sequentialNumber = sequentialNumber;
            return this;
        }

        public Builder setTransactionType(TransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder setPrinterFlag(String printerFlag) {
            this.printerFlag = printerFlag;
            return this;
        }

        public Builder setCashierId(String cashierId) {
            this.cashierId = cashierId;
            return this;
        }

        public Builder setTransactionNumber(String transactionNumber) {
            this.transactionNumber = transactionNumber;
            return this;
        }

        public Builder setTransactionAmount(String transactionAmount) {
            this.transactionAmount = transactionAmount;
            return this;
        }

        public Builder setAmountExponent(String amountExponent) {
            this.amountExponent = amountExponent;
            return this;
        }

        public Builder setAmountCurrency(Currency amountCurrency) {
            this.amountCurrency = amountCurrency;
            return this;
        }

        public Builder setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public Builder setInputLabel(String inputLabel) {
            this.inputLabel = inputLabel;
            return this;
        }

        public Builder setInsurancePolicyNumber(String insurancePolicyNumber) {
            this.insurancePolicyNumber = insurancePolicyNumber;
            return this;
        }

        public Builder setInstallmentsNumber(String installmentsNumber) {
            this.installmentsNumber = installmentsNumber;
            return this;
        }

        public Builder setMinimumInputLength(String minimumInputLength) {
            this.minimumInputLength = minimumInputLength;
            return this;
        }

        public Builder setMaximumInputLength(String maximumInputLength) {
            this.maximumInputLength = maximumInputLength;
            return this;
        }

        public Builder setMaskInputData(String maskInputData) {
            this.maskInputData = maskInputData;
            return this;
        }

        public Builder setLanguageId(Language languageId) {
            this.languageId = languageId;
            return this;
        }

        public Builder setPrintData(String printData) {
            this.printData = printData;
            return this;
        }

        /**
         * Copies the builder's current values into a new request, so later changes to the builder
         * do not affect requests already built.
         */
        public PosRequest build() {
            return new PosRequest(this);
        }

        /**
         * Returns void, so it cannot sit in a setter chain and must be called as a separate
         * statement before build.
         */
        public void setLastPart(boolean lastPart) {
            this.lastPart = lastPart;
        }

        public Builder setFontType(FontType fontType) {
            this.fontType = fontType;
            return this;
        }
    }
}
