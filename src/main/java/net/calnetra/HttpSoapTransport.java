/*
 * Extends ksoap2's HTTP transport so that each request and response passes through extra steps.
 * Before the envelope is serialized, mtomState adds its headers. The request bytes are written by
 * MtomMultipart instead of the base class. The response stream is unwrapped by MtomMultipart
 * before ksoap2 parses it.
 */
package net.calnetra;

import com.obrinia.exksoap2.mtom.MtomMultipart;

import app.model.PaymentHolder;
import app.ws.AddressingHeaderWriter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HttpSoapTransport extends HttpTransportSE {

	/**
	 * One writer per transport instance; callWithListener sets and clears its context around each
	 * call.
	 */
	AddressingHeaderWriter mtomState = new AddressingHeaderWriter();

	public HttpSoapTransport(String host, int port) {
		super(host, port);
	}

	@Override
	protected byte[] createRequestData(SoapEnvelope soapEnvelope, String xml) throws IOException {
		mtomState.addHeaders(soapEnvelope);
		return super.createRequestData(soapEnvelope, xml);
	}

	@Override
	protected void parseResponse(SoapEnvelope soapEnvelope, InputStream in, List ts) throws IOException, XmlPullParserException {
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
			// Cleared in finally, so a holder from a failed call is not left in place for the next
			// call on this transport.
			this.mtomState.setMessageContext(null);
		}
	}
}
