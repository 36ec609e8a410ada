/*
 * Builds a TLS SSLContext for mutual authentication. The client key store feeds an X509
 * KeyManagerFactory, and the trust store feeds a TrustManagerFactory using the platform default
 * algorithm. Each call to getSslContext or getTrustManagers creates new managers, so the trust
 * manager FiscalizationClient passes to OkHttp is a separate instance from the one inside the
 * context.
 */
package app.zoi;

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

public class SslContextFactory {

    private KeyStore trustStore;
    private KeyStore keyStore;
    private String keyPassword;

    public SslContextFactory(KeyStore trustKeyStore, KeyStore clientKeyStore, String trustKeyPassword, String clientKeyPassword) {
        trustStore = trustKeyStore;
        keyStore = clientKeyStore;
        keyPassword = clientKeyPassword;
    }

    private SSLContext createSslContext() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        SSLContext sslContext;
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // A null client password is passed through as null rather than converted to an empty
        // array.
        keyManagerFactory.init(keyStore, keyPassword != null ? keyPassword.toCharArray(): null);
        sslContext = SSLContext.getInstance("TLS");
        // A new SecureRandom is created for each context.
        sslContext.init(keyManagerFactory.getKeyManagers(), getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    public SSLContext getSslContext() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return createSslContext();
    }

    public TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trust store makes TrustManagerFactory fall back to the platform's default trusted
        // certificates.
        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers();
    }
}
