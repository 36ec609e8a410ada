/*
 * Sends fiscalization requests to a tax authority SOAP service over HTTPS and parses the replies.
 * For receipts and business premises, the request is rendered to XML, signed with the provider's
 * private key and certificate, and wrapped in a SOAP envelope. It is then posted by invokeSoap
 * once checkNetwork finds an active network. The reply text goes through parseSoapBody and
 * parseCommonResponse, which fill header data and error groups on the response object. The
 * certificate provider is the only instance state; it supplies the key, certificate, endpoint URL
 * and timeout value, while one static DocumentBuilder is shared by all parsing. computeZki derives
 * the receipt protection code locally, without any network call.
 */
package app.fiscal4;

import android.net.ConnectivityManager;

import app.invoice2.CashDepositRequest;
import app.invoice2.CashDepositResponse;
import app.invoice2.EnuRequest;
import app.invoice2.EnuResponse;
import app.invoice2.InvoiceRequest2;
import app.invoice2.InvoiceResponse;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import fiscal.FiscalContext;
import fiscal.InvoiceData;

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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapFiscalService implements FiscalService {
    /**
     * Source of the private key, certificate, endpoint URL (getAlias) and call timeout
     * (getKeyIndex) for every request this instance sends.
     */
    private CertificateProvider provider;

    public SoapFiscalService(CertificateProvider provider) {
        this.provider = provider;
    }

    /**
     * Fails before any connection is opened. The connectivity service is looked up by its platform
     * name, and a null active network means the no-internet error is thrown.
     */
    private void checkNetwork() throws FiscalSimpleException {
        ConnectivityManager connectivityManager = (ConnectivityManager) PantheonRAApplication.getContext()
                .getSystemService("connectivity");
        final boolean hasNetwork = connectivityManager.getActiveNetworkInfo() != null;

        if (!hasNetwork) {
            throw new FiscalSimpleException(R.string.error_soap_internet);
        }
    }

    /**
     * Builds the signed SOAP text for a business premises request. The request XML is produced
     * first, and the RSA signature is computed over it. The signature is inserted just before the
     * closing request tag, so it becomes the last child of the signed element, and only then is
     * the text wrapped in the envelope. Runtime failures during building or signing are reported
     * as an XML error.
     */
    static String buildPremisesSoap(X509Certificate certificate, PrivateKey privateKey,
                                    BusinessPremisesRequest pr)
            throws FiscalException {
        try {
            Log.debug("FiskalService", "generateSoap PoslovniProstorZahtjev");

            String rawSoap = RequestXmlBuilder.buildBusinessPremisesRequest(pr,
                                                                            "Bubamara");
            String reference = "Bubamara"; // reference same as namespaceId

            String signature = FiscalXmlSigner.createRsaSignature(certificate,
                                                                  privateKey, rawSoap,
                                                                  reference);

            // If the closing tag is not found, replace returns the text unchanged, so no signature
            // is inserted.
            String signedSoap = rawSoap.replace("</tns:PoslovniProstorZahtjev>",
                                                signature + "</tns:PoslovniProstorZahtjev>");

            // Wrapping comes after signing, so the envelope is not part of the signed content.
            String wrappedSoap = RequestXmlBuilder.wrapInSoapEnvelope(signedSoap);

            Log.debug("FiskalService", "generateSoap PoslovniProstorZahtjev=" + wrappedSoap);

            return wrappedSoap;
        } catch (RuntimeException e) {
            throw new FiscalException(R.string.error_soap_xml, e);
        }
    }

    /**
     * Same sequence as buildPremisesSoap, for an invoice request: build, sign, insert before the
     * closing request tag, then wrap. Runtime failures are reported as an XML error.
     */
    static String buildReceiptSoap(X509Certificate certificate, PrivateKey privateKey, ReceiptRequest receipt)
            throws FiscalException {
        try {
            Log.debug("FiskalService", "generateSoap RacunZahtjev");

            String rawSoap = RequestXmlBuilder.buildInvoiceRequest(receipt,
                                                                   "Bubamara");
            String reference = "Bubamara"; // reference same as namespaceId

            String signature = FiscalXmlSigner.createRsaSignature(certificate, privateKey,
                                                                  rawSoap, reference);

            String signedSoap =
                    rawSoap.replace("</tns:RacunZahtjev>", signature + "</tns:RacunZahtjev>");

            String wrappedSoap = RequestXmlBuilder.wrapInSoapEnvelope(signedSoap);

            Log.debug("FiskalService", "generateSoap RacunZahtjev=" + wrappedSoap);

            return wrappedSoap;
        } catch (RuntimeException e) {
            throw new FiscalException(R.string.error_soap_xml, e);
        }
    }

    /**
     * Shared parser for every response. DocumentBuilder is not thread-safe, which is why both
     * parse helpers are synchronized on the class.
     */
    private static final DocumentBuilder documentBuilder;

    static {
        // A local holder is needed because a final static field may be assigned only once, and
        // assigning it in both the try and the catch would not compile.
        DocumentBuilder documentBuilderHolder;
        try {
            documentBuilderHolder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            // The field stays null when creation throws, so the class still loads. A later parse
            // then throws a runtime exception, which the callers report as a parse or echo error.
            documentBuilderHolder = null;
        }

        documentBuilder = documentBuilderHolder;
    }

    /**
     * Returns the first child of the SOAP Body, which the other parsers use as the context node
     * for relative paths such as Zaglavlje, Greske and Jir. Text that is not well-formed XML
     * throws SAXException. If no Body is found, body is null and the next call throws, which
     * callers also report as a parse error.
     */
    private static synchronized Node parseSoapBody(String result)
            throws IOException, XPathExpressionException, SAXException {
        Document document = parseDocument(result);

        final XPath xPath = XPathFactory.newInstance().newXPath();
        Node body = (Node) xPath.evaluate("/Envelope/Body", document, XPathConstants.NODE);
        return body.getFirstChild();
    }

    /**
     * Uses the same class lock as parseSoapBody, so the shared builder is never used by two
     * threads at once.
     */
    private static synchronized Document parseDocument(String xml) throws IOException, SAXException {
        InputSource source = new InputSource(new StringReader(xml));
        return documentBuilder.parse(source);
    }

    /**
     * Fills the parts every response shares: the message id and timestamp from the Zaglavlje
     * header, and one group per Greska entry. Node names are matched with contains, so namespace
     * prefixes such as tns: do not matter. Problems are recorded on result as groups rather than
     * thrown; only XPath failures throw.
     */
    private static void parseCommonResponse(BaseRequest request, Node body, FiscalResponse result)
            throws FiscalSimpleException {
        Log.debug("FiskalService", "parseCommonResponse");
        try {
            final XPath xPath = XPathFactory.newInstance().newXPath();

            // read header
            Node headerDom = (Node) xPath.compile("Zaglavlje").evaluate(body, XPathConstants.NODE);
            // A reply without a header is recorded as a communication error group instead of
            // failing, and error entries are still read below.
            if (headerDom == null) {
                result.addGroup("s010", "Greška u komunikaciji sa serverom");
            } else {
                Node item = headerDom.getFirstChild();

                while (item != null) {
                    if (item.getNodeName().contains("IdPoruke")) {
                        // The reply must carry the request's message id. A mismatch adds an error
                        // group and leaves result.header.messageId untouched.
                        if (!request.header.messageId.equals(item.getTextContent())) {
                            result.addGroup("s011", "ID odgovora ne odgovara IDu zahtjeva");
                        } else {
                            result.header.messageId = item.getTextContent();
                        }
                    } else if (item.getNodeName().contains("DatumVrijeme")) {
                        // The timestamp is handed over as text; setDateTime decides how to read
                        // it.
                        result.setDateTime(item.getTextContent());
                    }

                    // Walks direct children only. Whitespace text nodes between elements match
                    // neither name and are skipped.
                    item = item.getNextSibling();
                }
            }

            // error list processing
            Node errorRoot = (Node) xPath.compile("Greske").evaluate(body, XPathConstants.NODE);
            // Errors are optional; with no Greske element, the result carries only header data.
            if (errorRoot != null) {
                NodeList errorsDom = (NodeList) xPath.compile("Greske/Greska")
                        .evaluate(body, XPathConstants.NODESET);
                for (int i = 0; i < errorsDom.getLength(); i++) {
                    Node errorItem = errorsDom.item(i).getFirstChild();
                    // Reset for each entry, so a Greska lacking SifraGreske or PorukaGreske is
                    // added with null for that part rather than with the previous entry's value.
                    String code = null;
                    String message = null;

                    while (errorItem != null) {
                        if (errorItem.getNodeName().contains("SifraGreske")) {
                            code = errorItem.getTextContent();
                        } else if (errorItem.getNodeName().contains("PorukaGreske")) {
                            message = errorItem.getTextContent();
                        }

                        errorItem = errorItem.getNextSibling();
                    }

                    result.addGroup(code, message);
                }
            }
        } catch (XPathExpressionException e) {
            // Only a failing XPath expression lands here; it is reported as a parse error.
            throw new FiscalSimpleException(R.string.error_soap_parse, e);
        }
    }

    /**
     * Parses business premises response
     */
    private static BusinessPremisesResponse parsePremisesResponse(BaseRequest request, String raw,
                                                                  String soap)
            throws FiscalSimpleException {
        BusinessPremisesResponse result = new BusinessPremisesResponse();
        // The signed request goes into statusCode and the raw reply into statusMessage, before any
        // parsing.
        result.statusCode = soap;
        result.statusMessage = raw;

        try {
            Node body = parseSoapBody(raw);
            parseCommonResponse(request, body, result);
        } catch (FiscalSimpleException e) { // just forward the exception
            // Rethrown unchanged so the specific message from parseCommonResponse survives. This
            // catch must stay before the broader one, which would otherwise rewrap it as a generic
            // parse error.
            throw e;
        } catch (Exception e) { // other exceptions will be treated as parsing errors
            throw new FiscalSimpleException(R.string.error_soap_parse, e);
        }

        return result;
    }

    /**
     * Parses receipt response
     */
    private static ReceiptResponse parseReceiptResponse(BaseRequest request, String raw,
                                                        String soap)
            throws FiscalSimpleException {
        ReceiptResponse result = new ReceiptResponse();
        result.statusCode = soap;
        result.statusMessage = raw;

        try {
            Node body = parseSoapBody(raw);
            parseCommonResponse(request, body, result);

            // Jir is looked up relative to the response element. If it is absent, result.jir keeps
            // its default.
            Node jir = (Node) XPathFactory.newInstance().newXPath().evaluate("Jir", body, XPathConstants.NODE);
            if (jir != null) {
                result.jir = jir.getTextContent();
            }
        } catch (FiscalSimpleException e) { // just forward the exception
            throw e;
        } catch (Exception e) { // other exceptions will be treated as parsing errors
            throw new FiscalSimpleException(R.string.error_soap_parse, e);
        }

        return result;
    }

    /**
     * Installs the TLS socket factory and the host verifier on this one connection. If the factory
     * cannot be created, the error is only logged and the call proceeds with the connection's
     * defaults.
     */
    private void applySslSettings(HttpsURLConnection httpsConn) {
        try {
            TlsSocketFactory factory = new TlsSocketFactory();
            httpsConn.setSSLSocketFactory(factory);

            TrustedHostVerifier trustVerifier = new TrustedHostVerifier();
            httpsConn.setHostnameVerifier(trustVerifier);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.errorWithThrowable("FiskalService",
                                   "Could not set default protocols for fiscalization. It will " +
                                           "likely fail.",
                                   e);
        }
    }

    /**
     * Accepts a host only when it is one of four fixed hosts and the platform's default verifier
     * also accepts the session; both conditions must hold.
     */
    public static class TrustedHostVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.debug("NullHostNameVerifier", "Approving certificate for " + hostname);
            return (hostname.equals("cis.porezna-uprava.hr") || hostname.equals("cistest.apis-it.hr")
                            || hostname.equals("213.149.97.147") || hostname.equals("efitest.tax.gov.me"))
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Round-trip test: sends message in an echo request and returns true only if the reply body
     * text equals it exactly. Send failures throw from invokeSoap; parse failures become an echo
     * error.
     */
    @Override
    public boolean echo(String message) throws FiscalException {
        Log.debug("FiskalService", "invokeEcho echoText=" + message);

        String echoText = RequestXmlBuilder.wrapEchoRequest(message);
        String echoRequest = RequestXmlBuilder.wrapInSoapEnvelope(echoText);

        checkNetwork();

        String rawResult = invokeSoap(echoRequest, provider.getKeyIndex());
        boolean result = false;

        try {
            Node body = parseSoapBody(rawResult);
            Log.debug("FiskalService", "invokeEcho response=" + body.getTextContent());
            result = message.equals(body.getTextContent());
        } catch (Exception e) {
            throw new FiscalException(R.string.error_soap_echo, e);
        }

        return result;
    }

    /**
     * Reports whether loadCertificate with this password yields a non-null certificate. Any
     * exception gives false instead of propagating.
     */
    @Override
    public boolean checkCertificate(String password) {
        boolean hasCertificate = false;

        try {
            if (provider.loadCertificate(password) != null) {
                hasCertificate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasCertificate;
    }

    /**
     * Signs before checking the network, so key or signing problems surface even when offline. The
     * signed text is also handed to the parser, so it ends up in the response.
     */
    @Override
    public ReceiptResponse sendReceipt(ReceiptRequest request)  throws FiscalException {
        Log.debug("FiskalService", "invoke RacunZahtjev");

        PrivateKey key = provider.getPrivateKey();
        X509Certificate certificate = provider.getCertificate();
        String signedSoap = buildReceiptSoap(certificate, key, request);

        checkNetwork();

        String rawResult = invokeSoap(signedSoap, provider.getKeyIndex());

        return parseReceiptResponse(request, rawResult, signedSoap);
    }

    /**
     * Same order as sendReceipt, for a premises request: sign, check network, send, parse.
     */
    @Override
    public BusinessPremisesResponse sendPremises(BusinessPremisesRequest request) throws FiscalException {
        Log.debug("FiskalService", "invoke PoslovniProstorZahtjev");
        final PrivateKey key = provider.getPrivateKey();

        final X509Certificate certificate = provider.getCertificate();
        final String signedSoap = buildPremisesSoap(certificate, key, request);

        checkNetwork();

        final String rawResult = invokeSoap(signedSoap, provider.getKeyIndex());

        return parsePremisesResponse(request, rawResult, signedSoap);
    }

    /**
     * Uses only the provider's private key and computeZki. No network check or call is made, so it
     * works offline.
     */
    @Override
    public String generateZki(String oid, Date datumVrijeme, ReceiptData brojRacuna,
                              double iznosUkupno) throws FiscalException {
        Log.debug("FiskalService", "generateZKI oid=" + oid + ", datumVrijeme" +
                datumVrijeme + ", brojRacuna=" + brojRacuna + ", iznosUkupno=" + iznosUkupno);

        final PrivateKey key = provider.getPrivateKey();

        return computeZki(key, oid, datumVrijeme, brojRacuna, iznosUkupno);
    }

    /**
     * True only if the provider opens a key store. Runtime exceptions are swallowed and read as no
     * certificate.
     */
    @Override
    public boolean hasCertificate() {
        boolean result = false;

        try {
            if (provider.openKeyStore() != null) {
                result = true;
            }
        } catch (RuntimeException e) { // ignore
        }

        return result;
    }

    /**
     * Generates ZKI code.
     *
     * @param key          private key used for signing
     * @param oid          issuer identifier
     * @param dateTime     date and time of creation
     * @param receiptData  receipt number data
     * @param totalPayment total payment amount
     * @return hex encoded MD5 digest of the SHA1withRSA signature
     * @throws FiscalException if required data is missing or signing fails
     */
    String computeZki(PrivateKey key, String oid, Date dateTime,
                      ReceiptData receiptData, double totalPayment) throws FiscalException {
        // Every input must be present. A zero receipt number, or a register code of zero or less,
        // counts as missing, so such receipts get no code.
        if (dateTime == null || oid == null || receiptData == null ||
                receiptData.receiptNumber == 0
                || receiptData.premisesCode == null || receiptData.registerCode <= 0) {
            throw new FiscalException(R.string.error_zki_missing_data);
        }

        final String datetimeStr = DateFormats.formatDateTime(dateTime);
        final String amountStr = DateFormats.formatAmount(totalPayment);

        // Fields are joined with no separator in this fixed order. For example, oid 123, receipt
        // 7, premises P1 and register 2 give 123, then the formatted date, then 7P12, then the
        // formatted amount.
        String messageToBeSigned = oid + datetimeStr + receiptData.receiptNumber +
                receiptData.premisesCode + receiptData.registerCode + amountStr;

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(key);

            // The bytes are taken as UTF-8 explicitly, so the signed input does not depend on the
            // device charset.
            byte[] bytes = messageToBeSigned.getBytes("UTF-8");
            sig.update(bytes);
            byte[] signature = sig.sign();

            // MD5 the signature
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Create InputStream from signature
            InputStream in = new ByteArrayInputStream(signature);

            // Wrap the InputStream
            BufferedInputStream bis = new BufferedInputStream(in);
            // Every signature byte passes through the digest as it is read, and the MD5 result is
            // then taken from md itself.
            DigestInputStream din = new DigestInputStream(bis, md);

            // Read all bytes so they pass through the digest
            boolean stillBytes = true;
            // Reads one byte at a time until read returns -1 at end of stream. The values are
            // discarded because only the digest update matters.
            while (stillBytes) {
                int b = din.read();
                stillBytes = (b != -1);
            }

            // MD5 always yields 16 bytes, so the code is 32 hex characters.
            final byte[] messageDigest = md.digest();

            // Format the message digest as hex
            Formatter formatter = new Formatter();
            // Each byte becomes two lowercase hex digits. Formatter prints a byte as unsigned, so
            // -1 gives ff and 5 gives 05.
            for (byte b : messageDigest) {
                formatter.format("%02x", b);
            }
            String zkiHash = formatter.toString();
            formatter.close();

            return zkiHash;
        } catch (Exception e) {
            throw new FiscalException(R.string.error_zki, e);
        }
    }

    /**
     * Invokes HTTP(S) call and returns response.
     *
     * @param soapMessage string containing message to be POSTed
     * @param timeoutSec  connect and read timeout in seconds
     * @return full text of server response
     * @throws FiscalSimpleException  if the URL is malformed or the call fails
     * @throws FiscalTimeoutException if service call times out
     */
    String invokeSoap(String soapMessage, int timeoutSec)
            throws FiscalSimpleException, FiscalTimeoutException {
        Log.debug("FiskalService", "invokeSoap timeoutSec=" + timeoutSec);

        StringBuilder response;
        BufferedReader in = null;
        HttpsURLConnection httpsConn = null;

        response = new StringBuilder();

        try {
            // The endpoint comes from provider.getAlias(). In this class, every caller passes
            // provider.getKeyIndex() as timeoutSec.
            URL url = new URL(provider.getAlias());

            Log.debug("FiskalService", "invokeSoap url=" + url + "  opening connection");

            // Create connection
            httpsConn = (HttpsURLConnection) url.openConnection();

            applySslSettings(httpsConn);

            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Type", "text/xml");
            httpsConn.setDoOutput(true);

            // Seconds to milliseconds, for example 30 becomes 30000. The same limit applies to
            // connecting and to each read, and zero means no timeout for HttpURLConnection.
            int timeoutMs = timeoutSec * 1000;
            httpsConn.setConnectTimeout(timeoutMs);
            httpsConn.setReadTimeout(timeoutMs);

            // Send request
            Log.debug("FiskalService", "invokeSoap getOutputStream");
            final OutputStream wr = httpsConn.getOutputStream();

            byte[] data;
            // getBytes with no argument uses the platform default charset.
            data = soapMessage.getBytes();

            wr.write(data);
            wr.flush();
            // Closing the output stream completes the request body before the response is
            // requested.
            wr.close();

            // Get response
            Log.debug("FiskalService", "invokeSoap response code=" + httpsConn.getResponseCode());

            // Status 400 and above is read from the error stream, so a SOAP fault body still
            // reaches the parsers. A missing error body becomes an IOException, reported below as
            // a call error.
            if (httpsConn.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                System.out.println(httpsConn.getResponseCode());
                InputStream errorStream = httpsConn.getErrorStream();
                if (errorStream == null) {
                    throw new IOException("HTTP " + httpsConn.getResponseCode() + " without body");
                }
                in = new BufferedReader(new InputStreamReader(errorStream));
            } else {
                System.out.println(httpsConn.getResponseCode());
                in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
            }

            String inputLine;

            // readLine drops line terminators, so the returned text is the reply's lines joined
            // with nothing between them.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } catch (MalformedURLException e) {
            Log.debug("FiskalService", "invokeSoap MalformedURLException error " + e);
            throw new FiscalSimpleException(R.string.error_soap_url, e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and MalformedURLException both extend IOException, so their
            // catches must stay before the IOException one. Timeouts get their own exception type
            // so callers can tell them apart.
            Log.debug("FiskalService", "invokeSoap SocketTimeoutException error " + e);
            throw new FiscalTimeoutException(R.string.error_soap_timeout, e);
        } catch (IOException e) {
            Log.debug("FiskalService", "invokeSoap IOException error " + e);
            throw new FiscalSimpleException(R.string.error_soap_call, e);
        } finally {
            // Runs on success and failure alike. Close errors are ignored so they cannot replace
            // the result or the original exception, and disconnect releases the connection.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing if failed to close, we did our best
                }
            }
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        Log.debug("FiskalService", "invokeSoap response text=" + response.toString());

        return response.toString();
    }

    @Override
    public FiscalContext getSignerInfo() {
        return null;
    }


    @Override
    public InvoiceResponse requestReceiptInfo(InvoiceRequest2 request) {
        return null;
    }

    @Override
    public InvoiceData.InvoiceResult requestInvoiceInfo(InvoiceData.InvoiceRequest2 request) {
        return null;
    }

    @Override
    public EnuResponse requestPremisesStatus(EnuRequest request) {
        return null;
    }

    @Override
    public CashDepositResponse requestPremisesInfo(CashDepositRequest request) {
        return null;
    }
}
