/*
 * Drives the settings screen under Robolectric. A helper clicks each row of the navigation list
 * for a given country, checks that a page view appeared and spot-checks stored data, then reports
 * which fragment the Licenses row opened. Tests first sign in and store a device and a cash
 * payment type so the Registration and Payment types pages have something to show. They then
 * compare the Licenses page class per sign-in. Two more tests leave the screen while a timed
 * dialog or scale test is still pending, and advance the main looper past that delay.
 */
package eu.ralsaren.pantheonra.view.config;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.api.TransferDirection;
import app.config.AppSettings;
import app.dialog.SyncDialogFragment;
import app.enums.Country;
import app.model.PaymentType;
import app.model.PosDevice;
import app.settings.DeviceLicenseFragment;
import app.settings.ResetFragment;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.cloud.SyncResult;
import eu.ralsaren.pantheonra.util.Format;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: every section ConfigActivity lists for each country opens its page, which shows the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

    /** Opens every listed section; returns the class of the LICENSES page. */
    private static Class<?> openEverySection(Country country) {
        // The country is set before the activity is shown, so the section list is built for that
        // country.
        AppSettings.setCountry(country, false);
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        ListView sections = config.findViewById(R.id.lvNavigation);
        Class<?> licences = null;
        // Rows are clicked by position, and the adapter item's string is the label checked below,
        // so the label checks are exact string matches.
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            String label = String.valueOf(sections.getAdapter().getItem(i));
            // getView gets a null convertView, so a fresh row view is built for the click; the
            // position doubles as the row id.
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            // Lets the page change started by the click finish before the container is read, so
            // the previous page is not the one found.
            Screens.idle();
            Fragment page = config.getSupportFragmentManager().findFragmentById(R.id.config_fragment_container);
            // A missing fragment and a fragment without a view both fail here, and the message
            // names the country and label.
            assertNotNull(country + " " + label, page != null ? page.getView() : null);
            String texts = Screens.texts(config);
            // The Registration page must show the stored device's expiry date in the form
            // Format.localDate gives.
            if ("Registration".equals(label)) assertTrue(texts, texts.contains(Format.localDate(AppSettings.getPosDevice().expiryDate)));
            if ("Payment types".equals(label)) assertTrue(texts, texts.contains("Gotovina"));
            // If several rows were labelled Licenses the last one wins; if none was, null is
            // returned and the caller's assertEquals fails.
            if ("Licenses".equals(label)) licences = page.getClass();
        }
        return licences;
    }

    private static void storeDeviceAndPaymentType() {
        PosDevice device = new PosDevice();
        device.deviceUid = "D1";
        device.expiryDate = new Date(1893456000000L); // 2030-01-01
        device.save();
        AppSettings.setPosDevice(device, false);
        PaymentType cash = new PaymentType();
        cash.name = "Gotovina";
        cash.code = "G";
        cash.save();
    }

    @Test
    public void everySectionOpensInEveryCountry() throws Exception {
        Screens.signIn();
        storeDeviceAndPaymentType();
        for (Country country : Country.values()) {
            // With the default sign-in, the Licenses row leads to ResetFragment in each country of
            // Country.values().
            assertEquals(ResetFragment.class, openEverySection(country));
        }
    }

    @Test
    public void standardSiteShowsTheDeviceLicencePage() throws Exception {
        Screens.signIn("S"); // licence type only: no licence file, the licence check still fails
        storeDeviceAndPaymentType();
        // With the standard licence type the same row opens DeviceLicenseFragment instead; only
        // Slovenia is checked.
        assertEquals(DeviceLicenseFragment.class, openEverySection(Country.SLOVENIA));
    }

    @Test
    public void syncDialogClosesWhenTheScreenWasLeftBeforeItsResultWasShownForLong() throws Exception {
        Screens.signIn();
        // Built with a controller rather than Screens.show, so the test drives pause, stop and
        // destroy itself.
        ActivityController<ConfigActivity> screen = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup();
        SyncDialogFragment.newInstance(TransferDirection.DOWNLOAD).show(screen.get().getSupportFragmentManager(), "sync");
        Screens.idle();
        EventBus.getDefault().post(new SyncResult("Done", 0));
        screen.pause().stop(); // the app goes to the background within the 3 s the result is shown
        // Advancing the main looper's clock by 3 s runs the delayed close while the activity is
        // already stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The dialog must be gone from the fragment manager even though its close ran after
        // onStop.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("sync"));
        screen.destroy();
    }

    @Test
    public void scaleTestLeftBeforeItsFiveSecondsEndDoesNotCrash() throws Exception {
        Screens.signIn();
        storeDeviceAndPaymentType();
        // Granting the permission and storing a scale address lets the Test scale button reach the
        // connecting state checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AppSettings.setScaleAddress("00:11:22:33:44:55", false);
        ActivityController<ConfigActivity> screen = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup();
        // Opens the section holding the Test scale button so that findViewById below finds it.
        Screens.sectionWith(screen.get(), R.id.button_test_scale);
        screen.get().findViewById(R.id.button_test_scale).performClick();
        Screens.idle();
        // The connecting dialog shows that the timed scale test has started.
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("connecting"));
        screen.pause().stop().destroy(); // the user leaves while the test waits for the scale
        // No assertion follows: the test passes if running the 5 s of delayed work after destroy
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
