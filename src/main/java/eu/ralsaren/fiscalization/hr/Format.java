package eu.ralsaren.fiscalization.hr;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fiscal2.FiscalFormat;

/**
 * Text forms the HR (CIS) and ME (EFI) fiscal clients write into their requests. Shared formats
 * come from {@link FiscalFormat}; uids and empty/zero checks from the app's Format.
 */
public class Format {

    private Format() {
    }

    public static boolean isEmpty(String value) {
        return eu.ralsaren.pantheonra.util.Format.isEmpty(value);
    }

    /** Text escaped for an XML element or attribute. */
    public static String canonicalText(String text) {
        return text == null ? "" : FiscalFormat.escapeXml(text);
    }

    /** Amount with two decimals and a '.' separator, e.g. 12.3 gives "12.30". */
    public static String currency(BigDecimal amount) {
        return FiscalFormat.amountFormat.format(amount == null ? BigDecimal.ZERO : amount);
    }

    public static String currency(double amount) {
        return FiscalFormat.formatAmount(amount);
    }

    /** CIS date and time, dd.MM.yyyy'T'HH:mm:ss. */
    public static String asFiskalDateTimeString(Date date) {
        return FiscalFormat.formatDateTime(date);
    }

    /** CIS date, dd.MM.yyyy. */
    public static String asFiskalDateString(Date date) {
        return FiscalFormat.formatDate(date);
    }

    public static String asFiskalYear(Date date) {
        return FiscalFormat.formatYear(date);
    }

    /** EFI date and time, yyyy-MM-dd'T'HH:mm:ss+hh:mm. */
    public static String asFiskaMElDateTimeString(Date date) {
        return FiscalFormat.formatIsoDateTime(date);
    }

    /** EFI date, yyyy-MM-dd. */
    public static String asFiskaMElDateTimeStringShort(Date date) {
        return FiscalFormat.formatIsoDate(date);
    }

    /** Reads an EFI date and time (with or without zone offset); null when it does not parse. */
    public static Date asFiskalMEDate(String text) {
        if (text == null) {
            return null;
        }
        Date d = FiscalFormat.parseIsoDateTime(text);
        if (d != null) {
            return d;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getNewUid() {
        return eu.ralsaren.pantheonra.util.Format.getNewUid();
    }

    public static String getNewUUid() {
        return eu.ralsaren.pantheonra.util.Format.getNewUUid();
    }
}
