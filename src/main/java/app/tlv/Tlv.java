package app.tlv;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * BER-TLV entity representation composed of Tag, Length and Value components.
 */
public class Tlv {

    private final TlvTag tag;
    private final TlvLength length;
    private final byte[] value;

    public Tlv(int tagNumber, byte[] value) {
        this(new TlvTag(tagNumber), value);
    }

    /**
     * Length is derived from value. A null value stays null, with length 0, encoded as the single
     * byte 00.
     */
    public Tlv(TlvTag tag, byte[] value) {
        if (tag == null) {
            throw new IllegalArgumentException("Tag must be specified");
        }
        this.tag = tag;
        if (value != null) {
            this.length = new TlvLength(value.length);
            this.value = value;
        } else {
            this.length = new TlvLength(0);
            this.value = null;
        }
    }

    /**
     * Synonym for calling <code>return parseRange(data, 0, data != null ? data.length : 0);</code> method.
     *
     * @see #parseRange(byte[], int, int)
     */
    public static List<Tlv> parse(byte[] data) {
        return parseRange(data, 0, data != null ? data.length : 0);
    }

    /**
     * Parse specified {@code data} array for sequence of BER-TLV entries. If {@code data} is {@code null},
     * returned list will be empty. Entries with an empty value are skipped.
     *
     * @param data
     *            BER-TLV data to parse
     * @param offset
     *            offset in data array from which parsing starts
     * @param length
     *            length of TLV sequence
     *
     * @return Parsed list of {@link Tlv} tuples
     */
    public static List<Tlv> parseRange(byte[] data, int offset, int length) {
        List<Tlv> parsed = new LinkedList<>();
        // Null or empty data returns an empty list before offset and length are checked.
        if (data == null || data.length == 0) {
            return parsed;
        }
        // limit is exclusive. A range ending past the array is rejected before any parsing starts.
        final int limit = offset + length;
        if (limit > data.length) {
            throw new IllegalArgumentException("Invalid TLV list or offset specified.");
        }
        while (offset < limit) {
            final TlvTag tlvTag = new TlvTag(data, offset);
            offset += tlvTag.size();
            // Every entry needs at least one length byte after its tag inside the range.
            if (offset >= limit) {
                throw new IllegalArgumentException("TLV list not structured correctly");
            }
            final TlvLength tlvLength = new TlvLength(data, offset);
            offset += tlvLength.size();
            // The value must end within limit. For example, length 82 01 2C needs 300 more bytes.
            if (tlvLength.getLength() < 0 || tlvLength.getLength() > limit - offset) {
                throw new IllegalArgumentException("TLV list not structured correctly");
            }
            // Zero-length entries are dropped, so they never reappear through encodeAll.
            if (tlvLength.getLength() > 0) {
                byte[] tlvValue = new byte[tlvLength.getLength()];
                System.arraycopy(data, offset, tlvValue, 0, tlvValue.length);
                offset += tlvValue.length;
                parsed.add(new Tlv(tlvTag, tlvValue));
            }
        }
        return parsed;
    }

    /**
     * Encode specified list of TLV entries into sequential TLV byte array.
     *
     * @param list
     *            list of TLV entries to encode
     *
     * @return byte array with TLV data, or {@code null} if no entry has a value
     */
    public static byte[] encodeAll(List<Tlv> list) {
        // The first pass sizes the output and the second copies tag, length and value in list
        // order. Both passes skip zero-length entries, so the offsets match requiredLength.
        // Returns null when no entry has a value.
        if (list == null) {
            throw new IllegalArgumentException("Invalid TLV list specified.");
        }
        int requiredLength = 0;
        for (Tlv tlv : list) {
            if (tlv.getLength().getLength() > 0) {
                requiredLength += tlv.size();
            }
        }
        if (requiredLength == 0) {
            return null;
        }
        int offset = 0;
        byte[] result = new byte[requiredLength];
        for (Tlv tlv : list) {
            if (tlv.getLength().getLength() > 0) {
                System.arraycopy(tlv.getTag().getEncoded(), 0, result, offset, tlv.getTag().size());
                offset += tlv.getTag().size();
                System.arraycopy(tlv.getLength().getEncoded(), 0, result, offset, tlv.getLength().size());
                offset += tlv.getLength().size();
                System.arraycopy(tlv.getValue(), 0, result, offset, tlv.getValue().length);
                offset += tlv.getValue().length;
            }
        }
        return result;
    }

    public int size() {
        // A null value counts as 0 bytes, but its length byte still counts.
        return tag.size() + length.size() + (value == null ? 0 : value.length);
    }

    public TlvLength getLength() {
        return length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj != this) {
            if (obj.getClass() != getClass()) {
                return false;
            }
            final Tlv other = (Tlv)obj;
            if (other.getTag().getTagNumber() != tag.getTagNumber()) {
                return false;
            }
            if (!Arrays.equals(other.getValue(), getValue())) {
                return false;
            }
        }
        return true;
    }

    public TlvTag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.tag);
        hash = 67 * hash + Objects.hashCode(this.length);
        hash = 67 * hash + Arrays.hashCode(this.value);
        return hash;
    }
}
