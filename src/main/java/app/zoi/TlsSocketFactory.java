/*
 * Wraps another SSLSocketFactory. Every createSocket overload delegates to it and then passes the
 * result through enableTls12, while the cipher suite queries go straight to the delegate.
 */
package app.zoi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Configures the underlying SSL Socket to use the TLS 1.2 protocol.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the enabled list rather than adding to it, so a server that
     * cannot negotiate TLSv1.2 fails the handshake, and a platform lacking it throws
     * IllegalArgumentException here.
     */
    private static final String[] ENABLED_PROTOCOLS = {"TLSv1.2"};

    final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.delegate = sslSocketFactory;
    }

    // TLS layer configurers
    private Socket enableTls12(Socket socket) {
        // A socket that is not an SSLSocket comes back unchanged, so the restriction only applies
        // when the delegate returns SSL sockets.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(ENABLED_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket; it gets the same protocol
        // restriction as the others.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    // Original (default) ciphers
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    // Lower level socket configurers are invoked

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }


}
