/*
 * Base for requests; every instance starts with a new MessageHeader.
 */
package app.invoice2;

abstract public class Request {
  public MessageHeader header;

  Request() {
    header = new MessageHeader();
  }
}
