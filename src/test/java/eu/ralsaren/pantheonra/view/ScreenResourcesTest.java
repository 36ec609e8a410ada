/*
 * Drives the master-data screens under Robolectric. master opens a screen by clicking its row in
 * the MasterData menu, and menu passes an options item through the activity. addAndRename chains
 * the two: it adds a record, saves it, reopens the list, picks the record by the text of its first
 * cell and renames it. The first test writes the site settings, grants the camera permission and
 * saves the reference rows a product form uses, runs that chain for products and partners, and
 * then checks the database by name. The second test only checks that a price of 10000.00 brings up
 * no alert dialog.
 */
package eu.ralsaren.pantheonra.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.model.ItemCategoryEntity;
import app.model.ItemType;
import app.model.MeasureUnit;
import app.model.Partner;
import app.model.TaxGroup;
import app.model.Product;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that stood on a screen's resources: each is started as the program starts it and ends in its result. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {

    /** Opens a master screen from the MasterData menu. */
    private static Activity master(String row) {
        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        // The menu's property list is cast to ListView and the row whose text equals the argument
        // is clicked; the screen that click starts is returned.
        return Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), row);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Picks an options menu item as Android does (activity first, then its fragments). */
    private static void menu(Activity screen, int id) {
        // Going through onMenuItemSelected with FEATURE_OPTIONS_PANEL lets the activity and then
        // its fragments see the item. Screens.idle then runs posted work, so the next step sees
        // the screen the item produced.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        Screens.idle();
    }

    /** Add (menu 1), type the name (and what else the screen asks), save (menu 2); reopen, pick the row, rename it and leave through Add. */
    private static void addAndRename(String screenName, int nameField, String name, String renamed, int[] more, String[] values) {
        // The screen is opened a second time so the record is read back from the saved list; this
        // only works if the save through menu item 2 has completed.
        Activity screen = master(screenName);
        menu(screen, 1);
        type(screen, nameField, name);
        // more and values are parallel arrays, and values must be at least as long as more.
        // Products pass the fee and total fields with "0" and "1.50"; partners pass two empty
        // arrays.
        for (int i = 0; i < more.length; i++) type(screen, more[i], values[i]);
        menu(screen, 2);

        screen = master(screenName);
        ListView list = screen.findViewById(R.id.list);
        // getView(i, null, list) builds a new row for each index, and the row's first child must
        // be a TextView. If several rows share the name, each of them is clicked in turn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(name)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        Screens.idle();
        // The new name goes into the same field. Only the caller's database checks prove that
        // leaving through item 1 saved the edit.
        type(screen, nameField, renamed);
        menu(screen, 1);
    }

    @Test
    public void productAndPartnerAreAddedAndEditedOnTheMasterScreens() throws Exception {
        Screens.signIn();
        // the site's settings as a registration of the master device writes them
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"D\",\"is_master_device\":true}".getBytes("UTF-8"));
        // detect runs after the file is written so that it reads the master-device settings just
        // stored.
        Site.detect();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Item type, measure unit, tax group and category are saved before the product screen
        // opens, so its choices are not empty.
        ItemType goods = new ItemType(); // item types come with the master data sync
        goods.uid = "T1";
        goods.setOfItem = "R";
        goods.type = "S";
        goods.name = "Roba";
        goods.save();
        MeasureUnit piece = new MeasureUnit();
        piece.name = "Komad";
        piece.save();
        TaxGroup none = new TaxGroup();
        none.taxGroupRef = "Bez poreza";
        none.isActive = true;
        none.save();
        ItemCategoryEntity drinks = new ItemCategoryEntity();
        drinks.name = "Napitci";
        drinks.save();
        addAndRename("Products", R.id.edittext_content_product_name, "Caj", "Caj veliki",
                new int[]{R.id.edittext_content_price_fee, R.id.edittext_content_price_total}, new String[]{"0", "1.50"});
        addAndRename("Partners", R.id.name, "Kupac", "Kupac d.d.", new int[0], new String[0]);
        // The product under its old name must be gone, which shows the rename changed the existing
        // row and did not add a second one.
        assertNotNull(Product.findByName("Caj veliki"));
        assertNull(Product.findByName("Caj"));
        assertEquals(1, Partner.search("Kupac d.d.").size());
        // This passes only when the search for the old partner name finds exactly one partner.
        assertEquals(0, Partner.search("Kupac").size() - 1);
    }

    @Test
    public void productPriceOfTenThousandIsTakenWithoutTheTooHighQuestion() throws Exception {
        Screens.signIn();
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"D\",\"is_master_device\":true}".getBytes("UTF-8"));
        Site.detect();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ItemType goods = new ItemType();
        goods.uid = "T1";
        goods.setOfItem = "R";
        goods.type = "S";
        goods.name = "Roba";
        goods.save();
        // Only the item type is saved here, so the check does not depend on the unit, tax group or
        // category rows.
        Activity screen = master("Products");
        menu(screen, 1);
        type(screen, R.id.edittext_content_price, "10000.00");
        // getLatestAlertDialog is null only if no alert dialog has been shown since the test
        // began.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
