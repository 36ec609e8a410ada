/*
 * IOException that keeps its own copy of a byte payload next to its message; getData returns that
 * copy, or null when none was given.
 */
package app.data;

import java.io.IOException;

public class PayloadException extends IOException {

    private byte[] data = null;

    public PayloadException(String message, byte[] data){
        super(message);
        if (data != null) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    public byte[] getData(){ return data; }
}
