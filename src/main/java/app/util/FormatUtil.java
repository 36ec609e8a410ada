/*
 * Shared parsing and formatting helpers for dates, amounts, numbers, strings and identifiers. Date
 * work goes through one volatile DateFormats holder whose get() accessors supply the formatter for
 * each call, and resetFormatsAsync swaps the whole holder on a background thread. Amounts go
 * through one shared DecimalFormat with '.' and ',' separators fixed, used under a lock on itself.
 * Parse helpers return null on bad input, the config, JSON and SQL ones also logging, and most
 * format helpers map null to null.
 */
package app.util;

import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.monitor.Log;
import app.settings.AppSettings;
import app.money.Money;
import app.entity.CurrencyEntity;
import eu.ralsaren.pantheonra.Settings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class FormatUtil {
	
	public static final Date DATE_2013;
	
	/**
	 * volatile so a holder replaced by resetFormatsAsync becomes visible to every thread; readers
	 * never lock, they just read the current reference.
	 */
	private static volatile DateFormats formats;

	/**
	 * Shared and mutable; DecimalFormat is not thread-safe, so formatting goes through
	 * formatWithAmountFormat, which locks on this object.
	 */
	public static final NumberFormat amountFormat;
	/**
	 * At most four fraction digits with US symbols: 1.23456 formats as "1.2346" and 2.0 as "2".
	 */
	public static final NumberFormat rateFormat;

	static {
		NumberFormat.getInstance();
		new BigDecimal(0);
		new Date(1420070400000L);
		new Date(1388534400000L);
		DATE_2013 = new Date(1356998400000L);
		new Date(1325376000000L);
		// Assigned here so every date helper has a holder before first use.
		formats = new DateFormats();
		// Create an instance of DecimalFormatSymbols
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		//Force the DecimalSeparator as a dot
		decimalFormatSymbols.setDecimalSeparator('.');
		//Force the GroupingSeparator as comma
		decimalFormatSymbols.setGroupingSeparator(',');
		new DecimalFormat("##############0.0#####", decimalFormatSymbols);
		// Separators stay '.' and ',' whatever the device locale; with the settings below 1234.5
		// formats as "1,234.50" and 0.123456 as "0.12346".
		amountFormat = new DecimalFormat("###,###,###,###,##0.00", decimalFormatSymbols);
		rateFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
		new DecimalFormat("#.##", decimalFormatSymbols);
    	// A failing country lookup or currency code cannot break class loading; settings applied
    	// before the failure stay. No country falls back to HRK, unlisted countries to EUR.
    	try { // Failures while setting up the currency are ignored
			amountFormat.setGroupingUsed(true);
			amountFormat.setMaximumFractionDigits(5);
			amountFormat.setMinimumFractionDigits(2);
			amountFormat.setMinimumIntegerDigits(1);
			if (AppSettings.getCountry() == null) {
				amountFormat.setCurrency(Currency.getInstance("HRK"));
			} else {
				switch (AppSettings.getCountry()) {
					case CROATIA:
						amountFormat.setCurrency(Currency.getInstance("HRK"));
						break;
					case SLOVENIA:
						amountFormat.setCurrency(Currency.getInstance("EUR"));
						break;
					case SERBIA:
						amountFormat.setCurrency(Currency.getInstance("RSD"));
						break;
					case KOSOVO:
						amountFormat.setCurrency(Currency.getInstance("EUR"));
						break;
					default:
						amountFormat.setCurrency(Currency.getInstance("EUR"));
				}
			}
    	} catch (Exception ex) { }
    }

	/**
	 * Accepts anything Double.parseDouble does, such as " 5 ", "1e3" or "NaN"; a null argument
	 * throws NullPointerException, which is not caught.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch(NumberFormatException nfe) {
		 	return false;
		}
		return true;
	}
	
	/**
	 * Null becomes JSONObject.NULL so a JSON object keeps the key with an explicit null.
	 */
	public static Object toJsonDateTime(Date date) {
		return (date == null) ? JSONObject.NULL : formats.jsonDateTime.get().format(date);
	}
    
	/**
	 * Unparseable text is logged and yields null, the same result as a null input.
	 */
	public static Date parseJsonDateTime(String date) {
        Date result = null;
        if (date != null) {
            try {
                result = formats.jsonDateTime.get().parse(date);
            } catch (ParseException ex) {
                Log.error("Format", "jsonDateTime " + date + ": " + ex);
            }
        }
        return result;
	}
	
	/**
	 * Returns plain null, unlike toJsonDateTime; JSONObject.put with a null value drops the key.
	 */
	public static String toJsonDate(Date date) {
		return date == null ? null : formats.jsonDate.get().format(date);
	}

    /**
     * Every amount formatter funnels through here so only one thread at a time uses amountFormat.
     */
    private static String formatWithAmountFormat(Object d) {
    	synchronized (amountFormat) {
    		return amountFormat.format(d);
    	}
    }

    public static String formatAmount(Double d) {
    	return d == null ? null : formatWithAmountFormat(d);
    }
    
    public static String formatAmount(Money d) {
    	return d == null ? null : formatWithAmountFormat(d);
    }
    
    /**
     * The suffix comes from CurrencyEntity, not from the currency set on amountFormat.
     */
    public static String formatAmountWithSymbol(Money d) {
    	return d == null ? null : formatWithAmountFormat(d) + " " + CurrencyEntity.getCurrencySymbol();
    }
    public static String formatAmountWithCurrency(Money d) {
    	return d == null ? null : formatWithAmountFormat(d) + " " + CurrencyEntity.getCurrencyCode();
    }
    
	public static String formatDateShort(Date d) {
		return d == null ? null : formats.dateShort.get().format(d);
    }
	
	public static String formatDateLong(Date d) {
		return d == null ? null : formats.dateLong.get().format(d);
    }
    
    // Recreates the date formats on a background thread
    public static void resetFormatsAsync() {
    	// Returns at once; formatting done before the thread assigns the new holder still uses the
    	// old one, and volatile makes the new one visible afterwards.
    	new Thread() {
        	@Override
        	public void run() {
        		super.run();
        		FormatUtil.formats = new DateFormats();
        	}
        }.start();
    }

	/**
	 * Whole values drop the fraction, so 3.0 gives "3", while 3.5 keeps Double's form "3.5"; very
	 * small values use Double's exponent form, e.g. "1.0E-5".
	 */
	public static String formatNumberPlain(Double number) { //DOES NOT includes thousands separator
		if (number == null) return "";
		long l = Math.round(number);
		return number.doubleValue() == l ? String.valueOf(l): String.valueOf(number);
	}

	/**
	 * String.format follows the default locale, so the separator may be a comma; decimals 0 is
	 * routed to formatNumberPlain, so 2.6 stays "2.6" instead of rounding to "3".
	 */
	public static String formatNumberDecimals(Double number, int decimals) {
        if (number == null) return "";
        if (decimals == 0) return formatNumberPlain(number);
		return String.format("%." + String.valueOf(decimals) + "f", number);
	}
	
	public static String formatTimeShort(Date d) {
		return d == null ? null : formats.timeShort.get().format(d);
    }
	
	public static String formatTimeOnly(Date d) {
		return d == null ? null :formats.timeOnly.get().format(d);
	}
	
	/**
	 * No null guard here or in formatDateOnly, so callers must pass a date.
	 */
	public static String formatDateTimeOnly(Date d) {
		return formats.dateTimeOnly.get().format(d);
	}
	
	public static String formatDateOnly(Date d) {
		return formats.dateOnly.get().format(d);
	}

	/**
	 * Accepts what Double.valueOf does, including surrounding whitespace, exponents and "NaN".
	 */
	public static Double parseDoubleOrNull(String str) {
		if (str == null) return null;
		try {
			return Double.valueOf(str);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
	
	public static String toStringOrDefault(Object o, String def) {
		return (o == null) ? def : o.toString();
	}
	
	/**
	 * Whitespace-only text counts as blank, e.g. "  " gives true.
	 */
	public static boolean isBlank(String str) {
		return (str == null) || str.trim().isEmpty();
	}
	
	public static String trimOrNull(String str) {
		return isBlank(str) ? null : str.trim();
	}
	
	public static String trimOrEmpty(String str) {
		return isBlank(str) ? "" : str.trim();
	}
	
	/**
     * Join a list of strings skipping blank values.
     * 
     * @param list Array of strings
     * @param delim Separates strings with this delimiter
     * @return String being result of concatenation
     */
	public static String joinNonBlank(String[] list, String delim) {
    	// Null or empty arrays give null, all-blank arrays give ""; kept values are appended
    	// untrimmed, e.g. {"a", " ", "b"} with ", " gives "a, b".
    	if (list == null) return null;
    	int n = list.length;
    	if (n == 0) return null;
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (FormatUtil.isBlank(list[i])) continue;
			if (res.length() > 0) res.append(delim);
			res.append(list[i]);
		}
		return res.toString();
    }
	
    public static Long parseLongOrNull(String s) {
    	if (s == null) return null;
    	try {
    		return Long.parseLong(s);
    	} catch (NumberFormatException ex) {
    		return null;
    	}
    }
	
	/**
	 * null gives false because parseLong throws NumberFormatException for it.
	 */
	public static boolean isLong(String number) {
	    try {
	    	Long.parseLong(number);
	    } catch (NumberFormatException e) {
	    	return false;
	    }
	    return true;
	}
	
	public static Date getJuly2016Date(int y, int m, int d) {		
		Calendar cal = Calendar.getInstance();
		cal.set(2016, 6, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		return date;
	}

    /**
     * The result keeps the runtime element type of first; lengths 2 and 3 give a 5-element array
     * with first's items followed by each rest array in order.
     */
    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static Money orZero(Money money) { // Money
		return money == null ? Money.ZERO : money;
	}
	
	public static String boolToString(boolean b) {
		return b ? "Y" : "N";
	}
	
	public static String[] randomStrings(int amount) {
		String[] result = new String[amount];
		for (int i = 0; i < amount; i++) {
			result[i] = boolToString(true);
		}
		return result;
	}
	
	/**
	 * Buckets the age: under an hour as minutes and seconds, under a day as hours and minutes,
	 * under two days as one day plus hours, else whole days. 90,000 ms gives "1min 30sec",
	 * 108,000,000 ms gives "1 dan 6h"; a future date gives a negative age and takes the first
	 * branch.
	 */
	public static String formatTimeAgo(Date updated) {		
		if (updated == null) return "Nikada.";
		
    	long milisAgo = System.currentTimeMillis() - updated.getTime();
    	int milis_in_hours = 3600000;
    	int milis_in_day =  86400000;
    	
    	if (milisAgo < milis_in_day) {
    		if (milisAgo < milis_in_hours) {
    			long minutesOld = milisAgo / (60 * 1000); // minute
    			long secondsOld = (milisAgo % (60 * 1000));
    			secondsOld = secondsOld / 1000;
    			return minutesOld + "min " + secondsOld + "sec";
    		} else {
    			long hoursOld  = milisAgo / (60 * 60 * 1000); // hour
    			long minutesOld = (milisAgo % (60 * 60 * 1000));
    			minutesOld = minutesOld / (60 * 1000);
    			return hoursOld + "h " + minutesOld + "min";
    		}
    	} else if (milisAgo < 2 * milis_in_day) {
    		 long hoursOld = (milisAgo % milis_in_day) / milis_in_hours;
    		return 1 + " dan " + hoursOld + "h";
    	} else {
    		long daysOld = milisAgo / (86400 * 1000);
    		return daysOld + " dana";
    	}
	}
	
	public static String newUuid() {
		 UUID uuid = UUID.randomUUID();
		 return uuid.toString();
	 }
	
	// Site id followed by a random UUID written in base 62
	public static String newUid() {
		UUID uuid = UUID.randomUUID();
		// The low 64 bits enter as a signed long, the high bits are shifted up 64 and added, and
		// abs() makes the total non-negative so every remainder indexes the 62-character alphabet.
		BigInteger v = new BigInteger(String.valueOf(uuid.getLeastSignificantBits()));
		v = v.add(new BigInteger(String.valueOf(uuid.getMostSignificantBits())).shiftLeft(64)).abs();
		StringBuilder sb = new StringBuilder();
		BigInteger[] d = null;
		BigInteger base = new BigInteger(String.valueOf(62));
		// Division by 62 emits digits least significant first, hence the reverse: 125 = 2*62 + 1
		// gives '1' then '2', reversed to "21". A zero value leaves the digit part empty.
		while (!v.equals(BigInteger.ZERO)) {
			d = v.divideAndRemainder(base);
			v = d[0];
			sb.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(d[1].intValue()));
		}
		sb.reverse();
		// The site id is prepended without a separator.
		String result = String.valueOf(Settings.getSiteId()) + sb.toString();
		Log.debug("Format", "New UID: " + result);
		return result;
	}
	
	/**
	 * Masking works on the int-promoted byte, so negative bytes still map to 0..15; {0x0A, (byte)
	 * 0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] raw) {
		final String hexes = "0123456789ABCDEF";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
		    hex.append(hexes.charAt((b & 0xF0) >> 4)).append(hexes.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public static String codedValueToString(INamed enu) {
        return enu == null ? null : enu.getCode();
	}

	public static Date parseConfigDate(String dateStr) {
        Date result = null;
        if (dateStr != null) {
            try {
                result = formats.configDate.get().parse(dateStr);
            } catch (ParseException ex) {
                Log.error("Format", "configDate " + dateStr + ": " + ex);
            }
        }
		return result;
	}

	public static String formatConfigDate(Date date) {
		return date == null ? null : formats.configDate.get().format(date);
	}

	public static Date parseConfigDateTime(String dateTimeStr) {
        Date result = null;
        if (dateTimeStr != null) {
            try {
                result = formats.configDateTime.get().parse(dateTimeStr);
            } catch (ParseException ex) {
                Log.error("Format", "configDateTime " + dateTimeStr + ": " + ex);
            }
        }
        return result;
	}

	public static String formatConfigDateTime(Date date) {
		return date == null ? null : formats.configDateTime.get().format(date);
	}

	/**
	 * A null string also raises NumberFormatException here, so it is logged and returns null like
	 * bad text; parseConfigLong behaves the same.
	 */
	public static Integer parseConfigInteger(String str) {
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException ex) {
			Log.error("Format", "configInteger " + str + ": " + ex);
			return null;
		}
	}

	public static Long parseConfigLong(String str) {
		try {
			return Long.valueOf(str);
		} catch (NumberFormatException ex) {
			Log.error("Format", "configLong " + str + ": " + ex);
			return null;
		}
	}

	public static Date parseSqlDate(String str) {
        Date result = null;
        if (str != null) {
            try {
                result = formats.sqlDate.get().parse(str);
            } catch (ParseException ex) {
                Log.error("Format", "sqlDate " + str + ": " + ex);
            }
        }
        return result;
	}

	public static String formatSqlDate(Date d) {
		return d == null ? null : formats.sqlDate.get().format(d);
	}

	/**
	 * Treats anything within 1e-7 of zero, on either side, as zero.
	 */
	public static boolean isZero(double d) {
		return Math.abs(d) < 0.0000001;
	}

	public static String boolToYesNo(Boolean b) {
		if (b == null) return null;
		else return b ? "Y" : "N";
	}

	/**
	 * Exact, case-sensitive match: only "Y" is true, "y" is not.
	 */
	public static boolean isYes(String s) {
		return (s != null) && "Y".equals(s);
	}
}
