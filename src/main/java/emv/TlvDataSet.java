package emv;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.tlv.Tlv;
import validation.ElementValueException;
import hr.belralio.util.HexConverter;
import app.report.ReportBuilder;
import validation.BcdLengthValidator;
import validation.DigitValidator;
import validation.HexDigitValidator;
import validation.PrintableTextValidatorAlt;
import validation.PrintableTextValidator;
import validation.RegexLengthValidator;
import validation.Validator;

/**
 * TLV data set for EMV transactions
 * Provides data processing according TLV format
 */
public class TlvDataSet {

    /**
     * Listeners run on the thread that calls setValue, once per stored value, after the new value
     * is in the map.
     */
    public interface ChangeListener {
        /**
         * Callback for the value change notification
         *
         * @param dataSet data set
         * @param element data element
         */
        void onChanged(TlvDataSet dataSet, DataElement element);
    }

    protected TlvDataSet parent;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null value is never stored here.
     */
    protected Map<DataElement, String> values = new ConcurrentHashMap<>();
    protected Queue<ChangeListener> listeners = new ConcurrentLinkedQueue<>();

    public TlvDataSet() {
    }

    /**
     * Assign value to the data element
     *
     * @param element data element
     * @param value value as string representation
     */
    public void setValue(DataElement element, String value) throws ElementValueException {
        // Odd-length values are padded before validation, so the validators and pack always see
        // whole bytes.
        if (element.getFormat() == DataElement.DataFormat.NUMERIC) {
            String value2 = value;
            if (value.length() % 2 != 0) {
                // If odd length of value must be corrected (added digit zero from the left)
                value2 = "0" + value;
            }
            // If value is shorter than the minimum length, it is padded with leading zeroes
            if (element.getPrefixLength() * 2 > value.length()) {
                // Example: minimum length 3 bytes and value "123" gives value2 "0123", then
                // "000123".
                value = ReportBuilder.repeat("0", element.getPrefixLength() * 2 - value2.length()) + value2;
            } else {
                value = value2;
            }
        } else if (element.getFormat() == DataElement.DataFormat.COMPRESSED_NUMERIC) {
            // If odd length of value must be corrected (added control number F)
            if (value.length() % 2 != 0) {
                // Example: "12345" is stored as "12345F"; getValue and decodeValue strip the F
                // again.
                value += "F";
            }
        } else if (element.getFormat() == DataElement.DataFormat.BINARY) {
            // Example: "ABC" is stored as "ABC0".
            if (value.length() % 2 != 0) {
                // If odd length of value must be corrected (added digit zero from the right)
                value += "0";
            }
        }

        // When no validator is created, the value is stored without any check.
        Validator formatter = createFormatter(element);
        if (formatter != null) {
            formatter.validate(element, value);
        }
        // Store value in the map
        values.put(element, value);
        // Notify listeners about value change
        notifyListeners(element);
    }

    /**
     * Decode binary value from data element according to format
     *
     * @param element data element
     * @param value binary data
     * @return string presentation of value
     */
    protected String decodeValue(DataElement element, byte[] value) {
        // A missing or empty TLV value decodes to an empty string.
        if (value == null || value.length == 0) {
            return "";
        }
        switch (element.getFormat()) {
            case NUMERIC:
                return HexConverter.toString(value);
            case COMPRESSED_NUMERIC:
                String s = HexConverter.toString(value);
                // Only one trailing F is removed: bytes 0x12 0x34 0x5F give "12345".
                return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
            case BINARY:
                return HexConverter.toString(value);
            default:
                // Text formats use the platform default charset, the same one pack uses through
                // getBytes.
                return new String(value);
        }
    }

    /**
     * Returns value for the data element
     *
     * @param element data element
     * @return data value as string representation
     */
    public String getValue(DataElement element) {
        // Returns null for an unassigned element; the parent data set is not consulted.
        String value = values.get(element);
        if (value != null && !value.isEmpty()) {
            if (element.getFormat() == DataElement.DataFormat.COMPRESSED_NUMERIC) {
                // Removes every F, so the padded form "12345F" is returned as "12345".
                value = value.replace("F", "");
            }
        }
        return value;
    }

    /**
     * Returns all assigned values
     *
     * @return map where keys are data elements
     */
    public final Map<DataElement, String> getValues() {
        // This returns the live map, not a copy; changes through it skip formatting, validation
        // and listeners.
        return values;
    }

