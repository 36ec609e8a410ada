/*
 * Represents a BER-TLV tag as an integer number plus its encoded bytes, built either from a number
 * or by reading a byte array at an offset. Reading finds how many bytes the tag spans, and the
 * number is those bytes packed big-endian. validateTag then rejects encodings that are empty or
 * whose continuation bytes lack a final byte with bit 8 clear.
 */
package app.tlv;

import java.util.Arrays;
import java.util.Objects;


/**
 * BER-TLV Tag (T) representation.
 * <p>
 * TLV Tag (T) is a sequence of bytes that encodes its own type. Start of the Tag field is the first byte of TLV.
 */
public class TlvTag {

    private final int tagNumber;
    private final byte[] encoded;

    public TlvTag(int type) {
        this.tagNumber = type;
        this.encoded = encodeTag(type);
        validateTag(encoded, 0);
    }

    /**
     * Scans the same bytes twice, once for the number and once to keep them; throws when no
     * complete tag starts at offset.
     */
    public TlvTag(byte[] data, int offset) {
        this.tagNumber = parseTagNumber(data, offset);
        this.encoded = readTagBytes(data, offset);
        validateTag(encoded, 0);
    }

    private int parseTagNumber(byte[] data, int offset) {
        try {
            if (data == null || offset >= data.length) {
                return 0;
            }
            byte[] bytes = readTagBytes(data, offset);
            if (bytes == null) {
                return 0;
            }
            // Packs the bytes big-endian, so 9F 02 becomes 0x9F02; past four bytes the earliest
            // bytes shift out of the int.
            int type = 0;
            for (int i = 0; i < bytes.length; i++) {
                type = (type << Byte.SIZE) | (bytes[i] & 0xFF);
            }
            return type;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private byte[] encodeTag(int type) {
        // Formats the number as uppercase hex with at least two digits, so 0x5A gives "5A" and
        // 0x9F02 gives "9F02".
        return ByteStrings.fromHex(String.format("%02X", type));
    }

    /**
     * If the low five bits are all set, the tag continues. Following bytes with bit 8 set belong
     * to it, plus one final byte with bit 8 clear; 9F 02 is two bytes. Returns null when the data
     * ends before that final byte.
     */
    private byte[] readTagBytes(byte[] data, int offset) {
        if (data != null) {
            int length = data.length - offset;
            if (length >= 1) {
                int octetsLimit = 1;
                // A first byte whose low five bits are not all set is a complete one-byte tag, for
                // example 5A.
                if (0b00011111 != (data[offset] & 0b00011111)) {
                    byte[] bytes = new byte[1];
                    bytes[0] = data[offset];
                    return bytes;
                }
                for (int i = 1; i < length && 0b10000000 == (data[offset + i] & 0b10000000); i++) {
                    octetsLimit++;
                }
                if (octetsLimit == length) {
                    return null;
                }
                byte[] bytes = new byte[octetsLimit + 1];
                System.arraycopy(data, offset, bytes, 0, octetsLimit + 1);
                return bytes;
            }
        }
        return null;
    }

    /**
     * One byte with the low five bits not all set passes. Otherwise the bytes after the first must
     * carry bit 8 until exactly one last byte has it clear.
     */
    private void validateTag(byte[] data, int offset) {
        if (data == null || data.length - offset <= 0) {
            throw new IllegalArgumentException("Specified tag is not valid");
        }
        if (data.length - offset == 1 && 0b00011111 != (data[offset] & 0b00011111)) {
            return;
        }
        int octetsLimit = 1;
        for (int i = 1; i < data.length - offset; i++) {
            if (0b10000000 == (data[offset + i] & 0b10000000)) {
                octetsLimit++;
            } else {
                break;
            }
        }
        // For 9F 02 the count stays 1, which equals 2 - 1, so it passes. A lone 9F compares 1 with
        // 0 and throws.
        if (octetsLimit != data.length - offset - 1) {
            throw new IllegalArgumentException("Specified tag is not valid");
        }
    }

    public int size() {
        return encoded == null ? 0 : encoded.length;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TlvTag tlvTag = (TlvTag) o;
        return tagNumber == tlvTag.tagNumber && Arrays.equals(encoded, tlvTag.encoded);
    }

    public int getTagNumber() {
        return tagNumber;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(tagNumber);
        result = 31 * result + Arrays.hashCode(encoded);
        return result;
    }
}
