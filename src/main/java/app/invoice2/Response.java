/*
 * Base for service replies, holding a header, the raw reply xml and an array of code and
 * description messages added one at a time. getCode reads a numeric code from the xml, but only
 * when at least one message exists. toString appends each message to the header text.
 */
package app.invoice2;

import app.fiscal4.DateFormats;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

abstract public class Response {
  public MessageHeader header;
  public CodePair[] messages;

  public String code;
  public String xml;

  Response() {
    header = new MessageHeader(null, null);
  }

  /**
   * Trims each part that is not null and copies the array one slot larger on every call, so
   * messages keep their arrival order.
   */
  public void addMessage(String code, String text) {
    CodePair pair = new CodePair(code == null ? null : code.trim(), text == null ? null : text.trim());
    if (messages == null) {
      messages = new CodePair[]{pair};
    } else {
      messages = Arrays.copyOf(messages, messages.length + 1);
      messages[messages.length - 1] = pair;
    }
  }

  public boolean hasMessages() {
    return messages != null && messages.length > 0;
  }

  /**
   * Example: xml holding <code>123</code> gives 123. Returns -1 in four cases: there are no
   * messages, no code tag is found, the tag is not followed directly by text, or the parser fails
   * after printing its trace.
   */
  public int getCode() {
    if (messages != null && messages.length > 0) {
      try {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        boolean found = false;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT &&
            !found) {
          if (eventType == XmlPullParser.START_TAG) {
            if (xpp.getName().equals("code")) {
              found = true;
            }
          }
          eventType = xpp.next();
        }
        // The loop has already moved one event past the matching start tag, so this checks the
        // event directly after it.
        if (eventType == XmlPullParser.TEXT) {
          return Integer.valueOf(xpp.getText());
        }
      } catch (XmlPullParserException | IOException e) {
        e.printStackTrace();
      }
    }
    return -1;
  }

  public CodePair getFirstMessage() {
    return messages != null && messages.length > 0 ? messages[0] : null;
  }

  public void setTimestamp(String timestamp) {
    header.dateTime = DateFormats.parseIsoDateTime(timestamp);
  }

  @Override
  public String toString() {
    String m = "";
    if (messages != null) {
      for (CodePair pair : messages) {
        m += " G(" + pair.code + ", " + pair.description + ")";
      }
    }
    return header.toString() + m;
  }
}
