/*
 * Identifies a message by an id and a timestamp; both constructors are package-private.
 */
package app.invoice4;

import java.util.Date;
import java.util.UUID;

public class MessageHeader {
    public String messageId;
    public Date dateTime;

    /**
     * Generates a random UUID and takes the current time, so each header built this way gets a new
     * id.
     */
    MessageHeader() {
        this.messageId = UUID.randomUUID().toString();
        this.dateTime = new Date();
    }

    MessageHeader(String messageId, Date dateTime) {
        this.messageId = messageId;
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return "Z(idPoruke=" + this.messageId + ", datumVrijeme=" + this.dateTime + ")";
    }
}
