package hr.belralio.util.ber;

import java.util.Arrays;
import java.util.Objects;

/**
 * BER definite length. Values up to 127 use one byte; larger values use a count byte with the high
 * bit set, followed by big-endian value bytes. Holds both the decoded value and its encoded
 * octets.
 */
public class Length {

    private final static byte LENGTH_BYTE_FILTER = 0x7F;
    private final static byte MAX_SINGLE_BYTE_LENGTH = 0x7F;

    /**
     * Bit number 8#1 in length indicates multibyte line/length. If bit number 8#1 is clear, then
     * length is contained in lower 7 bits of length byte. On the other hand, if bit number 8#1 is
     * set, than lower 7 bits of length byte represent number of bytes that make the real length.
     */
    private final static byte MULTIBYTE_INDICATOR = (byte) 0xFFFFFF80;
    private final int value;
    private final byte[] octets;

    /**
     * If you are constructing new length you are strongly advised to use
     * {@link #Length(int value)}
     * 
     * @param octets
     */
    public Length(byte[] octets) {
        this(octets, 0);
    }

    public Length(byte[] octets, int offset) {
        // Decoding and extraction start at the same offset. octets keeps only the length bytes,
        // not the content that follows them.
        this.value = decode(octets, offset);
        this.octets = extract(octets, offset);

        // Throws IllegalArgumentException when nothing could be extracted, such as for null input
        // or an offset at or past the end.
        validate(this.octets, 0);
    }

    public Length(int value) {
        this.value = value;
        // For example, 100 encodes as 0x64, 200 as 0x81 0xC8, and 300 as 0x82 0x01 0x2C.
        this.octets = encode(value);

        validate(octets, 0);
    }

    public int getValue() {
        return value;
    }

    public byte[] getOctets() {
        return octets;
    }

    public int getEncodedLength() {
        return octets == null ? 0 : octets.length;
    }

    private byte[] encode(int length) {
        // calculate how many bytes is required to encode
        int totalBytesForLength = 1;
        if (length <= MAX_SINGLE_BYTE_LENGTH) {
            return new byte[] {
                (byte) length,
            };

        } else if (length > MAX_SINGLE_BYTE_LENGTH) {
            // leading byte
            totalBytesForLength++;
        }

        // length is greater then 127 (MAX_SINGLE_BYTE_LENGTH)

        // first byte contains number of bytes that follow
        int lengthCopy = length;
        // Adds one byte for each further 8 bits. For 300, 300 >> 8 is 1 and then 0, giving one
        // value byte plus the leading byte.
        while ((lengthCopy >>= 8) != 0) {
            totalBytesForLength++;
        }

        if (totalBytesForLength == 1) {
            return new byte[] {
                (byte) length
            };
        }

        byte[] encodedLength = new byte[totalBytesForLength];

        // turn on MULTIBYTE indicator, and copy number of bytes
        // to encode into remaining 7 bits
        byte leadingByte = (byte) (totalBytesForLength - 1 & 0x000000FF);
        leadingByte |= MULTIBYTE_INDICATOR;

        encodedLength[0] = leadingByte;

        lengthCopy = length;
        // Fills from the last byte backward, so the value is stored big-endian and the loop stops
        // before the leading byte.
        for (int i = totalBytesForLength - 1; i != 0; i--) {
            encodedLength[i] = (byte) (lengthCopy & 0xFF);

            lengthCopy = lengthCopy >> 8;
        }

        return encodedLength;
    }

    private int decode(byte[] octets, int offset) {
        // Null input, or an offset at or past the end, decodes as 0.
        if (octets == null || octets.length - offset <= 0) {
            return 0;
        }

        if ((octets[offset + 0] & MULTIBYTE_INDICATOR) == 0) {
            // With the high bit clear, the byte itself is the length, from 0 to 127.
            return octets[offset + 0];
        }

        // length value is multibyte, low 7 bits in current octet represent
        // number of bytes that follow
        int lengthBytes = octets[offset + 0] & LENGTH_BYTE_FILTER;
        int length = 0;
        // Each value byte is read unsigned through & 255; 0x82 0x01 0x2C yields (1 << 8) | 0x2C =
        // 300.
        for (int i = 0; i < lengthBytes; i++) {
            length = length << 8;
            length |= octets[offset + i + 1] & 255;
        }

        return length;
    }

    private byte[] extract(byte[] octets, int offset) {
        if (octets == null || octets.length - offset <= 0) {
            return null;
        }

        // single octet length
        int totalExtractedOctets;
        if ((octets[offset + 0] & MULTIBYTE_INDICATOR) == 0) {
            totalExtractedOctets = 1;
        } else {
            // length value is multibyte, low 7 bits in current octet represent
            // number of bytes that follow
            totalExtractedOctets = (octets[offset + 0] & LENGTH_BYTE_FILTER) + 1;
        }

        byte[] length = new byte[totalExtractedOctets];
        // If the count byte claims more bytes than remain, arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(octets, offset, length, 0, totalExtractedOctets);

        return length;
    }

    private void validate(byte[] octets, int offset) {
        if (extract(octets, offset) == null) {
            throw new IllegalArgumentException("Specified length indicator is not valid");
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = true;

        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        Length length = (Length) other;

        // Both value and octets must match, so equal values with different encodings are not
        // equal.
        if (this.value != length.value || !Arrays.equals(octets, length.octets)) {
            equal = false;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        int result = Objects.hash(this.value);

        result = 31 * result + Arrays.hashCode(this.octets);

        return result;
    }
}
