/*
 * HTTPS ksoap2 transport that adds AddressingHeaderWriter headers to each envelope before
 * serialization, writes requests through MtomMultipart.writeMessage and unwraps responses with
 * MtomMultipart.getMultipartStream before parsing; unlike HttpSoapTransport it keeps no listener
 * field and passes the listener only to the header writer.
 */
package soap;

import app.soap2.AddressingHeaderWriter;

import com.obrinia.exksoap2.mtom.MtomMultipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

import soaplistener.TransportListener;

public class HttpsSoapTransport extends HttpsTransportSE {

    AddressingHeaderWriter interceptor = new AddressingHeaderWriter();

    public HttpsSoapTransport(String host, int port, String file, int timeout) {
        // A port of 0 or below falls back to 443, so port 0 connects on 443 while 8443 is kept.
        super(host, port > 0 ? port : 443, file, timeout);
    }

    public List callWithListener(String soapAction, SoapEnvelope envelope, List headers, File outputFile,
                                 TransportListener listener) throws IOException, XmlPullParserException {
        // Set before super.call so header writing inside the call can use it, and cleared in
        // finally even when the call throws.
        interceptor.setRequestInfo(listener);

        try {
            return super.call(soapAction, envelope, headers, outputFile);
        } finally {
            interceptor.setRequestInfo(null);
        }
    }

    @Override
    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        interceptor.addHeaders(envelope);

        return super.createRequestData(envelope, encoding);
    }

    @Override
    protected void parseResponse(SoapEnvelope envelope, InputStream inputStream, List headerList) throws IOException, XmlPullParserException {
        inputStream = MtomMultipart.getMultipartStream(envelope, inputStream, headerList);

        super.parseResponse(envelope, inputStream, headerList);
    }

    @Override
    protected void sendData(byte[] requestData, ServiceConnection connection, SoapEnvelope envelope) throws IOException {
        MtomMultipart.writeMessage(requestData, connection, envelope);
    }
}
