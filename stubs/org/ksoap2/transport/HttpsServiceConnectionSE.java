/*
 * Stand-in for ksoap2-android (com.google.code.ksoap2-android, not served on Maven Central):
 * org.ksoap2.transport.HttpsServiceConnectionSE, a ServiceConnection over HttpsURLConnection that
 * can take its own SSLSocketFactory (client certificate / trust store).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.net.Proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE extends ServiceConnectionSE {

    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        this(null, host, port, file, timeout);
    }

    public HttpsServiceConnectionSE(Proxy proxy, String host, int port, String file, int timeout) throws IOException {
        super(proxy, HttpsTransportSE.buildUrl(host, port, file), timeout);
    }

    private SSLSocketFactory socketFactory;
    private HostnameVerifier hostnameVerifier;
    /** Set once a request went over this connection (an HttpURLConnection serves one request). */
    boolean used;

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        socketFactory = sf;
        ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return socketFactory;
    }

    public void setHostnameVerifier(HostnameVerifier v) {
        hostnameVerifier = v;
        ((HttpsURLConnection) connection).setHostnameVerifier(v);
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
