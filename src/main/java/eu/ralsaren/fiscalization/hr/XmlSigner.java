/*
 * Produces an enveloped XML-DSig signature over one element of a request string and inserts it
 * into that string as the element's last child. sign parses the text into a namespace-aware DOM
 * and finds the element by its Id attribute. It canonicalizes that subtree with canonicalize and
 * digests it, then builds SignedInfo around the digest, signs SignedInfo's canonical text and
 * assembles Signature with the certificate. The two public entry points differ only in algorithms
 * and in whether issuer and serial number are added. The returned text is the caller's own string
 * with the signature spliced in, not a re-serialized DOM.
 */
package eu.ralsaren.fiscalization.hr;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML-DSig signature of a request element (the element whose Id attribute is the
 * reference id): exclusive canonicalization (without comments) of the element, digest, SignedInfo
 * signed with the certificate's private key, certificate in KeyInfo. The Signature element is
 * added as the last child of the signed element. Android has no javax.xml.crypto, so the
 * canonicalization is done here over a DOM of the request.
 */
public class XmlSigner {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Namespace of xmlns attributes in a namespace-aware DOM; canonicalize uses it to skip
     * declarations, because it writes its own from actual use.
     */
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    /**
     * Declared both as the CanonicalizationMethod and as the second Transform of the Reference.
     */
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    /**
     * A verifier removes Signature before digesting; here the digest is taken before Signature
     * exists, which gives the same bytes.
     */
    private static final String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    private XmlSigner() {
    }

