/*
 * Unchecked wrapper that holds an XMLStreamException as its cause. getMessage and toString both
 * read the cause at call time and prefix the class name in brackets. For example, a cause message
 * bad gives [xml.errors.XmlRuntimeException] bad.
 */
package xml.errors;

import xml.util.ExceptionUtil;

import javax.xml.stream.XMLStreamException;

public class XmlRuntimeException extends RuntimeException {

  final XMLStreamException cause;

  public XmlRuntimeException(XMLStreamException e) {
    super(e.getMessage());
    this.cause = e;
    ExceptionUtil.attachCause(this, e);
  }

  /**
   * Never returns normally; it always throws a new wrapper.
   */
  public static void wrap(XMLStreamException cause) {
    throw new XmlRuntimeException(cause);
  }

  public String getMessage() {
      return new StringBuffer(64)
          .append('[').append(XmlRuntimeException.class.getName()).append("] ")
          .append(cause.getMessage())
          .toString();
  }

  public String toString() {
      return new StringBuffer(64)
          .append('[').append(XmlRuntimeException.class.getName()).append("] ")
          .append(cause.toString())
          .toString();
  }

}
