package hr.belralio.util;

/**
 * Hex string to byte array converter
 *
 */
public class HexConverter {

    /**
     * Converts hex string to byte array. Function only converts strings that represent
     * hex numbers in form 01, 0F, 1A ... If the string has an odd number of characters,
     * e.g. 1, and fillLeftToEvenLength is true, function will prepend 0 for string to become 01.
     * @param hex
     * @param fillLeftToEvenLength
     * @return
     */
    public static byte[] toBytes(String hex, boolean fillLeftToEvenLength) {
        // Null or empty input yields null rather than an empty array.
        if (hex == null || hex.isEmpty()) {
            return null;
        }

        int length = hex.length();
        if (fillLeftToEvenLength && length % 2 != 0) {
            // prepend 0 to make length even
            return toBytes("0" + hex);
        }
        return toBytes(hex);
    }

    /**
     * Converts hex string to byte array. Function only converts strings that represent
     * hex numbers in form 01, 0F, 1A ...
     *
     * @param hex
     * @return
     */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }

        int length = hex.length();
        // Odd length returns null here; only the two-argument overload pads.
        if (length % 2 != 0) {
            return null;
        }

        final byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i = i+2) {
            byte firstNibble = toByte(hex.charAt(i));
            byte seccondNibble = toByte(hex.charAt(i + 1));

            // The first char of each pair is the high nibble; "1A" gives 0x1A.
            result[i / 2] = (byte) ((firstNibble << 4) | seccondNibble);
        }


        return result;
    }

    /**
     * Converts byte array to string containing ascii characters
     * that represent hex numbers. This function is null safe.
     * @param bytes
     * @return
     */
    public static String toString(byte[] bytes) {
        // Null input is passed on with length 0, which the overload turns into null.
        return toString(bytes, bytes != null ? bytes.length : 0);
    }

    /**
     * Converts byte array to string containing ascii characters
     * that represent hex numbers. This function is null safe.
     * @param bytes
     * @param length
     * @return
     */
    public static String toString(byte[] bytes, int length) {
        // Null, a zero or negative length, or a length beyond the array all yield null. Only the
        // first length bytes are encoded.
        if (bytes == null || bytes.length < length || length <= 0) {
            return null;
        }

        // Output is uppercase, two characters per byte; for example, {0x0F, (byte) 0xA0} gives
        // "0FA0".
        String hexEncoded = "";
        for (int i = 0; i < length; i++) {
            // Masking before the shift drops the sign extension of negative bytes, so 0xA0 yields
            // 0x0A, not 0xFA.
            byte upperNibble = (byte) ((bytes[i] & 0xF0) >> 4);
            hexEncoded += toChar(upperNibble);

            byte lowerNibble = (byte) (bytes[i] & 0x0F);
            hexEncoded += toChar(lowerNibble);
        }

        return hexEncoded;
    }

    public static char toChar(byte nibble) {
        byte b = (byte) (nibble & (byte) 0x0F);// lets never assume nibble is clean
        if (b > 9) {
            return (char) ((b + 0x41) - 10); // A up to F
        }

        // 0 up to 9
        return (char) (b + 0x30);
    }

    public static byte toByte(char c) {
        // transform A-F or a-f to 10-15
        if ((c >= 0x41 && c <= 0x46) || (c >= 0x61 && c <= 0x66)) {
            // The low nibble of 'A' (0x41) or 'a' (0x61) is 1, plus 9 gives 10; 'F' likewise gives
            // 15.
            return (byte) ((c & 0x0F) + 9);
        } else
        // transform 0-9 to 0-9
        if (c >= 0x30 && c <= 0x39) {
            return (byte) (c & 0x0F);
        }

        // Any character outside 0-9, A-F and a-f converts to 0 without an error.
        return 0;
    }
}
