/*
 * Reads the signing identity from a key store and signs data with it. Lookups walk the aliases in
 * enumeration order and stop at the first match. getPrivateKey takes the first key entry. The
 * certificate getters take the first key entry with an X.509 certificate and expose its issuer DN,
 * subject DN or serial number. signSha256 combines getPrivateKey with SHA256withRSA, and
 * loadKeyStore opens a store of a given type from a stream.
 */
package app.zoi;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class KeyStoreUtils {

    public static String getIssuerName(KeyStore keyStore) throws KeyStoreException {
        X509Certificate certificate = getCertificate(keyStore);
        if (certificate != null) {
            final String issuerName = certificate.getIssuerDN().getName();
            Log.debug("KEYSTORE", issuerName);
            return issuerName;
        } else {
            return null;
        }
    }

    public static PrivateKey getPrivateKey(KeyStore keyStore, String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Enumeration<String> aliasesEnum = keyStore.aliases();
        while (aliasesEnum.hasMoreElements()) {
            String alias = aliasesEnum.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                // Only the first key entry is tried. A wrong password makes getKey throw
                // UnrecoverableKeyException, a null password throws NullPointerException at
                // toCharArray, and a key that is not a PrivateKey fails the cast.
                return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
            }
        }
        throw new KeyStoreException("Private key not found!");
    }

    public static BigInteger getSerialNumber(KeyStore keyStore) throws KeyStoreException {
        X509Certificate certificate = getCertificate(keyStore);
        if (certificate != null) {
            final BigInteger serialNumber = certificate.getSerialNumber();
            Log.debug("KEYSTORE", serialNumber.toString());
            return serialNumber;
        } else {
            return null;
        }
    }

    public static String getSubjectName(KeyStore keyStore) throws KeyStoreException {
        X509Certificate certificate = getCertificate(keyStore);
        if (certificate != null) {
            final String subjectName = certificate.getSubjectDN().getName();
            Log.debug("KEYSTORE", subjectName);
            return subjectName;
        } else {
            return null;
        }
    }

    private static X509Certificate getCertificate(KeyStore keyStore) throws KeyStoreException {
        Enumeration<String> aliasesEnum = keyStore.aliases();
        while (aliasesEnum.hasMoreElements()) {
            String alias = aliasesEnum.nextElement();
            // Key entries whose certificate is missing or not X.509 are skipped, and the search
            // moves on to the next alias.
            if (keyStore.isKeyEntry(alias)) {
                final Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    return (X509Certificate) cert;
                }
            }
        }
        // Reached when no key entry holds an X.509 certificate, including for an empty store; all
        // three getters let this KeyStoreException propagate.
        throw new KeyStoreException("Private key not found!");
    }

    /**
     * With a null stream, KeyStore.load initialises an empty store of the given type instead of
     * reading one.
     */
    public static KeyStore loadKeyStore(InputStream keyStoreInputStream, String keyStoreType, String keyStorePassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        // if password is not set, pass null as password for truststore
        ks.load(keyStoreInputStream, keyStorePassword == null ? null : keyStorePassword.toCharArray());
        return ks;
    }

    public static byte[] signSha256(KeyStore keyStore, String data, String password) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        byte[] bytes;
        try {
            // The text is signed as UTF-8 bytes, so the signer and the verifier must encode the
            // same string identically.
            bytes = data.getBytes("UTF-8");
            Signature sig = Signature.getInstance("SHA256withRSA");
            PrivateKey key = KeyStoreUtils.getPrivateKey(keyStore, password);
            sig.initSign(key);
            sig.update(bytes);
            return sig.sign();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("SHA256withRSA not supported, wrong system?");
        }
    }
}
