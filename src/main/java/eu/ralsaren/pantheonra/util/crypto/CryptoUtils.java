/*
 * Provides static hashing, AES stream encryption, RSA encryption and Base64 helpers, sharing one
 * SecureRandom for keys and IVs. AES output is the 16-byte random IV followed by CBC ciphertext,
 * and decryptAes reads that IV back from the front of the stream, so the two work as a pair with
 * the same 16-byte key from generateAesKey. getPublicApiKey rebuilds an RSA public key from the
 * CRT private key in Settings for encryptRsa. Digest setup failures become IllegalStateException,
 * AES failures IOException, and key or licence errors PantheonError.
 */
package eu.ralsaren.pantheonra.util.crypto;

import android.util.Base64;

import error.AppException;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption helpers: SHA-1 password hashes in the form "sha1$salt$hex", SHA-256
 * digests (request signatures), AES for backups (16-byte key, random IV written ahead of the
 * data), RSA with the public half of the site's API key, and the plain Base64 coder of the licence
 * file.
 */
public class CryptoUtils {

    /**
     * PKCS5 padding rounds the ciphertext up to the next multiple of 16, and a full block is added
     * when the length is already a multiple: 20 bytes become 32, and 16 also become 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * One generator serves both generateAesKey and the IV of each encryptAes call.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Hash format "sha1$" + salt + "$" + hex(SHA-1(salt + password)).
     */
    public static class SHA1PasswordHasher {

        public String encode(String password, String salt) {
            // The salt goes before the password, e.g. salt "ab" and password "x" hash "abx". A
            // salt containing '$' cannot be verified, because verify takes the text between the
            // first two '$' as the salt.
            return "sha1$" + salt + "$" + toHex(digest("SHA-1", (salt + password).getBytes(StandardCharsets.UTF_8)));
        }

        public boolean verify(String password, String encoded) {
            if (password == null || encoded == null) {
                return false;
            }
            // Limit 3 keeps the rest after the second '$' in parts[2]. The whole string is then
            // rebuilt from the stored salt and compared, so the hex must be lowercase, as toHex
            // writes it, and "sha1" must match exactly.
            String[] parts = encoded.split("\\$", 3);
            if (parts.length != 3 || !"sha1".equals(parts[0])) {
                return false;
            }
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            return MessageDigest.isEqual(encode(password, parts[1]).getBytes(StandardCharsets.UTF_8),
                    encoded.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static byte[] sha256Digest(byte[] data) {
        return digest("SHA-256", data);
    }

    public static byte[] sha256Digest(InputStream in) throws IOException {
        MessageDigest md = newDigest("SHA-256");
        byte[] buf = new byte[8192];
        int n;
        // Hashes in 8 KB blocks, so large input need not fit in memory. The stream is left open.
        while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
        }
        return md.digest();
    }

    public static byte[] generateAesKey() {
        // 16 random bytes make an AES-128 key.
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    public static void encryptAes(byte[] key, InputStream in, OutputStream out) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = aes(Cipher.ENCRYPT_MODE, key, iv);
        // The IV is written unencrypted first, and decryptAes reads exactly these 16 bytes back
        // before any ciphertext.
        out.write(iv);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            // update returns null while it holds less than a full block, so only non-null parts
            // are written.
            byte[] part = cipher.update(buf, 0, n);
            if (part != null) {
                out.write(part);
            }
        }
        try {
            // doFinal emits the last block with its padding; without it up to 16 bytes would be
            // missing. Neither stream is closed.
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException("AES encryption failed", e);
        }
        out.flush();
    }

    public static void decryptAes(byte[] key, InputStream in, OutputStream out) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        // Loops because read may return fewer bytes than asked for. End of stream before 16 bytes
        // means there is no complete IV.
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new IOException("Encrypted data too short");
            }
            read += n;
        }
        Cipher cipher = aes(Cipher.DECRYPT_MODE, key, iv);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            byte[] part = cipher.update(buf, 0, n);
            if (part != null) {
                out.write(part);
            }
        }
        try {
            // doFinal checks and strips the padding; a padding failure, such as one caused by a
            // wrong key or damaged data, becomes an IOException.
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException("AES decryption failed (wrong key?)", e);
        }
        out.flush();
    }

    public static byte[] encryptAes(byte[] key, byte[] data) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Null data counts as empty, which gives the IV plus one padding block: 32 bytes.
        encryptAes(key, new java.io.ByteArrayInputStream(data == null ? new byte[0] : data), out);
        return out.toByteArray();
    }

    /**
     * Public half of the site's API key (settings.json "api_key"), so the cloud, which issued the
     * key, can read what is encrypted with it.
     */
    public static PublicKey getPublicApiKey() throws PantheonError {
        try {
            PrivateKey privateKey = Settings.getApiKey();
            // The public exponent is only reachable from a CRT private key; any other key type is
            // rejected with a PantheonError.
            if (!(privateKey instanceof RSAPrivateCrtKey)) {
                throw new PantheonError("API key has no public part");
            }
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        } catch (PantheonError e) {
            // Passes the PantheonError from the check above through unchanged.
            throw e;
        } catch (AppException | GeneralSecurityException e) {
            throw new PantheonError(e.getMessage(), e);
        }
    }

    public static byte[] encryptRsa(PublicKey publicKey, byte[] data) throws PantheonError {
        try {
            // PKCS#1 v1.5 padding limits data to the key size in bytes minus 11, e.g. 245 bytes
            // for a 2048-bit key. Longer data fails and is reported as a PantheonError.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new PantheonError("RSA encryption failed", e);
        }
    }

    /**
     * Licence file coder: Base64 of the UTF-8 text (no key).
     */
    public static byte[] encodeSomething(String text) {
        // NO_WRAP writes the Base64 output without line breaks.
        return Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeSomething(byte[] raw) throws PantheonError {
        try {
            return new String(Base64.decode(raw, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Base64.decode signals bad input with IllegalArgumentException, which is reported
            // here as an invalid licence.
            throw new PantheonError("Invalid licence file", e);
        }
    }

    private static Cipher aes(int mode, byte[] key, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("AES setup failed", e);
        }
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and SHA-256 are required on every Java platform, so callers get an unchecked
            // exception instead of a checked one.
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        return newDigest(algorithm).digest(data);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two lowercase hex digits, high nibble first. The 0xf mask drops the
            // sign extension, e.g. (byte) 0xA3 gives "a3".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
