/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.transport.HttpsTransportSE: HttpTransportSE to https://host:port/file over an
 * HttpsServiceConnectionSE.
 */
package org.ksoap2.transport;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsTransportSE extends HttpTransportSE {

    protected final String host;
    protected final int port;
    protected final String file;
    protected HttpsServiceConnectionSE connection;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this(null, host, port, file, timeout);
    }

    public HttpsTransportSE(Proxy proxy, String host, int port, String file, int timeout) {
        super(proxy, buildUrl(host, port, file), timeout);
        this.host = host;
        this.port = port;
        this.file = file;
    }

    static String buildUrl(String host, int port, String file) {
        String path = file == null ? "" : file;
        if (path.length() > 0 && !path.startsWith("/")) {
            path = "/" + path;
        }
        return "https://" + host + ":" + port + path;
    }

    /**
     * The connection the next call goes over. Callers may set a socket factory (client
     * certificate) or hostname verifier on it before calling; each call needs a new
     * HttpURLConnection, which takes over the factory and verifier of the previous one.
     */
    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        if (connection == null || connection.used) {
            HttpsServiceConnectionSE previous = connection;
            connection = new HttpsServiceConnectionSE(proxy, host, port, file, timeout);
            if (previous != null && previous.getSSLSocketFactory() != null) {
                connection.setSSLSocketFactory(previous.getSSLSocketFactory());
            }
            if (previous != null && previous.getHostnameVerifier() != null) {
                connection.setHostnameVerifier(previous.getHostnameVerifier());
            }
        }
        return connection;
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {
        try {
            return super.call(soapAction, envelope, headers, outputFile);
        } finally {
            if (connection != null) {
                connection.used = true;
            }
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getPath() {
        return file;
    }
}
