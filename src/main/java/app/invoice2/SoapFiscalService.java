/*
 * Implements FiscalService over SOAP for three operations: cash deposit, TCR registration and
 * invoice registration. Each invoke method reads the private key and certificate from the
 * CertificateProvider, then builds and signs the request XML and checks that a network is active.
 * It then posts the XML over HTTPS and parses the reply into a Response subclass. Parsing shares
 * one static DocumentBuilder through two static synchronized methods. Replies are matched to their
 * request by comparing the returned request UUID with the request's message ID, and each response
 * keeps the sent XML in code and the received XML in xml.
 */
package app.invoice2;

import android.content.Context;
import android.net.ConnectivityManager;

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

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import app.fiscal4.BusinessPremisesRequest;
import app.fiscal4.BusinessPremisesResponse;
import app.fiscal4.CertificateProvider;
import app.fiscal4.DateFormats;
import app.fiscal4.FiscalException;
import app.fiscal4.FiscalService;
import app.fiscal4.FiscalSimpleException;
import app.fiscal4.FiscalTimeoutException;
import app.fiscal4.FiscalXmlSigner;
import app.fiscal4.HttpsSupport;
import app.fiscal4.ReceiptData;
import app.fiscal4.ReceiptRequest;
import app.fiscal4.ReceiptResponse;
import app.fiscal4.RequestXmlBuilder;
import app.fiscal4.TlsSocketFactory;
import fiscal.FiscalContext;
import fiscal.InvoiceData;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapFiscalService implements FiscalService {
	private static final String TAG = "FiskalServiceME";

	/**
	 * Supplies the signing key and certificate, the endpoint URL (getAlias) and the call timeout
	 * in seconds (getKeyIndex).
	 */
	private CertificateProvider settings;

	private static final DocumentBuilder documentBuilder;
	static {
		// If factory or builder setup fails, documentBuilder stays null. Every later parse then
		// throws NullPointerException, which the parse methods report as error_soap_parse.
		DocumentBuilder db = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so external entities are never resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			db = factory.newDocumentBuilder();
		} catch (Exception e) {
		}
		documentBuilder = db;
	}

	public SoapFiscalService(CertificateProvider settings) {
		this.settings = settings;
	}

	/**
	 * Only checks that Android reports an active network, not that the endpoint is reachable. With
	 * no network it throws error_soap_internet before any connection is opened.
	 */
	private void checkInternet() throws FiscalSimpleException {
		ConnectivityManager conMgr = (ConnectivityManager) PantheonRAApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() == null) {
			throw new FiscalSimpleException(R.string.error_soap_internet);
		}

	}

	/**
	 * Passes the built RegisterCashDepositRequest to FiscalXmlSigner.signXml and wraps the result
	 * in a SOAP envelope. Only RuntimeExceptions from building or signing are turned into
	 * FiscalException error_soap_xml.
	 */
	static String buildCashDepositSoap(
			X509Certificate cert,
			PrivateKey key,
			CashDepositRequest request) throws FiscalException {
		try {
			Log.debug(TAG, "generateSoap RegisterCashDeposit");
			String soap = FiscalXmlWriter.wrapInSoapEnvelope(
					FiscalXmlSigner.signXml(
							cert,
							key,
							FiscalXmlWriter.buildRegisterCashDepositRequest(request, "Request", "1"),
							"Request",
							"RegisterCashDepositRequest"));
			Log.debug(TAG, "generateSoap CashDepositRequest=" + soap);
			return soap;
		} catch (RuntimeException e) {
			throw new FiscalException(R.string.error_soap_xml, e);
		}
	}

	/**
	 * Same flow as buildCashDepositSoap, for a RegisterTCRRequest built from the EnuRequest.
	 */
	static String buildEnuSoap(
			X509Certificate cert,
			PrivateKey key,
			EnuRequest request) throws FiscalException {
		try {
			Log.debug(TAG, "generateSoap RegisterEnu");
			String soap = FiscalXmlWriter.wrapInSoapEnvelope(
					FiscalXmlSigner.signXml(
							cert,
							key,
							FiscalXmlWriter.buildRegisterTcrRequest(request, "Request", "1"),
							"Request",
							"RegisterTCRRequest"));
			Log.debug(TAG, "generateSoap EnuRequest=" + soap);
			return soap;
		} catch (RuntimeException e) {
			throw new FiscalException(R.string.error_soap_xml, e);
		}
	}

	/**
	 * Same flow for RegisterInvoiceRequest, except that the envelope comes from RequestXmlBuilder
	 * rather than FiscalXmlWriter.
	 */
	static String buildInvoiceSoap(X509Certificate cert, PrivateKey key, InvoiceRequest2 service) throws FiscalException {
		try {
			Log.debug(TAG, "generateSoap RacunZahtjev");
			String soap = RequestXmlBuilder.wrapInSoapEnvelope(
					FiscalXmlSigner.signXml(
							cert,
							key,
							FiscalXmlWriter.buildRegisterInvoiceRequest(service, "Request", "1"),
							"Request",
							"RegisterInvoiceRequest"));
			Log.debug(TAG, "generateSoap RacunZahtjev=" + soap);
			return soap;
		} catch (RuntimeException e) {
			throw new FiscalException(R.string.error_soap_xml, e);
		}
	}

	/**
	 * Returns the first child of /Envelope/Body, which is the node the parse helpers read Header,
	 * Fault and code elements from. If the path finds nothing, getFirstChild throws
	 * NullPointerException, and callers wrap that as a parse error.
	 */
	private static synchronized Node extractBody(String xml)
            throws IOException, XPathExpressionException, SAXException {
		Document doc = parseDocument(xml);
		Node node = (Node) XPathFactory.newInstance().newXPath()
				.evaluate("/Envelope/Body", doc, XPathConstants.NODE);
		return node.getFirstChild();
	}

	/**
	 * Synchronized on the class because the shared DocumentBuilder is not guaranteed thread-safe;
	 * extractBody already holds the same lock when it calls this.
	 */
	private static synchronized Document parseDocument(String xml) throws IOException, SAXException {
		InputSource is = new InputSource(new StringReader(xml));

		return documentBuilder.parse(is);
	}

	/**
	 * Fills code with the sent XML and xml with the raw reply, then reads the header and FCDC from
	 * the body node. A FiscalSimpleException passes through unchanged, and any other failure
	 * becomes error_soap_parse.
	 */
	private static CashDepositResponse parseCashDeposit(Request request, String xml, String saved_xml)
			throws FiscalSimpleException {
		CashDepositResponse result = new CashDepositResponse();
		result.code = saved_xml;
		result.xml = xml;
		try {
			Node node = extractBody(xml);

			parseCommonResponse(request, node, result);
			parseFcdc(request, node, result);
		} catch (FiscalSimpleException e) {
			throw e;
		} catch (Exception e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
		return result;
	}

	/**
	 * Reads the Header child of the body node. Without a Header, a node whose name contains
	 * "Fault" is scanned for the fault code, fault text and request UUID, and any other node gets
	 * message s010. With a Header, its RequestUUID and SendDateTime attributes are read. A UUID
	 * that differs from request.header.messageId adds message s011 instead of being copied.
	 */
	private static void parseCommonResponse(Request request, Node node, Response result) throws FiscalSimpleException {
		Log.debug(TAG, "parseCommonResponse");
		try {
			Node header = (Node) XPathFactory.newInstance().newXPath()
					.compile("Header").
					evaluate(node, XPathConstants.NODE);
			if (header == null) {
				if (node.getNodeName().contains("Fault")) {
					String faultCode = "";
					String faultString = "";
					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
						String name = child.getNodeName();

						// Names are compared with contains, so a name with a prefix or extra text
						// still matches, and the first matching branch wins.
						if (name.contains("faultcode")) {
							faultCode = child.getTextContent();
						} else if (name.contains("faultstring")) {
							faultString = child.getTextContent();
						} else if (name.contains("detail")) {
							for (Node c2 = child.getFirstChild(); c2 != null; c2 = c2.getNextSibling()) {
								name = c2.getNodeName();

								// Any detail child whose name contains "code" replaces the
								// faultcode read earlier. For example, a detail code "58" wins
								// over a faultcode of "soap:Server".
								if (name.contains("code")) {
									faultCode = c2.getTextContent();
								} else if (name.contains("requestUUID")) {
									if (!request.header.messageId.equals(c2.getTextContent())) {
										result.addMessage("s011", "ID odgovora ne odgovara IDu zahtjeva");
									} else {
										result.header.messageId = c2.getTextContent();
									}
								} else if (name.contains("responseUUID")) {

								}
							}
						}
					}
					// A fault is recorded only when both its code and its text are non-blank;
					// otherwise the result gets no message from it.
					if (!DateFormats.isBlank(faultCode) && !DateFormats.isBlank(faultString)) {
						result.addMessage(faultCode, faultString);
					}
				} else {
					result.addMessage("s010", "Greška u komunikaciji sa serverom");
				}
			} else {
				NamedNodeMap map = header.getAttributes();
				// Walks every attribute of Header; attributes other than RequestUUID and
				// SendDateTime are ignored.
				for (int i = 0, lenght = map.getLength(); i < lenght; i++) {
					Node item = map.item(i);
					String name = item.getNodeName();
					if (name.contains("RequestUUID")) {
						if (!request.header.messageId.equals(item.getTextContent())) {
							result.addMessage("s011", "ID odgovora ne odgovara IDu zahtjeva");
						} else {
							result.header.messageId = item.getTextContent();
						}
					} else if (name.contains("SendDateTime")) {
						result.setTimestamp(item.getTextContent());
					}
				}
			}
		} catch (XPathExpressionException e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}

	}

	/**
	 * Copies the text of the body node's TCRCode child into enuCode. When the element or its text
	 * child is absent, enuCode stays null and no error is raised.
	 */
	private static void parseTcrCode(Request request, Node node, EnuResponse result) throws FiscalSimpleException {
		Log.debug(TAG, "parseEnuCode");
		try {
			Node header = (Node) XPathFactory.newInstance().newXPath()
					.compile("TCRCode").
					evaluate(node, XPathConstants.NODE);

			if (header != null) {
				Node code = header.getFirstChild();
				if (code != null) {
					result.enuCode = code.getTextContent();
				}
			}
		} catch (XPathExpressionException e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
	}

	/**
	 * Same steps as parseCashDeposit, reading TCRCode instead of FCDC.
	 */
	private static EnuResponse parseEnuResponse(Request request, String xml, String saved_xml)
			throws FiscalSimpleException {
		EnuResponse result = new EnuResponse();
		result.code = saved_xml;
		result.xml = xml;
		try {
			Node node = extractBody(xml);

			parseCommonResponse(request, node, result);
			parseTcrCode(request, node, result);
		} catch (FiscalSimpleException e) {
			throw e;
		} catch (Exception e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
		return result;
	}

	/**
	 * Copies the FCDC element's first child text into fcdcCode, leaving it null when absent.
	 */
	private static void parseFcdc(Request request, Node node, CashDepositResponse result) throws FiscalSimpleException {
		Log.debug(TAG, "parseCashDepositFCDC");
		try {
			Node header = (Node) XPathFactory.newInstance().newXPath()
					.compile("FCDC").
							evaluate(node, XPathConstants.NODE);

			if (header != null) {
				Node code = header.getFirstChild();
				if (code != null) {
					result.fcdcCode = code.getTextContent();
				}
			}
		} catch (XPathExpressionException e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
	}

	/**
	 * Copies the FIC element's first child text into jir, leaving it null when absent.
	 */
	private static void parseFic(Request request, Node node, InvoiceResponse result) throws FiscalSimpleException {
		Log.debug(TAG, "parseEnuCode");
		try {
			Node header = (Node) XPathFactory.newInstance().newXPath()
					.compile("FIC").
							evaluate(node, XPathConstants.NODE);

			if (header != null) {
				Node code = header.getFirstChild();
				if (code != null) {
					result.jir = code.getTextContent();
				}
			}
		} catch (XPathExpressionException e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
	}

	/**
	 * Unlike the other two parse methods, this one also catches FiscalSimpleException. A failure
	 * in parseCommonResponse or parseFic is therefore rewrapped as a new error_soap_parse.
	 */
	private static InvoiceResponse parseInvoiceResponse(Request request, String xml, String saved_xml) throws FiscalSimpleException {
		InvoiceResponse result = new InvoiceResponse();
		result.code = saved_xml;
		result.xml = xml;
		try {
			Node node = extractBody(xml);

			parseCommonResponse(request, node, result);
			parseFic(request, node, result);
		} catch (Exception e) {
			throw new FiscalSimpleException(R.string.error_soap_parse, e);
		}
		return result;
	}

	/**
	 * The XML is built and signed before checkInternet, so signing errors surface as
	 * error_soap_xml even with no network. The sent XML is passed on and kept as the response's
	 * code.
	 */
	@Override
	public CashDepositResponse invokeCashDeposit(CashDepositRequest request) throws FiscalException {
		Log.debug(TAG, "invoke CashDepositRequest");
		PrivateKey key = settings.getPrivateKey();

		String builded = buildCashDepositSoap(settings.getCertificate(), key, request);
		checkInternet();

		// getKeyIndex is passed as the timeout in seconds, and request supplies the message ID the
		// reply is checked against.
		return parseCashDeposit(request, invokeSoap(builded, settings.getKeyIndex()), builded);
	}

	/**
	 * True when loadCertificate(alias) returns non-null; any exception is printed and reported as
	 * false.
	 */
	@Override
	public boolean isRegistered(String alias) {
		boolean isRegistered=false;
		try {
			if(this.settings.loadCertificate(alias)!=null){
				isRegistered =true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRegistered;
	}

	@Override
	public ReceiptResponse buildHeader(ReceiptRequest request) {
		return null;
	}

	/**
	 * Same order as invokeCashDeposit: build and sign, check the network, post, and parse into an
	 * InvoiceResponse.
	 */
	@Override
	public InvoiceResponse invokeInvoice(InvoiceRequest2 request) throws FiscalException {
		Log.debug(TAG, "invoke RacunZahtjev");
		PrivateKey key = settings.getPrivateKey();

		String builded = buildInvoiceSoap(settings.getCertificate(), key, request);
		checkInternet();

		return parseInvoiceResponse(request, invokeSoap(builded, settings.getKeyIndex()), builded);
	}

	@Override
	public InvoiceData.InvoiceResult getRegistration(InvoiceData.InvoiceQuery data) {
		return null;
	}

	@Override
	public BusinessPremisesResponse getEnuResult(BusinessPremisesRequest data) {
		return null;
	}

	/**
	 * Same flow for TCR registration, parsed into an EnuResponse.
	 */
	@Override
	public EnuResponse invokeEnu(EnuRequest request) throws FiscalException {
		Log.debug(TAG, "invoke EnuRequest");
		PrivateKey key = settings.getPrivateKey();

		String builded = buildEnuSoap(settings.getCertificate(), key, request);
		checkInternet();

		return parseEnuResponse(request, invokeSoap(builded, settings.getKeyIndex()), builded);
	}

	/**
	 * True when openKeyStore returns non-null; a RuntimeException counts as unavailable.
	 */
	@Override
	public boolean isServiceAvailable() {
		boolean available = false;

		try {
			if (settings.openKeyStore() != null) {
				available = true;
			}
		} catch (RuntimeException e) {

		}

		return available;
	}

	/**
	 * Posts the request as text/xml to the URL from settings.getAlias() and returns the reply
	 * body. Reply lines are appended without separators, so line breaks are dropped. Connecting
	 * and reading share one timeout of timeoutSec × 1000 ms; for example, 20 gives 20000.
	 */
	String invokeSoap(String request, int timeoutSec) throws FiscalSimpleException, FiscalTimeoutException {
		Log.debug(TAG, "invokeSoap timeoutSec=" + timeoutSec);
		BufferedReader input = null;
		HttpsURLConnection connection = null;

		StringBuilder xmlResp = new StringBuilder();
		try {
			URL url = new URL(settings.getAlias());
			Log.debug(TAG, "invokeSoap url=" + url + "  opening connection");
			connection = (HttpsURLConnection) url.openConnection();
			configureSsl(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setDoOutput(true);
			int milis = timeoutSec * 1000;
			connection.setConnectTimeout(milis);
			connection.setReadTimeout(milis);

			Log.debug(TAG, "invokeSoap getOutputStream");
			OutputStream output = connection.getOutputStream();
			// The body is encoded with the platform default charset.
			output.write(request.getBytes());
			output.flush();
			output.close();

			Log.debug(TAG, "invokeSoap response code=" + connection.getResponseCode());
			// A status of 400 or above reads the error stream, so a SOAP Fault body still reaches
			// the parser. A missing error body becomes an IOException and is reported as
			// error_soap_call.
			if (connection.getResponseCode() >= 400) {
				System.out.println(connection.getResponseCode());
				InputStream errorStream = connection.getErrorStream();
				if (errorStream == null) {
					throw new IOException("HTTP " + connection.getResponseCode() + " without response body");
				}
				input = new BufferedReader(new InputStreamReader(errorStream));
			} else {
				System.out.println(connection.getResponseCode());
				input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			String line;
			while ((line = input.readLine()) != null) {
				xmlResp.append(line);
			}
		} catch (MalformedURLException e) {
			// MalformedURLException and SocketTimeoutException are both IOExceptions, so they must
			// be caught before the general IOException clause to keep their own messages. A
			// timeout becomes FiscalTimeoutException.
			Log.debug(TAG, "invokeSoap MalformedURLException error " + e);
			throw new FiscalSimpleException(R.string.error_soap_url, e);
		} catch (SocketTimeoutException e) {
			Log.debug(TAG, "invokeSoap SocketTimeoutException error " + e);
			throw new FiscalTimeoutException(R.string.error_soap_timeout, e);
		} catch (IOException e) {
			Log.debug(TAG, "invokeSoap IOException error " + e);
			throw new FiscalSimpleException(R.string.error_soap_call, e);
		} finally {
			// Closing the reader and disconnecting run on success and failure alike; a close error
			// is ignored.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		Log.debug(TAG, "invokeSoap response text=" + xmlResp.toString());
		return xmlResp.toString();
	}

	/**
	 * Installs TlsSocketFactory and HttpsSupport.TrustedHostVerifier on the connection. If the
	 * factory cannot be created, neither is set, the error is logged, and the call proceeds with
	 * the connection's defaults.
	 */
	private void configureSsl(HttpsURLConnection connection) {
		try {
			connection.setSSLSocketFactory(new TlsSocketFactory());
			connection.setHostnameVerifier(new HttpsSupport.TrustedHostVerifier());
		} catch (KeyManagementException e) {
			Log.errorWithThrowable(TAG, "Could not set default protocols for fiscalization. It will likely fail.",
					e);
		} catch (NoSuchAlgorithmException e) {
			Log.errorWithThrowable(TAG, "Could not set default protocols for fiscalization. It will likely fail.",
					e);
		}
	}

	@Override
	public boolean checkOib(String oib) {
		return false;
	}

	@Override
	public String createIkof(String oib, Date d, ReceiptData data, double amount) {
		return null;
	}

	@Override
	public FiscalContext getSigner() {
		return null;
	}
}
