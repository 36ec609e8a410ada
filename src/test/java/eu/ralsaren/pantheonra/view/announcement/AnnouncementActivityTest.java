/*
 * Saves two announcements, one running from yesterday to tomorrow and one that ended two days ago,
 * and checks that the announcement screen shows only the first text. It then opens the fiscal
 * setup wizard with IndexTag 0 and checks that the screen is not finishing.
 */
package eu.ralsaren.pantheonra.view.announcement;

import android.content.Intent;

import app.model.Announcement;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.fiscalWizz.FiscalWizzActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screens Home opens after login: announcements list the active ones; the fiscal setup wizard opens. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementActivityTest {

    @Test
    public void announcementsShowTheActiveOnesAndTheWizardOpens() throws Exception {
        Screens.signIn();
        // Offsets -1 and 1 put now inside this announcement's range.
        announcement("Nova verzija blagajne", -1, 1);
        // Offsets -3 and -2 put the whole range in the past.
        announcement("Stara obavijest", -3, -2);

        String shown = Screens.texts(Screens.show(AnnouncementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnnouncementActivity.class)));
        assertTrue(shown, shown.contains("Nova verzija blagajne"));
        assertFalse(shown, shown.contains("Stara obavijest"));

        FiscalWizzActivity wizard = Screens.show(FiscalWizzActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FiscalWizzActivity.class).putExtra("IndexTag", 0));
        assertFalse(wizard.isFinishing());
    }

    private static void announcement(String text, int startDays, int endDays) {
        Announcement announcement = new Announcement();
        announcement.type = "INFO";
        announcement.text = text;
        // Days are offsets from now; startDays * 86400000L is computed in long, so -3 days gives
        // 259200000 ms back with no int overflow.
        announcement.startDate = new Date(System.currentTimeMillis() + startDays * 86400000L);
        announcement.endDate = new Date(System.currentTimeMillis() + endDays * 86400000L);
        announcement.save();
    }
}
