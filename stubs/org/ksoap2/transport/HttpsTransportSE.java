/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.transport.HttpsTransportSE: HttpTransportSE to https://host:port/file over an
 * HttpsServiceConnectionSE.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.Proxy;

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

    /** A new connection for each call (kept for callers that set a socket factory on it). */
    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        connection = new HttpsServiceConnectionSE(proxy, host, port, file, timeout);
        return connection;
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
