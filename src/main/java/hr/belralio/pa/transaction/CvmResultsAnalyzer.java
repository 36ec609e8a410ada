/*
 * Reads which cardholder verification method was used from a CVM results hex string. The
 * constructor turns the hex into bytes, and uses the not-available constant when the input is null
 * or empty. Each is...Cvm predicate calls extractCvmResults, which renders the low four bits of
 * the first byte as a four-character binary string, and compares that string with fixed patterns.
 * Only the first byte is read, so later bytes never affect any answer.
 */
package hr.belralio.pa.transaction;

import hr.belralio.util.HexConverter;
import hr.belralio.util.string.Repeater;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CvmResultsAnalyzer {

	/**
	 * With no input the analyzer uses this value; its first byte 0x3F ends in bits 1111, so
	 * isNoCvmPerformed returns true for it.
	 */
	public static final String CVM_RESULTS_NOT_AVAILABLE_INDICATOR = "3F0000";
	public static final String CVM_RESULTS_ONLINE_PIN = "420302";
	public static final String CVM_RESULTS_SIGNATURE = "5E0302";
	public static final String CVM_RESULTS_REPLACEMENT_CONSUMER_DEVICE = "410302";
	public static final String CVM_RESULTS_NO_CVM = "1F0300";

	/**
	 * Only index 0 is ever read, and the array is not changed after construction.
	 */
	private final byte[] cvmResults;
	
	public CvmResultsAnalyzer(String cvmResults) {
		if (cvmResults != null && !cvmResults.isEmpty()) {
			this.cvmResults = HexConverter.toBytes(cvmResults);
		} else {
			this.cvmResults = HexConverter.toBytes(CVM_RESULTS_NOT_AVAILABLE_INDICATOR);
		}
	}

	/**
	 * Tells whether CVM has been signature.
	 * TRUE: 000000 0000 1110 -> 14
	 * TRUE: 000000 0001 0101 -> 21
	 * TRUE: 000000 0000 0011 -> 3
	 */
	public boolean isSignatureCvm() {
		String signatureCvmResult = "1110";
		String offlineEncipheredPINAndSignatureResult = "0101";
		String offlinePlaintextPINAndSignatureResult = "0011"; 
		// extractCvmResults is recomputed for each comparison; it wraps a fresh buffer every time,
		// so each call reads the same first byte. For CVM_RESULTS_SIGNATURE, 0x5E is 1011110 in
		// binary, and its last four bits 1110 match here.
		if (signatureCvmResult.compareTo(extractCvmResults()) == 0) {
			return true;
		}
		if (offlineEncipheredPINAndSignatureResult.compareTo(extractCvmResults()) == 0) {
			return true;
		}
		if (offlinePlaintextPINAndSignatureResult.compareTo(extractCvmResults()) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tells whether CVM has been online pin.
	 */
	public boolean isOnlinePinCvm() {
		String onlinePinCvmResult = "0010";
		// For CVM_RESULTS_ONLINE_PIN the first byte 0x42 is 1000010 in binary, which leaves 0010,
		// so this returns true.
		return onlinePinCvmResult.compareTo(extractCvmResults()) == 0 ? true : false;
	}
	
	/**
	 * Tells whether CVM has been offline pin.
	 */
	public boolean isOfflinePinCvm() {

		String offlineEncipheredPinCvmResult = "0100"; 
		String offlinePlaintextPinCvmResult = "0001";

		if (offlineEncipheredPinCvmResult.compareTo(extractCvmResults()) == 0) {
			return true;
		}
		if (offlinePlaintextPinCvmResult.compareTo(extractCvmResults()) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tells whether no CVM has been performed.
	 */
	public boolean isNoCvmPerformed() {
    	String noCvmPerformedResult = "1111";
    	// CVM_RESULTS_NO_CVM starts with 0x1F, binary 11111, which is trimmed to 1111 and matches.
    	return noCvmPerformedResult.compareTo(extractCvmResults()) == 0 ? true : false;
    }

	/**
	 * Extracts the low four bits of the first CVM results byte as a binary string.
	 */
	private String extractCvmResults() {
		ByteBuffer buffer = ByteBuffer.wrap(cvmResults).order(ByteOrder.BIG_ENDIAN);
		// Masking with 0xFF turns the signed byte into 0..255, so a byte such as 0x9E does not
		// become negative before the hex conversion.
		int extractedCvmByte = buffer.get() & 0xFF;
		String hexRepresentation = Integer.toHexString(extractedCvmByte);
		//Getting binary representation of the CvmResults
		String binaryCvmFirstByte = new BigInteger(hexRepresentation, 16).toString(2);
		int lengthOfCvmResultsBitmap = 4; 
		String cvmResults;
		// A binary string longer than four keeps only its last four characters, the low bits. A
		// shorter one is left-padded with zeros: 0x03 gives 11 and then 0011, and 0x00 gives 0 and
		// then 0000.
		if (binaryCvmFirstByte.length() > lengthOfCvmResultsBitmap) {
			cvmResults = binaryCvmFirstByte.substring(binaryCvmFirstByte.length() - lengthOfCvmResultsBitmap);
		} else if (binaryCvmFirstByte.length() < lengthOfCvmResultsBitmap) {
			cvmResults = Repeater.repeat("0", lengthOfCvmResultsBitmap - binaryCvmFirstByte.length()) + binaryCvmFirstByte;
		} else {
			cvmResults = binaryCvmFirstByte;
		}
		return cvmResults;
	}
			
}
