/*
 * Static shared formatters for date, date-time, ISO and year strings, plus helpers for amounts,
 * XML escaping and blank checks. SimpleDateFormat is not thread-safe, so every date method is
 * static synchronized and serializes on the class. The parse methods print the ParseException and
 * return null for text they cannot read.
 */
package app.fiscal4;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormats {
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US);
	private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK);
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
	public static final NumberFormat decimalFormat;

	static {
		// Only the decimal separator is forced to '.'; the other symbols, such as the minus sign,
		// come from the default locale.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		// Always two fraction digits, at least one integer digit and no grouping separator, e.g.
		// 1234.5 gives "1234.50" and 0.5 gives "0.50".
		decimalFormat = new DecimalFormat("##############0.00",otherSymbols);
	}

	public static synchronized String formatIsoDateTime(Date date) {
		return isoDateTimeFormat.format(date);
	}
	public static synchronized String formatIsoDate(Date date){
		return isoDateFormat.format(date);
	}
	public static synchronized Date parseDate(String text) {
		try {
			return dateFormat.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static synchronized String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public static synchronized String formatDateTime(Date date) {
		return dateTimeFormat.format(date);
	}

	public static synchronized Date parseIsoDateTime(String text) {
		try {
			return isoDateTimeFormat.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static synchronized String formatYear(Date date) {
		return yearFormat.format(date);
	}

	public static String escapeXml(String value) {
		return XmlEscaper.escape(value);
	}

	public static String formatAmount(double amount) {
		return decimalFormat.format(amount);
	}

    /**
     * Returns true for null, for "" and for whitespace-only text such as "  ", because trim strips
     * those down to empty.
     */
    public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
    }
}
