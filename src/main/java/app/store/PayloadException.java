/*
 * IOException that carries a private copy of a byte payload; a null payload stays null.
 */
package app.store;

import java.io.IOException;

public class PayloadException extends IOException {
    private byte[] payload = null;

    public PayloadException(String msg, byte[] payload) {
        super(msg);

        if (payload != null) {
            this.payload = new byte[payload.length];
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect it.
     */
    public byte[] getPayload() {
        return payload;
    }
}
