/*
 * Located XML error about a character; the message and location go to the superclass.
 */
package xml.errors;

import javax.xml.stream.Location;

public class XmlCharException extends XmlLocatedException {

  public XmlCharException(String msg, Location locator, char c) {
    super(msg, locator);
  }


}
