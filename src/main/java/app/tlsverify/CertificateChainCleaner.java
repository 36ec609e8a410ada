package app.tlsverify;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import k8.f_2;

/**
 * Cleans certificate chains presented by a peer.
 */
public abstract class CertificateChainCleaner {
    /**
     * Returns a certificate chain cleaner for {@code trustManager}.
     */
    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        // The concrete cleaner comes from f_2.i(). This class holds no state, so every call asks
        // it anew.
        return f_2.i().c(trustManager);
    }

    /**
     * Returns the cleaned certificate chain.
     * @param chain The supplied certificates
     * @param hostname The hostname
     * @return List of cleaned certificates
     * @throws SSLPeerUnverifiedException Thrown if the peer cannot be verified
     */
    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;
}
