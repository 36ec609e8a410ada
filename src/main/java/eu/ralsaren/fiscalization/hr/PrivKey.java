/*
 * Loads the first key entry of a PKCS12 keystore and caches it in a static field. After that,
 * every call returns the cached key without reading the stream or checking the password. clear()
 * empties the cache, so the next getPrivateKey call loads a keystore again.
 */
package eu.ralsaren.fiscalization.hr;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

public class PrivKey {
    private static PrivateKey instance;

    /**
     * Does not close the stream, so the caller keeps ownership of it. Any failure, such as a null
     * password, a wrong password or a store with no key entry, is wrapped as FiskalError with
     * error_keystore_open.
     */
    public static PrivateKey getPrivateKey(InputStream is, String password) throws FiskalError {
        if (instance == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(is, password.toCharArray());

                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    if (keyStore.isKeyEntry(alias)) {
                        Log.debug("FiskalParams", "Found key in alias=" + alias);
                        // The key entry is unlocked with the same password as the store, and the
                        // loop stops at the first key entry; certificate-only aliases before it
                        // are logged and skipped.
                        instance = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
                        return instance;
                    } else {
                        Log.debug("FiskalParams", "Not key in alias=" + alias);
                    }
                }

                // Thrown inside the try, so it reaches the catch below and leaves as a FiskalError
                // like any other failure.
                throw new Exception("Private key not found");
            }
            catch (Exception ex) {
                throw new FiskalError(R.string.error_keystore_open, ex);
            }
        } else {
            return instance;
        }
    }

    /**
     * Only resets the cache; a key already returned to callers stays in use there.
     */
    public static void clear() {
        instance = null;
    }
}
