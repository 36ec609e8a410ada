/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.transport.HttpTransportSE: POSTs the serialised envelope over HttpURLConnection
 * (SOAPAction header for SOAP 1.1, action in the content type for 1.2), reads the response
 * (error stream on HTTP errors, gzip if sent) and parses it into the envelope.
 */
package org.ksoap2.transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url) {
        super(null, url);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        super(proxy, url);
    }

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, null);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] requestData = createRequestData(envelope, "UTF-8");
        requestDump = debug ? new String(requestData, "UTF-8") : null;
        responseDump = null;

        ServiceConnection connection = getServiceConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (envelope.version != SoapEnvelope.VER12) {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE_XML_CHARSET_UTF_8);
        } else {
            connection.setRequestProperty("Content-Type", CONTENT_TYPE_SOAP_XML_CHARSET_UTF_8
                    + (soapAction.length() > 2 ? ";action=" + soapAction : ""));
        }
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                HeaderProperty hp = (HeaderProperty) headers.get(i);
                connection.setRequestProperty(hp.getKey(), hp.getValue());
            }
        }
        connection.setRequestMethod("POST");
        sendData(requestData, connection, envelope);

        List retHeaders = null;
        InputStream is;
        int status = 0;
        try {
            status = connection.getResponseCode();
            retHeaders = connection.getResponseProperties();
            is = connection.openInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
            if (is == null) {
                connection.disconnect();
                throw e;
            }
            if (retHeaders == null) {
                retHeaders = connection.getResponseProperties();
            }
        }
        boolean gZippedContent = false;
        boolean xmlContent = status < 400;
        if (retHeaders != null) {
            for (int i = 0; i < retHeaders.size(); i++) {
                HeaderProperty hp = (HeaderProperty) retHeaders.get(i);
                if (hp.getKey() == null || hp.getValue() == null) {
                    continue;
                }
                if (hp.getKey().equalsIgnoreCase("content-encoding") && hp.getValue().equalsIgnoreCase("gzip")) {
                    gZippedContent = true;
                }
                if (hp.getKey().equalsIgnoreCase("content-type") && hp.getValue().toLowerCase().contains("xml")) {
                    xmlContent = true;
                }
            }
        }
        if (gZippedContent) {
            is = new GZIPInputStream(is);
        }
        if (!xmlContent) {
            // an HTTP error without a SOAP body
            String body = new String(readAll(is), "UTF-8");
            connection.disconnect();
            // This stub throws a plain IOException whose message holds the status and body text.
            // ksoap2-android instead throws HttpResponseException, an IOException subclass that
            // also exposes the status code and response headers to callers.
            throw new IOException("HTTP request failed, HTTP status: " + status + (body.length() > 0 ? " " + body : ""));
        }
        if (outputFile != null) {
            OutputStream fos = new FileOutputStream(outputFile);
            try {
                fos.write(readAll(is));
            } finally {
                fos.close();
            }
            is = new BufferedInputStream(new FileInputStream(outputFile));
        }
        if (debug) {
            byte[] buf = readAll(is);
            responseDump = new String(buf, "UTF-8");
            is = new ByteArrayInputStream(buf);
        }
        parseResponse(envelope, is, retHeaders);
        connection.disconnect();
        return retHeaders;
    }

    protected static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int rd;
        while ((rd = is.read(buf)) != -1) {
            bos.write(buf, 0, rd);
        }
        is.close();
        return bos.toByteArray();
    }

    protected void sendData(byte[] requestData, ServiceConnection connection, SoapEnvelope envelope) throws IOException {
        connection.setRequestProperty("Content-Length", "" + requestData.length);
        connection.setFixedLengthStreamingMode(requestData.length);
        OutputStream os = connection.openOutputStream();
        os.write(requestData, 0, requestData.length);
        os.flush();
        os.close();
    }

    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(proxy, url, timeout);
    }
}
