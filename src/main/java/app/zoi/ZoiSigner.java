/*
 * Computes a hex ZOI value from six receipt values and a private key, all fixed at construction.
 * computeZoi joins the business ID, the formatted issue date, the invoice number, the cash
 * register ID, the invoice sequence and the total amount with no separators. It signs the UTF-8
 * bytes with SHA256withRSA, hashes the signature with MD5 and returns the digest as hex through
 * BarcodeEncoder.
 */
package app.zoi;

import eu.ralsaren.pantheonra.monitor.Log;

import app.encoding.BarcodeEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZoiSigner {
    /**
     * Locale.US keeps the digits ASCII. The time is formatted in the default time zone, so the
     * same Date yields different input on devices set to other zones.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
    private final String businessId;
    private final String invoiceNumber;
    private final String cashRegisterId;
    private final String invoiceSequence;
    private final String totalAmount;
    private final Date issueDate;
    private final PrivateKey privateKey;

    public ZoiSigner(String businessId, String invoiceNumber, String cashRegisterId,
                     String invoiceSequence, String totalAmount, Date issueDate,
                     PrivateKey privateKey) {
        this.businessId = businessId;
        this.invoiceNumber = invoiceNumber;
        this.cashRegisterId = cashRegisterId;
        this.invoiceSequence = invoiceSequence;
        this.totalAmount = totalAmount;
        this.issueDate = issueDate;
        this.privateKey = privateKey;
    }

    public String computeZoi() throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        // initSign must come before update, as the Signature API requires; a key unsuitable for
        // RSA makes initSign throw InvalidKeyException.
        Signature privateSignature = Signature.getInstance("SHA256withRSA");
        privateSignature.initSign(privateKey);
        // Field order is part of the signed input: swapping any two fields changes the resulting
        // value.
        String toHash = businessId + dateFormat.format(issueDate) + invoiceNumber +
                cashRegisterId + invoiceSequence  + totalAmount;
        Log.debug("ZOICreator", "To hash: " + toHash);
        // Rebuilds the same concatenation as toHash, so the debug log matches the signed text only
        // while both expressions stay identical.
        privateSignature.update((businessId + dateFormat.format(issueDate) +
                invoiceNumber + cashRegisterId + invoiceSequence +
                totalAmount) .getBytes("UTF-8"));
        byte[] signature = privateSignature.sign();

        // MD5 turns the RSA signature, whose length depends on the key size, into a fixed 16-byte
        // digest.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(signature);

        byte[] output = md.digest();
        BarcodeEncoder encode = BarcodeEncoder.encode(output);
        Log.debug("ZOICreator", "ZOI: " + encode.toHexString());
        return encode.toHexString();
    }
}
