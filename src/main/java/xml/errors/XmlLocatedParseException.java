/*
 * Located XmlException used for parse errors; message and location pass straight up.
 */
package xml.errors;

import javax.xml.stream.Location;

public class XmlLocatedParseException extends XmlLocatedException {

  public XmlLocatedParseException(String msg, Location location) {
    super(msg, location);
  }

}
