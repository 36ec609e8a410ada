package app.mode;

import app.config.AppSettings;
import app.model.PosDevice;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Licence state for an unregistered site, an expired device and an invalid or missing licence; never a valid one. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Before
    public void freshProcess() throws Exception {
        forgetCachedLicences();
        Site.detect();
    }

    @Test
    public void effectiveLicenseStatus() throws Exception {
        assertEquals("no site", 1, LicenseManager.getEffectiveLicenseStatus());

        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"S\"}".getBytes("UTF-8"));
        Site.detect();
        PosDevice device = new PosDevice();
        device.deviceUid = "D1";
        device.expiryDate = new Date(System.currentTimeMillis() - 86400000L);
        device.saveInTransaction();
        AppSettings.setPosDevice(device, true);
        assertEquals("device expired", 2, LicenseManager.getEffectiveLicenseStatus());

        // the cloud's refusal, stored as CloudService stores it: config entry and licence file
        LicenseManager.saveLicense(new LicenseCheck(new JSONObject("{\"license_valid\":false,\"error_message\":\"no licence\"}")));
        assertEquals("licence refused", 3, LicenseManager.getEffectiveLicenseStatus());
        forgetCachedLicences();
        assertEquals("refusal read from config", 3, LicenseManager.getEffectiveLicenseStatus());
        AppSettings.setLicenseJson(null, true);
        forgetCachedLicences();
        assertEquals("refusal read from lcinfo.sup", 3, LicenseManager.getEffectiveLicenseStatus());
    }

    /** The licence caches live as long as the process; a test starts as a fresh one. */
    private static void forgetCachedLicences() throws Exception {
        for (String name : new String[]{"configLicense", "fileLicense"}) {
            Field field = LicenseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
