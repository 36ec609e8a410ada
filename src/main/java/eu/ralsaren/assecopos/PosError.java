/*
 * Holds an immutable result for an ERROR frame, with the display message decoded by its Builder;
 * it reports ERROR as its command type.
 */
package eu.ralsaren.assecopos;

import eu.ralsaren.assecopos.enums.MessageType;

import java.nio.charset.Charset;

public class PosError implements IPosCommand {
    /**
     * Fixed to ERROR and returned by both getIdentifier and getCommandType.
     */
    private final MessageType identifier = MessageType.ERROR;
    private final String codeA;
    private final String codeB;
    private final String codeC;
    private final Charset charset;
    private final String displayMessage;

    /**
     * The three code fields are always "00"; only charset and displayMessage come from the
     * builder.
     */
    private PosError(Builder builder) {
        codeA = "00";
        codeB = "00";
        codeC = "00";
        charset = builder.charset;
        displayMessage = builder.displayMessage;
    }

    public MessageType getIdentifier() {
        return identifier;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public static class Builder
    {
        /**
         * Default charset for decoding. setCharset must be called before setDisplayMessage,
         * because the bytes are converted when set.
         */
        private Charset charset = Charset.forName("US-ASCII");
        private String displayMessage;

        private String getStringFromByteArray(byte[] input){
            return new String(input, charset);
        }

        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        /**
         * When never called, displayMessage stays null in the built object, as happens when
         * readError finds ETX right after the header.
         */
        public Builder setDisplayMessage(byte[] displayMessage) {
            this.displayMessage = getStringFromByteArray(displayMessage);
            return this;
        }

        public PosError build(){
            return new PosError(this);
        }
    }

    @Override
    public MessageType getCommandType() {
        return identifier;
    }
}
