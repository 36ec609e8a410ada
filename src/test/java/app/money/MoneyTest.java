/*
 * Checks Money's rounding rules, its comparison with doubles, and how Product amounts are written
 * as integers and read back. Each test first writes a settings file and detects the site from it,
 * so settings such as the decimal policy start unconfigured.
 */
package app.money;

import app.config.AppSettings;
import app.model.Product;
import db.DbSession;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Money rounding under the configured decimal policy, and amounts stored as integers scaled by 1e6. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    @Before
    public void openSite() throws Exception {
        // The settings file must exist before Site.detect() reads it; it holds only a site
        // reference.
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\"}".getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void roundsByThePolicy() {
        // half up, away from zero; cents and whole units do not depend on the setting
        assertEquals(new Money("2.35"), new Money("2.345").roundToCents());
        assertEquals(new Money("-2.35"), new Money("-2.345").roundToCents());
        assertEquals(new Money(3), new Money("2.5").roundToInteger());
        assertEquals(new Money("0.333333"), Money.ONE.dividePrecision(new Money(3)));
        // standard scale follows decimal_setting: 2 when unset, 4 once configured
        assertEquals("2.35", new Money("2.34567").roundToStandardScale().toPlainString());
        AppSettings.setDecimalSetting(4, true);
        // 2.34567 kept to four places: the fifth digit is 7, so 2.3456 rounds up to 2.3457.
        assertEquals("2.3457", new Money("2.34567").roundToStandardScale().toPlainString());
    }

    @Test
    public void comparesWithADoubleByItsDecimalValue() {
        // The doubles 0.3 and 0.001 lie just below and just above those decimals in binary, so an
        // exact comparison would make this greaterThan and the next lessThan true. These asserts
        // pass only when the double is taken by its decimal value.
        assertFalse(new Money("0.3").greaterThan(0.3));
        assertFalse(new Money("0.001").lessThan(0.001));
    }

    @Test
    public void amountsAreStoredScaledByAMillion() {
        Product product = new Product();
        product.productName = "Kava";
        product.price = new Money("12.345678");
        product.priceWithTax = new Money("1.2345675");
        product.saveInTransaction();

        Cursor row = DbSession.getDatabase().rawQuery(
                "SELECT price, price_with_tax FROM tRA_SetItem WHERE product_id = ?", new String[]{String.valueOf(product.rowId)});
        row.moveToFirst();
        assertEquals(12345678L, row.getLong(0));
        // 1.2345675 times 1e6 is 1234567.5, which rounds half up to 1234568, so the seventh
        // decimal is not stored.
        assertEquals(1234568L, row.getLong(1));
        row.close();

        // Clearing the cache makes the load below read the stored integers rather than an object
        // the session may still hold.
        DbSession.getSession().clearCache();
        Product read = Product.loadById(product.rowId);
        assertEquals(new Money("12.345678"), read.price);
        assertEquals(new Money("1.234568"), read.priceWithTax);
    }
}
