/*
 * Builds a TLS SSLContext for mutual TLS. Key managers come from clientCert, unlocked with
 * clientCertPassword, and trust managers come from certStore. createSSLContext is the public entry
 * point and builds a fresh context with a new SecureRandom on each call. getTrustManagers can also
 * be called on its own to get the same trust setup.
 */
package eu.ralsaren.fiscalization.si;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextCreator {

    private KeyStore certStore;
    private KeyStore clientCert;
    private String certStorePassword;
    private String clientCertPassword;

    public SSLContextCreator(KeyStore certStore, KeyStore clientCert, String certStorePassword, String clientCertPassword) {
        this.certStore = certStore;
        this.clientCert = clientCert;
        this.certStorePassword = certStorePassword;
        this.clientCertPassword = clientCertPassword;
    }

    /**
     * Leaves both passwords null, so the client key store is loaded into the key manager factory
     * with a null password.
     */
    public SSLContextCreator(KeyStore certStore, KeyStore clientCert) {
        this.certStore = certStore;
        this.clientCert = clientCert;
    }


    private SSLContext sslContextForTrustedCertificates() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(clientCert, clientCertPassword == null ? null : clientCertPassword.toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), getTrustManagers(), new SecureRandom());

        return sslContext;
    }

    public SSLContext createSSLContext() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return sslContextForTrustedCertificates();
    }

    public TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // A null certStore makes the factory fall back to the platform's default trusted
        // certificates.
        trustManagerFactory.init(certStore);
        return  trustManagerFactory.getTrustManagers();
    }

}
