/*
 * Builds, signs and sends fiscal SOAP requests over HTTPS, and parses the replies into response
 * objects. The invoice, premises and change methods render the request as XML with
 * FiscalXmlBuilder. They sign it with the configured certificate and private key, splice the
 * signature in before the root's closing tag, and wrap the result in a SOAP envelope. Only after
 * that do they check for a network, POST the envelope through invokeSoap and hand the reply text
 * to a parse method. Parsing uses one shared static DocumentBuilder under the class lock, and
 * header checks and server errors are collected into the response as entries. computeZki derives a
 * protective code locally from the private key, without any network call.
 */
package fiscal2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Formatter;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import montenegro.CashDepositRequest;
import app.invoice4.CashDepositResponse;
import app.invoice4.EnuRequest;
import app.invoice4.EnuResponse;
import montenegro.InvoiceRequest2;
import app.invoice4.InvoiceResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.fiscal2.FiscalTarget;
import app.fiscal2.FiscalTypes;

public class CroatiaFiscalService implements FiscalService{


    /**
     * Supplies the service URL, timeout, certificate, private key, key store and registrations to
     * every call; it is set once in the constructor.
     */
    private FiscalConfig config;
    /**
     * Shared by all instances. DocumentBuilder is not thread-safe, so it is only used inside the
     * static synchronized parseXml. It stays null if the factory cannot create a builder; parsing
     * then throws, and the parse callers wrap that exception.
     */
    private static final DocumentBuilder documentBuilder;

    static {
        DocumentBuilder builder = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, the exception is swallowed and the
            // builder is still created without it.
            try {
                // reject DOCTYPE declarations so responses cannot pull in external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            builder = factory.newDocumentBuilder();
        } catch (Exception e) {
        }
        documentBuilder = builder;
    }

