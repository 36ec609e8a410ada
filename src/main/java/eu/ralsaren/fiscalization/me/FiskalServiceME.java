/*
 * Sends this module's fiscal SOAP requests (invoices, TCR/ENU registration and cash deposits) over
 * HTTPS and turns the replies into response objects. Each public call runs the same pipeline: take
 * the key and certificate from fiskalParams, serialise, sign and wrap the request in generateSoap,
 * check that a network exists, post it in invokeSoap, then parse the reply. Parsing goes through
 * getResponseNode, then parseCommonResponse for the Header or Fault, then a small extractor for
 * the type-specific code. All parsing shares the single static DOCUMENT_BUILDER, so the parse
 * helpers are synchronized on the class.
 */
package eu.ralsaren.fiscalization.me;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.ralsaren.fiscalization.hr.Fiskal;
import eu.ralsaren.fiscalization.hr.FiskalCallError;
import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.hr.FiskalParams;
import eu.ralsaren.fiscalization.hr.FiskalService;
import eu.ralsaren.fiscalization.hr.FiskalTimeoutError;
import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.fiscalization.hr.IFiskalService;
import app.fiscal4.TlsSocketFactory;
import eu.ralsaren.fiscalization.hr.XmlSigner;
import eu.ralsaren.fiscalization.rs.Invoice;
import eu.ralsaren.fiscalization.rs.Status;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FiskalServiceME implements IFiskalService {
    /**
     * Log tag shared by every debug and error line written from this class.
     */
    private static final String LOG = "FiskalServiceME";

    /**
     * Parser uzoraka XML dokumenata.
     */
    private static final DocumentBuilder DOCUMENT_BUILDER;

    static {
        // Starts as null so that any failure while building the factory leaves DOCUMENT_BUILDER
        // null instead of failing class initialisation; a null builder later surfaces as an
        // exception that the parse methods turn into error_soap_parse.
        DocumentBuilder db = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // odbij DOCTYPE (zastita od vanjskih entiteta), ako parser to podrzava
            try {
                // If the parser does not know this feature, the exception is swallowed and the
                // builder is still created with its default settings.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            db = factory.newDocumentBuilder();
        } catch (Exception e) {
        }
        DOCUMENT_BUILDER = db;
    }


    /**
     * The params are kept for the life of the object and read again on every call, so changes to
     * the key, URL or timeout inside them affect later requests; there is no null check.
     */
    public FiskalServiceME(FiskalParams fiskalParams) {
        this.fiskalParams = fiskalParams;
    }

    private FiskalParams fiskalParams;

    @Override
    public Fiskal.PoslovniProstorOdgovor invoke(Fiskal.PoslovniProstorZahtjev zahtjev) throws FiskalError {
        return null;
    }


    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.RacunZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniNacPlacZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Status.StatusResponse invokeStatus() throws FiskalError {
        return null;
    }

    @Override
    public Invoice.InvoiceResultWrapper invoke(Invoice.InvoiceRequest request) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniPodatkeRacunaZahtjev zahtjev) throws FiskalError {
        return null;
    }

    /**
     * The order matters: signing happens before the network check, so a signing failure is
     * reported as error_soap_xml even when offline, and no request leaves the device unless a
     * network is present.
     */
    @Override
    public FiskalME.InvoiceResponse invoke(FiskalME.InvoiceRequest zahtjev) throws FiskalError {
        Log.debug(LOG, "invoke RacunZahtjev");
        final PrivateKey privateKey = fiskalParams.getPrivateKey();
        final X509Certificate cert = fiskalParams.getCertificate();
        final String soapXml = generateSoap(cert, privateKey, zahtjev);
        checkNetworkAvailable();
        // The same timeout value is applied separately to connecting and to reading.
        String resultXml = invokeSoap(soapXml, fiskalParams.getTimeoutSeconds());
        // The raw signed request and the raw reply are both stored on the response for later
        // inspection.
        return parseInvoiceResponse(zahtjev, resultXml, soapXml);
    }

    @Override
    public FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest enuRequest) throws FiskalError {
        Log.debug(LOG, "invoke EnuRequest");
        final PrivateKey privateKey = fiskalParams.getPrivateKey();
        final X509Certificate cert = fiskalParams.getCertificate();
        final String soapXml = generateSoap(cert, privateKey, enuRequest);
        checkNetworkAvailable();
        String resultXml = invokeSoap(soapXml, fiskalParams.getTimeoutSeconds());
        return parseEnuResponse(enuRequest, resultXml, soapXml);
    }

    @Override
    public FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError {
        Log.debug(LOG, "invoke CashDepositRequest");
        final PrivateKey privateKey = fiskalParams.getPrivateKey();
        final X509Certificate cert = fiskalParams.getCertificate();
        final String soapXml = generateSoap(cert, privateKey, cashDepositRequest);
        checkNetworkAvailable();
        String resultXml = invokeSoap(soapXml, fiskalParams.getTimeoutSeconds());
        return parseCashDepositResponse(cashDepositRequest, resultXml, soapXml);
    }

    @Override
    public boolean hasCertificate() {
        try {
            return fiskalParams.getKeyStoreInputStream() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isValidPassword(String password) {
        try {
            return fiskalParams.getCertificate(password) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean invokeEcho(String echoText) throws FiskalError {
        return false;
    }

    @Override
    public String generateZKI(String oib, Date datumVrijeme, Fiskal.BrojRacuna brojRacuna, double iznosUkupno) throws FiskalError {
        return null;
    }

    /**
     * Passed with DOCID to FiskalMEXml.toXmlString by all three generateSoap overloads.
     */
    private static final String DOCVERSION = "1";

    private static final String DOCID = "Request";

    /**
     * Serialises, signs with RegisterInvoiceRequest as the signed element, and wraps the result in
     * an envelope. All three overloads use FiskalMEXml.addEnvelope.
     */
    static String generateSoap(X509Certificate cert, PrivateKey privateKey, FiskalME.InvoiceRequest zahtjev) throws FiskalError {
        // Only RuntimeException is caught, and it is rethrown as FiskalError with error_soap_xml
        // and the original cause attached.
        try {
            Log.debug(LOG, "generateSoap RacunZahtjev");
            String xmlstr = FiskalMEXml.toXmlString(zahtjev, DOCID, DOCVERSION);
            // The last argument names the element that gets signed; the TCR overload passes
            // RegisterTCRRequest and the cash-deposit overload passes RegisterCashDepositRequest.
            String signedXml  = XmlSigner.generateMEBodyWithSignature(cert, privateKey, xmlstr, "Request", "RegisterInvoiceRequest");
            String result =  FiskalMEXml.addEnvelope(signedXml);
            Log.debug(LOG, "generateSoap RacunZahtjev=" + result);
            return result;
        } catch (RuntimeException e) {
            throw new FiskalError(R.string.error_soap_xml, e);
        }
    }

    static String generateSoap(X509Certificate cert, PrivateKey privateKey, FiskalME.EnuRequest enuRequest) throws FiskalError {
        // Identical steps to the invoice overload, with the TCR request as the signed element.
        try {
            Log.debug(LOG, "generateSoap RegisterEnu");
            String xmlstr = FiskalMEXml.toXmlString(enuRequest, DOCID, DOCVERSION);
            String signedXml  = XmlSigner.generateMEBodyWithSignature(cert, privateKey, xmlstr, "Request", "RegisterTCRRequest");
            String result =  FiskalMEXml.addEnvelope(signedXml);
            Log.debug(LOG, "generateSoap EnuRequest=" + result);
            return result;
        } catch (RuntimeException e) {
            throw new FiskalError(R.string.error_soap_xml, e);
        }
    }

    static String generateSoap(X509Certificate cert, PrivateKey privateKey, FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError {
        // Identical steps to the invoice overload, with the cash-deposit request as the signed
        // element.
        try {
            Log.debug(LOG, "generateSoap RegisterCashDeposit");
            String xmlstr = FiskalMEXml.toXmlString(cashDepositRequest, DOCID, DOCVERSION);
            String signedXml  = XmlSigner.generateMEBodyWithSignature(cert, privateKey, xmlstr, "Request", "RegisterCashDepositRequest");
            String result =  FiskalMEXml.addEnvelope(signedXml);
            Log.debug(LOG, "generateSoap CashDepositRequest=" + result);
            return result;
        } catch (RuntimeException e) {
            throw new FiskalError(R.string.error_soap_xml, e);
        }
    }

    /**
     * Posts the payload to the configured URL and returns the whole reply body as one string.
     * Exceptions are mapped to errors: a bad URL gives error_soap_url, a socket timeout gives
     * FiskalTimeoutError, and any other I/O failure gives error_soap_call.
     */
    String invokeSoap(String xmlPayload, int timeoutSec) throws FiskalTimeoutError, FiskalCallError {
        Log.debug(LOG, "invokeSoap timeoutSec=" + timeoutSec);
        HttpsURLConnection con = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {
            // The URL is read from the params on every call rather than cached.
            URL url = new URL(fiskalParams.getFiskalUrl());
            Log.debug(LOG, "invokeSoap url=" + url + "  opening connection");
            con = (HttpsURLConnection) url.openConnection();
            // The TLS socket factory must be installed before the request is sent, because the
            // handshake happens when the output stream is opened.
            setTLSPRotocol(con);

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml");
            con.setDoOutput(true);

            // Seconds are turned into milliseconds, e.g. 10 becomes 10000; connect and read each
            // get the full amount, so one call can last about twice the value.
            con.setConnectTimeout(timeoutSec * 1000);
            con.setReadTimeout(timeoutSec * 1000);

            Log.debug(LOG, "invokeSoap getOutputStream");
            OutputStream os = con.getOutputStream();
            // String.getBytes() uses the platform default charset, which on Android is UTF-8.
            os.write(xmlPayload.getBytes());
            os.flush();
            os.close();

            Log.debug(LOG, "invokeSoap response code=" + con.getResponseCode());
            // For status 400 and above the body is read from the error stream, so a SOAP fault
            // sent with status 500 still reaches the parser; if there is no error body, the call
            // fails with error_soap_call and no cause.
            if (con.getResponseCode() >= 400) {
                System.out.println(con.getResponseCode());
                InputStream es = con.getErrorStream();
                if (es == null) {
                    throw new FiskalCallError(R.string.error_soap_call);
                }
                br = new BufferedReader(new InputStreamReader(es));
            } else {
                System.out.println(con.getResponseCode());
                br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            }
            String input;
            // readLine drops the line terminators, so multi-line XML is joined into one line with
            // no separator.
            while ((input = br.readLine()) != null) {
                sb.append(input);
            }
        } catch (MalformedURLException e) {
            Log.debug(LOG, "invokeSoap MalformedURLException error " + e);
            throw new FiskalCallError(R.string.error_soap_url, e);
        } catch (SocketTimeoutException e) {
            Log.debug(LOG, "invokeSoap SocketTimeoutException error " + e);
            throw new FiskalTimeoutError(R.string.error_soap_timeout, e);
        } catch (IOException e) {
            Log.debug(LOG, "invokeSoap IOException error " + e);
            throw new FiskalCallError(R.string.error_soap_call, e);
        } finally {
            // Runs on success and on every thrown error; a failure while closing the reader is
            // ignored so that disconnect still runs.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        Log.debug(LOG, "invokeSoap response text=" + sb.toString());

        // An empty body comes back as an empty string, which then fails to parse and becomes
        // error_soap_parse in the caller.
        return sb.toString();
    }

    private void setTLSPRotocol(HttpsURLConnection conn) {


        try {

            // If the custom factory cannot be built, the failure is only logged and the connection
            // keeps its default socket factory, so the request is still attempted.
            conn.setSSLSocketFactory(new TlsSocketFactory());
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.errorWithThrowable(LOG, "Could not set default protocols for fiscalization. It will likely fail.", e);
        }
    }

    /**
     * Any exception here is wrapped as a new error_soap_parse FiskalCallError, including a
     * FiskalCallError from the helpers. The TCR and cash-deposit parsers instead rethrow
     * FiskalCallError unchanged.
     */
    private static FiskalME.InvoiceResponse parseInvoiceResponse(FiskalME.Request zahtjev, String xmlResponseBody, String xmlRequestBody) throws FiskalCallError {
        FiskalME.InvoiceResponse odgovor;

        odgovor = new FiskalME.InvoiceResponse();
        // The raw texts are set before parsing, but on failure this object is discarded and only
        // the error reaches the caller.
        odgovor.rawRequest = xmlRequestBody;
        odgovor.rawResponse = xmlResponseBody;

        try {
            Node body = getResponseNode(xmlResponseBody);
            parseCommonResponse(zahtjev, body, odgovor);
            parseInvoiceFic(zahtjev, body, odgovor);
        } catch (Exception e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
        return odgovor;
    }

    private static FiskalME.EnuReposnse parseEnuResponse(FiskalME.Request zahtjev, String xmlReponseBody, String xmlRequestBody) throws FiskalCallError {
        FiskalME.EnuReposnse odgovor;

        odgovor = new FiskalME.EnuReposnse();
        odgovor.rawRequest = xmlRequestBody;
        odgovor.rawResponse = xmlReponseBody;

        try {
            Node body = getResponseNode(xmlReponseBody);
            parseCommonResponse(zahtjev, body, odgovor);
            parseEnuCode(zahtjev, body, odgovor);
        } catch (FiskalCallError e) {
            throw e;
        } catch (Exception e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
        return odgovor;
    }

    private static FiskalME.CashDepositResponse parseCashDepositResponse(FiskalME.Request zahtjev, String xmlReponseBody, String xmlRequestBody) throws FiskalCallError {
        FiskalME.CashDepositResponse odgovor;

        odgovor = new FiskalME.CashDepositResponse();
        odgovor.rawRequest = xmlRequestBody;
        odgovor.rawResponse = xmlReponseBody;

        try {
            Node body = getResponseNode(xmlReponseBody);
            parseCommonResponse(zahtjev, body, odgovor);
            parseFCDCCode(zahtjev, body, odgovor);
        } catch (FiskalCallError e) {
            throw e;
        } catch (Exception e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
        return odgovor;
    }

    /**
     * Handles the part shared by every reply type. A Header child supplies the request-id check
     * and the send time. Without a Header, a node whose name contains Fault is scanned for a code
     * and a message. Any other node adds the generic error s010. Problems with the reply are
     * recorded on odgovor through addGreska; only an XPath failure is thrown.
     */
    private static void parseCommonResponse(FiskalME.Request zahtjev, Node body, FiskalME.Response odgovor) throws FiskalCallError {
        Node child;
        NamedNodeMap atributes;
        int len;
        Node atribute;
        // Both start empty so that a fault missing either part adds no error.
        String faultCode = "";
        String faultMsg = "";
        Node zaglavlje;

        Log.debug(LOG, "parseCommonResponse");

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression exp = xpath.compile("Header");
            // The relative path looks only at direct children of body and returns null when there
            // is no Header.
            zaglavlje = (Node) exp.evaluate(body, XPathConstants.NODE);

            if (zaglavlje == null) {
                //da li postoji fault elem?
                if (body.getNodeName().contains("Fault")) {
                    child = body.getFirstChild();
                    while (child != null) {
                        // Children are read in document order and later matches overwrite earlier
                        // ones. For example, faultcode "env:Server" followed by a detail
                        // containing code "58" leaves faultCode as "58".
                        if (child.getNodeName().contains("faultcode")) {
                            faultCode = child.getTextContent();
                        } else if (child.getNodeName().contains("faultstring")) {
                            faultMsg = child.getTextContent();
                        } else if (child.getNodeName().contains("detail")) {
                            Node subDetail = child.getFirstChild();
                            while (subDetail != null) {
                                // This substring test also matches any detail child whose name
                                // merely contains code, and it is checked before the UUID
                                // branches.
                                if (subDetail.getNodeName().contains("code")) {
                                    faultCode = subDetail.getTextContent();
                                } else if (subDetail.getNodeName().contains("requestUUID")) {
                                    // A detail requestUUID that differs from the id sent adds
                                    // error s011; a match copies the id into the response header.
                                    if (!zahtjev.header.idPoruke.equals(subDetail.getTextContent())) {
                                        odgovor.addGreska("s011", "ID odgovora ne odgovara IDu zahtjeva");
                                    } else {
                                        odgovor.zaglavlje.idPoruke = subDetail.getTextContent();
                                    }
                                } else if (subDetail.getNodeName().contains("responseUUID")) {
                                    // responseUUID se ignorira
                                }

                                subDetail = subDetail.getNextSibling();
                            }
                        }

                        child = child.getNextSibling();
                    }

                    // An error is added only when both the code and the message were found and are
                    // non-empty.
                    if (!Format.isEmpty(faultCode) && !Format.isEmpty(faultMsg)) {
                        odgovor.addGreska(faultCode, faultMsg);
                    }
                } else {
                    // The body holds neither a Header nor a Fault, so a generic communication
                    // error is recorded.
                    odgovor.addGreska("s010", "Greška u komunikaciji sa serverom");
                }
            } else {
                atributes = zaglavlje.getAttributes();
                len = atributes.getLength();
                // Only the Header's attributes are inspected; its child elements are ignored.
                for (int i = 0; i < len; i++) {
                    atribute = atributes.item(i);
                    if (atribute.getNodeName().contains("RequestUUID")) {
                        // Calling equals on the request id means a null id in the request throws
                        // NullPointerException, which the calling parser turns into
                        // error_soap_parse.
                        if (!zahtjev.header.idPoruke.equals(atribute.getTextContent())) {
                            odgovor.addGreska("s011", "ID odgovora ne odgovara IDu zahtjeva");
                        } else {
                            odgovor.zaglavlje.idPoruke = atribute.getTextContent();
                        }

                    } else if (atribute.getNodeName().contains("SendDateTime")) {
                        // The timestamp text is handed to setDatumVrijeme as received, without
                        // conversion here.
                        odgovor.setDatumVrijeme(atribute.getTextContent());
                    }
                }

            }
        } catch (XPathExpressionException e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
    }

    /**
     * Takes the text of the first child of a TCRCode element directly under body. If the element
     * is missing or has no content, enuCode is left unchanged rather than set to empty.
     */
    private static void parseEnuCode(FiskalME.Request zahtjev, Node body, FiskalME.EnuReposnse odgovor) throws FiskalCallError {

        Node codeNode;
        Node child;

        Log.debug(LOG, "parseEnuCode");

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression exp = xpath.compile("TCRCode");
            codeNode = (Node) exp.evaluate(body, XPathConstants.NODE);
            if (codeNode != null) {
                child = codeNode.getFirstChild();
                if (child != null) {
                    odgovor.enuCode = child.getTextContent();
                }
            }
        } catch (XPathExpressionException e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
    }

    /**
     * Same extraction as parseEnuCode, but it reads the FIC element into jir.
     */
    private static void parseInvoiceFic(FiskalME.Request zahtjev, Node body, FiskalME.InvoiceResponse odgovor) throws FiskalCallError {

        Node codeNode;
        Node child;

        Log.debug(LOG, "parseEnuCode");

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression exp = xpath.compile("FIC");
            codeNode = (Node) exp.evaluate(body, XPathConstants.NODE);
            if (codeNode != null) {
                child = codeNode.getFirstChild();
                if (child != null) {
                    odgovor.jir = child.getTextContent();
                }
            }
        } catch (XPathExpressionException e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
    }

    /**
     * Same extraction as parseEnuCode, but it reads the FCDC element into FCDCcode.
     */
    private static void parseFCDCCode(FiskalME.Request zahtjev, Node body, FiskalME.CashDepositResponse odgovor) throws FiskalCallError {

        Node codeNode;
        Node child;

        Log.debug(LOG, "parseCashDepositFCDC");

        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression exp = xpath.compile("FCDC");
            codeNode = (Node) exp.evaluate(body, XPathConstants.NODE);
            if (codeNode != null) {
                child = codeNode.getFirstChild();
                if (child != null) {
                    odgovor.FCDCcode = child.getTextContent();
                }
            }
        } catch (XPathExpressionException e) {
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
    }

    /**
     * Synchronized because a DocumentBuilder is not thread-safe and this one instance is shared by
     * all callers.
     */
    private static synchronized Document getXmlDocument(String xml) throws SAXException, IOException {
        InputSource is = new InputSource(new StringReader(xml));
        return DOCUMENT_BUILDER.parse(is);
    }


    /**
     * Also synchronized on the class; calling getXmlDocument from inside it re-enters the same
     * lock.
     */
    private static synchronized Node getResponseNode(String xml) throws SAXException, IOException, XPathExpressionException {
        // parse document
        Document doc = getXmlDocument(xml);
        XPath xPath = XPathFactory.newInstance().newXPath();
        // The absolute path requires Envelope as the root element with a Body child; if they are
        // absent the result is null and the next line throws NullPointerException.
        Node node = (Node) xPath.evaluate("/Envelope/Body",
                doc, XPathConstants.NODE);
        // Returns the first child node of Body, which is the reply element only when no whitespace
        // text comes before it; line breaks have already been removed by invokeSoap.
        return node.getFirstChild();
    }

    private void checkNetworkAvailable() throws FiskalCallError {
        // Uses the application-wide context, so this works without an Activity.
        ConnectivityManager connectivityManager = (ConnectivityManager) PantheonRAApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only the presence of an active network is checked, not whether it can actually reach the
        // server.
        if (activeNetworkInfo == null) {
            throw new FiskalCallError(R.string.error_soap_internet);
        }
    }

    private static class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            Log.debug("NullHostNameVerifier", "Approving certificate for " + s);
            return s.equals("cis.porezna-uprava.hr") ||
                    s.equals("cistest.apis-it.hr") ||
                    s.equals("213.149.97.147") ||
                    s.equals("efitest.tax.gov.me");
        }
    }
}
