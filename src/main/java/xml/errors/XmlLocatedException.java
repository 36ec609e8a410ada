/*
 * XmlException built from a message and, optionally, a StAX Location.
 */
package xml.errors;

import javax.xml.stream.Location;

public class XmlLocatedException extends XmlException {

  public XmlLocatedException(String msg) {
    super(msg);
  }

  public XmlLocatedException(String msg, Location locator) {
    super(msg, locator);
  }

}
