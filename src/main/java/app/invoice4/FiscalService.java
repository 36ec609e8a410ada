/*
 * Sends signed SOAP requests to a fiscal HTTPS endpoint and turns the replies into response
 * objects. registerBusinessPremises, sendRequest and queryStatus all follow the same order. Each
 * builds the request XML, signs it with the certificate and private key from the FiscalConfig, and
 * wraps it in a SOAP envelope. It then checks that an active network exists, POSTs the envelope
 * through postSoap and parses the reply. Parsing runs through one static DocumentBuilder under the
 * class lock. It takes the first element of the SOAP Body, reads header or fault data with
 * parseCommonResponse, then reads one code specific to the call.
 */
package app.invoice4;

import android.net.ConnectivityManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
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

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import fiscal2.CroatiaFiscalService;
import fiscal2.FiscalConfig;
import fiscal2.FiscalConnectionException;
import fiscal2.FiscalException;
import fiscal2.FiscalFormat;
import fiscal2.FiscalTimeoutException;
import fiscal2.FiscalXmlBuilder;
import fiscal2.SignatureUtil;
import fiscal2.TlsSocketFactory;
import fiscal2.PremisesRequest;
import fiscal2.PremisesResponse;
import fiscal2.ReceiptRequest;
import fiscal2.ReceiptResponse;
import fiscal2.ZkiInput;
import fiscal2.ChangePaymentRequest;
import fiscal2.ChangeReceiptRequest;

