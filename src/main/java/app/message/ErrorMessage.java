/*
 * Carries the decoded text of a terminal error frame. Instances come only from the nested Builder,
 * which turns raw bytes into a String with its US-ASCII charset; MessageCodec.parseError supplies
 * the bytes and TerminalClient returns or reports the result.
 */
package app.message;

import eu.ralsaren.assecopos.enums.MessageType;

import java.nio.charset.Charset;

public class ErrorMessage implements TerminalMessage {
    private final Charset charset;
    private final String reserved1 = "00";
    private final String reserved2 = "00";
    private final String reserved3 = "00";
    private final String text;
    private final MessageType type = MessageType.ERROR;
    public String getText() {
        return text;
    }
    private ErrorMessage(Builder builder) {
        this.charset = builder.charset;
        this.text = builder.text;
    }

    public static class Builder {
        private Charset charset = Charset.forName("US-ASCII");
        private String text;

        /**
         * Decoding happens at once. Without this call, getText returns null. The String
         * constructor replaces bytes above 0x7F with the replacement character.
         */
        public Builder setText(byte[] bytes) {
            this.text = decode(bytes);
            return this;
        }

        private String decode(byte[] bytes) {
            return new String(bytes, this.charset);
        }

        public ErrorMessage build() {
            return new ErrorMessage(this);
        }
    }
}
