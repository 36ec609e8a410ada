/*
 * Stand-in for ksoap2-android (not served on Maven Central): org.ksoap2.SoapFault.
 * A SOAP Fault read from a response body (SOAP 1.1 faultcode/faultstring/faultactor/detail,
 * SOAP 1.2 Code/Value, Reason/Text, Node, Detail). Only the members the project calls.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;
    public String faultactor;
    public Node detail;
    public int version;

    public SoapFault() {
        this.version = SoapEnvelope.VER11;
    }

    public SoapFault(int version) {
        this.version = version;
    }

    /** The parser stands on the Fault start tag; ends on its end tag. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        // The ksoap2 SoapFault requires this tag in the SOAP 1.1 envelope namespace. It reads only
        // faultcode, faultstring, faultactor and a lowercase detail, and leaves SOAP 1.2 faults to
        // its SoapFault12 class. This stub accepts the tag in whatever namespace it carries. It
        // also reads the 1.2 Code, Reason, Node, Role and Detail children into the same fields.
        parser.require(XmlPullParser.START_TAG, ns, "Fault");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("detail") || name.equals("Detail")) {
                detail = new Node();
                parser.next();
                detail.parse(parser);
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
                continue;
            }
            if (name.equals("Code")) {
                faultcode = readNestedText(parser, "Value");
            } else if (name.equals("Reason")) {
                faultstring = readNestedText(parser, "Text");
            } else {
                String text = parser.nextText();
                if (name.equals("faultcode")) {
                    faultcode = text;
                } else if (name.equals("faultstring")) {
                    faultstring = text;
                } else if (name.equals("faultactor") || name.equals("Node") || name.equals("Role")) {
                    faultactor = text;
                } else {
                    throw new RuntimeException("unexpected tag in SOAP Fault: " + name);
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Fault");
    }

    // Reads <Outer><Inner>text</Inner>...</Outer>, keeping the first Inner text; skips other children.
    private static String readNestedText(XmlPullParser parser, String inner) throws IOException, XmlPullParserException {
        String result = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return result;
            }
            if (event == XmlPullParser.START_TAG && parser.getName().equals(inner) && result == null
                    && parser.getDepth() == depth + 1) {
                result = parser.nextText();
            }
        }
    }

    public void write(XmlSerializer xw) throws IOException {
        String env = version >= SoapEnvelope.VER12 ? SoapEnvelope.ENV2003 : SoapEnvelope.ENV;
        xw.startTag(env, "Fault");
        xw.startTag(null, "faultcode");
        xw.text("" + faultcode);
        xw.endTag(null, "faultcode");
        xw.startTag(null, "faultstring");
        xw.text("" + faultstring);
        xw.endTag(null, "faultstring");
        if (faultactor != null) {
            xw.startTag(null, "faultactor");
            xw.text(faultactor);
            xw.endTag(null, "faultactor");
        }
        if (detail != null) {
            xw.startTag(null, "detail");
            detail.write(xw);
            xw.endTag(null, "detail");
        }
        xw.endTag(env, "Fault");
    }

    /** First element of the detail, or null. */
    public Element getDetailElement() {
        if (detail == null) {
            return null;
        }
        for (int i = 0; i < detail.getChildCount(); i++) {
            Element e = detail.getElement(i);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
