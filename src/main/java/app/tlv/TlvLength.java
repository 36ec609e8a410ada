package app.tlv;

import java.util.Arrays;
import java.util.Objects;

/**
 * BER-TLV Length (L) representation.
 * <p>
 * TLV Length (L) is a sequence of bytes that encodes length of TLV <b>Value</b> field.
 * It follows the Tag field. Its own length is indicated inside the first byte of the Length field itself.
 * <ul>
 *   <li>If bit 8 is not set (<code>0</code>), then it is <i>short</i> form, and the first byte holds the length
 *   of the Value field.</li>
 *   <li>If bit 8 on Length field first byte is set (<code>1</code>), then it is <i>long</i> form, and first byte
 *   contains length of the following Length field, i.e. octets that encode actual Value field length.</li>
 * </ul>
 */
public class TlvLength {

    private final int length;
    private final byte[] encoded;

    /**
     * Values up to 127 use one byte. For example, 300 becomes 82 01 2C. Validation only rejects a
     * null encoding.
     */
    public TlvLength(int length) {
        this.length = length;
        this.encoded = encodeLength(length);
        validateLength(encoded, 0);
    }

    public TlvLength(byte[] data, int offset) {
        this.length = parseLength(data, offset);
        this.encoded = readLengthBytes(data, offset);
        validateLength(encoded, 0);
    }

    /**
     * Short form returns the byte itself. Long form reads the low 7 bits as the count of
     * big-endian octets that follow; for example, 82 01 2C gives 300. Null data or an offset at or
     * past the end gives 0. Missing octets throw ArrayIndexOutOfBoundsException.
     */
    private int parseLength(byte[] data, int offset) {
        if (data != null && data.length - offset > 0) {
            int length = 0;
            if ((data[offset] & 0b10000000) == 0) {
                // Bit 8 is clear here, so the byte is 0..127 and sign extension cannot occur.
                length = data[offset];
            } else {
                int octetsCount = (data[offset] & 0b01111111);
                for (int i = 0; i < octetsCount; i++) {
                    // & 0xFF keeps each octet unsigned. With more than four octets, the earliest
                    // ones are shifted out of the int.
                    length = (length << Byte.SIZE) | (data[offset + i + 1] & 0xFF);
                }
            }
            return length;
        }
        return 0;
    }

    private byte[] encodeLength(int length) {
        if (length <= 0b01111111) {
            // Short form
            return new byte[] { (byte) length };
        } else {
            // Starts at 1 for the count byte, then adds one per significant byte. For 300 that
            // gives 3: 82 01 2C.
            int octetsCount = 1;
            for (int temp = length; temp > 0; temp >>= Byte.SIZE) {
                octetsCount++;
            }

            // If less than 127 omit 0x80 bit unary "1" flag
            if (octetsCount == 1) {
                return new byte[] { (byte) length };
            } else {
                byte[] encoded = new byte[octetsCount];

                byte firstByte = (byte) 0b10000000;
                firstByte |= (byte) (octetsCount - 1) & 0xFF;
                encoded[0] = firstByte;

                int markerIndex = 1;
                // Fills from the last index backwards, least significant byte first, and leaves
                // index 0 for the count byte.
                while (markerIndex != encoded.length) {
                    encoded[encoded.length - markerIndex] = (byte) (length & 0xFF);
                    length >>= Byte.SIZE;
                    markerIndex++;
                }
                return encoded;
            }
        }
    }

    /**
     * Copies the first byte plus as many octets as it announces. Returns null for null data or an
     * offset at or past the end. Too few bytes makes System.arraycopy throw.
     */
    private byte[] readLengthBytes(byte[] data, int offset) {
        if (data != null) {
            if (data.length - offset > 0) {
                int lengthOctetsLimit = 1;
                if ((data[offset] & 0b10000000) != 0) {
                    lengthOctetsLimit += (data[offset] & 0b01111111);
                }
                byte[] bytes = new byte[lengthOctetsLimit];
                System.arraycopy(data, offset, bytes, 0, lengthOctetsLimit);
                return bytes;
            }
        }
        return null;
    }

    private void validateLength(byte[] encoded, int offset) {
        if (null == readLengthBytes(encoded, offset)) {
            throw new IllegalArgumentException("Specified length indicator is not valid");
        }
    }

    public int size() {
        if (encoded == null) {
            return 0;
        }
        return encoded.length;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TlvLength tlvLength = (TlvLength) o;
        // Both the decoded value and the exact encoding must match.
        return length == tlvLength.length && Arrays.equals(encoded, tlvLength.encoded);
    }

    public int getLength() {
        return length;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(length);
        result = 31 * result + Arrays.hashCode(encoded);
        return result;
    }
}
