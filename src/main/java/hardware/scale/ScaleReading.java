package hardware.scale;

import java.util.Locale;

/**
 * A reading from the scale, parsed from or formatted into the scale's text commands.
 * 
 * Commands starting with "98" carry a five digit {@link #weight}; commands starting with "99"
 * carry the stable flag, a five digit {@link #grossWeight}, the zeroed flag and a six digit
 * {@link #pieceCount}.
 * 
 */
public class ScaleReading {

	/**
	 * XOR of all chars; buf must hold at least one. For the body "9800123" the result is '1'.
	 * Digits and '-' are all below 0x40, so the checksum is too and may be a control char.
	 */
	private static char checksum(char[] buf) {
		char checksum = buf[0];
		for (int i = 1; i < buf.length; i++)
			checksum = (char) (checksum ^ buf[i]);
		return checksum;
	}

	/**
	 * Parses a String with a command into a scale reading
	 * 
	 * @param command a string with a command
	 * @return the reading, or null if the command is not recognised
	 */
	public static ScaleReading parse(String command) {
		ScaleReading reading = new ScaleReading();
		// Fixed offsets: a "99" command needs at least 15 chars and a "98" one 7, otherwise
		// substring throws; non-digits throw NumberFormatException. The checksum and anything past
		// these offsets are not checked. A '0' flag means stable or zeroed.
		if (command.startsWith("99")) {
			reading.stable = command.charAt(2) == '0';
			reading.grossWeight = Integer.parseInt(command.substring(3, 8));
			reading.zeroed = command.charAt(8) == '0';
			reading.pieceCount = Integer.parseInt(command.substring(9, 15));
		} else if (command.startsWith("98")) {
			reading.weight = Integer.parseInt(command.substring(2, 7));
		} else {
			return null;
		}
		return reading;
	}

	/**
	 * Weight carried by "98" commands, the value sent to the scale by {@link #format()}
	 */
	public Integer weight;
	/**
	 * Piece count carried by "99" commands
	 */
	public Integer pieceCount;

	/**
	 * Null unless the reading came from a "99" command.
	 */
	public Boolean zeroed, stable;
	public Integer grossWeight;

	/**
	 * Formats the reading into a String with a Bluetooth command for the scale
	 * 
	 * @return the command, or null if no weight is set
	 */
	public String format() {

		if (weight != null) {
			StringBuilder request = new StringBuilder();
			request.append("98");
			// Five digits, zero padded, with ASCII digits whatever the default locale. Weight 123
			// gives "98001231\r\n"; values above 99999 make the command longer.
			request.append(String.format(Locale.US, "%05d", weight));
			char checksum = checksum(request.toString().toCharArray());
			request.append(checksum);
			request.append("\r\n");
			return request.toString();
		}
		return null;
	}

	/**
	 * A null field equals only null; hashCode uses the same five fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ScaleReading))
			return false;
		ScaleReading other = (ScaleReading) obj;
		if (weight == null) {
			if (other.weight != null)
				return false;
		} else if (!weight.equals(other.weight))
			return false;
		if (pieceCount == null) {
			if (other.pieceCount != null)
				return false;
		} else if (!pieceCount.equals(other.pieceCount))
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
		result = prime * result + ((weight == null) ? 0 : weight.hashCode());
		result = prime * result + ((pieceCount == null) ? 0 : pieceCount.hashCode());
		result = prime * result + ((zeroed == null) ? 0 : zeroed.hashCode());
		result = prime * result + ((grossWeight == null) ? 0 : grossWeight.hashCode());
		result = prime * result + ((stable == null) ? 0 : stable.hashCode());
		return result;
	}

}
