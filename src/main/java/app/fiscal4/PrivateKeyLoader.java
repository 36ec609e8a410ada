/*
 * Opens a PKCS12 keystore from the stream and returns the private key of the first key-entry alias
 * the enumeration yields, using one password for both the store and the key. The key is held in a
 * static cache, so later calls return it without reading their arguments until clearCache runs.
 */
package app.fiscal4;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

public class PrivateKeyLoader {
    private static PrivateKey cachedKey;

    public static void clearCache() {
        cachedKey = null;
    }

    public static PrivateKey loadPrivateKey(InputStream inputStream,  String password) throws FiscalException {
        if (cachedKey!=null)
            return cachedKey;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(inputStream, password.toCharArray());
            Enumeration<String> aliases = store.aliases();
            for (; aliases.hasMoreElements();) {
                String name = aliases.nextElement();
                if (store.isKeyEntry(name)) {
                    Log.debug("FiskalParams", "Found key in alias=" + name);
                    // The cast assumes the entry holds a PrivateKey; a failed cast is caught below
                    // like any other error.
                    return cachedKey = (PrivateKey)store.getKey(name, password.toCharArray()) ;
                } else {
                    Log.debug("FiskalParams", "Not key in alias=" + name);
                }
            }
            throw new Exception("Private key not found");
        } catch (Exception e) {
            // Any failure, such as a wrong password, a malformed store, a null password or no key
            // entry, surfaces as FiscalException with the keystore-open message.
            throw new FiscalException(R.string.error_keystore_open,e);
        }
    }

}
