package eu.ralsaren.pantheonra.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the date formats used by {@link Format}, one instance per thread (SimpleDateFormat is not
 * thread safe). Local formats follow the device time zone as it is when the keeper is made; SQL,
 * config and licence formats are in UTC. Format.resetTimeFormats swaps in a new keeper after the
 * time zone changes.
 */
class DateFormatKeeper
{
	/** 14.04.2014 */
	final ThreadLocal<SimpleDateFormat> LOCAL_DATE = local("dd.MM.yyyy", false);

	/** 14.04.2014 13:45 */
	final ThreadLocal<SimpleDateFormat> LOCAL_DATETIME = local("dd.MM.yyyy HH:mm", false);

	/** 13:45 */
	final ThreadLocal<SimpleDateFormat> LOCAL_TIME = local("HH:mm", false);

	/** 2014-04-14 11:45:00, UTC, as SQLite's datetime() writes it */
	final ThreadLocal<SimpleDateFormat> SQL_DATETIME_UTC = local("yyyy-MM-dd HH:mm:ss", true);

	/** 14.04.2014T13:45:00, the fiscal (CIS) date-time */
	final ThreadLocal<SimpleDateFormat> FISKAL_DATETIME = local("dd.MM.yyyy'T'HH:mm:ss", false);

	/** 14.04.2014, the fiscal (CIS) date */
	final ThreadLocal<SimpleDateFormat> FISKAL_DATE = local("dd.MM.yyyy", false);

	final ThreadLocal<SimpleDateFormat> CONFIG_DATE_UTC = local("yyyy-MM-dd", true);

	final ThreadLocal<SimpleDateFormat> CONFIG_DATETIME_UTC = local("yyyy-MM-dd HH:mm:ss", true);

	/** 2016-03-13T19:54:36; parsing ignores trailing fractions and zone */
	final ThreadLocal<SimpleDateFormat> JSON_DATETIME = local("yyyy-MM-dd'T'HH:mm:ss", false);

	/** 2014-04-14-13-45-00, safe in file names */
	final ThreadLocal<SimpleDateFormat> FILENAME_DATETIME = local("yyyy-MM-dd-HH-mm-ss", false);

	final ThreadLocal<SimpleDateFormat> LICENSE_DATE = local("yyyy-MM-dd", true);

	final ThreadLocal<SimpleDateFormat> LICENSE_DATETIME = local("yyyy-MM-dd HH:mm:ss", true);

	private final TimeZone localZone = TimeZone.getDefault();

	private ThreadLocal<SimpleDateFormat> local(final String pattern, final boolean utc)
	{
		return new ThreadLocal<SimpleDateFormat>()
		{
			@Override
			protected SimpleDateFormat initialValue()
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : localZone);
				return format;
			}
		};
	}
}
