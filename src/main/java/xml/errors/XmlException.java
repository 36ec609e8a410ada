/*
 * Base XML stream exception that keeps its own copy of the message. With a location, getMessage
 * rebuilds the text as that message, a separator, " at " and the location's toString. Without one
 * it defers to XMLStreamException. toString always prefixes the runtime class name.
 */
package xml.errors;

import xml.util.ExceptionUtil;
import xml.util.StringUtil;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

public class XmlException extends XMLStreamException {

  protected final String message;

  public XmlException(Throwable th) {
    super(th.getMessage(), th);
    // The message is null when the wrapped throwable has none. This constructor sets no location,
    // so getMessage then takes the super branch.
    this.message = th.getMessage();
    ExceptionUtil.attachCause(this, th);
  }

  public XmlException(String msg, Location location) {
    super(msg, location);
    this.message = msg;
  }

  public XmlException(String msg) {
    super(msg);
    this.message = msg;
  }

  protected String getLocationText() {
      final Location lle = getLocation();
      return (lle == null) ? null : lle.toString();
  }

  public String getMessage() {
      final String llt = getLocationText();
      if (llt == null) {
          return super.getMessage();
      } else {
          final StringBuffer sb = new StringBuffer(message.length() + llt.length() + 20);
          sb.append(message);
          StringUtil.appendSeparator(sb);
          sb.append(" at ");
          sb.append(llt);
          return sb.toString();
      }
  }

  public String toString() {
      return new StringBuffer()
          .append(getClass().getName())
          .append(": ").append(getMessage())
          .toString();
  }

}
