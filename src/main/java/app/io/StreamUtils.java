package app.io;

import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the cloud signature covers: SHA-256 of the request body (X-Poskok-Signature is this digest
 * RSA-encrypted with the site's API key), see CryptoUtils.
 */
public class StreamUtils {

    public static byte[] readBytes(InputStream in) throws IOException {
        return CryptoUtils.sha256Digest(in);
    }

    public static byte[] toSignable(byte[] data) {
        return CryptoUtils.sha256Digest(data);
    }
}
