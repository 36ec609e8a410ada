/*
 * XML event that can be passed a visitor; accepting it may throw XMLStreamException.
 */
package app.xml.events;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import q9.i_2;

public interface AcceptingEvent extends XMLEvent {
    void accept(i_2 visitor) throws XMLStreamException;
}
