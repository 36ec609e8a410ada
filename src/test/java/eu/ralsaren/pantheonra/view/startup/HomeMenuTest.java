/*
 * Tests two parts of the home screen after writing site settings with a chosen flag. With is_debug
 * on, the clear-database menu item is chosen, and every table the clear_test.sql asset deletes
 * from must then be empty. With is_multisite_install on, the site spinner's second entry switches
 * the home screen from the login form to the registration info. site is the shared setup: it signs
 * in with the demo site and rewrites settings.json before Site.detect reloads it.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import app.mode.SessionManager;
import app.model.CashRegister;
import db.DbSession;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: debug menu "Clear database" and the site spinner's "nova registracija". */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    /** Screens.signIn's demo site with extra flags in its settings.json. */
    private static void site(String flags) throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Screens.signIn();
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                ("{\"site_ref\":\"T1\",\"license_type\":\"D\"," + flags + "}").getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void clearDatabaseEmptiesTheTablesItsScriptNames() throws Exception {
        site("\"is_debug\":true");
        SessionManager.loginWithPassword("admin", "pw");
        Screens.openJournal();
        // An open cash register exists beforehand, so its absence afterwards shows that the clear
        // ran.
        assertTrue(CashRegister.findOpen() != null);
        HomeActivity home = Screens.show(HomeActivity.class, new Intent());
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title, so the order of the menu does not matter. If the title
            // is missing, nothing is selected and the asserts below fail.
            if ("Debug clear database".equals(String.valueOf(menu.getItem(i).getTitle()))) home.onOptionsItemSelected(menu.getItem(i));
        }
        assertNull(CashRegister.findOpen());
        BufferedReader script = new BufferedReader(new InputStreamReader(PantheonRAApplication.getContext().getAssets().open("clear_test.sql")));
        int tables = 0;
        for (String line; (line = script.readLine()) != null; ) {
            if (!line.startsWith("DELETE FROM ")) continue;
            // "DELETE FROM " is 12 characters long, so substring(12) leaves the table name and the
            // semicolon is stripped. For example, a line "DELETE FROM t;" counts the rows of t.
            try (Cursor rows = DbSession.getDatabase().rawQuery("SELECT COUNT(*) FROM " + line.substring(12).replace(";", ""), null)) {
                rows.moveToFirst();
                assertEquals(line, 0, rows.getInt(0));
                tables++;
            }
        }
        // More than two counted tables shows that the script was actually read and parsed.
        assertTrue(tables > 2);
    }

    @Test
    public void newRegistrationInTheSiteSpinnerShowsTheRegistrationForm() throws Exception {
        site("\"is_multisite_install\":true");
        // After logout the home screen starts on its normal login form, which is checked before
        // the spinner is used.
        SessionManager.logout();
        HomeActivity home = Screens.show(HomeActivity.class, new Intent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_normal).getVisibility());
        Spinner sites = home.findViewById(R.id.spinner_site);
        assertEquals("nova registracija", sites.getItemAtPosition(1));
        sites.setSelection(1);
        Screens.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_info).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login_normal).getVisibility());
    }
}
