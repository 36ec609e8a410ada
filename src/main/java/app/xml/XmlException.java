/*
 * Signals an XML format error as a FormatException, built either from a message and cause or from
 * a message with substitution values.
 */
package app.xml;

import format.FormatException;

public class XmlException extends FormatException {
  public XmlException(String message, Exception cause, String publicMessage, String primaryLocale) {
    super(message, cause);
  }

  public XmlException(String message, Object[] substitutions, String publicMessage, String primaryLocale) {
    super(message, substitutions);
  }
}