import app.fiscal2.FiscalTarget;
import app.fiscal2.FiscalTypes;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FiscalService implements fiscal2.FiscalService {
    /**
     * Supplies the endpoint URL, timeout, certificate, private key, certificate name and
     * tax-number lookup; every call reads them afresh from this object.
     */
    private FiscalConfig settings;
    /**
     * Shared by all instances; a DocumentBuilder is not thread-safe, so every use goes through the
     * synchronized parseDocument.
     */
    private static final DocumentBuilder documentBuilder;

    static{
        // The local variable lets the static final field be assigned exactly once after the try;
        // if creating the factory or builder throws, the field stays null.
        DocumentBuilder db = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The feature is set in its own try so a parser that rejects it still yields a
                // builder, only without that restriction.
                try {
                    // responses never need a DTD, so external entities are never resolved
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignored) {
                }
                db = factory.newDocumentBuilder();
            } catch (Exception e4) {

            }

            documentBuilder = db;

    }

    public FiscalService(FiscalConfig s){
        this.settings = s;
    }

    @Override
    public EnuResponse registerBusinessPremises(EnuRequest request) throws FiscalException {
        Log.debug("FiskalServiceME", "invoke EnuRequest");

        final PrivateKey pk = settings.getPrivateKey();

        String soapRequest = generateEnuSoap(settings.getCertificate(), pk, request);
        checkNetwork();
        String soapResponse = postSoap(soapRequest, settings.getTimeoutSec());

        return parseEnuResponse(request, soapResponse, soapRequest);
    }

    /**
     * Builds the RegisterTCRRequest XML and passes "Request" and "1" through to the writer. It
     * signs the root element with reference "Request" and then adds the SOAP envelope. Signing
     * happens before wrapping, so the signature covers only the request element and not the
     * envelope.
     */
    static String generateEnuSoap(X509Certificate certificate, PrivateKey privateKey, EnuRequest request) throws FiscalException {
        try {
            Log.debug("FiskalServiceME", "generateSoap RegisterEnu");

            String requestToSign = FiscalXmlWriter.buildRegisterTcrRequest(request, "Request", "1");
            String signedRequest = SignatureUtil.signRequest(certificate, privateKey, requestToSign, "Request", "RegisterTCRRequest");
            String soap = FiscalXmlWriter.wrapInSoapEnvelope(signedRequest);

            Log.debug("FiskalServiceME", "generateSoap EnuRequest=" + soap);
            return soap;
        } catch (RuntimeException e6) {
            throw new FiscalException(2131821049, e6);
        }
    }

    /**
     * Installs TlsSocketFactory and sets the platform default hostname verifier explicitly. If the
     * factory cannot be created, the failure is only logged and the connection keeps its default
     * socket factory.
     */
    private void configureSsl(HttpsURLConnection connection) {
        try {
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (KeyManagementException e) {
            Log.debugWithThrowable("FiskalServiceME", "Could not set default protocols for fiscalization. It will likely fail.", e);
        } catch (NoSuchAlgorithmException e2) {
            Log.debugWithThrowable("FiskalServiceME", "Could not set default protocols for fiscalization. It will likely fail.", e2);
        }
    }

    private void checkNetwork() throws FiscalConnectionException {
        // A null active network means there is no connection at all, so the call fails here before
        // any socket is opened or any timeout is spent.
        if(((ConnectivityManager) PantheonRAApplication.getContext().getSystemService("connectivity")).getActiveNetworkInfo() == null) {
            throw new FiscalConnectionException(2131821045);
        }
    }

    /**
     * POSTs the SOAP text and returns the whole response body as one string. Each failure type
     * maps to its own exception: a malformed URL and other I/O errors become
     * FiscalConnectionException, and a socket timeout becomes FiscalTimeoutException. In every
     * case the reader is closed and the connection is disconnected in the finally block.
     */
    String postSoap(String soap, int timeoutSec) throws FiscalTimeoutException, FiscalConnectionException {

        Log.debug("FiskalServiceME", "invokeSoap timeoutSec=" + timeoutSec);

        BufferedReader in = null;
        HttpsURLConnection connection = null;

        StringBuilder response = new StringBuilder();
        try {

            try{

                // The URL is read from settings on every call, so a changed endpoint takes effect
                // on the next request.
                URL url = new URL(settings.getUrl());

                Log.debug("FiskalServiceME", "invokeSoap url=" + url+ "  opening connection");

                connection = (HttpsURLConnection)url.openConnection();
                this.configureSsl(connection);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setDoOutput(true);
                // Send request
                int timeoutMiliSec = timeoutSec * 1000;
                // The same millisecond value bounds both connecting and each read, for example 30
                // seconds gives 30000 ms for each.
                connection.setConnectTimeout(timeoutMiliSec);
                connection.setReadTimeout(timeoutMiliSec);

                Log.debug("FiskalServiceME", "invokeSoap getOutputStream");
                // Writing and closing the body before asking for the response code is what sends
                // the request; getResponseCode then waits for the status line.
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(soap.getBytes());
                outputStream.flush();
                outputStream.close();

                // Get response
                Log.debug("FiskalServiceME", "invokeSoap response code="+connection.getResponseCode());

                // SOAP faults arrive with an error status, so their XML is read from the error
                // stream and still reaches the fault parsing. A missing error body becomes an
                // IOException and so a FiscalConnectionException.
                if(connection.getResponseCode()>=400){
                    System.out.println(connection.getResponseCode());
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream == null) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " without body");
                    }
                    in = new BufferedReader(new InputStreamReader(errorStream));
                }
                else{
                    System.out.println(connection.getResponseCode());
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                }

                String line;
                // Lines are appended without separators, so the XML comes back on one line and
                // line breaks inside text content are lost.
                while ((line = in.readLine()) != null){
                    response.append(line);
                }
            }
            catch (MalformedURLException e) {
                Log.debug("FiskalServiceME", "invokeSoap MalformedURLException error "+e);
                throw new FiscalConnectionException(2131821048, e);
            } catch (SocketTimeoutException e) {
                Log.debug("FiskalServiceME", "invokeSoap SocketTimeoutException error "+e);
                throw new FiscalTimeoutException(2131821047, e);
            } catch (IOException e) {
                Log.debug("FiskalServiceME", "invokeSoap IOException error "+e);
                throw new FiscalConnectionException(2131821043, e);
            }



        }finally {
            // Close failures are ignored so that they cannot replace an exception already thrown
            // from the try block.
            if(in != null) {
                try {
                    in.close();
                } catch (Exception ex) {

                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }


        Log.debug("FiskalServiceME", "invokeSoap response text="+response.toString());

        // An empty body gives an empty string, which then fails in getSoapBody and is reported as
        // FiscalConnectionException.
        return response.toString();
    }

    /**
     * Returns the first element child of the SOAP Body, which callers treat as the response
     * element. A missing Body throws NullPointerException, which the parse*Response callers wrap.
     * Whitespace before the element is skipped; without any element the first child is returned.
     */
    private static synchronized Node getSoapBody(String soap) throws IOException, XPathExpressionException, SAXException {
        Document document = FiscalService.parseDocument(soap);
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node response = (Node)xpath.evaluate("/Envelope/Body", document, XPathConstants.NODE);
        Node child = response.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        response = child != null ? child : response.getFirstChild();
        return response;
    }

    /**
     * Parsing from a StringReader means the characters are already decoded, so an encoding
     * declaration in the XML prolog does not affect how the text is read.
     */
    private static synchronized Document parseDocument(String xml) throws IOException, SAXException {
        InputSource source = new InputSource(new StringReader(xml));
        return documentBuilder.parse(source);
    }

    /**
     * Keeps the sent envelope in description and the raw reply in xmlBody. Any exception from
     * parsing is rewrapped with the same code, including a FiscalConnectionException thrown by the
     * inner parsers.
     */
    private static InvoiceResponse parseInvoiceResponse(RequestBase request, String soapResponse, String soapRequest) throws FiscalConnectionException {
        InvoiceResponse response = new InvoiceResponse();
        response.description = soapRequest;
        response.xmlBody = soapResponse;
        try {
            Node body = FiscalService.getSoapBody(soapResponse);
            FiscalService.parseCommonResponse(request, body, response);
            FiscalService.parseFicCode(request, body, response);
        }
        catch (Exception e) {
            throw new FiscalConnectionException(2131821046, e);
        }
        return response;
    }

    /**
     * Unlike the invoice parser, this lets an inner FiscalConnectionException pass through
     * unchanged, so it is not wrapped a second time.
     */
    private static EnuResponse parseEnuResponse(RequestBase request, String soapResponse, String soapRequest) throws FiscalConnectionException {
        EnuResponse response = new EnuResponse();
        response.description = soapRequest;
        response.xmlBody = soapResponse;
        try {
            Node body = FiscalService.getSoapBody(soapResponse);
            FiscalService.parseCommonResponse(request, body, response);
            FiscalService.parseEnuCode(request, body, response);
        }
        catch (FiscalConnectionException e) {
            throw e;
        }
        catch (Exception e) {
            throw new FiscalConnectionException(2131821046, e);
        }
        return response;
    }

    /**
     * Evaluates "FIC" relative to the response element and stores the text of its first child in
     * jir. A missing or empty FIC element leaves jir unset and raises no error.
     */
    private static void parseFicCode(RequestBase request, Node body, InvoiceResponse response) throws FiscalConnectionException {
        Log.debug("FiskalServiceME", "parseEnuCode");
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expression = xpath.compile("FIC");
            Node enuResponse = (Node)expression.evaluate(body, XPathConstants.NODE);
            if (enuResponse != null) {
                enuResponse = enuResponse.getFirstChild();
                if (enuResponse != null) {
                    response.jir = enuResponse.getTextContent();
                }
            }
        }
        catch (XPathExpressionException e2) {
            throw new FiscalConnectionException(2131821046, e2);
        }
    }

    /**
     * Same lookup as for FIC, but reads the TCRCode element into enuCode; when the element is
     * absent, enuCode stays null.
     */
    private static void parseEnuCode(RequestBase request, Node body, EnuResponse response) throws FiscalConnectionException {
        Log.debug("FiskalServiceME", "parseEnuCode");
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expression = xpath.compile("TCRCode");
            Node enuResponse = (Node)expression.evaluate(body, XPathConstants.NODE);
            if (enuResponse != null) {
                enuResponse = enuResponse.getFirstChild();
                if (enuResponse != null) {
                    response.enuCode = enuResponse.getTextContent();
                }
            }
        }
        catch (XPathExpressionException e2) {
            throw new FiscalConnectionException(2131821046, e2);
        }
    }

    /**
     * Fills the fields shared by all responses, working from either the Header element or a SOAP
     * Fault. All name checks use contains, so prefixed names such as "env:Fault" or "ns:Header"
     * still match. Problems are recorded as entries on the response rather than thrown; only an
     * XPath error raises an exception.
     */
    private static void parseCommonResponse(RequestBase request, Node body, ResponseBase response) throws FiscalConnectionException {
        Log.debug("FiskalServiceME", "parseCommonResponse");
        try {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            Node enuResponse;
            XPath xpath = xpathFactory.newXPath();
            XPathExpression expression = xpath.compile("Header");
            Node headerType = (Node)expression.evaluate(body, XPathConstants.NODE);
            // With no Header child, the reply is either a SOAP Fault or something unexpected.
            if (headerType == null) {
                if (body.getNodeName().contains("Fault")) {
                    enuResponse = body.getFirstChild();
                    String faultCode = "";
                    String faultString = "";
                    while (enuResponse != null) {
                        // fault code
                        if (enuResponse.getNodeName().contains("faultcode")) {
                            faultCode = enuResponse.getTextContent();
                            // fault string
                        } else if (enuResponse.getNodeName().contains("faultstring")) {
                            faultString = enuResponse.getTextContent();
                            // detail
                        } else if (enuResponse.getNodeName().contains("detail")) {
                            // A code inside detail overwrites faultcode when it comes later in the
                            // document. For example, faultcode "env:Server" followed by detail
                            // code "X" yields an entry keyed "X".
                            Node item = enuResponse.getFirstChild();
                            while (item != null) {
                                // error code
                                if (item.getNodeName().contains("code")) {
                                    faultCode = item.getTextContent();
                                    // request UUID
                                } else if (item.getNodeName().contains("requestUUID")) {
                                    // A requestUUID that differs from the sent messageId adds
                                    // entry s011 and leaves the response's messageId unset; a
                                    // match copies it over.
                                    if (!request.meta.messageId.equals(item.getTextContent())) {
                                        response.addEntry("s011", "ID odgovora ne odgovara IDu zahtjeva");
                                    } else {
                                        response.meta.messageId = item.getTextContent();
                                    }
                                } else if (item.getNodeName().contains("responseUUID")) {
                                    // response UUID is not stored
                                }
                                item = item.getNextSibling();
                            }
                        }
                        enuResponse = enuResponse.getNextSibling();
                    }
                    // An entry is added only when both code and text are present; a fault with a
                    // code but no faultstring adds nothing.
                    if (!FiscalFormat.isBlank(faultCode) && !FiscalFormat.isBlank(faultString)) {
                        response.addEntry(faultCode, faultString);
                    }
                } else {
                    // A body that is neither a header reply nor a fault is recorded as entry s010.
                    response.addEntry("s010", "Greška u komunikaciji sa serverom");
                }
            }
            else {
                // On success the header data sits in attributes, not child elements, so the code
                // scans the attribute map.
                NamedNodeMap namedNodeMap = headerType.getAttributes();
                int n = namedNodeMap.getLength();
                for (int n2 = 0; n2 < n; ++n2) {
                    enuResponse = namedNodeMap.item(n2);
                    // request UUID
                    if (enuResponse.getNodeName().contains("RequestUUID")) {
                        if (!request.meta.messageId.equals(enuResponse.getTextContent())) {
                            response.addEntry("s011", "ID odgovora ne odgovara IDu zahtjeva");
                        } else {
                            response.meta.messageId = enuResponse.getTextContent();
                        }
                        // send date-time
                    } else if (enuResponse.getNodeName().contains("SendDateTime")) {
                        // The SendDateTime value is passed on as raw text, with no date parsing
                        // here.
                        response.setPayload(enuResponse.getTextContent());
                    }
                }
            }
        }
        catch (XPathExpressionException e2) {
            throw new FiscalConnectionException(2131821046, e2);
        }
    }

    @Override
    public boolean isOibValid(String s) {
        return false;
    }

    @Override
    public String computeProtectiveCode(String s, Date date, ZkiInput zkiData, double n) {
        return null;
    }

    /**
     * Builds and signs a RegisterInvoiceRequest in the same order as generateEnuSoap, but adds the
     * envelope with FiscalXmlBuilder.wrapSoap instead of FiscalXmlWriter.wrapInSoapEnvelope.
     */
    static String generateInvoiceSoap(X509Certificate certificate, PrivateKey privateKey, InvoiceRequest2 request) throws FiscalException {
        try {
            Log.debug("FiskalServiceME", "generateSoap RacunZahtjev");

            final String invoiceRequestRaw = FiscalXmlWriter.buildRegisterInvoiceRequest(request, "Request", "1");
            String invoiceRequest = SignatureUtil.signRequest(certificate, privateKey, invoiceRequestRaw, "Request", "RegisterInvoiceRequest");
            String soap = FiscalXmlBuilder.wrapSoap(invoiceRequest);

            Log.debug("FiskalServiceME", "generateSoap RacunZahtjev=" + soap);
            return soap;
        } catch (RuntimeException e) {
            throw new FiscalException(2131821049, e);
        }
    }

    @Override
    public CashDepositResponse queryStatus(CashDepositRequest request) throws FiscalException {
        Log.debug("FiskalServiceME", "invoke CashDepositRequest");

        final PrivateKey pk = settings.getPrivateKey();
        String soapRequest = FiscalService.generateCashDepositSoap(settings.getCertificate(), pk, request);
        this.checkNetwork();
        String soapResponse = postSoap(soapRequest, this.settings.getTimeoutSec());
        return FiscalService.parseCashDepositResponse(request, soapResponse, soapRequest);
    }

    static String generateCashDepositSoap(X509Certificate certificate, PrivateKey privateKey, CashDepositRequest request) throws FiscalException {
        try {
            Log.debug("FiskalServiceME", "generateSoap RegisterCashDeposit");
            String requestToSign = FiscalXmlWriter.buildRegisterCashDepositRequest(request, "Request", "1");
            String signedRequest = SignatureUtil.signRequest(certificate, privateKey, requestToSign, "Request", "RegisterCashDepositRequest");
            String soap = FiscalXmlWriter.wrapInSoapEnvelope(signedRequest);

            Log.debug("FiskalServiceME", "generateSoap CashDepositRequest=" + soap);
            return soap;
        } catch (RuntimeException e6) {
            throw new FiscalException(2131821049, e6);
        }
    }

    /**
     * Keeps the sent envelope and the raw reply on the response, and passes an inner
     * FiscalConnectionException through unchanged.
     */
    private static CashDepositResponse parseCashDepositResponse(RequestBase request, String soapResponse, String soapRequest) throws FiscalConnectionException {
        CashDepositResponse response = new CashDepositResponse();
        response.description = soapRequest;
        response.xmlBody = soapResponse;
        try {
            Node body = FiscalService.getSoapBody(soapResponse);
            FiscalService.parseCommonResponse(request, body, response);
            FiscalService.parseCashDepositFcdc(request, body, response);
        }
        catch (FiscalConnectionException e) {
            throw e;
        }
        catch (Exception e) {
            throw new FiscalConnectionException(2131821046, e);
        }
        return response;
    }

    /**
     * Reads the text of the FCDC element's first child into fcdcCode; a missing element leaves the
     * field null.
     */
    private static void parseCashDepositFcdc(RequestBase request, Node body, CashDepositResponse response) throws FiscalConnectionException {
        Log.debug("FiskalServiceME", "parseCashDepositFCDC");
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expression = xpath.compile("FCDC");
            Node enuResponse = (Node)expression.evaluate(body, XPathConstants.NODE);
            if (enuResponse != null) {
                enuResponse = enuResponse.getFirstChild();
                if (enuResponse != null) {
                    response.fcdcCode = enuResponse.getTextContent();
                }
            }
        }
        catch (XPathExpressionException e2) {
            throw new FiscalConnectionException(2131821046, e2);
        }
    }

    @Override
    public FiscalTarget getKeyStore() {
        return null;
    }

    @Override
    public boolean isOnline() {
        try {
            return settings.getCertificateName() != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    @Override
    public PremisesResponse sendBusinessPremises(PremisesRequest request) {
        return null;
    }

    @Override
    public boolean isOibRegistered(String oib) {
        try {
            return settings.findByOib(oib) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public ReceiptResponse sendInvoice(ReceiptRequest request){
        return null;
    }

    @Override
    public InvoiceResponse sendRequest(InvoiceRequest2 request) throws FiscalException {
        Log.debug("FiskalServiceME", "invoke RacunZahtjev");

        final PrivateKey pk = settings.getPrivateKey();
        String soapRequest = FiscalService.generateInvoiceSoap(settings.getCertificate(), pk, request);
        this.checkNetwork();
        final String soapResponse = this.postSoap(soapRequest, this.settings.getTimeoutSec());
        return parseInvoiceResponse(request, soapResponse, soapRequest);
    }

    @Override
    public FiscalTypes.ReceiptResult getSignedData(FiscalTypes.InvoiceRequest2 request) { return null; }

    @Override
    public ReceiptResponse changePaymentMethod(ChangePaymentRequest r){
        return null;
    }

    @Override
    public ReceiptResponse changeInvoiceData(ChangeReceiptRequest r){
        return null;
    }
}
