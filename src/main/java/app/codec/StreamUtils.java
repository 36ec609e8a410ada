package app.codec;

import error.AppException;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

/**
 * Coder of the licence file (lcinfo.sup): plain Base64 of the UTF-8 JSON, see CryptoUtils.
 */
public class StreamUtils {

    public static byte[] encode(String text) {
        return CryptoUtils.encodeSomething(text);
    }

    public static String decode(byte[] raw) throws AppException {
        return CryptoUtils.decodeSomething(raw);
    }
}
