package fiscal2;

import app.fiscal4.XmlEscaper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is responsible for formatting dates and amounts.
 */
public class FiscalFormat {
    /**
     * Fixed locales keep these formats independent of the device's default locale.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK);
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);

    public static final NumberFormat amountFormat;

    static {
        // The decimal separator is forced to '.' whatever the default locale uses, and the pattern
        // has no grouping.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // Always prints two decimals and at least one integer digit: 1234.5 gives "1234.50", 7
        // gives "7.00", 0.004 gives "0.00".
        amountFormat = new DecimalFormat("##############0.00", symbols);
    }

    /**
     * Formats a date and time in ISO form (yyyy-MM-dd'T'HH:mm:ssZZZZZ)
     * @param date A date to be formatted.
     * @return A formatted date and time in ISO form.
     */
    public static synchronized String formatIsoDateTime(Date date) {
        return isoDateTimeFormat.format(date);
    }

    /**
     * Formats a date in ISO form (yyyy-MM-dd)
     * @param date A date to be formatted.
     * @return A formatted date in ISO form.
     */
    public static synchronized String formatIsoDate(Date date) {
        return isoDateFormat.format(date);
    }

    /**
     * Returns null when the text does not parse as dd.MM.yyyy; the exception is only printed.
     */
    public static synchronized Date parseDate(String date) {
        try {
            // SimpleDateFormat parses leniently by default, so an out-of-range day rolls into the
            // next month instead of failing.
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Formats a date (dd.MM.yyyy)
     * @param date A date to be formatted.
     * @return A formatted date.
     */
    public static synchronized String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Formats a date and time (dd.MM.yyyy'T'HH:mm:ss)
     * @param date A date and time to be formatted.
     * @return A formatted date and time.
     */
    public static synchronized String formatDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    /**
     * Returns null when parsing fails; the exception is only printed.
     */
    public static synchronized Date parseIsoDateTime(String text) {
        try {
            return isoDateTimeFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Formats a year from date (yyyy)
     * @param date A date to be formatted.
     * @return A formatted year.
     */
    public static synchronized String formatYear(Date date) {
        return yearFormat.format(date);
    }

    /**
     * Converts a value for XML element text with {@link XmlEscaper#escape(String)}.
     * @param message The value.
     * @return The converted value.
     */
    public static String escapeXml(String message) {
        // All free text in the request XML goes through this call before being appended.
        return XmlEscaper.escape(message);
    }

    /**
     * Formats a specified amount.
     * @param amount The amount to be formatted.
     * @return The amount.
     */
    public static String formatAmount(double amount) {
        // Uses amountFormat, so the result always has '.' and two decimals, e.g. 12.3 gives
        // "12.30".
        return amountFormat.format(amount);
    }

    /**
     * Determines whether the specified string is blank or not.
     * @param value String to be tested.
     * @return True if the string is blank; otherwise false.
     */
    public static boolean isBlank(String value) {
        // Whitespace-only values count as blank: "  " is blank, " a " is not.
        return value == null || value.trim().isEmpty();
    }
}
