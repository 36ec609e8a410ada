/*
 * Turns the API key text into a PrivateKey: PEM armour lines and all whitespace are removed, the
 * rest is Base64-decoded, and a PKCS#1 body is wrapped by wrapPkcs1 into the PKCS#8 form that
 * KeyFactory accepts. Decoding and key-spec errors are reported as AppException.
 */
package eu.ralsaren.pantheonra.util.crypto;

import android.util.Base64;

import error.AppException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads the RSA private key text of settings.json ("api_key"): PEM or bare Base64, PKCS#8
 * ("BEGIN PRIVATE KEY") or PKCS#1 ("BEGIN RSA PRIVATE KEY", wrapped into PKCS#8 here).
 */
public class PrivateKeyReaderUtil {

    public static PrivateKey load(String keyText) throws AppException {
        if (keyText == null || keyText.trim().isEmpty()) {
            throw new AppException("No API key in the site settings");
        }
        // The form is taken from the raw text before the armour is removed. Bare Base64 has no
        // header, so it is always read as PKCS#8.
        boolean pkcs1 = keyText.contains("BEGIN RSA PRIVATE KEY");
        String base64 = keyText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            byte[] der = Base64.decode(base64, Base64.DEFAULT);
            if (pkcs1) {
                der = wrapPkcs1(der);
            }
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new AppException("Cannot read the API key", e);
        }
    }

    /**
     * PKCS#8 PrivateKeyInfo around a PKCS#1 RSAPrivateKey: SEQUENCE { INTEGER 0,
     * SEQUENCE { rsaEncryption OID, NULL }, OCTET STRING { key } }.
     */
    private static byte[] wrapPkcs1(byte[] pkcs1) {
        byte[] algorithm = {0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        // Each DER element is tag, length, content. The key goes into an OCTET STRING (tag 0x04)
        // whose length derLength encodes.
        byte[] octet = concat(new byte[]{0x04}, derLength(pkcs1.length), pkcs1);
        byte[] body = concat(algorithm, octet);
        // The outer SEQUENCE (tag 0x30) length covers the version, the algorithm and the octet
        // string.
        return concat(new byte[]{0x30}, derLength(body.length), body);
    }

    private static byte[] derLength(int length) {
        // Below 128 the length is one byte. Otherwise 0x81 to 0x83 gives the number of big-endian
        // length bytes that follow, e.g. 1190 becomes 0x82 0x04 0xA6.
        if (length < 0x80) {
            return new byte[]{(byte) length};
        } else if (length < 0x100) {
            return new byte[]{(byte) 0x81, (byte) length};
        } else if (length < 0x10000) {
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] p : parts) {
            size += p.length;
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }
}