    /**
     * Creates formatter for the data element according format definition
     *
     * @param element data element
     * @return validation rule
     */
    protected Validator createFormatter(DataElement element) {
        Validator formatter = null;
        // A minimum above the maximum, or a maximum of zero, means no validator.
        if (element.getPrefixLength() <= element.getMaxLength() && element.getMaxLength() != 0) {
            switch (element.getFormat()) {
                case NUMERIC:
                    // Hex-coded formats are measured in digits, two per byte: a maximum of 6 bytes
                    // allows 12 digits.
                    formatter = new DigitValidator(element.getPrefixLength() * 2, element.getMaxLength() * 2);
                    break;
                case BINARY:
                    formatter = new HexDigitValidator(element.getPrefixLength() * 2, element.getMaxLength() * 2);
                    break;
                case COMPRESSED_NUMERIC:
                    formatter = new BcdLengthValidator(element.getPrefixLength() * 2, element.getMaxLength() * 2);
                    break;
                case ALPHANUMERIC:
                    // Text formats are measured in characters, one per byte.
                    formatter = new PrintableTextValidatorAlt(element.getPrefixLength(), element.getMaxLength());
                    break;
                case ALPHANUMERIC_SPECIAL:
                    formatter = new PrintableTextValidator(element.getPrefixLength(), element.getMaxLength());
                    break;
                case ALPHANUMERIC_CONTROL:
                    formatter = new RegexLengthValidator(element.getPrefixLength(), element.getMaxLength(), ".");
                    break;
            }
        }
        return formatter;
    }

    /**
     * Notify listeners about value change
     *
     * @param element data value
     */
    protected void notifyListeners(DataElement element) {
        for (ChangeListener listener: listeners) {
            listener.onChanged(this, element);
        }
    }

    /**
     * Returns map of all values
     * If attached parent data set all its values also has been included using prefix "R!"
     *
     * @return map of values
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        for (DataElement element: values.keySet()) {
            // Own values keep their stored form, so compressed numerics still carry a padding F
            // here.
            map.put(element.name(), values.get(element));
        }
        if (parent != null) {
            for (DataElement element : parent.getValues().keySet()) {
                // Parent values go through getValue, so their padding F is removed, and the prefix
                // keeps parent names apart from this set's names.
                map.put("R!" + element.name(), parent.getValue(element));
            }
        }
        return map;
    }

    /**
     * Packs all assigned data elements to the hex string
     *
     * @return TLV packed hex string
     */
    public String packAllHex() {
        // TLV order follows the key iteration order of the map, which is not the order of
        // assignment.
        return packHex(values.keySet());
    }

    /**
     * Packs given set of data elements to the hex string
     *
     * @param elementTags set of data elements
     * @return TLV packed hex string
     */
    public String packHex(Set<DataElement> elementTags) {
        return HexConverter.toString(pack(elementTags));
    }

    /**
     * Packs given set of data elements to the binary data
     *
     * @param elementTags set of data elements
     * @return TLV packed binary data
     */
    public byte[] pack(Set<DataElement> elementTags) {
        if (elementTags == null) {
            throw new IllegalArgumentException("Set of elements not specified");
        }
        List<Tlv> tlv = new LinkedList<>();
        for (DataElement element: elementTags) {
            // Elements with id -1, elements with no assigned value and null elements are left out
            // without error.
            if (element != null && element.getId() != -1 && values.containsKey(element)) {
                String value = values.get(element);
                Tlv entry = null;
                if (value != null) {
                    switch (element.getFormat()) {
                        case NUMERIC: {
                            if (value.length() % 2 != 0) {
                                // Keeps the hex string even-length so fromHex yields whole bytes;
                                // values put through getValues may bypass setValue padding.
                                value = "0" + value;
                            }
                            entry = new Tlv(element.getId(), HexConverter.toBytes(value));
                        }
                        break;
                        case ALPHANUMERIC:
                        case ALPHANUMERIC_SPECIAL:
                        case ALPHANUMERIC_CONTROL: {
                            entry = new Tlv(element.getId(), value.getBytes());
                        }
                        break;
                        case COMPRESSED_NUMERIC:
                        case BINARY: {
                            entry = new Tlv(element.getId(), HexConverter.toBytes(value));
                        }
                        break;
                    }
                }
                if (entry != null) {
                    tlv.add(entry);
                }
            }
        }
        return Tlv.encodeAll(tlv);
    }

    public TlvDataSet(String hex) throws ElementValueException {
        this(HexConverter.toBytes(hex));
    }

    public TlvDataSet(byte[] tlv) throws ElementValueException {
        this(Tlv.parse(tlv));
    }

    /**
     * Tags with no matching DataElement are ignored. Each value passes through setValue, so
     * padding and validation apply, and the first invalid value aborts the constructor with
     * ElementValueException.
     */
    public TlvDataSet(List<Tlv> tlv) throws ElementValueException {
        for (Tlv entry: tlv) {
            DataElement element = DataElement.fromId(entry.getTag().getTagNumber());
            if (element != null) {
                setValue(element, decodeValue(element, entry.getValue()));
            }
        }
    }
}
