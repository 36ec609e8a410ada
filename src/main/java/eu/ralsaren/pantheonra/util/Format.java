package eu.ralsaren.pantheonra.util;

import eu.ralsaren.pantheonra.Settings;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.monitor.Log;

import app.money.Money;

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

/**
 * Number and display formatting. Parse between, format to and from different notations.
 */
public class Format
{
	public static final String LOG = "Format";
	
	/**
	 * Uses the device default locale as it is when this class loads, so parsing follows the user's
	 * separators, unlike the fixed symbols below.
	 */
	public static final NumberFormat LOCAL_NUMBERS = NumberFormat.getInstance();

	private static final BigDecimal zero = new BigDecimal(0);
	
	public static final Date DATE_2015 = new Date(1420070400000L);

	public static final Date DATE_2014 = new Date(1388534400000L);

	public static final Date DATE_2013 = new Date(1356998400000L);

	public static final Date DATE_2012 = new Date(1325376000000L);

	/**
	 * Volatile so that a keeper swapped in by resetTimeFormats on another thread becomes visible
	 * to every caller.
	 */
	private static volatile DateFormatKeeper dateFormatKeeper = new DateFormatKeeper();

	/**
	 * Formatter for config files - floating point
	 */
	public static final NumberFormat CONFIG_DOUBLE;

	/**
	 * Formats numbers for display.
	 */
	public static final NumberFormat LOCAL_CURRENCY;

	public static final NumberFormat PERCENTAGE_REDUCED;

	public static final NumberFormat LOCAL_PERCENTAGE;

