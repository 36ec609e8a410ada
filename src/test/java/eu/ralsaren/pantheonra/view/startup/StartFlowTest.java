package eu.ralsaren.pantheonra.view.startup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.LicenseManager;
import app.mode.SessionManager;
import app.model.PosDevice;
import app.model.UserEntity;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.standin.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static eu.ralsaren.pantheonra.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start flow: country choice, routing by licence state, registration refused by the cloud
 * stand-in, password/PIN login and the forgotten-password link. No licence is ever made valid: the
 * login path is driven through Home's own handlers on a site whose licence is missing (state 3).
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        cloud = new CloudStandIn();
        PantheonRAApplication.getPreferences().edit().putString("server_url", cloud.url()).commit();
        forgetProcessState();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        forgetProcessState();
    }

    /** Session, licence and the wizard request are cached in static fields (one process); a test must not inherit another's. */
    private static void forgetProcessState() throws Exception {
        SessionManager.clearLoginState();
        org.robolectric.util.ReflectionHelpers.setStaticField(HomeActivity.class, "wizardPending", false);
        for (String f : new String[]{"configLicense", "fileLicense"}) {
            java.lang.reflect.Field field = LicenseManager.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void noCountryGoesToChooserAndChosenCountryToHomeRegistration() {
        Activity home = Screens.show(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(home.isFinishing());
        Activity chooser = Screens.show(CountryChooserActivity.class, next(home, CountryChooserActivity.class));
        Spinner spinner = chooser.findViewById(R.id.country_selector);
        spinner.setSelection(Country.SLOVENIA.ordinal());
        chooser.findViewById(R.id.continue_button).performClick();
        assertEquals(Country.SLOVENIA, AppSettings.getCountry());
        assertTrue(chooser.isFinishing());
        // no site yet: licence state 1, Home stays and shows the registration panel
        home = Screens.show(HomeActivity.class, next(chooser, HomeActivity.class));
        assertFalse(home.isFinishing());
        assertEquals(1, LicenseManager.getEffectiveLicenseStatus());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_info).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login_normal).getVisibility());
    }

    @Test
    public void registrationIsRefusedByTheCloudAndTheRefusalIsShown() {
        AppSettings.setCountry(Country.CROATIA, true);
        Activity home = Screens.show(HomeActivity.class, new Intent());
        // an invalid tax id never reaches the cloud
        ((TextView) home.findViewById(R.id.register_tax_id)).setText("12345678901");
        home.findViewById(R.id.button_register).performClick();
        assertEquals(home.getString(R.string.msg_required_tax_id), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.requests().isEmpty());

        ((TextView) home.findViewById(R.id.register_tax_id)).setText("12345678903");
        ((TextView) home.findViewById(R.id.register_serial)).setText("SN-7");
        home.findViewById(R.id.button_register).performClick();
        waitFor(() -> "Refused by the cloud stand-in: license/activate".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cloud.requests().get(0).startsWith("POST license/activate {"));
        assertTrue(cloud.requests().get(0).contains("\"tax_id\":\"12345678903\""));
        // still unregistered, the panel stays and can be used again
        assertEquals(1, LicenseManager.getEffectiveLicenseStatus());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_info).getVisibility());
        assertTrue(home.findViewById(R.id.button_register).isEnabled());
    }

    @Test
    public void expiredAndMissingLicencesGoToTheLicenceScreen() throws Exception {
        registeredSite();
        user("ana", "tajna", "1234", "ana@example.com"); // without users Home asks for registration
        // state 2: the device's licence expired yesterday
        PosDevice device = new PosDevice();
        device.deviceUid = "dev-1";
        device.deviceNumber = 1;
        device.expiryDate = new Date(System.currentTimeMillis() - 86_400_000L);
        device.save();
        AppSettings.setPosDevice(device, true);
        Activity home = Screens.show(HomeActivity.class, new Intent());
        assertTrue(home.isFinishing());
        Activity check = Screens.show(LicenseCheckActivity.class, next(home, LicenseCheckActivity.class));
        assertEquals(home.getString(R.string.msg_license_expired),
                ((TextView) check.findViewById(R.id.status_message)).getText().toString());

        // state 3: the stored licence is invalid; its error text is shown
        AppSettings.setLicenseJson("{\"license_valid\":false,\"error_message\":\"Licence revoked\"}", true);
        home = Screens.show(HomeActivity.class, new Intent());
        Intent missing = next(home, LicenseCheckActivity.class);
        assertEquals(home.getString(R.string.msg_license_missing), missing.getStringExtra("licence_text"));
        check = Screens.show(LicenseCheckActivity.class, missing);
        assertEquals("Licence revoked", ((TextView) check.findViewById(R.id.status_message)).getText().toString());

        // re-checking asks the cloud, which refuses: the screen stays
        check.findViewById(R.id.check_button).performClick();
        waitFor(() -> "Refused by the cloud stand-in: license/check_license".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isFinishing());
        assertEquals(3, LicenseManager.getEffectiveLicenseStatus());
    }

    @Test
    public void passwordAndPinLoginWithoutALicenceEndOnTheLicenceScreen() throws Exception {
        registeredSite();
        AppSettings.setLicenseJson("{\"license_valid\":false}", true);
        user("ana", "tajna", "1234", "ana@example.com");
        AppSettings.setPinLogin(true, true);
        // Home is created only (onResume would route at once); its login handlers are used directly
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        ((TextView) home.findViewById(R.id.username)).setText("ana");
        ((TextView) home.findViewById(R.id.password)).setText("kriva");
        home.findViewById(R.id.button_login).performClick();
        // ana is no admin, so a wrong password gets the restricted message, not the admin's
        assertEquals(home.getString(R.string.login_message_failed_restricted), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isSessionActive());
        // an inactive user is refused too, even with the right password
        UserEntity ana = UserEntity.findByUsername("ana");
        ana.isActive = false;
        ana.save();
        ((TextView) home.findViewById(R.id.password)).setText("tajna");
        home.findViewById(R.id.button_login).performClick();
        assertEquals(home.getString(R.string.login_message_failed_restricted), ShadowToast.getTextOfLatestToast());
        ana.isActive = true;
        ana.save();

        // forgotten password: the link opens the reset screen for the typed user, the cloud accepts
        home.findViewById(R.id.login_forgot_pass).performClick();
        Intent forgot = next(home, ForgotPasswordActivity.class);
        assertEquals("ana", forgot.getStringExtra("userName"));
        Activity reset = Screens.show(ForgotPasswordActivity.class, forgot);
        reset.findViewById(R.id.reset_password_button).performClick();
        waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertEquals("ana@example.com", shadowOf(reset).getResultIntent().getStringExtra("resultEmail"));
        assertTrue(cloud.requests().toString(), cloud.requests().stream().anyMatch(r -> r.startsWith("POST support/passwordreset {")));

        ((TextView) home.findViewById(R.id.password)).setText("tajna");
        home.findViewById(R.id.button_login).performClick();
        assertTrue(SessionManager.isSessionActive());
        assertEquals("ana", SessionManager.getCurrentUser().getBaseUsername());
        next(home, LicenseCheckActivity.class); // signed in, but the licence still routes away
        assertTrue(home.isFinishing());

        // PIN: three wrong PINs switch PIN login off; the right one signs in
        SessionManager.logout();
        home = Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
        home.onPinEntered("0000");
        home.onPinEntered("1111");
        assertTrue(AppSettings.isPinLogin());
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onPinEntered("2222");
        assertFalse(AppSettings.isPinLogin());
        assertFalse(SessionManager.isSessionActive());
        assertTrue(SessionManager.loginWithPin("1234"));
        assertEquals(0, AppSettings.getPinLoginRetries());
    }

    /** A site as a registration leaves it (settings.json with site_ref and device credentials), no licence. */
    private static void registeredSite() throws Exception {
        AppSettings.setCountry(Country.CROATIA, true);
        JSONObject settings = new JSONObject().put("site_ref", "S1").put("device_uid", "dev-1").put("device_code", "c0de");
        FileUtil.saveFileToPrivateDir("settings.json", settings.toString().getBytes("UTF-8"));
        Site.detect();
    }

    private static void user(String name, String password, String pin, String email) throws Exception {
        CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
        UserEntity user = new UserEntity();
        user.fromJson(new JSONObject().put("user_uid", "U-" + name).put("user_name", name + "@S1").put("display_name", name)
                .put("password", hasher.encode(password, "s1")).put("pin", hasher.encode(pin, "s2"))
                .put("email", email).put("is_active", true));
        user.save();
    }

    private static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
