/*
 * HTTPS counterpart of HttpSoapTransport, built on ksoap2's HttpsTransportSE with a proxy host and
 * port. It has the same header, send and parse steps. callWithListener scopes a PaymentHolder to
 * one call and clears it in finally.
 */
package net.calnetra;

import com.obrinia.exksoap2.mtom.MtomMultipart;

import app.model.PaymentHolder;
import app.ws.AddressingHeaderWriter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HttpsSoapTransport extends HttpsTransportSE {

	AddressingHeaderWriter mtomState = new AddressingHeaderWriter();

	public HttpsSoapTransport(String host, int port, String proxyHost, int proxyPort) {
		// A port of zero or below becomes 443; for example port 0 connects on 443, while 8443 is
		// kept.
		super(host, port > 0 ? port : 443, proxyHost, proxyPort);
	}

	@Override
	protected byte[] createRequestData(SoapEnvelope soapEnvelope, String xml) throws IOException {
		this.mtomState.addHeaders(soapEnvelope);
		return super.createRequestData(soapEnvelope, xml);
	}

	@Override
	protected void parseResponse(SoapEnvelope soapEnvelope, InputStream in, List ts) throws IOException, XmlPullParserException {
		// Unwraps the response through MtomMultipart before handing it to ksoap2's parser.
		super.parseResponse(soapEnvelope, MtomMultipart.getMultipartStream(soapEnvelope, in, ts), ts);
	}

	@Override
	protected void sendData(byte[] bytes, ServiceConnection output, SoapEnvelope soapEnvelope) throws IOException {
		MtomMultipart.writeMessage(bytes, output, soapEnvelope);
	}

	public List callWithListener(String soapAction, SoapEnvelope soapEnvelope, List input, File resultFile, PaymentHolder listener) throws IOException, XmlPullParserException {
		this.mtomState.setMessageContext(listener);
		try {
			return super.call(soapAction, soapEnvelope, input, resultFile);
		} finally {
			this.mtomState.setMessageContext(null);
		}
	}
}
