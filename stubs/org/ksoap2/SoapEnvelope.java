/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.SoapEnvelope. Writes a SOAP 1.0/1.1/1.2 envelope with kxml2 and reads one back.
 * Only the members the project calls.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";

    /** Parsed body (a SoapObject, SoapPrimitive, SoapFault or kdom Element). */
    public Object bodyIn;
    /** Body to write. */
    public Object bodyOut;
    public Element[] headerIn;
    public Element[] headerOut;
    public String encodingStyle;
    public int version;
    public String env;
    public String enc;
    public String xsi;
    public String xsd;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version == VER10) {
            xsi = XSI1999;
            xsd = XSD1999;
        } else {
            xsi = XSI;
            xsd = XSD;
        }
        if (version < VER12) {
            enc = ENC;
            env = ENV;
        } else {
            enc = ENC2003;
            env = ENV2003;
        }
    }

    public static boolean stringToBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim().toLowerCase();
        return s.equals("1") || s.equals("true");
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        encodingStyle = parser.getAttributeValue(env, "encodingStyle");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Header")) {
            parseHeader(parser);
            parser.require(XmlPullParser.END_TAG, env, "Header");
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        encodingStyle = parser.getAttributeValue(env, "encodingStyle");
        parseBody(parser);
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    public void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextToken();
        Node headers = new Node();
        headers.parse(parser);
        int count = 0;
        for (int i = 0; i < headers.getChildCount(); i++) {
            if (headers.getElement(i) != null) {
                count++;
            }
        }
        headerIn = new Element[count];
        count = 0;
        for (int i = 0; i < headers.getChildCount(); i++) {
            Element child = headers.getElement(i);
            if (child != null) {
                headerIn[count++] = child;
            }
        }
    }

    /** Reads the Body element's content; the parser stands on the Body start tag and ends on its end tag. */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Fault")) {
            // For version VER12 the real ksoap2 parses the fault as a SoapFault12, but this stub
            // always makes a plain SoapFault, whatever the envelope version.
            SoapFault fault = new SoapFault(version);
            fault.parse(parser);
            bodyIn = fault;
            parser.nextTag();
        } else if (parser.getEventType() == XmlPullParser.START_TAG) {
            Node node = (bodyIn instanceof Node) ? (Node) bodyIn : new Node();
            node.parse(parser);
            bodyIn = node;
        }
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        writeHeader(writer);
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    public void writeHeader(XmlSerializer writer) throws IOException {
        if (headerOut != null) {
            for (int i = 0; i < headerOut.length; i++) {
                headerOut[i].write(writer);
            }
        }
    }

    public void writeBody(XmlSerializer writer) throws IOException {
        if (encodingStyle != null) {
            writer.attribute(env, "encodingStyle", encodingStyle);
        }
        // A bodyOut that is not a kdom Node is skipped here, leaving an empty Body element, while
        // the real SoapEnvelope casts bodyOut to Node and so throws ClassCastException for
        // anything else.
        if (bodyOut instanceof Node) {
            ((Node) bodyOut).write(writer);
        }
    }
}
