/*
 * Checks the two refusals of journal opening. With a journal already open, startJournalOpen
 * returns false and starts nothing, and the open screen's execute button does not add a second
 * journal. With none open, a negative opening amount shows its error toast, keeps the screen and
 * saves no journal.
 */
package eu.ralsaren.pantheonra.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import app.enums.Country;
import app.model.CashRegister;
import app.money.BillingFixture;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A cash register journal cannot be opened while one is open, neither from Home nor from the open screen. */
@RunWith(RobolectricTestRunner.class)
public class JournalOpenActivityTest {

    @Test
    public void secondJournalIsRefused() throws Exception {
        new BillingFixture(Country.SLOVENIA, null, 2); // signed-in admin, one journal open
        Application app = RuntimeEnvironment.getApplication();

        assertFalse(JournalOpenActivity.startJournalOpen(app));
        // The refusal started no activity as a side effect.
        assertNull(shadowOf(app).getNextStartedActivity());

        JournalOpenActivity screen = Robolectric.buildActivity(JournalOpenActivity.class).setup().get();
        // Pressing execute on the screen itself still leaves a single open journal.
        screen.findViewById(R.id.execute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CashRegister.findAllOpen().size());
    }

    @Test
    public void negativeOpeningAmountIsRefusedWithItsMessage() throws Exception {
        Screens.signIn();
        JournalOpenActivity screen = Robolectric.buildActivity(JournalOpenActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.register_amount)).setText("-5");
        screen.findViewById(R.id.execute).performClick();
        // -5 is rejected by validation before anything is saved.
        assertEquals(screen.getString(R.string.error_invalid_initial_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(CashRegister.findOpen());
    }
}
