/*
 * Abstract XMLEventFactory extension adding no members; subclasses supply every factory method.
 */
package app.xml.events;

import javax.xml.stream.XMLEventFactory;

public abstract class CustomEventFactory extends XMLEventFactory {
    protected CustomEventFactory() {
    }
}
