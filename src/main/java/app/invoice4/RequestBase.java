/*
 * Base for request messages; each instance gets its own new MessageHeader.
 */
package app.invoice4;

public abstract class RequestBase {

    public MessageHeader meta = new MessageHeader();

    RequestBase() {}
}
