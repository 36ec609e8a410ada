package hr.belralio.util;

public class AsciiNumericConverter {
	// ascii coded digit pairs to byte array, each pair becomes one byte
	public static byte[] toByteArray(String asciiNumeric) {
		if (asciiNumeric == null || asciiNumeric.length() == 0 || asciiNumeric.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"ASCII encoded numeric value invalid or not aligned to 2 digits");
		}

		// getBytes uses the platform default charset. The length check above counts chars, so each
		// char must encode to one byte for the pairs to stay aligned.
		return toByteArray(asciiNumeric.getBytes());
	}

	// ascii coded digit pairs to byte array, each pair becomes one byte
	public static byte[] toByteArray(byte[] asciiNumeric) {
		if (asciiNumeric == null || asciiNumeric.length == 0 || asciiNumeric.length % 2 != 0) {
			throw new IllegalArgumentException(
					"ASCII encoded numeric value invalid or not aligned to 2 digits");
		}

		byte[] result = new byte[asciiNumeric.length >> 1];
		for (int i = 0; i < (asciiNumeric.length >> 1); i++) {
			// The first char of each pair becomes the high nibble; "12" gives 0x12 and "9F" gives
			// 0x9F.
			byte value = (byte) (toByte(asciiNumeric[i << 1]) << 4 | toByte(asciiNumeric[(i << 1) + 1]));
			result[i] = value;
		}

		return result;
	}

	public static byte toByte(byte asciiDigit) {
		byte value = (byte) (asciiDigit - 48);
		// transform A-F to 10-15
		if (value > 10) {
			// For 'A' (65): 65 - 48 = 17, then 17 & 0x0F = 1, plus 9 gives 10. Lowercase 'a' (97)
			// also ends at 10.
			value = (byte) ((value & 0x0F) + 9);
		}
		return value;
	}
}
