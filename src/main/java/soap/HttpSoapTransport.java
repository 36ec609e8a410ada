/*
 * Plain-HTTP ksoap2 transport that, during each call, adds headers from an AddressingHeaderWriter
 * to the envelope before it is serialized, sends the request bytes through
 * MtomMultipart.writeMessage, and passes the response stream through
 * MtomMultipart.getMultipartStream before ksoap2 parses it.
 */
package soap;

import app.soap2.AddressingHeaderWriter;

import com.obrinia.exksoap2.mtom.MtomMultipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

import soaplistener.TransportListener;

public class HttpSoapTransport extends HttpTransportSE {
    /**
     * Non-null only while callWithListener is running; reset in its finally block.
     */
    protected TransportListener listener;

    AddressingHeaderWriter interceptor = new AddressingHeaderWriter();

    public HttpSoapTransport(String url, int timeout) {
        super(url, timeout);
    }

    public List callWithListener(String soapAction, SoapEnvelope envelope, List headers, File outputFile,
                                 TransportListener listener) throws IOException, XmlPullParserException {
        // The listener reaches the header writer before super.call, so createRequestData, which
        // ksoap2 runs inside that call, sees it; the finally clears both even when the call
        // throws, and this set-then-clear holds for one call at a time per instance.
        interceptor.setRequestInfo(listener);
        this.listener = listener;
        try {
            return super.call(soapAction, envelope, headers, outputFile);
        } finally {
            this.listener = null;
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
