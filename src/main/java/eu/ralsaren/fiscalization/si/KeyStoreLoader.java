/*
 * Static helpers for keystores. They turn certificate streams into an in-memory keystore of
 * trusted entries, load a typed keystore from a stream, read the issuer, subject and serial of a
 * key entry's certificate, fetch the private key and produce SHA256withRSA signatures. The
 * certificate lookup and the key lookup each scan the aliases on their own and take the first key
 * entry they meet. A keystore with a single key entry therefore gives matching results from both.
 */
package eu.ralsaren.fiscalization.si;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Keystore loading and signing helpers
 */
public class KeyStoreLoader {


    /**
     * Builds a keystore from certificate input streams
     *
     * @param certificateInputStreams list of certificate inputStreams
     * @return loaded keystore
     */
    public static KeyStore getCertificateChain(ArrayList<InputStream> certificateInputStreams, String certificatePassword) throws GeneralSecurityException {

        // Every stream must yield at least one certificate; a single empty stream aborts the whole
        // load with IllegalArgumentException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<Certificate> trustedCerts=null;
        for(InputStream t:certificateInputStreams) {
            Collection<? extends Certificate> streamCerts = certificateFactory.generateCertificates(t);
            if (streamCerts.isEmpty()) {
                throw new IllegalArgumentException("expected non-empty set of trusted certificates");
            }
            if (trustedCerts == null)
                trustedCerts = new ArrayList<Certificate>();
            trustedCerts.addAll(streamCerts);
        }
        // trustedCerts stays null until the first stream is parsed, so null here means the list
        // held no streams.
        if(trustedCerts==null)
            throw new IllegalArgumentException("no certificates loaded");

        // A null certificatePassword throws NullPointerException at this point.
        KeyStore keyStore = newEmptyKeyStore(certificatePassword.toCharArray());
        int index = 0;
        // Each certificate, duplicates included, becomes a trusted entry under aliases "0", "1",
        // and so on in stream order; three certificates from two streams get 0, 1 and 2.
        for (Certificate certificate : trustedCerts) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }
        return keyStore;
    }
    private static KeyStore newEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null; // By convention, null input stream creates empty KeyStore.
            // Loading from a null stream reads nothing, so an IOException is not expected and is
            // rethrown as an AssertionError rather than a checked exception.
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a keystore from a certificate input stream
     *
     * @param certificateInputStream inputStream
     * @return loaded keystore
     */
    public static KeyStore getCertificateChain(InputStream certificateInputStream, String certificatePassword) throws GeneralSecurityException {

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // A single-stream version of the same flow: the stream may hold several certificates, and
        // each becomes its own numbered entry.
        Collection<? extends Certificate> trustedCerts = certificateFactory.generateCertificates(certificateInputStream);
        if (trustedCerts.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }
        KeyStore keyStore = newEmptyKeyStore(certificatePassword.toCharArray());
        int index = 0;
        for (Certificate certificate : trustedCerts) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }
        return keyStore;
    }

    /**
     * Creates the named keystore type and reads it from the stream. A null password is passed on
     * as null, and the stream is left open for the caller to close.
     */
    public static KeyStore loadKeystore(
            InputStream keystoreStream,
            String keystoreType,
            String keystorePassword) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

        // Create key store of the given type
        KeyStore keystore = KeyStore.getInstance(keystoreType);

        // Load key store
        keystore.load(
                keystoreStream,
                keystorePassword == null ? null : keystorePassword.toCharArray());

        return keystore;
    }

    /**
     * The helper throws instead of returning null, so a keystore without a suitable entry reaches
     * the caller as KeyStoreException.
     */
    public static String getIssuerFromKeyInKeystore(KeyStore keystore) throws KeyStoreException {
        X509Certificate x509cert = getX509CertificateFromKeystore(keystore);
        if (x509cert != null) {
            Principal principal = x509cert.getIssuerDN();
            String result = principal.getName();
            Log.debug("KEYSTORE", result);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the issuer method, returning the subject DN.
     */
    public static String getSubjectFromKeyInKeystore(KeyStore keystore) throws KeyStoreException {
        X509Certificate x509cert = getX509CertificateFromKeystore(keystore);
        if (x509cert != null) {
            Principal principal = x509cert.getSubjectDN();
            String result = principal.getName();
            Log.debug("KEYSTORE", result);

            return result;
        } else {
            return null;
        }

    }

    /**
     * Same lookup, returning the certificate serial number and logging it in decimal.
     */
    public static BigInteger getSerialNumberFromKeyInKeystore(KeyStore keystore) throws KeyStoreException {
        X509Certificate x509cert = getX509CertificateFromKeystore(keystore);
        if (x509cert != null) {
            BigInteger result = x509cert.getSerialNumber();
            Log.debug("KEYSTORE", result.toString());
            return result;
        } else {
            return null;
        }

    }

    /**
     * Walks aliases in the keystore's enumeration order and returns the first key entry whose
     * certificate is X.509. Trusted-certificate entries are skipped.
     */
    private static X509Certificate getX509CertificateFromKeystore(KeyStore keystore) throws KeyStoreException {
        // get certificate alias
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keystore.isKeyEntry(alias)) {
                Certificate cert = keystore.getCertificate(alias);
                if (cert instanceof X509Certificate)
                    return (X509Certificate) cert;
            }
        }
        throw new KeyStoreException("Private key not found!");
    }

    /**
     * Returns the key of the first key entry in alias order, without checking its certificate. A
     * null password throws NullPointerException and a wrong one throws UnrecoverableKeyException.
     * A secret-key entry fails the cast with ClassCastException.
     */
    public static PrivateKey getPrivateKeyFromKeystore(KeyStore keystore, String password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        // get certificate alias
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keystore.isKeyEntry(alias)) {
                return (PrivateKey) keystore.getKey(alias, password.toCharArray());
            }
        }
        throw new KeyStoreException("Private key not found!");
    }

    /**
     * Signs the UTF-8 bytes of stringToSign with SHA256withRSA, using the key from
     * getPrivateKeyFromKeystore. The checked encoding and algorithm exceptions become
     * RuntimeException, while key and signing failures reach the caller.
     */
    public static byte[] sign(KeyStore privateKeystore, String stringToSign, String password) throws UnrecoverableKeyException, KeyStoreException, InvalidKeyException, SignatureException {
        try {
            // convert string to byte[] with UTF-8 encoding
            byte[] dataToSign = stringToSign.getBytes("UTF-8");
            // Create signature instance
            Signature signature = Signature.getInstance("SHA256withRSA");
            // init with private key
            signature.initSign(KeyStoreLoader.getPrivateKeyFromKeystore(privateKeystore, password));
            // update with data
            signature.update(dataToSign);
            // return generated signature
            return signature.sign();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("SHA256withRSA not supported, wrong system?");
        }

    }


}
