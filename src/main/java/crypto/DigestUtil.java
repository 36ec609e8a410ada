package crypto;

import error.AppException;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Licence file coder (plain Base64) and backup encryption, see CryptoUtils and StreamUtils.
 */
public class DigestUtil {

    public static byte[] encode(String text) {
        return CryptoUtils.encodeSomething(text);
    }

    public static String decode(byte[] raw) throws AppException {
        return CryptoUtils.decodeSomething(raw);
    }

    public static byte[] generateRandomKey() {
        return StreamUtils.generateKey();
    }

    public static void encrypt(byte[] key, InputStream in, OutputStream out) throws IOException {
        StreamUtils.encrypt(key, in, out);
    }

    public static void decrypt(byte[] key, InputStream in, OutputStream out) throws IOException {
        StreamUtils.decrypt(key, in, out);
    }

    public static byte[] encryptBytes(byte[] key, byte[] data) throws IOException {
        return StreamUtils.encryptBytes(key, data);
    }

    public static byte[] getMasterKey() throws AppException {
        return StreamUtils.getMasterKey();
    }

    public static byte[] wrapKey(byte[] masterKey, byte[] key) throws AppException {
        return StreamUtils.wrapKey(masterKey, key);
    }
}
