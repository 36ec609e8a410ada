package crypto;

import error.AppException;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * Backup encryption: AES with the backup key, and the key wrapped with the public half of the
 * site's API key (X.509 bytes from getMasterKey), see CryptoUtils.
 */
public class StreamUtils {

    public static byte[] generateKey() {
        return CryptoUtils.generateAesKey();
    }

    public static void encrypt(byte[] key, InputStream in, OutputStream out) throws IOException {
        CryptoUtils.encryptAes(key, in, out);
    }

    public static void decrypt(byte[] key, InputStream in, OutputStream out) throws IOException {
        CryptoUtils.decryptAes(key, in, out);
    }

    public static byte[] encryptBytes(byte[] key, byte[] data) throws IOException {
        return CryptoUtils.encryptAes(key, data);
    }

    public static byte[] getMasterKey() throws AppException {
        return CryptoUtils.getPublicApiKey().getEncoded();
    }

    public static byte[] wrapKey(byte[] masterKey, byte[] key) throws AppException {
        try {
            return CryptoUtils.encryptRsa(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(masterKey)), key);
        } catch (GeneralSecurityException e) {
            throw new AppException("Cannot wrap the backup key", e);
        }
    }
}
