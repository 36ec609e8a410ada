/*
 * XmlException for I/O failures, built from a message or around an IOException.
 */
package xml.errors;

import java.io.IOException;

public class XmlIoException extends XmlException {

  public XmlIoException(String msg) {
    super(msg);
  }
  public XmlIoException(IOException e) {
    super(e);
  }

}
