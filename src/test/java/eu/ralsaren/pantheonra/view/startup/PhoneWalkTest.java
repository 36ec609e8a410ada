package eu.ralsaren.pantheonra.view.startup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppSettings;
import app.mode.SessionManager;
import app.model.PosDevice;
import eu.ralsaren.pantheonra.LayoutCheck;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a phone of 360 x 740 dp, the start is followed by touch (country, registration form, login, the setup wizard,
 * the signed-in panel, its licence dialog and the screens its buttons open, a row of each): every control each screen shows has a size, lies in the
 * window or in a scrolling list, and takes the touch aimed at it. Pictures: target/screens/walk-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {

    @Test
    public void theScreensNearTheStartAreUsableByTouch() throws Exception {
        // Robolectric does not start the manifest's providers; WorkManager's initialiser is one
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        // the permissions were granted before, storage too (the system's question is no screen of the program)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = Screens.show(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity chooser = usable(Screens.next(home), "country");
        LayoutCheck.tap(chooser.findViewById(R.id.continue_button));
        home = usable(Screens.next(chooser), "registration");
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_info).getVisibility());
        LayoutCheck.tap(home.findViewById(R.id.button_register));

        // a demo site with a user, signed out: the login form
        Screens.signIn();
        PosDevice device = new PosDevice(); // as a registration leaves it
        device.deviceUid = "D1";
        device.expiryDate = new Date(1893456000000L); // 2030-01-01
        device.save();
        AppSettings.setPosDevice(device, false);
        SessionManager.logout();
        home = usable(Screens.show(HomeActivity.class, new Intent()), "login");
        type(home, R.id.username, "admin");
        type(home, R.id.password, "pw");
        LayoutCheck.tap(home.findViewById(R.id.button_login));
        assertTrue(SessionManager.isSessionActive());
        usable(home, "signed-in");
        // the registration asked for the setup wizard: it opens after the login
        Activity wizard = usable(Screens.next(home), "wizard");
        LayoutCheck.tap(wizard.findViewById(R.id.nextButton));
        usable(wizard, "wizard-page-2");
        // the licence info dialog, closed by its button
        LayoutCheck.tap(home.findViewById(R.id.register_icon));
        Dialog info = ShadowDialog.getLatestDialog();
        usable(info.getWindow().getDecorView(), "licence-info");
        LayoutCheck.tap(info.findViewById(android.R.id.button3)); // OK
        assertFalse(info.isShowing());

        open(home, R.id.button_settings, R.id.lvNavigation, "settings");
        open(home, R.id.button_firms, R.id.activity_master_data_settings_property_list, "master-data");
        open(home, R.id.button_tables, R.id.listViewMenu, "processes");
    }

    /** Touches the button, checks the screen it opens, touches the first row of that screen's list, checks again. */
    private static void open(Activity home, int button, int list, String name) {
        LayoutCheck.tap(home.findViewById(button));
        Activity screen = usable(Screens.next(home), name);
        ListView rows = screen.findViewById(list);
        LayoutCheck.tap(rows.getChildAt(0));
        Activity row = shadowNext(screen);
        usable(row == null ? screen : row, name + "-row");
    }

    private static Activity shadowNext(Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? null : Screens.next(from);
    }

    private static void type(Activity screen, int field, String text) {
        TextView view = screen.findViewById(field);
        LayoutCheck.tap(view);
        view.setText(text);
    }

    /** The screen's window has no control that is 0 px, off the window or without its word; its picture is written. */
    private static Activity usable(Activity screen, String name) {
        usable(screen.getWindow().getDecorView(), name);
        return screen;
    }

    private static void usable(View root, String name) {
        LayoutCheck.picture(root, "walk-" + name);
        assertTrue(name + ": " + LayoutCheck.faults(root) + "\n" + LayoutCheck.dump(root), LayoutCheck.faults(root).isEmpty());
    }
}