    public CroatiaFiscalService(FiscalConfig config){
        this.config = config;
    }
    /**
     * Only tests that Android reports an active network. It does not contact the server, so a
     * connected but unreachable network passes here and fails later in invokeSoap.
     */
    private void checkNetwork() throws FiscalConnectionException {
        ConnectivityManager cm = (ConnectivityManager)PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo == null) {
            throw new FiscalConnectionException(R.string.fiscal_error_no_internet_connection);
        }
    }

    /**
     * Sends the text unsigned in an echo request and returns true only when the first node of the
     * reply body carries exactly the same text. Any parse failure, including a reply without a
     * Body, becomes an invalid-response FiscalException; connection and timeout failures from
     * invokeSoap pass through unchanged.
     */
    @Override
    public boolean isOibValid(String echoText) throws FiscalException {
        Log.debug("FiskalService", "invokeEcho echoText=" + echoText);
        String xml = FiscalXmlBuilder.buildEchoRequest(echoText);
        // The echo request is only wrapped in the SOAP envelope; despite the variable name, no
        // signature is added.
        String signedXml = FiscalXmlBuilder.wrapSoap(xml);

        checkNetwork();
        String response = invokeSoap(signedXml, config.getTimeoutSec());
        try {
            Node node = parseSoapBody(response);
            Log.debug("FiskalService", "invokeEcho response=" + node.getTextContent());
            return echoText.equals(node.getTextContent());
        } catch (Exception e) {
            throw new FiscalException(R.string.fiscal_error_invalid_server_response, e);
        }
    }
    /**
     * Signs before wrapping, so the signature covers only the request element. The signature is
     * then inserted before the closing root tag, and replace puts it before every occurrence of
     * that tag. Only RuntimeExceptions are turned into a could-not-construct FiscalException;
     * checked ones from the helpers are not caught here.
     */
    static String buildPremisesSoap(X509Certificate certificate, PrivateKey privateKey, PremisesRequest request) throws FiscalException {
        try {
            Log.debug("FiskalService", "generateSoap PoslovniProstorZahtjev");

            String xml = FiscalXmlBuilder.toBusinessPremisesXml(request, "Bubamara");
            String signature = SignatureUtil.createSignature(certificate, privateKey, xml, "Bubamara");
            String signedXml = xml.replace("</tns:PoslovniProstorZahtjev>", signature + "</tns:PoslovniProstorZahtjev>");

            String signedWrappedXml = FiscalXmlBuilder.wrapSoap(signedXml);
            Log.debug("FiskalService", "generateSoap PoslovniProstorZahtjev=" + signedWrappedXml);
            return signedWrappedXml;
        } catch (RuntimeException e) {
            throw new FiscalException(R.string.fiscal_error_could_not_construct_request, e);
        }
    }
    /**
     * Same build, sign, splice and wrap steps as buildPremisesSoap, applied to the payment-method
     * change request.
     */
    static String buildChangePaymentSoap(X509Certificate certificate, PrivateKey privateKey, ChangePaymentRequest request) throws FiscalException {
        try {
            Log.debug("FiskalService", "generateSoap PromijeniNacPlacZahtjev");

            String xml = FiscalXmlBuilder.toChangePaymentMethodXml(request, "Bubamara");
            String signature = SignatureUtil.createSignature(certificate, privateKey, xml, "Bubamara");
            String signedXml = xml.replace("</tns:PromijeniNacPlacZahtjev>", signature + "</tns:PromijeniNacPlacZahtjev>");

            String signedWrappedXml = FiscalXmlBuilder.wrapSoap(signedXml);
            Log.debug("FiskalService", "generateSoap PromijeniNacPlacZahtjev=" + signedWrappedXml);
            return signedWrappedXml;
        } catch (RuntimeException e) {
            throw new FiscalException(R.string.fiscal_error_could_not_construct_request, e);
        }
    }

    /**
     * Same build, sign, splice and wrap steps as buildPremisesSoap, applied to the invoice-data
     * change request.
     */
    static String buildChangeReceiptSoap(X509Certificate certificate, PrivateKey privateKey, ChangeReceiptRequest request) throws FiscalException {
        try {
            Log.debug("FiskalService", "generateSoap PromijeniPodatkeRacunaZahtjev");

            String xml = FiscalXmlBuilder.toChangeInvoiceDataXml(request, "Bubamara");
            String signature = SignatureUtil.createSignature(certificate, privateKey, xml, "Bubamara");
            String signedXml = xml.replace("</tns:PromijeniPodatkeRacunaZahtjev>", signature + "</tns:PromijeniPodatkeRacunaZahtjev>");

            String signedWrappedXml = FiscalXmlBuilder.wrapSoap(signedXml);
            Log.debug("FiskalService", "generateSoap PromijeniPodatkeRacunaZahtjev=" + signedWrappedXml);
            return signedWrappedXml;
        } catch (RuntimeException e) {
            throw new FiscalException(R.string.fiscal_error_could_not_construct_request, e);
        }
    }
    /**
     * Same build, sign, splice and wrap steps as buildPremisesSoap, applied to the invoice
     * request; the sendInvoice flow depends on it.
     */
    static String buildReceiptSoap(X509Certificate certificate, PrivateKey privateKey, ReceiptRequest request) throws FiscalException {
        try {

            Log.debug("FiskalService", "generateSoap RacunZahtjev");
            String xml = FiscalXmlBuilder.toInvoiceXml(request, "Bubamara");
            String signature = SignatureUtil.createSignature(certificate, privateKey, xml, "Bubamara");
            String signedXml = xml.replace("</tns:RacunZahtjev>", signature + "</tns:RacunZahtjev>");


            // WRAP
            String signedWrappedXml = FiscalXmlBuilder.wrapSoap(signedXml);
            Log.debug("FiskalService", "generateSoap RacunZahtjev=" + signedWrappedXml);
            return signedWrappedXml;


        } catch (RuntimeException e) {
            throw new FiscalException(R.string.fiscal_error_could_not_construct_request, e);
        }
    }
    /**
     * Building and signing happen before checkNetwork, so a bad key or request fails with a
     * construction error even when offline. The returned response keeps both the sent envelope and
     * the raw reply.
     */
    @Override
    public ReceiptResponse sendInvoice(ReceiptRequest request) throws FiscalException {
        Log.debug("FiskalService", "invoke RacunZahtjev");
        PrivateKey privateKey = config.getPrivateKey();
        String signedWrappedXml = buildReceiptSoap(config.getCertificate(), privateKey, request);

        checkNetwork();
        String response = invokeSoap(signedWrappedXml, config.getTimeoutSec());
        // The original request is passed along so the reply's message id can be compared with the
        // one that was sent.
        return parseReceiptResponse(request, response, signedWrappedXml);

    }
    /**
     * Same flow as sendInvoice, but the reply is parsed only for the common header and errors,
     * with no Jir lookup.
     */
    @Override
    public PremisesResponse sendBusinessPremises(PremisesRequest request) throws FiscalException {
        Log.debug("FiskalService", "invoke PoslovniProstorZahtjev");
        PrivateKey privateKey = config.getPrivateKey();
        String signedWrappedXml = buildPremisesSoap(config.getCertificate(), privateKey, request);

        checkNetwork();
        String response = invokeSoap(signedWrappedXml, config.getTimeoutSec());
        PremisesResponse premisesResponse = parsePremisesResponse(request, response,  signedWrappedXml);
        return  premisesResponse;

    }
    /**
     * Same flow as sendInvoice; the reply is parsed as a receipt response, so any Jir it carries
     * is captured.
     */
    @Override
    public ReceiptResponse changeInvoiceData(ChangeReceiptRequest request) throws FiscalException {
        Log.debug("FiskalService", "invoke PromijeniPodatkeRacunaZahtjev");
        PrivateKey privateKey = config.getPrivateKey();
        String signedWrappedXml = buildChangeReceiptSoap(config.getCertificate(), privateKey, request);
        checkNetwork();
        String response = invokeSoap(signedWrappedXml, config.getTimeoutSec());
        return parseReceiptResponse(request, response, signedWrappedXml);

    }
    /**
     * Same flow as sendInvoice, using the payment-method change envelope.
     */
    @Override
    public ReceiptResponse changePaymentMethod(ChangePaymentRequest request) throws FiscalException {
        Log.debug("FiskalService", "invoke PromijeniNacPlacZahtjev");
        PrivateKey privateKey = config.getPrivateKey();
        String signedWrappedXml = buildChangePaymentSoap(config.getCertificate(), privateKey, request);
        checkNetwork();
        String response = invokeSoap(signedWrappedXml, config.getTimeoutSec());
        return parseReceiptResponse(request, response, signedWrappedXml);
    }
    /**
     * Reports true only when the config yields a non-null key store; a RuntimeException from that
     * lookup counts as false. No network check is made here.
     */
    @Override
    public boolean isOnline() {
        try {
            return config.getKeyStore() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
    /**
     * Delegates to computeZki with the configured private key; the debug log records every input
     * in plain text.
     */
    @Override
    public String computeProtectiveCode(String oibOperatera, Date datumVrijeme, ZkiInput brojRacuna, double iznosUkupno) throws FiscalException {
        Log.debug("FiskalService", "generateZKI oid=" + oibOperatera + ", datumVrijeme" + datumVrijeme + ", brojRacuna=" + brojRacuna + ", iznosUkupno=" + iznosUkupno);

        return computeZki(config.getPrivateKey(), oibOperatera, datumVrijeme, brojRacuna, iznosUkupno);

    }

    /**
     * Any exception during the lookup, checked or not, is printed and reported as not registered.
     */
    @Override
    public boolean isOibRegistered(String oib) {
        try {
            return config.findRegistration(oib) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rejects missing parts before signing: invoiceNumber must not be 0 and receiptNumber must be
     * positive. The parts are concatenated with no separators, signed with SHA1withRSA, and the
     * MD5 digest of that signature is rendered as hex. For example, invoice number 12, premises
     * label P1 and receipt number 3 contribute the text 12P13 between the formatted date and the
     * amount.
     */
    String computeZki(PrivateKey privateKey, String oibOperatera, Date dateTime, ZkiInput brojRacuna, double iznosUkupno) throws FiscalException {
        if(dateTime == null ||
                oibOperatera == null ||
                brojRacuna == null ||
                brojRacuna.invoiceNumber == 0 ||
                brojRacuna.premisesLabel == null ||
                brojRacuna.receiptNumber <= 0) {
            throw new FiscalException(R.string.fiscal_error_invoice_number_invalid_parts);
        }

        // OIB operatera + datumVrijeme + broj racuna + oznaka poslovnog prostora + oznaka naplatnog uređaja + ukupan iznos racuna
        String formatDateTime = FiscalFormat.formatDateTime(dateTime);
        String formatAmount = FiscalFormat.formatAmount(iznosUkupno);
        String textToSign = oibOperatera + formatDateTime + brojRacuna.invoiceNumber + brojRacuna.premisesLabel + brojRacuna.receiptNumber + formatAmount;

        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            // UTF-8 fixes the byte encoding, so the signed bytes do not depend on the device's
            // default charset.
            signature.update(textToSign.getBytes("UTF-8"));
            byte[] s = signature.sign();

            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new ByteArrayInputStream(s);
            is = new BufferedInputStream(is);
            is = new DigestInputStream(is, md);

            // Reading the stream to its end feeds every signature byte through the
            // DigestInputStream into md; the loop body is empty because the digest updates as a
            // side effect.
            while (is.read() != -1) {
            }

            byte[] digest = md.digest();
            Formatter formatter = new Formatter();
            // %02x pads each byte to two digits and prints negative bytes as unsigned, so byte 10
            // gives 0a and byte -1 gives ff. The 16 MD5 bytes therefore yield 32 lowercase
            // characters.
            for (byte b : digest) {
                formatter.format("%02x", b);
            }
            String result = formatter.toString();
            formatter.close();
            return result;
        } catch (Exception e) {
            // Any failure, such as an unavailable algorithm or a key unusable for signing, becomes
            // a ZKI-generation FiscalException.
            throw new FiscalException(R.string.fiscal_error_exception_generating_zki, e);
        }
    }

    /**
     * POSTs the envelope and returns the whole reply body as one string, with lines joined and
     * their line breaks dropped. Replies with status 400 or above are still read, from the error
     * stream, so fault bodies reach the parsers. An error status without a body becomes a
     * connection error.
     */
    String invokeSoap(String xml, int timeoutSec) throws FiscalTimeoutException, FiscalConnectionException {
        BufferedReader in = null;
        HttpsURLConnection con = null;
        Log.debug("FiskalService", "invokeSoap timeoutSec=" + timeoutSec);
        StringBuilder sb = new StringBuilder();

        try {
            URL url = new URL(config.getUrl());
            Log.debug("FiskalService", "invokeSoap url=" + url + "  opening connection");
            con = (HttpsURLConnection)url.openConnection();
            configureTls(con);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml");
            con.setDoOutput(true);
            // Converts seconds to milliseconds and applies the value to both connect and read, so
            // a timeout of 10 gives 10000 ms for each.
            con.setConnectTimeout(timeoutSec * 1000);
            con.setReadTimeout(timeoutSec * 1000);

            Log.debug("FiskalService", "invokeSoap getOutputStream");
            OutputStream os = con.getOutputStream();
            // getBytes() without an argument encodes with the platform default charset.
            os.write(xml.getBytes());
            os.flush();
            os.close();
            // getResponseCode sends the request and waits for the status; the later calls return
            // the same cached code.
            Log.debug("FiskalService", "invokeSoap response code=" + con.getResponseCode());

            if (con.getResponseCode() >= 400) {
                System.out.println(con.getResponseCode());
                InputStream es = con.getErrorStream();
                if (es == null) {
                    throw new IOException("HTTP " + con.getResponseCode() + " without body");
                }
                in = new BufferedReader(new InputStreamReader(es));

            } else {
                System.out.println(con.getResponseCode());
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }
            String output;
            while ((output = in.readLine()) != null) {
                sb.append(output);
            }

        } catch (MalformedURLException e) {
            Log.debug("FiskalService", "invokeSoap MalformedURLException error " + e);
            throw new FiscalConnectionException(R.string.fiscal_error_no_url, e);
        } catch (SocketTimeoutException e) {
            // This catch must stay ahead of the IOException one. SocketTimeoutException is a
            // subclass of IOException and would otherwise be reported as a general connection
            // error.
            Log.debug("FiskalService", "invokeSoap SocketTimeoutException error " + e);
            throw new FiscalTimeoutException(R.string.fiscal_error_connection_timeout, e);
        } catch (IOException e) {
            Log.debug("FiskalService", "invokeSoap IOException error " + e);
            throw new FiscalConnectionException(R.string.fiscal_error_connection_error, e);
        } finally {
            // Closes the reader and drops the connection on every path, including when an
            // exception is being thrown.
            if (in != null) try {
                in.close();
            } catch (Exception e) {
            }
            if (con != null) {
                con.disconnect();
            }
        }
        Log.debug("FiskalService", "invokeSoap response text=" + sb.toString());
        return sb.toString();
    }

    /**
     * Returns the first child node of the envelope's Body, which the callers treat as the
     * operation element. A reply without that path leaves bodyNode null and throws
     * NullPointerException, which callers wrap. It holds the same class lock that parseXml takes.
     */
    private static synchronized Node parseSoapBody(String response) throws IOException, XPathExpressionException, SAXException {
        Document doc = parseXml(response);

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        Node bodyNode = (Node) xpath.evaluate("/Envelope/Body", doc, XPathConstants.NODE);
        return bodyNode.getFirstChild();
    }

    /**
     * Static synchronized, so only one thread at a time uses the single shared DocumentBuilder.
     */
    private static synchronized Document parseXml(String response) throws IOException, SAXException {
        InputSource inputSource = new InputSource(new StringReader(response));
        return documentBuilder.parse(inputSource);
    }
    /**
     * Fills response from the Zaglavlje header and the Greske list of a reply body. Child names
     * are matched with contains, so prefixed names such as tns:IdPoruke also match.
     * request.meta.messageId must be non-null. A mismatched id adds entry s011 and leaves
     * response.meta.messageId unset; a missing header adds s010. Only XPath errors are rethrown,
     * as a parse FiscalConnectionException.
     */
    private static void parseCommonResponse(RequestBase request, Node bodyNode, ResponseBase response) throws FiscalConnectionException {
        Log.debug("FiskalService", "parseCommonResponse");
        try {
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();

            Node zaglavljeNode = (Node) xpath.compile("Zaglavlje").evaluate(bodyNode, XPathConstants.NODE);
            if (zaglavljeNode != null) {
                Node node = zaglavljeNode.getFirstChild();
                while (node != null) {
                    if (node.getNodeName().contains("IdPoruke")) {
                        if (!request.meta.messageId.equals(node.getTextContent())) {
                            response.addEntry("s011", "ID odgovora ne odgovara IDu zahtjeva");
                        } else {
                            response.meta.messageId = node.getTextContent();
                        }
                    } else if (node.getNodeName().contains("DatumVrijeme")) {
                        response.setDateTime(node.getTextContent());
                    }
                    node = node.getNextSibling();
                }
            } else {
                response.addEntry("s010", "Greška u komunikaciji sa serverom");
            }

            Node grerskaNode = (Node) xpath.compile("Greske").evaluate(bodyNode, XPathConstants.NODE);
            if (grerskaNode != null) {
                NodeList nodeList = (NodeList) xpath.compile("Greske/Greska").evaluate(bodyNode, XPathConstants.NODESET);
                // Each Greska adds one entry; if a child is missing, its code or message is passed
                // as null.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i).getFirstChild();
                    String errorCode = null;
                    String errorMessage = null;
                    while (node != null) {
                        if (node.getNodeName().contains("SifraGreske")) {
                            errorCode = node.getTextContent();
                        } else if (node.getNodeName().contains("PorukaGreske")) {
                            errorMessage = node.getTextContent();
                        }
                        node = node.getNextSibling();
                    }
                    response.addEntry(errorCode, errorMessage);
                }
            }
        } catch (XPathExpressionException e) {
            throw new FiscalConnectionException(R.string.fiscal_error_could_not_parse_server_response, e);
        }
    }
    @SneakyThrows
    private static PremisesResponse parsePremisesResponse(RequestBase request, String response, String requestXML) {
        PremisesResponse premisesResponse = new PremisesResponse();
        premisesResponse.requestXml = requestXML;
        premisesResponse.responseXml = response;
        try {
            Node bodyNode = parseSoapBody(response);
            parseCommonResponse(request, bodyNode, premisesResponse);
            return premisesResponse;
        } catch (FiscalConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalConnectionException(R.string.fiscal_error_could_not_parse_server_response, e);
        }
    }
    /**
     * Works like parsePremisesResponse, plus a Jir lookup relative to the body element. When that
     * element is absent, jir keeps its default value and no entry is added.
     */
    @SneakyThrows
    private static ReceiptResponse parseReceiptResponse(RequestBase request, String response, String requestXML) {
        ReceiptResponse receiptResponse = new ReceiptResponse();
        receiptResponse.requestXml = requestXML;
        receiptResponse.responseXml = response;
        try {
            Node bodyNode = parseSoapBody(response);
            parseCommonResponse(request, bodyNode, receiptResponse);

            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            Node jirNode = (Node) xpath.evaluate("Jir", bodyNode, XPathConstants.NODE);
            if (jirNode != null) {
                receiptResponse.jir = jirNode.getTextContent();
            }
            return receiptResponse;
        } catch (FiscalConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalConnectionException(R.string.fiscal_error_could_not_parse_server_response, e);
        }
    }
    /**
     * If the socket factory cannot be created, the failure is only logged and the connection keeps
     * its default TLS settings and hostname check.
     */
    private void configureTls(HttpsURLConnection con) {
        try {
            con.setSSLSocketFactory(new TlsSocketFactory());
            con.setHostnameVerifier(new NullHostnameVerifier());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.debugWithThrowable("FiskalService", "Could not set default protocols for fiscalization. It will likely fail.", e);
        }
    }
    @Override
    public FiscalTarget getKeyStore() {
        return null;
    }


    @Override
    public EnuResponse registerBusinessPremises(EnuRequest request) {
        return null;
    }

    @Override
    public InvoiceResponse sendRequest(InvoiceRequest2 request1) {
        return null;
    }



    @Override
    public CashDepositResponse queryStatus(CashDepositRequest request) {
        return null;
    }

    @Override
    public FiscalTypes.ReceiptResult getSignedData(FiscalTypes.InvoiceRequest2 request) {
        return null;
    }
    /**
     * Accepts a host only when it is one of four fixed names and the platform's default verifier
     * also accepts it for the session; every other host is refused.
     */
    public static class NullHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.debug("NullHostNameVerifier", "Approving certificate for " + hostname);
            boolean knownHost = hostname.equals("cis.porezna-uprava.hr") ||
                    hostname.equals("cistest.apis-it.hr") ||
                    hostname.equals("213.149.97.147") ||
                    hostname.equals("efitest.tax.gov.me");
            return knownHost && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
