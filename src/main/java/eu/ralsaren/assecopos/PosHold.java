/*
 * Builds an immutable hold command whose display message is decoded from raw bytes with the
 * builder's charset, which is US-ASCII unless changed. The three code fields are set to "00"
 * whatever the builder holds, and both getIdentifier and getCommandType report MessageType.HOLD.
 */
package eu.ralsaren.assecopos;

import eu.ralsaren.assecopos.enums.MessageType;

import java.nio.charset.Charset;

public class PosHold implements IPosCommand {

    /**
     * 120000 milliseconds, that is two minutes.
     */
    static final long HOLD_TIME_MS = 120000L;

    private final MessageType identifier = MessageType.HOLD;
    private final String zeroCodeA;
    private final String zeroCodeB;
    private final String zeroCodeC;
    private final Charset charset;
    private final String displayMessage;

    private PosHold(Builder builder) {
        this.zeroCodeA = "00";
        this.zeroCodeB = "00";
        this.zeroCodeC = "00";
        this.charset = builder.charset;
        this.displayMessage = builder.displayMessage;
    }

    public MessageType getIdentifier() {
        return this.identifier;
    }

    public String getDisplayMessage() {
        return this.displayMessage;
    }

    @Override
    public MessageType getCommandType() {
        return this.identifier;
    }


    public static class Builder {
        private Charset charset = Charset.forName("US-ASCII");
        private String displayMessage;

        private String getStringFromByteArray(byte[] input) {
            return new String(input, charset);
        }

        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        /**
         * The bytes are decoded here, with the charset set at this moment, so call setCharset
         * first; changing the charset afterwards does not re-decode a message already stored.
         */
        public Builder setDisplayMessage(byte[] input) {
            this.displayMessage = getStringFromByteArray(input);
            return this;
        }

        public PosHold build() {
            return new PosHold(this);
        }
    }
}
