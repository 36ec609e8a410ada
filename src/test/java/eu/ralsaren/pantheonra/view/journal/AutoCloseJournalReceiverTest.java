/*
 * Back-dates the open journal by 26 hours, sends an explicit broadcast to AutoCloseJournalReceiver
 * and polls until no journal is open, then checks that the journal got an end time.
 */
package eu.ralsaren.pantheonra.view.journal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import app.model.CashRegister;
import eu.ralsaren.pantheonra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The auto-close alarm: its broadcast closes the journal that was opened before today. */
@RunWith(RobolectricTestRunner.class)
public class AutoCloseJournalReceiverTest {

    @Test
    public void alarmClosesYesterdaysJournal() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Screens.signIn();
        CashRegister journal = Screens.openJournal();
        // 26 hours back puts the start before today at any time of day the test runs.
        journal.startTime = new Date(System.currentTimeMillis() - 26L * 3600 * 1000);
        journal.save();
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(app, AutoCloseJournalReceiver.class));
        // The close finishes asynchronously, so up to 100 rounds of idling and 50 ms sleeps (about
        // 5 s) are allowed.
        for (int i = 0; i < 100 && CashRegister.findOpen() != null; i++) {
            Screens.idle();
            Thread.sleep(50);
        }

        assertNull(CashRegister.findOpen());
        assertNotNull(CashRegister.findById(journal.rowId).endTime);
    }
}
