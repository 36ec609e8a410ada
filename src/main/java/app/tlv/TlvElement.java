/*
 * Parses BER-style TLV bytes into a flat list and looks up the first element whose hex tag
 * matches, ignoring case. parseAll walks the data with readElement, which checks bounds and fills
 * in each element's tag, length and hex value. Constructed elements are followed in the list by
 * their nested elements, in depth-first order.
 */
package app.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvElement {

	String tag;
	int length;
	String value;

	private TlvElement() {
	}

	/**
	 * Big-endian: for bytes 0x01 0x02 with length 2, i=0 adds 0x02 and i=1 adds 0x01<<8, giving
	 * 258.
	 */
	private static int readUnsigned(byte[] data, int start, int length) {
		int result = 0;
		for (int i = 0; i < length; i++) {
			result += (data[start + length - i - 1] & 0xff) << (i * 8);
		}
		return result;
	}

	private static void checkBounds(byte[] data, int offset, int count) {
		if (count < 0 || offset < 0 || offset > data.length || count > data.length - offset)
			throw new IllegalArgumentException("TLV data truncated");
	}

	private static int readElement(byte[] data, int start, boolean showValue, TlvElement el) {

		// read tag
		checkBounds(data, start, 1);
		// A tag takes two bytes only when its low five bits are all set.
		int tagLength = ((data[start] & 0x1f) != 0x1f) ? 1 : 2;
		checkBounds(data, start, tagLength + 1);
		el.tag = ByteStrings.toHex(data, start, tagLength);
		int end = start + tagLength;

		// read length
		int tmp = data[end] & 0xff;
		if (tmp < 0x80) { // short form
			end += 1;
		} else if (tmp >= 0x80) { // long form
			// Long form: the low seven bits count the length bytes that follow; 0x82 0x01 0x00
			// gives 256. A four-byte length above the int range becomes negative and is then
			// rejected by checkBounds.
			int lengthBytes = tmp & 0x7f & 0xff;
			end += 1;
			if (lengthBytes > 4)
				throw new IllegalArgumentException("TLV length field too long");
			checkBounds(data, end, lengthBytes);
			tmp = TlvElement.readUnsigned(data, end, lengthBytes);
			end += lengthBytes;
		}
		checkBounds(data, end, tmp);
		el.length = tmp;

		// read value
		if (showValue) {
			el.value = ByteStrings.toHex(data, end, el.length);
			end += el.length;
		}

		// Size of tag plus length field, plus the value only when showValue is set.
		return end - start;
	}

	public static TlvElement findInHex(String hex, String tag) {
		return findByTag(ByteStrings.fromHex(hex), tag);
	}

	public static TlvElement findByTag(byte[] data, String tag) {
		for (TlvElement el : parseAll(data, 0, data.length, true)) {
			if (tag.equalsIgnoreCase(el.tag))
				return el;
		}
		return null;
	}

	private static List<TlvElement> parseAll(byte[] data, int start, int length, boolean showValues) {
		List<TlvElement> result = new ArrayList<TlvElement>();
		int pos = start;
		while (pos < start + length) {
			boolean complex = (data[pos] & 0x20) == 0x20;
			if (!complex) {
				TlvElement el = new TlvElement();
				int elLength = TlvElement.readElement(data, pos, showValues, el);
				if (elLength > start + length - pos)
					throw new IllegalArgumentException("TLV element exceeds enclosing data");
				result.add(el);
				pos += elLength;
			} else {
				TlvElement el = new TlvElement();
				int elLength = TlvElement.readElement(data, pos, showValues, el);
				if (elLength > start + length - pos)
					throw new IllegalArgumentException("TLV element exceeds enclosing data");
				result.add(el);
				pos += elLength;
				// constructed element: parse the nested elements inside its value
				int inlen = el.length;
				// pos now sits just past the value, so the value starts inlen bytes back.
				List<TlvElement> inner = parseAll(data, pos - inlen, inlen, showValues);
				result.addAll(inner);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Hex of the value, or null when values were not read.
		return value;
	}

}
