package eu.ralsaren.bluetooth.libela;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Data received by Libela scale protocol 
 *
 */
public class Weight {
	/**
	 * Is true if weight read is detected stable
	 */
    public Boolean weightOk;
    /**
     * Is true if total read is detected stable
     */
    public Boolean totalOk;
    /**
     * Weight (0..99999)
     */
    public Integer weight;
    /**
     * Total (0..999999)
     */
    public Integer total;

    /**
     * Price. This value is sent to scale to display in scale screen.
     */
    public Integer price;

    /**
     * True if weight is stable
     * @return bool
     */
	public boolean isOk() {
		// A missing status counts as unstable.
		return weightOk != null && totalOk != null && weightOk && totalOk;
	}
    
    /**
     * Get weight string, formatted with localized system decimal separator
     * @return String
     */
    public String getWeight() {
    	if (weight != null) {
    		char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    		// The value is in thousandths: 12345 gives "12.345" and 5 gives "0.005" with a '.'
    		// separator.
    		return Integer.toString(weight/1000)+separator+String.format(Locale.US, "%03d", weight%1000);
    	}
    	return "";
    }
    
    /**
     * Get total string, formatted with localized system decimal separator
     * @return String
     */
    public String getTotal() {
    	if (total != null) {
    		char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    		return Integer.toString(total/1000)+separator+String.format(Locale.US, "%03d", total%1000);
    	}
    	return "";
    }
    
    /**
     * Get price string, formatted with localized system decimal separator
     * @return String
     */
    public String getPrice() {
    	if (price != null) {
    		char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    		return Integer.toString(price/1000)+separator+String.format(Locale.US, "%03d", price%1000);
    	}
    	return "";
    }
    
    /**
     * Construct a Weight object from a String
     * @param s Libela string with weight and total
     * @return Constructed object or null if data is invalid
     */
    public static Weight parseWeight(String s) {
    	Weight result = new Weight();

        // "99" lines need at least 15 characters. Shorter or non-digit input throws, and the
        // reader counts that as a stream error. A "98" line fills only the price.
        if (s.startsWith("99")) {
        	// s = "99" + weight status + 5 weight digits + total status + 6 total digits
	        result.weightOk = s.charAt(2) == '0';
	        result.weight = Integer.parseInt(s.substring(3, 8));
	        result.totalOk = s.charAt(8) == '0';
	        result.total = Integer.parseInt(s.substring(9, 15));
        } else if (s.startsWith("98")) {
        	// s = "98ppppp"
        	// "p": Price
	        result.price = Integer.parseInt(s.substring(2, 7));
        } else {
        	// Unknown response
        	return null;
        }
        // A "98" line leaves weight and status fields null, so isOk is false for it.
        return result;
    }

    /**
     * Construct price String to send to Scale.
     * @return The string to send to scale
     */
	public String toTransportPriceString() {
		if (price != null) {
			// s = "98ppppp" + checksum
			// "p": Price
			String msg = "98"+String.format(Locale.US,"%05d", price);
			// XOR of all seven characters. For price 1234, "9801234" yields '5', so "98012345\r\n"
			// is sent. Prices above 99999 produce more than five digits.
			msg += checkSum(msg.toCharArray());
			return msg+"\r\n";
		} else {
			return null;
		}
	}
    private static char checkSum(char[] data) {
        // data must be non-empty.
        char check = data[0];
        for (int i = 1; i < data.length; i++) check ^= data[i];
        return check;
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same five fields as equals, so equal objects hash alike.
		result = prime * result + ((price == null) ? 0 : price.hashCode());
		result = prime * result + ((total == null) ? 0 : total.hashCode());
		result = prime * result + ((totalOk == null) ? 0 : totalOk.hashCode());
		result = prime * result + ((weight == null) ? 0 : weight.hashCode());
		result = prime * result
				+ ((weightOk == null) ? 0 : weightOk.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Weight))
			return false;
		Weight other = (Weight) obj;
		if (price == null) {
			if (other.price != null)
				return false;
		} else if (!price.equals(other.price))
			return false;
		if (total == null) {
			if (other.total != null)
				return false;
		} else if (!total.equals(other.total))
			return false;
		if (totalOk == null) {
			if (other.totalOk != null)
				return false;
		} else if (!totalOk.equals(other.totalOk))
			return false;
		if (weight == null) {
			if (other.weight != null)
				return false;
		} else if (!weight.equals(other.weight))
			return false;
		if (weightOk == null) {
			if (other.weightOk != null)
				return false;
		} else if (!weightOk.equals(other.weightOk))
			return false;
		return true;
	}
}
