/*
 * Holds the values of one scale frame and converts between them and the ASCII line protocol.
 * parseFrame reads a 99 weight frame or a 98 preset frame by fixed character positions. toFrame
 * writes a 98 preset frame followed by an XOR checksum character and CRLF. All fields are nullable
 * wrappers, and equals and hashCode compare all five.
 */
package bluetooth.scale;

import java.util.Locale;

public class ScaleReading {
	
	public ScaleReading() {
		
	}

	/**
	 * XORs every character in the array together, so the array must be non-empty or a[0] throws.
	 */
	private static char checksum (char[] a) {
		char x = a[0];

		for (int i = 1; i < a.length; i++) {
			char z = a[i];
			x ^= z;
		}

		return x;
	}

	/**
	 * In a 99 frame, index 2 is the stability flag, where '0' sets stable true. Indices 3 to 7
	 * hold the gross weight, index 8 is the zero flag, where '0' sets zeroed true, and indices 9
	 * to 14 hold the unit weight. A 98 frame holds the preset in indices 2 to 6, so "9800750"
	 * gives 750. Trailing characters are not checked. Short lines throw
	 * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
	 */
	public static ScaleReading parseFrame (String frame) {
		ScaleReading scaleReading = new ScaleReading();
		if (frame.startsWith("99")) {
			scaleReading.stable = frame.charAt(2) == '0';
			scaleReading.grossWeight = Integer.parseInt(frame.substring(3, 8));
			scaleReading.zeroed = frame.charAt(8) == '0';
			scaleReading.unitWeight = Integer.parseInt(frame.substring(9, 15));
		} else if (frame.startsWith("98")) {
			scaleReading.presetValue = Integer.parseInt(frame.substring(2, 7));
		} else {
			return null;
		}
		return scaleReading;
	
	}
	
	/**
	 * Returns null without a preset. For example, preset 500 gives "9800500" and checksum '4', so
	 * the frame is "98005004" plus CRLF. Values above 99999 widen past five digits.
	 */
	public String toFrame() {
		if (presetValue != null) {
			final String s = String.format(Locale.US,"98%05d", presetValue);
			
			return s + checksum (s.toCharArray()) + "\r\n";
		}
		
		return null;
	}

	public Integer presetValue;
	public Integer unitWeight;
	public Boolean zeroed;
	public Integer grossWeight;
	public Boolean stable;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ScaleReading))
			return false;
		ScaleReading other = (ScaleReading) obj;
		if (presetValue == null) {
			if (other.presetValue != null)
				return false;
		} else if (!presetValue.equals(other.presetValue))
			return false;
		if (unitWeight == null) {
			if (other.unitWeight != null)
				return false;
		} else if (!unitWeight.equals(other.unitWeight))
			return false;
		if (zeroed == null) {
			if (other.zeroed != null)
				return false;
		} else if (!zeroed.equals(other.zeroed))
			return false;
		if (grossWeight == null) {
			if (other.grossWeight != null)
				return false;
		} else if (!grossWeight.equals(other.grossWeight))
			return false;
		if (stable == null) {
			if (other.stable != null)
				return false;
		} else if (!stable.equals(other.stable))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((presetValue == null) ? 0 : presetValue.hashCode());
		result = (prime * result) + ((unitWeight == null) ? 0 : unitWeight.hashCode());
		result = (prime * result) + ((zeroed == null) ? 0 : zeroed.hashCode());
		result = (prime * result) + ((grossWeight == null) ? 0 : grossWeight.hashCode());
		result = (prime * result) + ((stable == null) ? 0 : stable.hashCode());
		return result;
	}
}
