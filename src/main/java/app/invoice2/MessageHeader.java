/*
 * Message identity sent with each request. The no-argument constructor uses a random UUID and the
 * current time, while the other constructor takes both values as given.
 */
package app.invoice2;

import java.util.Date;
import java.util.UUID;

/** ID and Date of message */
public class MessageHeader {
	public String messageId;
	public Date dateTime;
	MessageHeader() {
		this.messageId = UUID.randomUUID().toString();
		this.dateTime = new Date();
	}
	@Override
	public String toString() {
		return "Z(idPoruke=" + messageId + ", datumVrijeme=" + dateTime + ")";
	}
	MessageHeader(String idPoruke, Date dateTime) {
		this.messageId = idPoruke;
		this.dateTime = dateTime;
	}
}
