package eu.ralsaren.fiscalization.hr;

import eu.ralsaren.pantheonra.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Where a fiscal client finds its certificate (PKCS12 keystore and password), the service URL
 * and timeout. Subclasses supply the country's values.
 */
public abstract class FiskalParams {

    public abstract InputStream getKeyStoreInputStream();

    public abstract String getPassword();

    public abstract String getFiskalUrl();

    public boolean isInProduction() {
        return false;
    }

    /** Connect and read timeout of one call. */
    public int getTimeoutSeconds() {
        return 10;
    }

    /** Certificate of the first key entry, read with the stored password. */
    public X509Certificate getCertificate() throws FiskalError {
        try {
            return getCertificate(getPassword());
        } catch (FiskalError e) {
            throw e;
        } catch (Exception e) {
            throw new FiskalError(R.string.error_keystore_open, e);
        }
    }

    /** Certificate of the first key entry, read with password; fails on a wrong password. */
    public X509Certificate getCertificate(String password) throws Exception {
        InputStream is = getKeyStoreInputStream();
        if (is == null) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(is, password == null ? new char[0] : password.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    return (X509Certificate) keyStore.getCertificate(alias);
                }
            }
            return null;
        } finally {
            is.close();
        }
    }

    /** Private key of the first key entry. */
    public PrivateKey getPrivateKey() throws FiskalError {
        InputStream is = getKeyStoreInputStream();
        try {
            return PrivKey.getPrivateKey(is, getPassword() == null ? "" : getPassword());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (java.io.IOException ignored) {
                // already read
            }
        }
    }
}
