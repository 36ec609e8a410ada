/*
 * Stand-in for Montenegro's fiscalization service (EFI: SOAP over TLS, XML-DSig signed requests), for tests
 * only: the requests eu/ralsaren/fiscalization/me/FiskalServiceME sends (RegisterTCRRequest,
 * RegisterCashDepositRequest, RegisterInvoiceRequest) on an HTTPS server on 127.0.0.1; the program reaches it
 * through its settings use_custom_fiskal_url and fiskal_url_server.
 * - Each request's enveloped signature is checked (JDK's XML-DSig), and its issuer TIN against the signing
 *   certificate's subject; an invoice's IIC signature is verified with that certificate (and the IIC is its
 *   MD5), its ENU (TCR) must be registered here. A failed check answers a SOAP Fault with a code of this
 *   stand-in's own and the request's UUID.
 * - A registered ENU gets a fresh TCR code, a cash deposit a fresh FCDC, an invoice a fresh FIC; all are kept.
 */
package eu.ralsaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class EfiStandIn implements Closeable {
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private final HttpsServer server;
    private final Map<String, Element> tcrs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Element> deposits = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Element> invoices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();

    /** Listens on 127.0.0.1 at a free port with this TLS context. */
    public EfiStandIn(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Address for the fiskal_url_server setting. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/fs-v1";
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** TCR codes issued so far, in order. */
    public List<String> tcrCodes() {
        synchronized (tcrs) {
            return new ArrayList<>(tcrs.keySet());
        }
    }

    /** The registered cash deposit with this FCDC (its CashDeposit element), or null. */
    public Element deposit(String fcdc) {
        return deposits.get(fcdc);
    }

    /** The registered invoice with this FIC (its Invoice element), or null. */
    public Element invoice(String fic) {
        return invoices.get(fic);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(body);
        String answer;
        int status = 200;
        String uuid = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element request = firstElement(first(doc.getDocumentElement(), "Body"));
            Element header = first(request, "Header");
            uuid = header == null ? "" : header.getAttribute("UUID");
            answer = answer(request, uuid);
        } catch (Refusal e) {
            status = 500;
            answer = "<env:Fault xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><faultcode>" + e.code + "</faultcode><faultstring>"
                    + escape(e.getMessage()) + "</faultstring><detail><code>" + e.code + "</code><requestUUID>" + escape(uuid)
                    + "</requestUUID><responseUUID>" + UUID.randomUUID() + "</responseUUID></detail></env:Fault>";
        } catch (Exception e) {
            status = 500;
            answer = "<env:Fault xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><faultcode>env:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></env:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<Body>" + answer + "</Body></Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Element request, String uuid) throws Exception {
        String name = request.getLocalName();
        X509Certificate cert = checkSignature(request);
        if (uuid.isEmpty()) throw new Refusal("12", "Header UUID is missing");
        String result;
        if (name.equals("RegisterTCRRequest")) {
            Element tcr = first(request, "TCR");
            checkTin(cert, tcr.getAttribute("IssuerTIN"));
            required(tcr, "BusinUnitCode", "SoftCode", "MaintainerCode", "TCRIntID", "Type");
            String code = letters(2) + (100 + random.nextInt(900)) + letters(2) + (100 + random.nextInt(900));
            tcrs.put(code, tcr);
            result = "<TCRCode>" + code + "</TCRCode>";
        } else if (name.equals("RegisterCashDepositRequest")) {
            Element deposit = first(request, "CashDeposit");
            checkTin(cert, deposit.getAttribute("IssuerTIN"));
            required(deposit, "ChangeDateTime", "Operation", "CashAmt");
            checkTcr(deposit.getAttribute("TCRCode"));
            if (!deposit.getAttribute("Operation").matches("INITIAL|WITHDRAW")) throw new Refusal("14", "Operation must be INITIAL or WITHDRAW");
            if (!deposit.getAttribute("CashAmt").matches("\\d+(\\.\\d{1,2})?")) throw new Refusal("14", "CashAmt must be a positive amount");
            String fcdc = UUID.randomUUID().toString();
            deposits.put(fcdc, deposit);
            result = "<FCDC>" + fcdc + "</FCDC>";
        } else if (name.equals("RegisterInvoiceRequest")) {
            Element invoice = first(request, "Invoice");
            Element seller = first(invoice, "Seller");
            String tin = seller == null ? "" : seller.getAttribute("IDNum");
            checkTin(cert, tin);
            required(invoice, "IssueDateTime", "InvOrdNum", "BusinUnitCode", "SoftCode", "TotPrice", "OperatorCode", "IIC", "IICSignature");
            checkTcr(invoice.getAttribute("TCRCode"));
            checkIic(cert, invoice, tin);
            if (first(invoice, "Items") == null || first(first(invoice, "Items"), "I") == null) throw new Refusal("14", "Invoice has no items");
            String fic = UUID.randomUUID().toString();
            invoices.put(fic, invoice);
            result = "<FIC>" + fic + "</FIC>";
        } else {
            throw new Refusal("10", "Unknown request " + name);
        }
        String responseName = name.replace("Request", "Response");
        return "<" + responseName + " xmlns=\"https://efi.tax.gov.me/fs/schema\"><Header RequestUUID=\"" + escape(uuid)
                + "\" SendDateTime=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date())
                + "\" UUID=\"" + UUID.randomUUID() + "\"/>" + result + "</" + responseName + ">";
    }

    private static X509Certificate checkSignature(Element request) throws Refusal {
        try {
            NodeList signatures = request.getElementsByTagNameNS(DSIG, "Signature");
            if (signatures.getLength() != 1) throw new Refusal("11", "The request is not signed");
            request.setIdAttribute("Id", true);
            Element x509 = first((Element) signatures.item(0), "X509Certificate");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(x509.getTextContent())));
            DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signatures.item(0));
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            String reference = signature.getSignedInfo().getReferences().get(0).getURI();
            if (!("#" + request.getAttribute("Id")).equals(reference) || !signature.validate(context)) {
                throw new Refusal("11", "The request signature is not valid");
            }
            cert.checkValidity();
            return cert;
        } catch (Refusal e) {
            throw e;
        } catch (Exception e) {
            throw new Refusal("11", "The request signature is not valid: " + e.getMessage());
        }
    }

    private static void checkTin(X509Certificate cert, String tin) throws Refusal {
        if (tin == null || tin.isEmpty() || !cert.getSubjectX500Principal().getName().contains(tin)) {
            throw new Refusal("13", "The issuer TIN " + tin + " is not the TIN of the signing certificate");
        }
    }

    private void checkTcr(String code) throws Refusal {
        if (code == null || !tcrs.containsKey(code)) throw new Refusal("15", "The ENU (TCR) " + code + " is not registered");
    }

    /** IICSignature is the certificate's SHA256withRSA signature of TIN|IssueDateTime|InvOrdNum|BusinUnitCode|TCRCode|SoftCode|TotPrice; IIC its MD5. */
    private static void checkIic(X509Certificate cert, Element invoice, String tin) throws Exception {
        String signed = tin + "|" + invoice.getAttribute("IssueDateTime") + "|" + invoice.getAttribute("InvOrdNum") + "|"
                + invoice.getAttribute("BusinUnitCode") + "|" + invoice.getAttribute("TCRCode") + "|"
                + invoice.getAttribute("SoftCode") + "|" + invoice.getAttribute("TotPrice");
        byte[] iicSignature = hex(invoice.getAttribute("IICSignature"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(iicSignature)) throw new Refusal("16", "The IIC signature does not match the invoice");
        String iic = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(iicSignature)));
        if (!iic.equalsIgnoreCase(invoice.getAttribute("IIC"))) throw new Refusal("16", "The IIC is not the MD5 of its signature");
    }

    private static void required(Element e, String... attributes) throws Refusal {
        for (String a : attributes) {
            if (e.getAttribute(a).isEmpty() || e.getAttribute(a).equals("null")) throw new Refusal("14", a + " is required");
        }
    }

    private String letters(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('a' + random.nextInt(26)));
        return sb.toString();
    }

    private static byte[] hex(String s) throws Refusal {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) throw new Refusal("16", "IICSignature is not hexadecimal");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static Element first(Element parent, String localName) {
        if (parent == null) return null;
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
