/*
 * ValidationException for XML problems, built through create, which passes the problem's location
 * up only when one exists. With a location, getMessage uses the problem's own message, a separator
 * and " at " plus the location text; without one it defers to ValidationException. toString names
 * this class even for subclasses.
 */
package xml.errors;

import xml.util.StringUtil;
import xml.validation.ValidationException;
import xml.validation.ValidationProblem;

import javax.xml.stream.Location;

public class XmlValidationException extends ValidationException {

  protected XmlValidationException(ValidationProblem info, String msg) {
    super(info, msg);
  }

  protected XmlValidationException(ValidationProblem info, String msg, Location locator) {
    super(info, msg, locator);
  }

  /**
   * The constructors are protected, so code outside this package and its subclasses builds
   * instances through this factory.
   */
  public static XmlValidationException create(ValidationProblem info) {
    final Location locator = info.getLocation();
    if (locator == null) {
        return new XmlValidationException(info, info.getMessage());
    } else {
        return new XmlValidationException(info, info.getMessage(), locator);
    }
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
          final String base = getProblem().getMessage();
          final StringBuffer sb = new StringBuffer(base.length() + llt.length() + 20);
          sb.append(base);
          StringUtil.appendSeparator(sb);
          sb.append(" at ");
          sb.append(llt);
          return sb.toString();
      }
  }

  public String toString() {
      return new StringBuffer()
          .append(XmlValidationException.class.getName())
          .append(": ").append(getMessage())
          .toString();
  }

}
