/*
 * Checks that settings sections keep their values. Each check opens a new settings screen, finds a
 * section by its label, changes a control, finishes the screen and drives it through pause, stop
 * and destroy, then opens a fresh screen and reads the control again. Switches and check boxes go
 * through keepsFlip. The payment type switch is also checked through the list of active types, and
 * the company unit texts are polled until stored before being read back.
 */
package eu.ralsaren.pantheonra.view.config;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import app.enums.Country;
import app.money.BillingFixture;
import app.mode.SessionManager;
import app.model.PaymentType;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** Settings sections keep what the user set: change a control, leave, reopen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigKeepsValuesTest {

    /**
     * The controller is shared by open and leave, so each leave acts on the screen the latest open
     * built.
     */
    private static ActivityController<ConfigActivity> screen;

    /** Opens the section with the given label on a new settings screen; returns its page. */
    private static Fragment open(String label) {
        screen = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup();
        return Screens.section(screen.get(), label);
    }

    /** Leaves the settings screen as Back does. */
    private static void leave() {
        screen.get().finish();
        // The lifecycle is driven by hand so the section sees the same pause, stop and destroy
        // steps as when the user leaves.
        screen.pause().stop().destroy();
        Screens.idle();
    }

    /** Flips the switch/check box in the section, leaves the screen, reopens it and reads the control again. */
    private static void keepsFlip(String label, int control) {
        Fragment page = open(label);
        CompoundButton button = page.getView().findViewById(control);
        // The expected value is the opposite of what the fresh screen showed, so the check works
        // whichever way the control started.
        boolean flipped = !button.isChecked();
        button.performClick();
        Screens.idle();
        leave();
        Fragment again = open(label);
        // The label is the assertion message, so a failure names the section.
        assertEquals(label, flipped, ((CompoundButton) again.getView().findViewById(control)).isChecked());
    }

    @Test
    public void fiscalVetoKeepsItsValue() throws Exception {
        // Only the licence type given here is set; the country is set next, before the Fiskal
        // section opens.
        Screens.signIn("S"); // a full-licence site type (the veto counts only there); no licence file
        AppSettings.setCountry(Country.CROATIA, false);
        keepsFlip("Fiskal", R.id.fiscalVeto);
    }

    @Test
    public void sectionsOfASetUpSiteKeepTheirValues() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        keepsFlip("Billing", R.id.chk_storno_print);
        keepsFlip("Company", R.id.vat_notification_switch);
        // Without a PIN, the login switch would not count, so the flip could not be seen on
        // reopening.
        SessionManager.getCurrentUser().setPin("x"); // the PIN login switch counts only for a user with a PIN
        keepsFlip("Login", R.id.enablePinLoginSwitch);
        keepsFlip("Hr fiskal counter", R.id.radioContinue);
        PaymentType card = new PaymentType();
        card.paymentTypeUid = "PT-K";
        card.code = "K";
        card.name = "Kartica";
        card.save();
        Fragment page = open("Payment types");
        ListView types = page.getView().findViewById(R.id.listViewItems);
        ((CompoundButton) types.getAdapter().getView(1, null, types).findViewById(R.id.enabledSwitch)).performClick();
        // The list is checked only after leaving, when the change must already be stored.
        leave();
        assertEquals(java.util.Arrays.asList(f.cash), AppSettings.getActivePaymentTypes());
        types = open("Payment types").getView().findViewById(R.id.listViewItems);
        assertEquals(false, ((CompoundButton) types.getAdapter().getView(1, null, types).findViewById(R.id.enabledSwitch)).isChecked());

        View unit = open("Company unit").getView();
        ((TextView) unit.findViewById(R.id.edit_company_unit_description)).setText("Kafic na trgu");
        ((TextView) unit.findViewById(R.id.edit_premise_other_types_of_unit_desc)).setText("Kiosk");
        ((TextView) unit.findViewById(R.id.edit_premise_working_hours)).setText("8-16");
        leave();
        // The description is polled for at most 100 rounds of 50 ms, about 5 s, with the main
        // looper idled each round, until the stored company unit holds the new text.
        for (int i = 0; i < 100 && !"Kafic na trgu".equals(AppSettings.getCompanyUnit().description); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        // Reopening the section must show the text typed before leaving.
        assertEquals("Kafic na trgu", ((TextView) open("Company unit").getView().findViewById(R.id.edit_company_unit_description)).getText().toString());
    }
}
