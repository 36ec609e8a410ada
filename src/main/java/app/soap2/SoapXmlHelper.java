/*
 * Small XML helpers for SOAP handling: copying one stream into another, finding a namespaced
 * attribute on a ksoap2 element, and writing the element a pull parser is positioned on back out
 * as markup. toXmlString walks parser events while tracking the depth and a map from namespace URI
 * to the depth where it was declared. Each xmlns declaration is therefore written on the outermost
 * element that needs it, and it leaves scope when that element closes.
 */
package app.soap2;

import lombok.SneakyThrows;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.xmlpull.v1.XmlPullParser;

public class SoapXmlHelper {

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1 at end of stream; neither stream
     * is flushed or closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int count = in.read(buffer);
            if (-1 == count) {
                break;
            }
            out.write(buffer, 0, count);
        }
    }

    /**
     * Returns the value of the first attribute whose name equals name and whose namespace equals nsp, or null when
     * none matches.
     */
    public static Object findAttributeValue(AttributeContainer elm, String name, String nsp) {
        for (int i = 0; i < elm.getAttributeCount(); i++) {
            AttributeInfo att = new AttributeInfo();
            elm.getAttributeInfo(i, att);
            if (att.name.equals(name) && att.namespace.equals(nsp)) {
                return att.getValue();
            }
        }
        return null;
    }


    /**
     * SneakyThrows lets the parser's XmlPullParserException and IOException escape without being
     * declared.
     */
    @SneakyThrows
    public static String toXmlString(XmlPullParser parser) {
        StringBuilder builder = new StringBuilder();
        // The first event is taken to be START_TAG without asking the parser, so the caller must
        // have the parser on the start tag of the element to copy.
        int eventType = XmlPullParser.START_TAG;
        int depth = 0;
        Hashtable namespaces = new Hashtable();
        do {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    depth++;
                    ArrayList namespacesLocal = new ArrayList();
                    String prefix = parser.getPrefix();
                    StringBuilder attr = new StringBuilder();
                    String name = parser.getNamespace();
                    if (name != null && !name.equals("")) {
                        // A URI is declared again only when no enclosing element has declared it.
                        // For <a xmlns="u"><b>, with b also in "u", the entry sits at depth 1
                        // while b is at depth 2, so b repeats nothing.
                        if (!namespaces.containsKey(name) ||
                                ((Integer) namespaces.get(name)).intValue() >= depth) {
                            if (prefix != null && !prefix.equals(""))
                                attr.append("xmlns:" + prefix + "=\"" + name + "\" ");
                            else
                                attr.append("xmlns=\"" + name + "\" ");
                            namespaces.put(name, depth);
                            namespacesLocal.add(name);
                        }
                    }
                    for (int n = 0; n < parser.getAttributeCount(); n++) {
                        String attrNamespace = parser.getAttributeNamespace(n);
                        String attrPrefix = parser.getAttributePrefix(n);
                        // Attribute namespaces get a prefixed declaration under the same rule, and
                        // namespacesLocal stops a URI already declared on this element from being
                        // written twice.
                        if (attrNamespace != null && !attrNamespace.equals("") &&
                                (!namespaces.containsKey(attrNamespace) ||
                                        ((Integer) namespaces.get(attrNamespace)).intValue() >= depth) &&
                                !namespacesLocal.contains(attrNamespace)) {
                            attr.append("xmlns:" + attrPrefix + "=\"" + attrNamespace + "\" ");
                            namespaces.put(attrNamespace, depth);
                            namespacesLocal.add(attrNamespace);
                        }
                        if (attrPrefix != null && !attrPrefix.equals(""))
                            attr.append(attrPrefix + ":" + parser.getAttributeName(n) + "=\"" +
                                    escapeXml(parser.getAttributeValue(n)) + "\" ");
                        else
                            attr.append(parser.getAttributeName(n) + "=\"" +
                                    escapeXml(parser.getAttributeValue(n)) + "\" ");
                    }
                    // The attribute text ends with a space, and a space always follows the name,
                    // so an element with no attributes comes out as <Body >.
                    if (prefix != null && !prefix.equals(""))
                        builder.append("<" + prefix + ":" + parser.getName() + " " + attr.toString() + ">");
                    else
                        builder.append("<" + parser.getName() + " " + attr.toString() + ">");
                    break;

                case XmlPullParser.END_TAG:
                    // Declarations made by the closing element go out of scope with it.
                    while (namespaces.values().remove(Integer.valueOf(depth))) {
                    }
                    depth--;
                    if (depth >= 0) {
                        String tempPrefix = parser.getPrefix();
                        if (tempPrefix != null && !tempPrefix.equals(""))
                            builder.append("</" + tempPrefix + ":" + parser.getName() + ">");
                        else
                            builder.append("</" + parser.getName() + ">");
                    }
                    break;
                // Text and any other event type are written as escaped text.
                default:
                    builder.append(escapeXml(parser.getText()));
                    break;
            }
            // When depth is back to 0, the start element's end tag has been written and the loop
            // stops without advancing, so the parser is left on that END_TAG.
            if (depth > 0)
                eventType = parser.next();
            else
                break;
        } while (true);
        return builder.toString();
    }

    private static String escapeXml(String s) {
        if (s == null)
            return null;
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; for example, a<b&c becomes a&lt;b&amp;c. Apostrophes are left unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
