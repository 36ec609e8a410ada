/*
 * Opens the keystore file at a path, trying PKCS12 first and BKS second. It reads the private key
 * stored under the alias "FISKAL 1" and prepares a SHA1withRSA signer over the message bytes.
 * Keystore open errors are printed and absorbed, so only the case where both formats fail is
 * reported. That case, and any failure while getting the key or setting up the signer, is thrown
 * as ZkiKeyStoreException.
 */
package eu.ralsaren.fiscalization.hr;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;

public class ZkiCreator {
    public static String createZKI(Context c, String pwd, final String msg, String certPath) throws Exception {
        KeyStore keyStore = null;
        try {
            // An exception here is printed and absorbed; keyStore stays null, which sends control
            // to the BKS attempt.
            keyStore = ZkiCreator.openPKCS12Keystore(certPath, pwd);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // fall back to a BKS keystore if the file is not PKCS12
        if (keyStore == null) {
            try {
                keyStore = ZkiCreator.openBKSKeystore(certPath, pwd);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Reached with null only when both formats failed; the thrown exception then carries a
        // message but no cause.
        if (keyStore != null) {
            try {
                Key privateKey = null;

                // both formats read the entry under the alias "FISKAL 1"; the keystore type
                // decides which password unlocks the key
                if (keyStore.getType().equals("PKCS12")) {
                    privateKey = keyStore.getKey("FISKAL 1", pwd.toCharArray());
                } else {
                    privateKey = keyStore.getKey("FISKAL 1", "password".toCharArray());
                }

                // A missing alias gives a null key, and initSign then throws; that exception, like
                // any other in this block, becomes "Error signing ZKI." with the cause attached.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign((PrivateKey) privateKey);
                // String.getBytes() without a charset uses the platform default encoding, so
                // non-ASCII characters in msg become bytes that depend on the platform.
                signer.update(msg.getBytes());
                return null;
            } catch (Exception e) {
                throw new ZkiKeyStoreException("Error signing ZKI.", e);
            }
        } else {
            throw new ZkiKeyStoreException("Error opening keystore.");
        }
    }

    /**
     * The stream is closed in finally even when load throws. KeyStore.getInstance throws
     * KeyStoreException when no installed provider offers the BKS type.
     */
    private static KeyStore openBKSKeystore(String path, String pwd)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {

		FileInputStream file_inputstream =
				new FileInputStream(path);

		try {
			KeyStore keyStore = KeyStore.getInstance("BKS");

			keyStore.load(file_inputstream, pwd.toCharArray());

			return keyStore;
		} finally {
			file_inputstream.close();
		}
	}

    /**
     * Same pattern as the BKS reader: a fresh stream per attempt, always closed, with load errors
     * passed to the caller.
     */
    private static KeyStore openPKCS12Keystore(String path, String pwd)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        FileInputStream file_inputstream =
                new FileInputStream(path);

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            keyStore.load(file_inputstream, pwd.toCharArray());

            return keyStore;
        } finally {
            file_inputstream.close();
        }
    }
}
