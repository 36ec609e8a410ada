/*
 * Computes the signed invoice code from seven invoice fields and a private key. The fields are
 * joined with "|", the joined string is signed with SHA256withRSA, and the MD5 digest of the raw
 * signature bytes is hex-encoded. generate returns only the digest hex, while generateIKOF returns
 * both the signature hex and the digest hex. Each call creates its own Signature and
 * MessageDigest, so one instance can be used repeatedly.
 */
package eu.ralsaren.fiscalization.me;

import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

import okio.ByteString;

public class IKOFCreator {

    private final String issuerTIN;
    private final Date dateTimeCreated;
    private final String invoiceNumber;
    private final String busiUnitCode;
    private final String tcrCode;
    private final String softCode;
    /**
     * The total is used exactly as given, so any number formatting must be done by the caller
     * before construction.
     */
    private final String totalPrice;
    private final PrivateKey privateKey;

    public IKOFCreator(String issuerTIN,
                       Date dateTimeCreated,
                       String invoiceNumber,
                       String busiUnitCode,
                       String tcrCode,
                       String softCode,
                       String totalPrice,
                       PrivateKey privateKey) {
        this.issuerTIN = issuerTIN;
        this.dateTimeCreated = dateTimeCreated;
        this.invoiceNumber = invoiceNumber;
        this.busiUnitCode = busiUnitCode;
        this.tcrCode = tcrCode;
        this.softCode = softCode;
        this.totalPrice = totalPrice;
        this.privateKey = privateKey;
    }

    /**
     * Returns 32 lowercase hex characters, the MD5 of the RSA signature bytes.
     */
    public String generate() throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        String separator = "|";
        // Fields are joined in a fixed order, e.g. "A1|<formatted date>|7|bu1|tcr1|sw1|10.00"; a
        // null field becomes the text "null", and changing the order changes every result.
        String combined = issuerTIN + separator +
                Format.asFiskaMElDateTimeString(dateTimeCreated) + separator +
                invoiceNumber + separator +
                busiUnitCode + separator +
                tcrCode + separator +
                softCode + separator +
                totalPrice;
        Log.debug("IKOFCreator", "To hash: " + combined);

        // getBytes() uses the platform default charset, UTF-8 on Android, so non-ASCII text in a
        // field is signed as UTF-8 bytes.
        signature.update(combined.getBytes());
        // The signature is as long as the RSA key modulus, e.g. 256 bytes for a 2048-bit key,
        // which gives 512 hex characters.
        byte[] iicSignature = signature.sign();

        ByteString bs = ByteString.of(iicSignature);
        String iicSignatureString = bs.hex();
        Log.debug("IKOFCreator", "The IIC signature is: " + iicSignatureString);

        MessageDigest md = MessageDigest.getInstance("MD5");
        // The digest is taken over the binary signature, not over its hex text; the 16 bytes
        // become 32 hex characters.
        byte[] iic = md.digest(iicSignature);
        String iicString = ByteString.of(iic).hex();
        Log.debug("IKOFCreator", "The IIC signature is: " + iicSignatureString);
        return iicString;
    }

    /**
     * Performs the same computation as generate. Because PKCS#1 v1.5 RSA signing is deterministic,
     * the same inputs and key produce the same ikof as generate, and the signature hex is returned
     * alongside it.
     */
    public IKOF generateIKOF() throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        String separator = "|";
        String combined = issuerTIN + separator +
                Format.asFiskaMElDateTimeString(dateTimeCreated) + separator +
                invoiceNumber + separator +
                busiUnitCode + separator +
                tcrCode + separator +
                softCode + separator +
                totalPrice;
        Log.debug("IKOFCreator", "To hash: " + combined);

        signature.update(combined.getBytes());
        byte[] iicSignature = signature.sign();

        ByteString bs = ByteString.of(iicSignature);
        String iicSignatureString = bs.hex();
        Log.debug("IKOFCreator", "The IIC signature is: " + iicSignatureString);

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] iic = md.digest(iicSignature);
        String iicString = ByteString.of(iic).hex();
        Log.debug("IKOFCreator", "The IIC signature is: " + iicSignatureString);
        return new IKOF(iicSignatureString, iicString);
    }

    /**
     * Holds the hex of the RSA signature and the hex of its MD5 digest, as produced by
     * generateIKOF.
     */
    public static class IKOF {
        public String signature;
        public String ikof;

        public IKOF(String signature, String ikof) {
            this.signature = signature;
            this.ikof = ikof;
        }
    }


}
