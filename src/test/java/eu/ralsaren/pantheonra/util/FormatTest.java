/*
 * Checks that the Format helpers round-trip. Local dates are dd.MM.yyyy, SQL timestamps are UTC
 * text, and amounts are grouped text with two decimals. Text that does not parse yields null.
 */
package eu.ralsaren.pantheonra.util;

import app.config.AppSettings;
import app.enums.Country;
import app.money.Money;
import eu.ralsaren.pantheonra.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Dates and amounts as the program shows, stores and reads them. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void datesAreShownStoredAndReadBack() {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so the date is local midnight and equals what
        // parsing returns.
        day.clear();
        day.set(2014, Calendar.APRIL, 14);
        assertEquals("14.04.2014", Format.localDate(day.getTime()));
        assertEquals(day.getTime(), Format.localDate(" 14.04.2014 "));
        // An impossible day (31 February) and the ISO order both give null, so date parsing is
        // strict rather than lenient.
        assertNull(Format.localDate("31.02.2014"));
        assertNull(Format.localDate("2014-04-14"));

        // SQL text is UTC whatever the device zone
        Date instant = new Date(1397475900000L);
        assertEquals("2014-04-14 11:45:00", Format.sqlDate(instant));
        // Formatting and then parsing gives back the same instant, because this instant has no
        // milliseconds to lose in the seconds-level text.
        assertEquals(instant, Format.sqlDate(Format.sqlDate(instant)));
        assertNull(Format.sqlDate("14.04.2014"));
    }

    @Test
    public void amountsAreShownAsCurrencyText() throws Exception {
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\"}".getBytes("UTF-8"));
        // Site settings with a site_ref are written and detected before any amount is formatted.
        Site.detect();
        assertEquals("1,234.50", Format.localCurrency(new Money("1234.5")));
        assertEquals("-0.05", Format.localCurrency(new Money("-0.05")));
        // A plain double keeps up to five decimals (1.123456 becomes 1.12346), while Money amounts
        // show two.
        assertEquals("1.12346", Format.localCurrency(1.123456));
        assertEquals(Double.valueOf(1234.5), Format.parseLocalNumber(Format.localCurrency(1234.5)));
        // Only after the country is set to Serbia does the symbol form add " RSD".
        AppSettings.setCountry(Country.SERBIA, false);
        assertEquals("1,234.50 RSD", Format.localCurrencyWithSymbol(new Money("1234.5")));
    }
}