	/**
	 * Decimal and grouping symbols are fixed to '.' and ',' whatever the device locale, so these
	 * formats give the same text everywhere.
	 */
	static
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(',');
		// At least one and at most six decimals: 5 gives "5.0".
		CONFIG_DOUBLE = new DecimalFormat("##############0.0#####", dfs);
		LOCAL_CURRENCY = new DecimalFormat("###,###,###,###,##0.00", dfs);
		// Neither percentage pattern forces an integer digit, so 0.5 prints as ".5". The reduced
		// one keeps up to four decimals, the local one up to two.
		PERCENTAGE_REDUCED = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
		LOCAL_PERCENTAGE = new DecimalFormat("#.##", dfs);
		try
		{
			LOCAL_CURRENCY.setGroupingUsed(true);
			// The maximum of five overrides the two decimals in the pattern: 1234.5 gives
			// "1,234.50" and 1.123456 gives "1.12346".
			LOCAL_CURRENCY.setMaximumFractionDigits(5);
			LOCAL_CURRENCY.setMinimumFractionDigits(2);
			LOCAL_CURRENCY.setMinimumIntegerDigits(1);
			// Only SERBIA selects RSD; a null country and every other country use EUR.
			if (AppSettings.getCountry() == null)
			{
				LOCAL_CURRENCY.setCurrency(Currency.getInstance("EUR"));
			} else
			{
				switch (AppSettings.getCountry())
				{				
				case CROATIA:
					LOCAL_CURRENCY.setCurrency(Currency.getInstance("EUR"));
					break;
				case SLOVENIA:
					LOCAL_CURRENCY.setCurrency(Currency.getInstance("EUR"));
					break;
				case SERBIA:
					LOCAL_CURRENCY.setCurrency(Currency.getInstance("RSD"));
					break;
				case KOSOVO:
					LOCAL_CURRENCY.setCurrency(Currency.getInstance("EUR"));
					break;
				default:
					LOCAL_CURRENCY.setCurrency(Currency.getInstance("EUR"));
					break;
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Display informative date to the user. 14.04.2014
	 */
	public static String localDate(Date date)
	{
		// Null dates give null. The formatter comes from the current keeper, which
		// resetTimeFormats may replace.
		return date == null ? null : dateFormatKeeper.LOCAL_DATE.get().format(date);
	}

	/**
	 * Display informative date-time to the user. 14.04.2014 13:45
	 */
	public static String localDateTime(Date date)
	{
		return date == null ? null : dateFormatKeeper.LOCAL_DATETIME.get().format(date);
	}

	/**
	 * A period of time (a few hours at most) 13:45
	 */
	public static String localTime(Date date)
	{
		return date == null ? null : dateFormatKeeper.LOCAL_TIME.get().format(date);
	}

	private static String formatCurrency(Object number)
	{
		synchronized (LOCAL_CURRENCY)
		{
			return LOCAL_CURRENCY.format(number);
		}
	}

	/**
	 * Display currency to the user.
	 */
	public static String localCurrency(Double number)
	{
		// Null gives null. The text carries no currency sign; the WithSymbol variants append one.
		return number == null ? null : formatCurrency(number);
	}

	/**
	 * Display currency to the user.
	 */
	public static String localCurrency(Money number)
	{
		return number == null ? null : formatCurrency(number);
	}

	/**
	 * Display currency, with currency sign at the end to the user, separated by a space
	 */
	public static String localCurrencyWithSymbol(Double number)
	{
		// The sign follows the number after one space, as in "1,234.50" plus a space and the
		// default sign.
		return number == null ? null : formatCurrency(number) + " " + app.model.Currency2.getCurrencySymbol();
	}

	/**
	 * Display currency, with currency sign at the end to the user, separated by a space
	 */
	public static String localCurrencyWithSymbol(Money number)
	{
		return number == null ? null : formatCurrency(number) + " " + app.model.Currency2.getCurrencySymbol();
	}

	/**
	 * Display currency, with currency sign at the end, separated by a space, to be printed
	 */
	public static String localCurrencyWithSymbolForPrint(Money number)
	{
		return number == null ? null : formatCurrency(number) + " " + app.model.Currency2.getCurrencyCode();
	}

	/**
	 * Read a date the user typed in the {@link #localDate(Date)} form (14.04.2014). Returns null
	 * for null or unparsable text.
	 */
	public static Date localDate(String datestring)
	{
		if (isEmpty(datestring))
		{
			return null;
		}
		try
		{
			return dateFormatKeeper.LOCAL_DATE.get().parse(datestring.trim());
		} catch (ParseException e)
		{
			Log.error(LOG, "localDate " + datestring + ": " + e);
			return null;
		}
	}

	/**
	 * Sql format assumed to be in UTC time.
	 */
	public static String sqlDate(Date date)
	{
		return date == null ? null : dateFormatKeeper.SQL_DATETIME_UTC.get().format(date);
	}

	/**
	 * Sql format assumed to be in UTC time.
	 */
	public static Date sqlDate(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				// Unparsable text is logged and yields null, the same as null input, so callers
				// cannot tell the two apart.
				date = dateFormatKeeper.SQL_DATETIME_UTC.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "sqlDate " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	/**
	 * We translate a String from the DB to Java boolean. We store boolean as Y and N inside the DB
	 */
	public static boolean sqlBoolean(String strFromDB)
	{
		// Only an exact upper-case "Y" is true; "y", "N", null and anything else are false.
		return (strFromDB != null && "Y".equals(strFromDB));

	}

	/**
	 * We translate a Boolean from Java to the String to store into the DB. We store boolean as Y and N inside the DB
	 */
	public static String sqlBoolean(Boolean bool)
	{
		// Null maps to null rather than "N", so unset and false stay distinct.
		if (bool == null)
		{
			return null;
		} else if (bool)
		{
			return "Y";
		} else
		{
			return "N";
		}
	}

	/**
	 * We translate a boolean from Java to the String to store into the DB. We store boolean as Y and N inside the DB
	 */
	public static String sqlBoolean(boolean bool)
	{
		return bool ? "Y" : "N";
	}

	/**
	 * We translate a {@link INamed} from Java to the String to store into the DB.
	 */
	public static String sqlEnum(INamed en)
	{
		if (en == null)
		{
			return null;
		}
		return en.getCode();
	}

	/**
	 * The date must not be null; there is no null check here.
	 */
	public static String fiskalDateTime(Date date)
	{
		return dateFormatKeeper.FISKAL_DATETIME.get().format(date);
	}

	/**
	 * The date must not be null; there is no null check here.
	 */
	public static String fiskalDate(Date date)
	{
		return dateFormatKeeper.FISKAL_DATE.get().format(date);
	}

	public static Double configDouble(String string)
	{
		// Unparsable text throws NumberFormatException; only null is mapped to null.
		return string == null ? null : Double.valueOf(string);
	}

	public static String configDouble(double number)
	{
		// Uses plain Double.toString, not CONFIG_DOUBLE: 5 gives "5.0" and 1e7 gives "1.0E7".
		return Double.valueOf(number).toString();
	}

	public static String configDouble(Double number)
	{
		return number == null ? null : number.toString();
	}

	/**
	 * We translate a Date from Java to the String to store into a config file.
	 */
	public static String configDate(Date date)
	{
		return date != null ? dateFormatKeeper.CONFIG_DATE_UTC.get().format(date) : null;
	}

	/**
	 * We translate a String from the config file to a Date. Returns null if the String cannot be parsed.
	 */
	public static Date configDate(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				date = dateFormatKeeper.CONFIG_DATE_UTC.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "configDate " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	/**
	 * We translate a Date from Java to the String to store into a config file.
	 */
	public static String configDateTime(Date date)
	{
		return date != null ? dateFormatKeeper.CONFIG_DATETIME_UTC.get().format(date) : null;
	}

	/**
	 * We translate a String from the config file to a Date.
	 */
	public static Date configDateTime(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				date = dateFormatKeeper.CONFIG_DATETIME_UTC.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "configDateTime " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	/**
	 * We translate an Integer from Java to the String to store into a config file.
	 */
	public static String configInteger(Integer integer)
	{
		return integer != null ? integer.toString() : null;
	}

	/**
	 * We translate a String from the config file to an Integer.
	 */
	public static Integer configInteger(String text)
	{
		try
		{
			// Integer.valueOf(null) also throws NumberFormatException, so null text is logged and
			// returns null too.
			return Integer.valueOf(text);
		} catch (NumberFormatException e)
		{
			Log.error(LOG, "configInteger " + text + ": " + e);
			return null;
		}
	}

	/**
	 * We translate a Long from Java to the String to store into a config file.
	 */
	public static String configLong(Long l)
	{
		return l != null ? l.toString() : null;
	}

	/**
	 * We translate a String from the config file to a Long.
	 */
	public static Long configLong(String text)
	{
		try
		{
			// Same rule as configInteger: null or unparsable text is logged and returns null.
			return Long.valueOf(text);
		} catch (NumberFormatException e)
		{
			Log.error(LOG, "configLong " + text + ": " + e);
			return null;
		}
	}

	/**
	 * Ask if the String is empty after trimming.
	 */
	public static boolean isEmpty(String var)
	{
		return var == null || var.trim().isEmpty();
	}

	/**
	 * Get the trimmed String, or null if it is empty after trimming.
	 */
	public static String getTrimmed(String var)
	{
		if (!isEmpty(var))
		{
			return var.trim();
		} else
		{
			return null;
		}
	}

	/**
	 * Get the trimmed String, or empty String if it is empty after trimming. Suitable for database inserts etc.
	 */
	public static String getTrimmedSafe(String var)
	{
		if (!isEmpty(var))
		{
			return var.trim();
		} else
		{
			return "";
		}
	}

	/**
	 * Get safe numeric value without nulls
	 */
	public static Money getSafe(Money var)
	{
		return var != null ? var : Money.ZERO;
	}

	/**
	 * Check if the value is zero, within a small tolerance
	 */
	public static boolean isZero(double var)
	{
		// The tolerance is 1e-7: 0.00000005 counts as zero, 0.0000002 does not.
		return Math.abs(var) < 0.0000001;
	}

	/**
	 * Check if the value is zero after rounding
	 */
	public static boolean isZero(Money var)
	{
		// var must not be null. The comparison is made on var.roundToPrecision(), not on var itself.
		return var.roundToPrecision().equalTo(0);
	}
	
	/**
	 * Concatenates any number of arrays of the same type
	 * @param first
	 * @param rest - what to concatenate
	 * @return concatenated array
	 */
	public static <T> T[] concatAll(T[] first, T[]... rest) {
	  // first and every array in rest must be non-null. Arrays.copyOf keeps first's runtime type;
	  // lengths 2, 3 and 1 give a 6-element result.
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
	
	 /**
     * Joins an array of strings with the separator inserted between the elements.
     *
     */
    public static String join(String[] array, String stringSeparator) {
        if (array == null) {
            return null;
        }
        // An empty array gives null, not an empty string. Null elements are appended as "null".
        int k = array.length;

        if (k == 0) {
            return null;
        }

        StringBuilder out = new StringBuilder();
        //Manually insert the first element out of the loop.
        out.append(array[0]);
        for (int x = 1; x < k; ++x) {
            out.append(stringSeparator).append(array[x]);
        }
        return out.toString();
    }
    
    /**
     * Joins an array of strings with the separator inserted between the elements. Skips empty items.
     */
    public static String joinSkipEmpty(String[] array, String stringSeparator) {
        if (array == null) {
            return null;
        }
        int k = array.length;

        if (k == 0) {
            return null;
        }

        // Unlike join, an array whose items are all empty gives "". Kept items are appended
        // untrimmed.
        StringBuilder out = new StringBuilder();
        
        for (int x = 0; x < k; ++x) {
        	if(isEmpty(array[x])) {
        		continue;
        	}
        	// The separator goes only between kept items, so skipped ones leave no doubled
        	// separators: {"a", "", "b"} with "," gives "a,b".
        	if(out.length() > 0) {
        		out.append(stringSeparator);
        	}
            out.append(array[x]);
        }
        return out.toString();
    }

    /**
	 * Get new UID from a random UUID, re-encoded with letters and digits and prefixed with the site id.
	 */
	public static String getNewUid()
	{
		// Letters and numbers, for simplicity.
		final String STR_DIGITS = "0123456789" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		UUID uid = UUID.randomUUID();
		// Two times 64 bits, join them and reduce base to STR_DIGITS
		BigInteger uidL = new BigInteger(String.valueOf(uid.getLeastSignificantBits()));
		BigInteger uidM = new BigInteger(String.valueOf(uid.getMostSignificantBits()));
		uidM = uidM.shiftLeft(64);
		BigInteger n = uidL.add(uidM).abs();
		StringBuilder result = new StringBuilder();
		// This is a base-62 conversion. Remainders come out least significant first, hence the
		// reverse below. For 125 = 2*62 + 1 it yields '1' then '2', reversed to "21". A value of
		// zero gives no digits at all, leaving only the site id.
		while (!n.equals(BigInteger.ZERO))
		{
			BigInteger x[] = n.divideAndRemainder(new BigInteger(String.valueOf(STR_DIGITS.length())));
			n = x[0];
			result.append(STR_DIGITS.charAt(x[1].intValue()));
		}
		result.reverse();
		//Put siteID in the front of the UID
		String uids = Settings.getSiteId()+result.toString();
		Log.debug(LOG, "New UID: " + uids);
		return uids;
	}
	
	/**
	 * Get new UUID type of an ID.
	 */
	public static String getNewUUid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Export Date time to Json equivalent
	 */
	public static Object jsonDateTime(Date date)
	{
		// Returns JSONObject.NULL rather than Java null, so the key stays present as an explicit
		// JSON null when put into a JSONObject.
		return date == null ? JSONObject.NULL : dateFormatKeeper.JSON_DATETIME.get().format(date);
	}

	/**
	 * Export Date time to gson equivalent
	 */
	public static String gsonDateTime(Date date)
	{
		// The date must not be null; there is no JSONObject.NULL fallback here.
		return dateFormatKeeper.JSON_DATETIME.get().format(date);
	}

	/**
	 * Import Date time from Json equivalent
	 */
	public static Date jsonDateTime(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				date = dateFormatKeeper.JSON_DATETIME.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "jsonDateTime " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	/**
	 * How much time passed since this Date... Translate this date-time in a sensible period of time relative to NOW.
	 * Output like "12min 5sec", "3h 20min", "1 dan 4h" or "9956 dana".
	 */
	public static String humanReadableAgo(Date timestamp)
	{
		if (timestamp == null)
		{
			return "Nikada.";
		}
		// A timestamp in the future makes this negative, which lands in the minutes branch and
		// yields negative numbers.
		long timeDifference = (System.currentTimeMillis() - timestamp.getTime());
		long oneDayInMs = (24 * 60 * 60 * 1000);
		long oneHourInMs = (60 * 60 * 1000);
		// Example: 12,000,000 ms is under a day but over an hour, so it shows 12,000,000 /
		// 3,600,000 = 3h and a remainder of 1,200,000 / 60,000 = 20min.
		if (timeDifference < oneDayInMs) // less than one day old
		{
			long oneMinuteInMs = (60 * 1000);
			if (timeDifference < oneHourInMs) // less than one hour old
			{
				long oneSecondInMs = (1000);
				return timeDifference / oneMinuteInMs + "min " + (timeDifference % oneMinuteInMs) / oneSecondInMs
						+ "sec";
			} else
			{
				return timeDifference / oneHourInMs + "h " + (timeDifference % oneHourInMs) / (oneMinuteInMs) + "min";
			}
		} else if (timeDifference < 2 * oneDayInMs) // yesterday
		{
			// Between one and two days, only the hours past the first full day are shown: 30 hours
			// gives "1 dan 6h".
			return "1 dan " + (timeDifference % (oneDayInMs)) / (oneHourInMs) + "h"; // like yesterday 11h
		} else
		{
			return timeDifference / oneDayInMs + " dana"; // like 9956 days
		}
	}

	/**
	 * Nullable to string. If the object is not null, its toString() is returned. If it is null, a default string is
	 * returned.
	 */
	public static String nvl(Object object, String ifnull)
	{
		if (object == null)
		{
			return ifnull;
		} else
		{
			return object.toString();
		}
	}

	/**
	 * Format date to be used as filename
	 */
	public static String filenameDate(Date date)
	{
		return date == null ? null : dateFormatKeeper.FILENAME_DATETIME.get().format(date);
	}

	/** Convert byte[] to HexString */
	public static String bytesToHex(byte[] bytes)
	{
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		// Two hex characters per byte; bytes must not be null.
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++)
		{
			// Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF"
			// instead of indexing with a negative value.
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Formats a double. If maxPrecision is 0 it is formatted as by {@link #formatDouble(Double)}, otherwise with
	 * exactly maxPrecision decimals.
	 * @param maxPrecision
	 *            the number of decimals that should be shown
	 */
	public static String formatDouble(Double value, int maxPrecision)
	{
		if (value == null)
		{
			// Null gives "", not null, unlike the date and currency helpers.
			return "";
		} else if (maxPrecision == 0)
		{
			return formatDouble(value);
		} else
		{
			// maxPrecision must not be negative. String.format uses the default locale, so 3.14159
			// with 2 may print "3.14" or "3,14".
			return String.format("%." + String.valueOf(maxPrecision) + "f", value);
		}
	}

	/**
	 * Formats a double. If it taken to int and has the same value - it will be represented as a number without decimals
	 * but if it does not, it will show the decimals
	 */
	public static String formatDouble(Double value)
	{
		if (value == null)
		{
			return "";
		}
		// Whole values print without decimals, others through Double.toString: 3.0 gives "3", 3.5
		// gives "3.5". NaN and magnitudes of 1e19 and above fail the comparison and also go
		// through Double.toString.
		long i = Math.round(value);
		return value.doubleValue() == (double) i ? String.valueOf(i) : String.valueOf(value);
	}

	public static String licenseDate(Date date)
	{
		return date == null ? null : dateFormatKeeper.LICENSE_DATE.get().format(date);
	}

	public static Date licenseDate(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				date = dateFormatKeeper.LICENSE_DATE.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "licenseDate " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	public static String licenseDateTime(Date date)
	{
		return date == null ? null : dateFormatKeeper.LICENSE_DATETIME.get().format(date);
	}

	public static Date licenseDateTime(String datestring)
	{
		Date date = null;
		if (datestring != null)
		{
			try
			{
				date = dateFormatKeeper.LICENSE_DATETIME.get().parse(datestring);
			} catch (ParseException e)
			{
				Log.error(LOG, "licenseDateTime " + datestring + ": " + e);
				return null;
			}
		}
		return date;
	}

	public static String localPercentage(Double value)
	{
		if (value == null)
		{
			return "";
		}
		return LOCAL_PERCENTAGE.format(value);
	}

	public static String localPercentage(Money value)
	{
		if (value == null)
		{
			return "";
		}
		return LOCAL_PERCENTAGE.format(value);
	}

	/**
	 * parses number value with locale rules
	 * @param s
	 *            - number as string
	 * @return double value parsed or null if string was null or could not be parsed
	 */
	public static Double parseLocalNumber(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			// Parses with the default locale and stops at the first unusable character, so "12abc"
			// gives 12.0. Empty or non-numeric text gives null.
			return LOCAL_NUMBERS.parse(s).doubleValue();
		} catch (ParseException e)
		{
			return null;
		}
	}

	public static Long parseLong(String s)
	{
		if (s == null)
			return null;

		try
		{
			// Unlike configLong, failures here are not logged.
			return Long.parseLong(s);
		} catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	public static BigDecimal zero()
	{
		// BigDecimal is immutable, so one shared instance serves all callers.
		return zero;
	}

	/**
	 * Get array of true (Y) parameters
	 */
	public static String[] getTrueParameters(int count)
	{
		// count must not be negative; 3 gives {"Y", "Y", "Y"}.
		String[] returner = new String[count];
		for (int i = 0; i < count; i++)
		{
			returner[i] = sqlBoolean(true);
		}
		return returner;
	}

	/**
	 * Get a date. The arguments are ignored; always returns 1 July 2016, 00:00:00.
	 */
	public static Date getDate(int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 6 is July.
		cal.set(2016, 6, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static boolean isNumeric(String str)
	{
		try
		{
			// Accepts only what Long.parseLong accepts: an optional sign and digits, with no
			// spaces or decimals. Null gives false.
			Long.parseLong(str);
		} catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	public static boolean isDecimal(String str)
	{
		try
		{
			// Double.parseDouble accepts forms like "NaN", "1e3" and "2f", plus surrounding
			// whitespace. Null throws NullPointerException rather than returning false.
			Double.parseDouble(str);
		} catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	/**
	 * Re-creates the date format objects on a background thread.
	 */
	public static void resetTimeFormats()
	{
		// Returns before the new keeper exists. Formatting calls made right after still use the
		// old keeper until the thread assigns the field.
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				dateFormatKeeper = new DateFormatKeeper();
			}

		}.start();
	}

	/**
	 * Quote one CSV field (';' separated export): null gives "", a field holding ';', '"', a
	 * line break or leading/trailing blanks is put in double quotes with inner quotes doubled.
	 */
	public static String escapeCsv(String value)
	{
		if (value == null)
		{
			return "";
		}
		if (value.indexOf(';') >= 0 || value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0 || !value.equals(value.trim()))
		{
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Montenegro (EFI) operator code: two lower-case letters, three digits, two lower-case letters,
	 * three digits, e.g. "ab123cd456". Empty or any other form is invalid.
	 */
	public static boolean isOperatorCodeInvalid(String operatorCode)
	{
		return isEmpty(operatorCode) || !operatorCode.trim().matches("[a-z]{2}[0-9]{3}[a-z]{2}[0-9]{3}");
	}
}
