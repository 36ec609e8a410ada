package app.mode;

import app.model.UserEntity;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Password login: the admin flag kept for the failure message follows the account, not its active flag. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void failedLoginReportsWhetherTheAccountIsAdmin() throws Exception {
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"D\"}".getBytes("UTF-8"));
        Site.detect();
        for (String name : new String[]{"admin", "ana"}) {
            UserEntity user = new UserEntity();
            user.setUsername(name);
            user.setPassword("pw");
            user.isActive = true;
            user.save();
        }
        assertFalse(SessionManager.loginWithPassword("ana", "wrong"));
        assertFalse("active non-admin", SessionManager.lastLoginWasAdmin);
        assertFalse(SessionManager.loginWithPassword("admin", "wrong"));
        assertTrue("admin", SessionManager.lastLoginWasAdmin);
    }
}
