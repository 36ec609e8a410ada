/*
 * Produces fiscalization codes from seven invoice fields and an RSA private key. Both public
 * methods join the fields with "|" in a fixed order, sign that text with SHA256withRSA, encode the
 * signature with ByteSequence, and take the MD5 of the raw signature bytes. computeMd5 returns
 * only the encoded digest, while computeSignatures returns both codes in an IkofSignatures. Each
 * call creates its own Signature and MessageDigest, so an instance keeps no mutable state and
 * calls may repeat in any order.
 */
package app.invoice2;

import eu.ralsaren.pantheonra.monitor.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

import app.codec.ByteSequence;
import app.fiscal4.DateFormats;

public class IkofCreator {
	private final String taxId;
	private final Date issueDate;
	private final String invoiceNumber;
	private final String businessSpace;
	private final String cashRegister;
	private final String totalAmount;
	private final String vatAmount;

	private final PrivateKey signingKey;

	public IkofCreator(String taxId, Date issueDate, String invoiceNumber, String businessSpace,
					   String cashRegister, String totalAmount, String vatAmount,
					   PrivateKey signingKey) {
		super();
		this.taxId = taxId;
		this.issueDate = issueDate;
		this.invoiceNumber = invoiceNumber;
		this.businessSpace = businessSpace;
		this.cashRegister = cashRegister;
		this.totalAmount = totalAmount;
		this.vatAmount = vatAmount;
		this.signingKey = signingKey;
	}

	public String computeMd5() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(signingKey);
		// Field order and the "|" separator define the signed text, so any change alters both
		// codes. For example, tax ID "T", invoice "7", space "BS", register "CR" and amounts
		// "10.00" and "2.00" give "T|<ISO date>|7|BS|CR|10.00|2.00".
		String iicText = taxId + "|" + DateFormats.formatIsoDateTime(issueDate) + "|" + invoiceNumber + "|" +
				businessSpace + "|" + cashRegister + "|" + totalAmount + "|" + vatAmount;
		Log.debug("IKOFCreator", "To hash: " + iicText);
		// getBytes() uses the platform default charset, so non-ASCII field values are signed as
		// whatever bytes that charset yields.
		sign.update(iicText.getBytes());
		byte[] iic = sign.sign();
		String iicCode = ByteSequence.of(iic).encode();
		Log.debug("IKOFCreator", "The IIC signature is: " + iicCode);
		// The digest is taken over the raw signature bytes, not over their encoded string.
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] md5Digested = md.digest(iic);
		String ikofCode = ByteSequence.of(md5Digested).encode();
		Log.debug("IKOFCreator", "The IIC signature is: " + iicCode);
		return ikofCode;
	}

	/**
	 * Runs the same steps as computeMd5 but also keeps the encoded signature, so callers get both
	 * codes from a single signing.
	 */
	public IkofSignatures computeSignatures()
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(signingKey);
		String iicText = taxId + "|" + DateFormats.formatIsoDateTime(issueDate) + "|" + invoiceNumber + "|" +
				businessSpace + "|" + cashRegister + "|" + totalAmount + "|" + vatAmount;
		Log.debug("IKOFCreator", "To hash: " + iicText);
		sign.update(iicText.getBytes());
		byte[] iic = sign.sign();
		String iicCode = ByteSequence.of(iic).encode();
		Log.debug("IKOFCreator", "The IIC signature is: " + iicCode);
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] md5Digested = md.digest(iic);
		String ikofCode = ByteSequence.of(md5Digested).encode();
		Log.debug("IKOFCreator", "The IIC signature is: " + iicCode);
		return new IkofSignatures(iicCode, ikofCode);
	}

	/**
	 * IIC in first and MD5 of first in second attribute.
	 */
	public static class IkofSignatures {
		public String iicSignature;
		public String ikofMd5;

		public IkofSignatures(String iicSignature, String ikofMd5) {
			super();
			this.iicSignature = iicSignature;
			this.ikofMd5 = ikofMd5;
		}

	}
}
