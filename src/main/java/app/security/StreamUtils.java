package app.security;

import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

/**
 * Password and PIN hashes ("sha1$salt$hex"), see CryptoUtils.SHA1PasswordHasher.
 */
public class StreamUtils {

    public static class PasswordHasher {

        public String hash(String password, String salt) {
            return new CryptoUtils.SHA1PasswordHasher().encode(password, salt);
        }

        public boolean verify(String password, String encoded) {
            return new CryptoUtils.SHA1PasswordHasher().verify(password, encoded);
        }
    }
}
