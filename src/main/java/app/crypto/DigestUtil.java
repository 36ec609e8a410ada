package app.crypto;

import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * SHA-256 of request bodies (the cloud signature) and password hashes, see CryptoUtils.
 */
public class DigestUtil {

    public static class PasswordHasher {

        public String hash(String password, String salt) {
            return new CryptoUtils.SHA1PasswordHasher().encode(password, salt);
        }

        public boolean verify(String password, String encoded) {
            return new CryptoUtils.SHA1PasswordHasher().verify(password, encoded);
        }
    }

    public static byte[] digestStream(InputStream in) throws IOException {
        return CryptoUtils.sha256Digest(in);
    }

    public static byte[] digestBytes(byte[] data) {
        return CryptoUtils.sha256Digest(data);
    }
}
