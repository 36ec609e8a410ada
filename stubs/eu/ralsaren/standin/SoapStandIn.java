/*
 * Base of the SOAP service stand-ins (company register, Moneta, Valu), for tests only: an HTTPS server
 * on 127.0.0.1 (JDK com.sun.net.httpserver) that reads the SOAP 1.1/1.2 request, hands the body's
 * operation element to the service and writes its answer (or a Fault) in the request's SOAP version.
 */
package eu.ralsaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.parsers.DocumentBuilderFactory;

public abstract class SoapStandIn implements Closeable {

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final HttpsServer server;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** A SOAP Fault the service answers with. */
    public static class Fault extends Exception {
        public Fault(String message) {
            super(message);
        }
    }

    /**
     * Listens on 127.0.0.1:port over TLS with the given context (waiting up to 10 s while another
     * run still holds the port); with needClientAuth a client certificate is required.
     */
    protected SoapStandIn(int port, SSLContext tls, final boolean needClientAuth) throws IOException {
        HttpsServer s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (i >= 100) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server = s;
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                javax.net.ssl.SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    /** Operation names the service was called with, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The answer to one operation: the XML of the response element that goes into the Body.
     * client is the subject of the client certificate, or null.
     */
    protected abstract String answer(String path, Element operation, String client) throws Fault;

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String envelopeNs = SOAP11;
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // an MTOM (multipart) request carries the envelope as its first part
            String text = new String(body, StandardCharsets.UTF_8);
            java.util.regex.Matcher start = java.util.regex.Pattern.compile("<([\\w.-]+:)?Envelope[\\s>]").matcher(text);
            if (!start.find()) throw new Fault("No SOAP envelope");
            String xml = text.substring(start.start(), text.lastIndexOf("Envelope>") + "Envelope>".length());
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            envelopeNs = doc.getDocumentElement().getNamespaceURI();
            Element operation = child(child(doc.getDocumentElement(), "Body"), null);
            if (operation == null) throw new Fault("Empty SOAP body");
            calls.add(operation.getLocalName());
            reply = answer(ex.getRequestURI().getPath(), operation, clientName(ex));
        } catch (Fault f) {
            status = 500;
            reply = fault(envelopeNs, f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = fault(envelopeNs, String.valueOf(e));
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envelopeNs
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + reply + "</soap:Body></soap:Envelope>";
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (SOAP12.equals(envelopeNs) ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String clientName(HttpExchange ex) {
        if (!(ex instanceof HttpsExchange)) return null;
        try {
            Certificate[] peer = ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            return ((X509Certificate) peer[0]).getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static String fault(String ns, String text) {
        if (SOAP12.equals(ns)) {
            return "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
                    + escape(text) + "</soap:Text></soap:Reason></soap:Fault>";
        }
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(text) + "</faultstring></soap:Fault>";
    }

    /** The first child element with this local name (any name for null), or null. */
    protected static Element child(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    /** The text of the first child element with this local name; null when absent or nil. */
    protected static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        if (e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) return null;
        return e.getTextContent();
    }

    /** Elements with the given names and values (null values left out), no namespace. */
    protected static String elements(Object... namesAndValues) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null) continue;
            out.append('<').append(namesAndValues[i]).append('>').append(escape(String.valueOf(namesAndValues[i + 1])))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return out.toString();
    }

    protected static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }
}
