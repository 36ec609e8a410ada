package app.tlv;

import eu.ralsaren.pantheonra.util.Format;

import java.util.Arrays;

/**
 * Hex helpers for TlvElement: upper-case hex of a byte range, and bytes of a hex string.
 */
class ByteStrings {

	private ByteStrings() {
	}

	/**
	 * Upper-case hex of count bytes from offset, two characters per byte.
	 */
	static String toHex(byte[] data, int offset, int count) {
		return Format.bytesToHex(Arrays.copyOfRange(data, offset, offset + count));
	}

	/**
	 * Bytes of a hex string (either case). An odd length or a non-hex character throws
	 * IllegalArgumentException.
	 */
	static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length: " + hex.length());
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex string: " + hex);
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}
}
