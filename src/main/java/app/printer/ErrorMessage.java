/*
 * Holds the text of a terminal ERROR frame and is made only through its nested Builder. setPayload
 * decodes the raw bytes at once with the builder's US-ASCII charset, and build passes that text to
 * the message. If setPayload is never called, the text stays null.
 */
package app.printer;

import java.nio.charset.Charset;

import app.terminal.MessageType;

public class ErrorMessage implements Message2 {
    private final String text;

    public String getText() {
        return text;
    }

    private ErrorMessage(Builder builder) {
        MessageType messageType = MessageType.ERROR;
        Charset charset = builder.charset;
        text = builder.text;
    }

    public static class Builder {

        private String text;
        private Charset charset = Charset.forName("US-ASCII");

        public Builder() {
        }

        private String decode(byte[] raw_text) {
            return new String(raw_text, charset);
        }

        public ErrorMessage build() {
            return new ErrorMessage(this);
        }

        public Builder setPayload(byte[] message) {
            this.text = decode(message);
            return this;
        }

    }
}
