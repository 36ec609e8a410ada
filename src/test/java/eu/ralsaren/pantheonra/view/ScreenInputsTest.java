/*
 * Drives screens by typing into their views and checks where the input lands. It covers an opening
 * amount stored on the new journal, an SQL query rendered as HTML in a WebView, and a PIN typed on
 * Home's pad that signs in. It also checks that Home on a site without registration shows only the
 * registration panel. homeWithPinLogin builds the registered-site state the PIN test needs: a
 * settings file read by Site.detect, an invalid licence, a user with hashed password and PIN, and
 * PIN login enabled.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.SessionManager;
import app.model.CashRegister;
import app.model.CompanyUnit;
import app.model.DocType;
import app.model.Partner;
import app.model.PosDevice;
import app.model.UserEntity;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.test.SqlEditorActivity;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user types or sees on a screen reaches the job: amounts, PINs, queries, Home's panels. */
@RunWith(RobolectricTestRunner.class)
public class ScreenInputsTest {

    @Test
    public void journalOpensWithTheAmountTypedOnItsScreen() throws Exception {
        Screens.signIn();
        DocType receipt = new DocType(); // the cash receipt document type, as the master data sync brings it
        receipt.fromJson(new JSONObject().put("acDocTypeUid", "DT1").put("acDocType", "1000").put("acDept", "")
                .put("acType", "B").put("acName", "Prijem"));
        receipt.save();
        CompanyUnit unit = new CompanyUnit();
        unit.companyUnitRef = "PP1";
        unit.isActive = true;
        unit.save();
        PosDevice device = new PosDevice();
        device.deviceNumber = 1;
        device.companyUnitId = unit.rowId;
        device.save();
        // The unit and device are saved and put into settings before the open screen is shown,
        // since the journal is opened for this device.
        AppSettings.setCompanyUnitId(unit, false);
        AppSettings.setPosDevice(device, false);
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        JournalOpenActivity.startJournalOpen(home);
        Activity open = Screens.next(home);
        ((TextView) open.findViewById(R.id.register_amount)).setText("150.50");
        open.findViewById(R.id.execute).performClick();
        Screens.idle();
        CashRegister journal = CashRegister.findOpen();
        // If no journal opened, the latest toast text becomes the failure message, since that is
        // where the screen reports why.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), journal);
        assertEquals(new Money("150.50"), journal.initialAmount);
    }

    @Test
    public void sqlConsoleShowsTheRowsOfTheTypedQuery() throws Exception {
        Screens.signIn();
        for (String name : new String[]{"Kupac d.o.o.", "Dobavljac j.d.o.o."}) {
            Partner partner = new Partner();
            partner.name = name;
            partner.save();
        }
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        SqlEditorActivity.start(home);
        Activity console = Screens.next(home);
        ((TextView) console.findViewById(R.id.query_text)).setText("SELECT name FROM tRA_SetSubj ORDER BY name");
        console.findViewById(R.id.query_button).performClick();
        String shown = shadowOf((WebView) console.findViewById(R.id.sql_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<td>Dobavljac j.d.o.o.</td>") && shown.contains("<td>Kupac d.o.o.</td>"));

        ((TextView) console.findViewById(R.id.query_text)).setText("SELECT nothing FROM nowhere");
        console.findViewById(R.id.query_button).performClick();
        assertTrue(shadowOf((WebView) console.findViewById(R.id.sql_web)).getLastLoadDataWithBaseURL().data.startsWith("<b>"));
    }

    /** A registered site without a licence (as StartFlowTest), one user with PIN 1234, PIN login on. */
    private static HomeActivity homeWithPinLogin() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        SessionManager.clearLoginState(); // the session is process state; another test may have left one
        AppSettings.setCountry(Country.CROATIA, true);
        // Site.detect reads this settings file from the private directory, so the file must be
        // written before the call.
        FileUtil.saveFileToPrivateDir("settings.json", new JSONObject().put("site_ref", "S1").put("device_uid", "dev-1")
                .put("device_code", "c0de").toString().getBytes("UTF-8"));
        Site.detect();
        AppSettings.setLicenseJson("{\"license_valid\":false}", true);
        CryptoUtils.SHA1PasswordHasher hasher = new CryptoUtils.SHA1PasswordHasher();
        UserEntity user = new UserEntity();
        // The password and PIN are stored as hashes made with different salt arguments, so the
        // plain PIN 1234 must match only through the hasher.
        user.fromJson(new JSONObject().put("user_uid", "U-ana").put("user_name", "ana@S1").put("display_name", "ana")
                .put("password", hasher.encode("tajna", "s1")).put("pin", hasher.encode("1234", "s2")).put("is_active", true));
        user.save();
        AppSettings.setPinLogin(true, true);
        // created only: resuming would route to the licence screen at once
        return Robolectric.buildActivity(HomeActivity.class, new Intent()).create().get();
    }

    private static void typePin(Activity home, int... keys) {
        // Each digit is used as an index: ids[d] is the button for digit d. Enter is pressed after
        // the last digit.
        int[] ids = {R.id.buttonN0, R.id.buttonN1, R.id.buttonN2, R.id.buttonN3, R.id.buttonN4,
                R.id.buttonN5, R.id.buttonN6, R.id.buttonN7, R.id.buttonN8, R.id.buttonN9};
        for (int key : keys) home.findViewById(ids[key]).performClick();
        home.findViewById(R.id.buttonEnter).performClick();
    }

    @Test
    public void pinTypedOnThePadSignsIn() throws Exception {
        HomeActivity home = homeWithPinLogin();
        // A wrong PIN (4321) leaves no session and counts one retry. The correct PIN after it then
        // signs in the only user, "ana".
        typePin(home, 4, 3, 2, 1);
        assertFalse(SessionManager.isSessionActive());
        assertEquals(1, AppSettings.getPinLoginRetries());
        typePin(home, 1, 2, 3, 4);
        assertTrue(SessionManager.isSessionActive());
        assertEquals("ana", SessionManager.getCurrentUser().displayName);
    }

    @Test
    public void homeShowsOnlyTheRegistrationPanelOnANewSite() {
        // Settings persist (true) and no site file is written, so Home sees an unregistered site.
        AppSettings.setCountry(Country.CROATIA, true);
        Activity home = Screens.show(HomeActivity.class, new Intent());
        assertTrue(home.findViewById(R.id.register_tax_id).isShown());
        assertTrue(home.findViewById(R.id.button_register).isShown());
        for (int hidden : new int[]{R.id.button_login, R.id.username, R.id.pinFragment, R.id.buttonN1,
                R.id.button_display_devices, R.id.logged_user_name}) {
            View view = home.findViewById(hidden);
            // The view's resource entry name is the failure message, so the first panel shown by
            // mistake is named.
            assertFalse(home.getResources().getResourceEntryName(hidden), view.isShown());
        }
        // Home must stay on its own panel and not route anywhere on a new site.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
