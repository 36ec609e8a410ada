/*
 * Reads a PKCS12 keystore from the stream and returns the X.509 certificate of the first key-entry
 * alias whose certificate is X.509. Aliases that are not key entries, or that hold another
 * certificate type, are skipped. The result is cached statically, so after one success every call
 * returns it and ignores its stream and password until clearCache runs. clearCache also clears
 * PrivateKeyLoader's cache.
 */
package app.fiscal4;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertificateLoader {
    private static X509Certificate cachedCert;

    public static void clearCache() {
        cachedCert = null;
        PrivateKeyLoader.clearCache();
    }

    public static X509Certificate loadCertificate(InputStream in, String password) throws FiscalException {
        if (cachedCert!=null)
            return cachedCert;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            Log.debug("FiskalParems", " before load keystore");
            ks.load(in, password.toCharArray());
            Log.debug("FiskalParems", " after load keystore");
            Enumeration<String> aliases = ks.aliases();
            for (; aliases.hasMoreElements();) {
                String name = aliases.nextElement();
                if (ks.isKeyEntry(name)) {
                    Certificate cert = ks.getCertificate(name);
                    if (cert instanceof X509Certificate) {
                        Log.debug("FiskalParams", "X509Certificate found in alias=" + name);
                        return  (X509Certificate) (cachedCert=(X509Certificate) cert);
                    } else {
                        Log.debug("FiskalParams", "Not a X509Certificate in alias=" + name);
                    }
                } else {
                    Log.debug("FiskalParams", "No key in alias=" + name);
                }
            }

            // Reached when no alias qualified; this exception and any load failure (wrong
            // password, unreadable stream, null password) are wrapped as FiscalException below.
            throw new KeyStoreException("Private key not found!");

        } catch (Exception e) {
            throw new FiscalException(R.string.error_keystore_open,e);
        }
    }
}
