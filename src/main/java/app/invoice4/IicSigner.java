/*
 * Computes an invoice identification code from seven invoice fields and a private key. The fields
 * are joined with "|" in a fixed order and signed with SHA256withRSA. The signature is then
 * hex-encoded, and an MD5 digest of the raw signature bytes is hex-encoded as well. computeIic
 * returns only the MD5 hex, while signInvoice returns both strings. The two methods repeat the
 * same steps, so a change to the field order or format must be made in both.
 */
package app.invoice4;

import eu.ralsaren.pantheonra.monitor.Log;

import fiscal2.FiscalFormat;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

public class IicSigner{

    private final String taxNumber;
    private final Date dateTime;
    private final String invoiceNumber;
    private final String businessPremises;
    private final String cashRegisterId;
    private final String totalAmount;
    private final String taxAmount;

    private final PrivateKey privateKey;

    public IicSigner(String taxNumber, Date dateTime, String invoiceNumber, String businessPremises, String cashRegisterId, String totalAmount, String taxAmount, PrivateKey privateKey) {
        this.taxNumber = taxNumber;
        this.dateTime = dateTime;
        this.invoiceNumber = invoiceNumber;
        this.businessPremises = businessPremises;
        this.cashRegisterId = cashRegisterId;
        this.totalAmount = totalAmount;
        this.taxAmount = taxAmount;
        this.privateKey = privateKey;
    }

    /**
     * Returns the MD5 hex of the RSA signature, which is always 32 hexadecimal characters because
     * MD5 yields 16 bytes.
     */
    public String computeIic()
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {

        Signature signature = Signature.getInstance("SHA256withRSA");


        // The key must suit RSA signing; any other key makes initSign throw InvalidKeyException.
        signature.initSign(privateKey);

        /*
        Creation of the String for hash
         */
        String hashable = taxNumber + "|" +
                FiscalFormat.formatIsoDateTime(dateTime) + "|" +
                invoiceNumber + "|" +
                businessPremises +"|"+
                cashRegisterId + "|" +
                totalAmount+ "|" +
                taxAmount;
        Log.debug("IKOFCreator", "To hash: "+ hashable);

        // The fields are joined in fixed order, for example T|<formatted date>|N|P|C|10.00|2.00,
        // and a null field appears as the text "null". The string is encoded with the platform
        // default charset.
        signature.update(hashable.getBytes());


        // The signature length equals the key's modulus size; a 2048-bit key gives 256 bytes,
        // which is 512 hex characters.
        final byte[] signatureBytes = signature.sign();

        String iicDigitalSignatureStringHex = okio.ByteString.of(signatureBytes).hex();

        Log.debug("IKOFCreator", "The IIC signature is: "+iicDigitalSignatureStringHex);

        // The digest is taken over the raw signature bytes, not over their hex text.
        byte[] iicDigitalSignatureBytes = MessageDigest.getInstance("MD5").digest(signatureBytes);

        String iicHex = okio.ByteString.of(iicDigitalSignatureBytes).hex();

        Log.debug("IKOFCreator", "The IIC signature is: "+iicDigitalSignatureStringHex);

        return iicHex;
    }

    /**
     * Runs the same signing and hashing as computeIic. The result receives the full signature hex
     * as its first argument and the 32-character MD5 hex as its second.
     */
    public IicResult signInvoice()
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {

        Signature signature = Signature.getInstance("SHA256withRSA");


        signature.initSign(privateKey);

        /*
        Creation of the String for hash
         */
        String hashable = taxNumber + "|" +
                FiscalFormat.formatIsoDateTime(dateTime) + "|" +
                invoiceNumber + "|" +
                businessPremises +"|"+
                cashRegisterId + "|" +
                totalAmount+ "|" +
                taxAmount;
        Log.debug("IKOFCreator", "To hash: "+ hashable);

        signature.update(hashable.getBytes());


        final byte[] signatureBytes = signature.sign();

        String iicDigitalSignatureStringHex = okio.ByteString.of(signatureBytes).hex();

        Log.debug("IKOFCreator", "The IIC signature is: "+iicDigitalSignatureStringHex);

        byte[] iicDigitalSignatureBytes = MessageDigest.getInstance("MD5").digest(signatureBytes);

        String iicHex = okio.ByteString.of(iicDigitalSignatureBytes).hex();

        Log.debug("IKOFCreator", "The IIC signature is: "+iicDigitalSignatureStringHex);

        return new IicResult(iicDigitalSignatureStringHex, iicHex);
    }

    /**
     * Pairs the two strings from signInvoice: iic receives the signature hex and signatureHash
     * receives the MD5 hex.
     */
    public static class IicResult{
        public String iic;
        public String signatureHash;

        public IicResult(String iic, String signatureHash) {
            this.iic = iic;
            this.signatureHash = signatureHash;
        }
    }
}
