/*
 * Holds the text of a terminal HOLD frame and is made only through its nested Builder. setPayload
 * decodes the bytes immediately as US-ASCII, and build copies the decoded string into the message.
 * Without a setPayload call, getText returns null.
 */
package app.printer;

import java.nio.charset.Charset;

import app.terminal.MessageType;

public class HoldMessage implements Message2 {
    private final String text;

    public String getText() {
        return text;
    }

    private HoldMessage(Builder builder) {
        MessageType messageType = MessageType.HOLD;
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

        public HoldMessage build() {
            return new HoldMessage(this);
        }

        public Builder setPayload(byte[] message) {
            this.text = decode(message);
            return this;
        }

    }
}
