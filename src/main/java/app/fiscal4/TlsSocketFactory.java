/*
 * Builds one TLS context in the constructor and passes every createSocket call through to its
 * factory. Each resulting socket then has its enabled protocols and cipher suites narrowed before
 * it is returned. The context gets no key managers, so no client certificate is offered. The two
 * cipher-suite getters report the delegate's lists as they are, because narrowing happens only on
 * created sockets.
 */
package app.fiscal4;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that enables the supported TLS 1.2+ protocols and the
 * supported cipher suites that offer encryption and authentication on the
 * sockets it creates; server certificates are checked against the
 * platform's default trust store.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Trust managers from the default TrustManagerFactory, shared by every socket this factory
     * creates.
     */
    TrustManager[] trustManagers;

    /**
     * Factory from the TLS context; all five createSocket overloads delegate to it and pass its
     * output through enableTls.
     */
    private SSLSocketFactory delegateFactory;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore selects the platform's default trusted certificates; a
            // KeyStoreException is rethrown as KeyManagementException to fit the constructor's
            // declared exceptions.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        this.trustManagers = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null,trustManagers,new SecureRandom());
        this.delegateFactory = sslContext.getSocketFactory();
    }

    /**
     * Non-SSL sockets, null included, are returned unchanged; filtering starts from what this
     * socket reports as supported, so the outcome depends on the platform.
     */
    private Socket enableTls(Socket socket) {
        if (socket!=null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] supportedProtocols = sslSocket.getSupportedProtocols();
            Log.debug("TLSSocketFactory", "Supported protocols: "+ TextUtils.join(",",supportedProtocols));
            sslSocket.setEnabledProtocols(filterProtocols(supportedProtocols));
            sslSocket.setEnabledCipherSuites(filterCipherSuites(sslSocket.getSupportedCipherSuites()));
        }
        return socket;
    }

    private static String[] filterProtocols(String[] protocols) {
        List<String> kept = new ArrayList<String>();
        for (String p : protocols) {
            // Example: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2, TLSv1.3} keeps {TLSv1.2,
            // TLSv1.3}; matching is by SSL prefix or exact name, so any other entry passes.
            if (p.startsWith("SSL") || p.equals("TLSv1") || p.equals("TLSv1.1")) continue;
            kept.add(p);
        }
        return kept.toArray(new String[0]);
    }

    private static String[] filterCipherSuites(String[] suites) {
        List<String> kept = new ArrayList<String>();
        for (String s : suites) {
            // Drops names containing _NULL_ (no encryption), _anon_ (no server authentication) or
            // _EXPORT (export-grade), e.g. TLS_DH_anon_WITH_AES_128_CBC_SHA; the rest keep the
            // platform's order.
            if (s.contains("_NULL_") || s.contains("_anon_") || s.contains("_EXPORT")) continue;
            kept.add(s);
        }
        return kept.toArray(new String[0]);
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return this.enableTls(this.delegateFactory.createSocket(socket, s, i, b));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegateFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegateFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return this.enableTls(this.delegateFactory.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
        return this.enableTls(this.delegateFactory.createSocket(s, i, inetAddress, i1));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return this.enableTls(this.delegateFactory.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        return this.enableTls(this.delegateFactory.createSocket(inetAddress, i, inetAddress1, i1));
    }
}
