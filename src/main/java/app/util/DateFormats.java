package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats behind {@link FormatUtil}, one instance per thread (SimpleDateFormat is not
 * thread safe). The patterns are those of eu.ralsaren.pantheonra.util.Format (its
 * DateFormatKeeper): local forms follow the device time zone as it is when this object is made,
 * SQL, config and JSON-date forms are in UTC. FormatUtil.resetFormatsAsync makes a new instance
 * after the time zone changes.
 */
class DateFormats {

    /** 14.04.2014 */
    final ThreadLocal<SimpleDateFormat> dateShort = local("dd.MM.yyyy", false);

    /** 14.04.2014 13:45 */
    final ThreadLocal<SimpleDateFormat> dateLong = local("dd.MM.yyyy HH:mm", false);

    /** 13:45 */
    final ThreadLocal<SimpleDateFormat> timeShort = local("HH:mm", false);

    /** 13:45:10 */
    final ThreadLocal<SimpleDateFormat> timeOnly = local("HH:mm:ss", false);

    /** 14.04.2014T13:45:10, the fiscal (CIS) date-time */
    final ThreadLocal<SimpleDateFormat> dateTimeOnly = local("dd.MM.yyyy'T'HH:mm:ss", false);

    /** 14.04.2014, the fiscal (CIS) date */
    final ThreadLocal<SimpleDateFormat> dateOnly = local("dd.MM.yyyy", false);

    /** 2014-04-14 11:45:10 UTC, as SQLite's datetime() writes it */
    final ThreadLocal<SimpleDateFormat> sqlDate = local("yyyy-MM-dd HH:mm:ss", true);

    final ThreadLocal<SimpleDateFormat> configDate = local("yyyy-MM-dd", true);

    final ThreadLocal<SimpleDateFormat> configDateTime = local("yyyy-MM-dd HH:mm:ss", true);

    /** 2016-03-13T19:54:36; parsing ignores trailing fractions and zone */
    final ThreadLocal<SimpleDateFormat> jsonDateTime = local("yyyy-MM-dd'T'HH:mm:ss", false);

    /** 2014-04-14 (UTC), the date-only bound compared with stored dates */
    final ThreadLocal<SimpleDateFormat> jsonDate = local("yyyy-MM-dd", true);

    private final TimeZone localZone = TimeZone.getDefault();

    private ThreadLocal<SimpleDateFormat> local(final String pattern, final boolean utc) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : localZone);
                return format;
            }
        };
    }
}
