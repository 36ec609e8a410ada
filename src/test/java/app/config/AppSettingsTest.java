/*
 * Checks under Robolectric that values written through AppSettings are read back after the
 * ConfigController cache is cleared. It also checks that API and APK URLs use the country's cloud
 * host unless the server_url preference overrides it. Each test starts from a site detected from a
 * settings file with site_ref T1.
 */
package app.config;

import app.enums.Country;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings written through AppSettings and read back from tRA_ComConfiguration and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * The settings file is written before Site.detect, so every test runs with a detected site
     * whose reference is T1.
     */
    @Before
    public void openSite() throws Exception {
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\"}".getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        assertNull(AppSettings.getCompanyName());
        assertEquals("printer_type comes from init.sql", "", ConfigController.getString("printer_type"));
        AppSettings.setCompanyName("Obrt Kava", true);
        AppSettings.setCompanyVat(true, false);
        AppSettings.setPrinterFeed(3, true);
        AppSettings.setPrinterPort(9100L, true);
        AppSettings.setFiskalReportDatetime(new Date(1397433600000L), true);
        AppSettings.setCountry(Country.SLOVENIA, false);
        // The company name and VAT flag are set a second time, and the reads below expect these
        // later values rather than the first ones.
        AppSettings.setCompanyName("Obrt Caj", true);
        AppSettings.setCompanyVat(false, true);

        ConfigController.clear(); // the next read comes from the database
        assertEquals("Obrt Caj", AppSettings.getCompanyName());
        assertFalse(AppSettings.isCompanyVat());
        assertEquals(3, AppSettings.getPrinterFeed());
        assertEquals(Long.valueOf(9100L), AppSettings.getPrinterPort());
        assertEquals(new Date(1397433600000L), AppSettings.getFiskalReportDatetime());
        assertEquals(Country.SLOVENIA, AppSettings.getCountry());
        // The stored company name must also appear in the group that is loaded with a null group
        // name.
        assertTrue(ConfigController.loadGroup(null).containsKey("company_name"));
    }

    @Test
    public void serverUrlOverridesTheCloudAddress() {
        AppSettings.setCountry(Country.CROATIA, false);
        assertEquals("https://hr.cashreg.example/api/license/check", AppSettings.getApiUrl("license/check"));
        PantheonRAApplication.getPreferences().edit().putString("server_url", "http://127.0.0.1:8080/").commit();
        assertEquals("http://127.0.0.1:8080/api/license/check", AppSettings.getApiUrl("license/check"));
        assertEquals("http://127.0.0.1:8080/dl/PantheonRAPlay_42.apk", AppSettings.getApkDownloadUrl(42));
    }

    /**
     * For Montenegro the versioned URL puts api/1.1 once between the host and the resource, and
     * the APK link still goes under dl with the build number 42 in the file name.
     */
    @Test
    public void montenegroCloudUrlsHaveOneApiSegment() {
        AppSettings.setCountry(Country.MONTENEGRO, false);
        assertEquals("https://me.cashreg.example/api/1.1/devices", AppSettings.getVersionedApiUrl("devices"));
        assertEquals("https://me.cashreg.example/dl/PantheonRAPlay_42.apk", AppSettings.getApkDownloadUrl(42));
    }
}
