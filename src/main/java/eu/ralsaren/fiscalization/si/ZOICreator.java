/*
 * Computes the protected identifier for an invoice from six of its fields and a private RSA key.
 * The constructor only stores the values. generate joins them without separators, signs the UTF-8
 * bytes with SHA256withRSA and hashes the signature with MD5, returning 32 lowercase hex
 * characters. Each instance owns its own date formatter.
 */
package eu.ralsaren.fiscalization.si;

import eu.ralsaren.pantheonra.monitor.Log;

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

import okio.ByteString;

public class ZOICreator {

    /**
     * Formats the issue time to whole seconds in the JVM's default time zone, with Locale.US so
     * the digits stay ASCII.
     */
    private final SimpleDateFormat dursDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

    private final String taxNumber;
    private final String invoiceNumber;

    private final String businessPremiseID;
    private final String electronicDeviceID;
    private final String invoiceAmount;
    private final Date issueDateTime;
    private final PrivateKey privateKey;

    public ZOICreator(String taxNumber, String invoiceNumber, String businessPremiseID, String electronicDeviceID, String invoiceAmount, Date issueDateTime, PrivateKey privateKey) {
        this.taxNumber = taxNumber;
        this.invoiceNumber = invoiceNumber;
        this.businessPremiseID = businessPremiseID;
        this.electronicDeviceID = electronicDeviceID;
        this.invoiceAmount = invoiceAmount;
        this.issueDateTime = issueDateTime;
        this.privateKey = privateKey;
    }

    // Signs the concatenated invoice fields with SHA256withRSA and returns the MD5 of the signature as hex.
    public String generate() throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {

        Signature signature = Signature.getInstance("SHA256withRSA");
        // initSign throws InvalidKeyException if the key cannot be used for RSA signing.
        signature.initSign(privateKey);

        // The field order is tax number, formatted time, invoice number, premise ID, device ID and
        // amount. With the test values this gives 10202897, then the formatted time, then
        // 14536CFBLAG266.71. Because there are no separators, changing how any field is formatted
        // changes the signed input.
        String combined =
                        taxNumber + dursDateFormat.format(issueDateTime) +
                        invoiceNumber +
                        businessPremiseID +
                        electronicDeviceID +
                        invoiceAmount;
        Log.debug("ZOICreator", "To hash: " + combined);

        signature.update((
                taxNumber + dursDateFormat.format(issueDateTime) +
                invoiceNumber +
                businessPremiseID +
                electronicDeviceID +
                invoiceAmount
                ).getBytes("UTF-8"));

        byte [] signBytes = signature.sign();

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(signBytes);

        ByteString bs = ByteString.of(md.digest());

        Log.debug("ZOICreator", "ZOI: " + bs.hex());

        return bs.hex();
    }


}