    /**
     * Montenegro (EFI): RSA-SHA256 and SHA-256 digest. xml is the request element rootName with
     * Id="id"; returns it with its Signature (no XML declaration).
     */
    public static String generateMEBodyWithSignature(X509Certificate cert, PrivateKey privateKey, String xml,
                                                      String id, String rootName) {
        // issuerSerial is false, so KeyInfo holds only the certificate.
        return sign(cert, privateKey, xml, id, rootName, "SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256",
                "SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false);
    }

    /**
     * Croatia (CIS): RSA-SHA1 and SHA-1 digest, issuer and serial number next to the certificate.
     */
    public static String generateHRBodyWithSignature(X509Certificate cert, PrivateKey privateKey, String xml,
                                                      String id, String rootName) {
        return sign(cert, privateKey, xml, id, rootName, "SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1",
                "SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", true);
    }

    private static String sign(X509Certificate cert, PrivateKey privateKey, String xml, String id, String rootName,
                               String digestAlg, String digestUri, String signatureAlg, String signatureUri,
                               boolean issuerSerial) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF8)));
            // findById searches depth-first, parent before children, and returns the first match.
            Element signed = findById(doc.getDocumentElement(), id);
            if (signed == null) {
                throw new IllegalArgumentException("no element with Id=" + id);
            }
            // Falls back to the node name when the node has no local name.
            String name = signed.getLocalName() != null ? signed.getLocalName() : signed.getNodeName();
            // A null rootName skips this check.
            if (rootName != null && !rootName.equals(name)) {
                throw new IllegalArgumentException("signed element is " + name + ", not " + rootName);
            }

            StringBuilder c14n = new StringBuilder();
            // Starting with an empty map makes the signed element declare every namespace it uses;
            // for example a tns root gets xmlns:tns, as exclusive canonicalization needs at the
            // apex.
            canonicalize(signed, new HashMap<String, String>(), c14n);
            byte[] digest = MessageDigest.getInstance(digestAlg).digest(c14n.toString().getBytes(UTF8));

            // Empty elements are written as start and end tag pairs because canonical form has no
            // self-closing tags. The same body is reused word for word in the Signature that is
            // sent, so the signed and the sent SignedInfo match.
            String signedInfoBody = "<CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></CanonicalizationMethod>"
                    + "<SignatureMethod Algorithm=\"" + signatureUri + "\"></SignatureMethod>"
                    + "<Reference URI=\"#" + id + "\"><Transforms>"
                    + "<Transform Algorithm=\"" + ENVELOPED + "\"></Transform>"
                    + "<Transform Algorithm=\"" + EXC_C14N + "\"></Transform>"
                    + "</Transforms><DigestMethod Algorithm=\"" + digestUri + "\"></DigestMethod>"
                    + "<DigestValue>" + b64(digest) + "</DigestValue></Reference>";
            // canonical form of SignedInfo as a subtree of Signature: the default namespace is
            // rendered on it
            String canonicalSignedInfo = "<SignedInfo xmlns=\"" + DSIG_NS + "\">" + signedInfoBody + "</SignedInfo>";

            Signature signature = Signature.getInstance(signatureAlg);
            signature.initSign(privateKey);
            // The bytes signed are the canonical SignedInfo with its namespace, not the body
            // alone.
            signature.update(canonicalSignedInfo.getBytes(UTF8));
            String signatureValue = b64(signature.sign());

            StringBuilder sig = new StringBuilder();
            // Declaring the DSig namespace as the default on Signature makes the inner SignedInfo
            // canonicalize to exactly canonicalSignedInfo.
            sig.append("<Signature xmlns=\"").append(DSIG_NS).append("\">");
            sig.append("<SignedInfo>").append(signedInfoBody).append("</SignedInfo>");
            sig.append("<SignatureValue>").append(signatureValue).append("</SignatureValue>");
            sig.append("<KeyInfo><X509Data><X509Certificate>").append(b64(cert.getEncoded())).append("</X509Certificate>");
            if (issuerSerial) {
                // The issuer name is escaped for element text; the serial number is written in
                // decimal.
                sig.append("<X509IssuerSerial><X509IssuerName>")
                        .append(escapeText(cert.getIssuerX500Principal().getName()))
                        .append("</X509IssuerName><X509SerialNumber>").append(cert.getSerialNumber().toString())
                        .append("</X509SerialNumber></X509IssuerSerial>");
            }
            sig.append("</X509Data></KeyInfo></Signature>");

            // The signature goes into the caller's text; the parsed DOM is used only to find and
            // digest the element.
            return insertBeforeEndTag(xml, signed, sig.toString());
        } catch (RuntimeException e) {
            // Runtime exceptions, such as a missing Id or a missing end tag, pass through
            // unchanged.
            throw e;
        } catch (Exception e) {
            // Checked failures from the parser, algorithms, key or certificate encoding are
            // wrapped, so callers need to catch only RuntimeException.
            throw new RuntimeException("XML signature failed: " + e.getMessage(), e);
        }
    }

    private static String b64(byte[] data) {
        // NO_WRAP keeps line breaks out of the base64 text.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static Element findById(Element e, String id) {
        if (id.equals(e.getAttribute("Id"))) {
            return e;
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element found = findById((Element) children.item(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The signed element's end tag in the request text: the last one when it is the root, else the
    // first end tag after its Id attribute.
    private static String insertBeforeEndTag(String xml, Element signed, String signatureXml) {
        // Uses the node name with its prefix as written, for example the closing tag of
        // tns:RacunZahtjev.
        String endTag = "</" + signed.getNodeName() + ">";
        int pos;
        if (signed.getParentNode() instanceof Document) {
            // For the root, the last end tag of that name is the right one, because nested
            // elements with the same name close earlier.
            pos = xml.lastIndexOf(endTag);
        } else {
            int idPos = xml.indexOf("Id=\"" + signed.getAttribute("Id") + "\"");
            // The search starts at the Id attribute text; if that text is not found, it starts at
            // the beginning.
            pos = xml.indexOf(endTag, Math.max(idPos, 0));
        }
        if (pos < 0) {
            // sign passes this IllegalArgumentException on unchanged.
            throw new IllegalArgumentException("end tag " + endTag + " not found");
        }
        // Placed just before the end tag, Signature becomes the last child of the signed element.
        return xml.substring(0, pos) + signatureXml + xml.substring(pos);
    }

    /** Exclusive XML canonicalization (without comments) of an element subtree. */
    static void canonicalize(Element e, Map<String, String> rendered, StringBuilder out) {
        String qname = e.getNodeName();
        String prefix = e.getPrefix() == null ? "" : e.getPrefix();
        String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();

        // Copied so that declarations rendered in one subtree are never visible to its siblings.
        Map<String, String> scope = new HashMap<String, String>(rendered);
        // The TreeMap sorts declarations by prefix, so the default declaration comes first.
        TreeMap<String, String> nsDecls = new TreeMap<String, String>();
        // namespaces visibly used by the element and its attributes
        Map<String, String> used = new HashMap<String, String>();
        // The element's own prefix always counts as used, including the empty default prefix.
        used.put(prefix, ns);
        List<Attr> attrs = new ArrayList<Attr>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            // Source declarations are dropped; a declaration is written only when its namespace is
            // actually used here and not already in scope.
            if (XMLNS_NS.equals(a.getNamespaceURI()) || a.getNodeName().equals("xmlns")
                    || a.getNodeName().startsWith("xmlns:")) {
                continue;
            }
            attrs.add(a);
            // Only prefixed attributes add a namespace; unprefixed attributes have none and never
            // pull in the default namespace.
            if (a.getPrefix() != null) {
                used.put(a.getPrefix(), a.getNamespaceURI() == null ? "" : a.getNamespaceURI());
            }
        }
        for (Map.Entry<String, String> u : used.entrySet()) {
            String p = u.getKey();
            String uri = u.getValue();
            String current = scope.get(p);
            if (p.length() == 0 && uri.length() == 0) {
                // xmlns="" is written only to undo a non-empty default namespace rendered by an
                // ancestor.
                if (current != null && current.length() > 0) {
                    nsDecls.put(p, "");
                    scope.put(p, "");
                }
            } else if (!uri.equals(current)) {
                // A declaration is written when the prefix is not yet rendered with this URI; a
                // child repeating its parent's tns URI writes none.
                nsDecls.put(p, uri);
                scope.put(p, uri);
            }
        }
        // Attributes are ordered by namespace URI, then local name; unqualified ones have an empty
        // URI and so come first.
        Collections.sort(attrs, new Comparator<Attr>() {
            @Override
            public int compare(Attr a, Attr b) {
                String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
                String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
                int c = na.compareTo(nb);
                if (c != 0) {
                    return c;
                }
                String la = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
                String lb = b.getLocalName() != null ? b.getLocalName() : b.getNodeName();
                return la.compareTo(lb);
            }
        });

        out.append('<').append(qname);
        for (Map.Entry<String, String> d : nsDecls.entrySet()) {
            out.append(d.getKey().length() == 0 ? " xmlns" : " xmlns:" + d.getKey());
            out.append("=\"").append(escapeAttr(d.getValue())).append('"');
        }
        for (Attr a : attrs) {
            // Attributes are written by node name, with their prefix.
            out.append(' ').append(a.getNodeName()).append("=\"").append(escapeAttr(a.getValue())).append('"');
        }
        out.append('>');
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                canonicalize((Element) c, scope, out);
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                // CDATA content is written as escaped text; comment nodes match no branch and are
                // dropped.
                out.append(escapeText(c.getNodeValue()));
            } else if (c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                // Processing instructions are kept as written, with a space only when they have
                // data.
                out.append("<?").append(c.getNodeName());
                if (c.getNodeValue() != null && c.getNodeValue().length() > 0) {
                    out.append(' ').append(c.getNodeValue());
                }
                out.append("?>");
            }
        }
        out.append("</").append(qname).append('>');
    }

    /**
     * Text escaping: &, < and > become entities, and a carriage return becomes a character
     * reference.
     */
    private static String escapeText(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '\r': b.append("&#xD;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Attribute escaping: &, < and the double quote become entities, and tab, newline and carriage
     * return become character references; > is left as it is.
     */
    private static String escapeAttr(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '"': b.append("&quot;"); break;
                case '\t': b.append("&#x9;"); break;
                case '\n': b.append("&#xA;"); break;
                case '\r': b.append("&#xD;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
