/*
 * Base for response messages, holding a header, a description, trimmed key/value entries and the
 * raw XML body. Entries are appended one at a time. parseCode reads the numeric code from xmlBody,
 * but only when at least one entry exists. setPayload fills the header timestamp from an ISO
 * date-time string.
 */
package app.invoice4;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fiscal2.FiscalFormat;

public abstract class ResponseBase {

    public MessageHeader meta = new MessageHeader(null, null);

    public String description;

    public TextPair[] entries;

    public String xmlBody;

    ResponseBase() {}

    /**
     * Copies the array on each call, so adding n entries copies on the order of n² elements. A
     * null key or value stays null rather than being trimmed.
     */
    public void addEntry(String key, String value) {
        TextPair textPair = new TextPair(key == null ? null : key.trim(), value == null ? null : value.trim());
        if (entries == null) {
            entries = new TextPair[]{textPair};
        } else {
            entries = Arrays.copyOf(entries, entries.length + 1);
            entries[entries.length - 1] = textPair;
        }
    }

    public boolean hasEntries() {
        return entries != null && entries.length > 0;
    }

    public int parseCode() {
        if (entries != null && entries.length > 0) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xmlBody));
                int eventType = parser.getEventType();
                boolean isCode = false;
                // Stops right after the first code start tag, leaving the parser on the event that
                // follows it.
                while (eventType != XmlPullParser.END_DOCUMENT && isCode == false) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("code")) {
                                isCode = true;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Only a text event directly after the code tag is read. For <code>42</code> this
                // returns 42, while an empty element or the end of the document falls through to
                // -1.
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        return Integer.valueOf(parser.getText());
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // -1 covers three cases: no entries, no code text, or a parser or read error that was
        // printed.
        return -1;
    }

    public TextPair firstEntry() {
        if (entries != null && entries.length > 0) {
            return entries[0];
        } else {
            return null;
        }
    }

    public void setPayload(String payload) {
        meta.dateTime = FiscalFormat.parseIsoDateTime(payload);
    }

    /**
     * Each entry adds " G(key, value)" after the header text; with no entries only the header is
     * printed.
     */
    public String toString() {
        String result = "";
        if (entries != null) {
            for (TextPair entry : entries) {
                result += " G(" + entry.key + ", " + entry.value + ")";
            }
        }
        return meta.toString() + result;
    }
}
