/*
 * Robolectric tests for the master-data screens reached from the MasterDataActivity list. Rows are
 * saved directly, and a screen is opened by clicking its menu entry through Screens.click. Helpers
 * act as a user would: options item 1 adds, item 2 saves, pick clicks a list row by its text, type
 * fills an EditText and check turns on a switch. Tests that add or edit records first run
 * masterDevice, which writes and detects site settings marking the device as master. Results are
 * checked by reading the stored rows back, and refusals by the latest toast.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import app.config.AppSettings;
import app.enums.Country;
import app.model.ClerkAssignment;
import app.model.ItemCategoryEntity;
import app.model.MeasureUnit;
import app.model.Partner;
import app.model.PaymentType;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.model.UserEntity;
import app.model.UserGroup;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Master data: the MasterData menu opens each list screen, which shows the rows stored in the DB, adds and edits them. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataScreensTest {

    @Test
    public void eachMasterScreenListsItsStoredRows() throws Exception {
        Screens.signIn();
        // No category is saved in this test, so the expected "Kava mala" and "Napitci" rows both
        // come from the product Screens.product returns.
        Product product = Screens.product();
        product.save();
        TaxEntity tax = new TaxEntity();
        tax.taxRef = "PDV 25";
        // Only taxRef is asserted on the list, so the scale of the factor does not matter here.
        tax.factor = new Money(25);
        tax.save();
        TaxGroup group = new TaxGroup();
        group.taxGroupRef = "Opca grupa";
        group.isActive = true;
        group.save();
        PaymentType payment = new PaymentType();
        payment.name = "Gotovina";
        payment.code = "G";
        payment.save();
        MeasureUnit measure = new MeasureUnit();
        measure.name = "Komad";
        measure.save();
        Partner partner = new Partner();
        partner.name = "Kupac d.o.o.";
        partner.isActive = true;
        partner.save();

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        ListView list = menu.findViewById(R.id.activity_master_data_settings_property_list);
        // Each pair is a menu entry's text as shown, including the spelling "Pament types", and a
        // name that entry's list must show. The "admin" user already exists after sign-in.
        String[][] rows = {{"Partners", "Kupac d.o.o."}, {"Products", "Kava mala"}, {"Product categories", "Napitci"},
                {"Measures", "Komad"}, {"Pament types", "Gotovina"}, {"Tax groups", "Opca grupa"}, {"Tax", "PDV 25"},
                {"Users", "admin"}};
        for (String[] row : rows) {
            Activity screen = Screens.click(menu, list, row[0]);
            String texts = Screens.texts(screen);
            // lists load on a background task
            for (int i = 0; i < 100 && !texts.contains(row[1]); i++) {
                Thread.sleep(50);
                Screens.idle();
                texts = Screens.texts(screen);
            }
            // The failure message includes every text on the screen, so a missing row is easy to
            // diagnose.
            assertTrue(row[0] + " shows " + row[1] + ":\n" + texts, texts.contains(row[1]));
        }
    }

    /** Opens a master screen from the MasterData menu. */
    private static Activity master(String row) {
        // A new menu activity is shown on each call, and Screens.click returns the screen that
        // clicking the row started.
        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        return Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), row);
    }

    /** Types into a field as a user does: only an EditText takes typing. */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks an options menu item as Android does (activity first, then its fragments). */
    private static void menu(Activity screen, int id) {
        // Routing through onMenuItemSelected with the options-panel feature lets a fragment handle
        // the item when the activity does not. The idle then runs the work the item queued.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        Screens.idle();
    }

    /** Clicks the list row that shows the given name. */
    private static void pick(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on String.valueOf of the adapter item, that is its toString, not on
            // the row view's text.
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The click is given the row's own view, position and id, as a tap would produce.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Screens.idle();
                return;
            }
        }
        // Fails the test when no row shows the name, instead of silently doing nothing.
        throw new AssertionError("no row " + name);
    }

    /** Add (menu 1), type the fields, save (menu 2); pick the stored row, type its new values, save. */
    private static Activity addAndEdit(String screenName, int[] fields, String[] added, String stored, String[] edited) {
        Activity screen = master(screenName);
        menu(screen, 1);
        // Fields and values are paired by index. The added values may fill every field, while the
        // edited values fill only the first ones: for Tax, {"PDV 25%"} fills tax_ref_edit alone.
        for (int i = 0; i < added.length; i++) type(screen, fields[i], added[i]);
        menu(screen, 2);
        // The row picked is the one stored beforehand, not the one just added, so the second save
        // edits an existing record.
        pick(screen, stored);
        for (int i = 0; i < edited.length; i++) type(screen, fields[i], edited[i]);
        menu(screen, 2);
        return screen;
    }

    /** The signed-in site as a master device (it may create master data). */
    private static void masterDevice() throws Exception {
        Screens.signIn();
        // The settings are written after signIn, and is_master_device true is what the next line
        // picks up through Site.detect.
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"D\",\"is_master_device\":true}".getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void eachMasterScreenAddsAndEditsARecord() throws Exception {
        masterDevice();
        ItemCategoryEntity category = new ItemCategoryEntity();
        category.name = "Napitci";
        category.save();
        TaxEntity tax = new TaxEntity();
        tax.taxRef = "PDV 25";
        tax.code = "T1";
        tax.factor = new Money("0.25");
        tax.save();
        TaxGroup group = new TaxGroup();
        group.taxGroupRef = "Opca grupa";
        group.code = "G1";
        group.isActive = true;
        group.save();
        PaymentType payment = new PaymentType();
        payment.name = "Gotovina";
        payment.code = "G";
        payment.save();
        MeasureUnit measure = new MeasureUnit();
        measure.name = "Komad";
        measure.code = "kom";
        measure.measureRef = "kom";
        measure.quantity = new Money(1);
        measure.save();

        addAndEdit("Product categories", new int[]{R.id.product_category_detail_name, R.id.product_category_detail_code},
                new String[]{"Hrana", "H1"}, "Napitci", new String[]{"Topli napitci"});
        assertNotNull(ItemCategoryEntity.findByName("Hrana"));
        // The edit is checked by the stored category's rowId, so it must have changed that row
        // rather than added a new one.
        assertEquals("Topli napitci", ItemCategoryEntity.findById(category.rowId).name);

        addAndEdit("Tax", new int[]{R.id.tax_ref_edit, R.id.tax_factor_edit, R.id.tax_code_edit},
                new String[]{"PDV 13", "13", "T2"}, "PDV 25", new String[]{"PDV 25%"});
        // The typed "13" is stored as factor 0.13, the same scale as the stored tax's 0.25.
        assertEquals(new Money("0.13"), TaxEntity.findByRef("PDV 13").factor);
        assertEquals("PDV 25%", TaxEntity.findById(tax.rowId).taxRef);

        addAndEdit("Tax groups", new int[]{R.id.tax_group_ref_edit, R.id.tax_code_edit},
                new String[]{"Snizena", "G2"}, "Opca grupa", new String[]{"Opca"});
        assertNotNull(TaxGroup.findByRef("Snizena"));
        assertEquals("Opca", TaxGroup.findById(group.rowId).taxGroupRef);

        addAndEdit("Pament types", new int[]{R.id.activity_payment_type_name, R.id.activity_payment_type_code},
                new String[]{"Kartica", "K"}, "Gotovina", new String[]{"Novcanice"});
        assertNotNull(PaymentType.findByName("Kartica"));
        assertEquals("Novcanice", PaymentType.findById(payment.rowId).name);

        addAndEdit("Measures", new int[]{R.id.name_text, R.id.measure_ref_text, R.id.quantity_text, R.id.code_text},
                new String[]{"Litra", "l", "1", "L"}, "Komad", new String[]{"Komadi"});
        // The new unit is looked up by its measure ref "l", the second field typed.
        assertEquals("Litra", MeasureUnit.findByMeasureRef("l").name);
        assertEquals("Komadi", MeasureUnit.findById(measure.rowId).name);

        UserGroup waiters = new UserGroup(); // user groups come with the master data sync
        waiters.uid = "UG1";
        waiters.name = "KONOBAR";
        waiters.displayName = "Konobar";
        waiters.save();
        UserEntity marko = new UserEntity();
        marko.setUsername("marko");
        marko.setPassword("pw");
        marko.code = "2";
        marko.displayName = "Marko";
        marko.oib = "11111111119";
        marko.isActive = true;
        // Marko belongs to the group, which gives it a switch on the user screen.
        marko.getGroups().add(waiters);
        marko.save();
        Activity users = master("Users");
        menu(users, 1);
        String[] ana = {"ana", "K", "Ana Anic", "12345678903", "lozinka"};
        int[] fields = {R.id.USERNAME, R.id.code, R.id.FULLNAME, R.id.OIB, R.id.PASSWORD};
        for (int i = 0; i < fields.length; i++) type(users, fields[i], ana[i]);
        // The switch text is the group's displayName "Konobar"; turning it on puts the new user in
        // that group.
        check(users, "Konobar");
        menu(users, 2);
        pick(users, "marko");
        type(users, R.id.FULLNAME, "Marko Maric");
        menu(users, 2);
        UserEntity added = UserEntity.findByUsername("ana");
        assertEquals("Ana Anic", added.displayName);
        // The password is verified through checkPassword, not compared as text.
        assertTrue(added.checkPassword("lozinka"));
        assertEquals("Marko Maric", UserEntity.findById(marko.rowId).displayName);
    }

    @Test
    public void aUsersCodeClearedOnItsScreenIsKept() throws Exception {
        masterDevice();
        UserEntity marko = new UserEntity();
        marko.setUsername("marko");
        marko.setPassword("pw");
        marko.code = "M";
        marko.isActive = true;
        marko.save();
        Activity users = master("Users");
        pick(users, "marko");
        type(users, R.id.code, ""); // the first edit on the screen deletes
        // After clearing, the field must still read "M": the stored code is kept on the screen.
        assertEquals("M", ((EditText) users.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void anEditedPaymentTypeKeepsItsDiscount() throws Exception {
        masterDevice();
        PaymentType payment = new PaymentType();
        payment.name = "Gotovina";
        payment.code = "G";
        // The discount has no field typed on the screen, so saving a changed name must not reset
        // it.
        payment.discountFactor = new Money("0.10");
        payment.save();
        Activity screen = master("Pament types");
        pick(screen, "Gotovina");
        type(screen, R.id.activity_payment_type_name, "Novcanice");
        menu(screen, 2);
        assertEquals("Novcanice", PaymentType.findById(payment.rowId).name);
        assertEquals(new Money("0.10"), PaymentType.findById(payment.rowId).discountFactor);
    }

    @Test
    public void anEditedTaxGroupKeepsAllItsTaxes() throws Exception {
        masterDevice();
        TaxEntity vat = new TaxEntity();
        vat.taxRef = "PDV 25";
        vat.code = "T1";
        vat.factor = new Money("0.25");
        vat.save();
        TaxEntity excise = new TaxEntity();
        excise.taxRef = "PNP 3";
        excise.code = "T2";
        excise.factor = new Money("0.03");
        excise.save();
        TaxGroup group = new TaxGroup();
        group.taxGroupRef = "Pica";
        group.code = "G1";
        group.isActive = true;
        // The group holds two taxes. After only its name is edited and saved, both must still be
        // found for it.
        group.setTaxIds(new java.util.HashSet<>(java.util.Arrays.asList(vat.rowId, excise.rowId)));
        group.save();
        Activity screen = master("Tax groups");
        pick(screen, "Pica");
        type(screen, R.id.tax_group_ref_edit, "Pice");
        menu(screen, 2);
        assertEquals("Pice", TaxGroup.findById(group.rowId).taxGroupRef);
        assertEquals(2, TaxEntity.findByTaxGroup(group.rowId).size());
    }

    @Test
    public void aSerbianTaxShowsItsCountryTaxType() throws Exception {
        masterDevice();
        // The country is set before the screen opens, so the tax detail shows the Serbian tax-type
        // layout.
        AppSettings.setCountry(Country.SERBIA, false);
        TaxEntity vat = new TaxEntity();
        vat.taxRef = "PDV 20";
        vat.code = "T1";
        vat.factor = new Money("0.20");
        vat.save();
        Activity screen = master("Tax");
        pick(screen, "PDV 20");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tax_rs_type_layout).getVisibility());
    }

    @Test
    public void eachMasterScreenRefusesARecordWithoutItsName() throws Exception {
        masterDevice();
        // Each screen is paired with the string id of its expected toast; Tax and Tax groups share
        // error_missing_tax_ref.
        Object[][] screens = {{"Product categories", R.string.msg_product_category_name_missing},
                {"Tax", R.string.error_missing_tax_ref}, {"Tax groups", R.string.error_missing_tax_ref},
                {"Pament types", R.string.err_need_name}, {"Measures", R.string.toast_measure_name_required},
                {"Users", R.string.error_username_required}};
        for (Object[] screen : screens) {
            Activity master = master((String) screen[0]);
            menu(master, 1);
            menu(master, 2); // saved with nothing typed
            // Only the newest toast is compared, so each screen's refusal must come after the
            // previous one.
            assertEquals(screen[0] + " refuses", master.getString((Integer) screen[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(ItemCategoryEntity.findVisible().isEmpty());
        assertTrue(TaxEntity.findAll().isEmpty());
        assertTrue(TaxGroup.findAll().isEmpty());
        assertTrue(PaymentType.findAll().isEmpty());
        assertTrue(MeasureUnit.findAll().isEmpty());
        // The single user left is the admin from sign-in, so the blank user was not stored.
        assertEquals(1, UserEntity.findAll().size());
    }

    @Test
    public void aPartnerEditedOnItsScreenKeepsItsClerk() throws Exception {
        masterDevice();
        Partner other = new Partner(); // the partner then has a row id other than its clerk's user id
        other.name = "Prvi kupac";
        other.isActive = true;
        other.save();
        Partner partner = new Partner();
        partner.name = "Kupac d.o.o.";
        partner.isActive = true;
        partner.save();
        ClerkAssignment clerk = new ClerkAssignment();
        clerk.clerkUid = "CA1";
        clerk.partnerId = partner.rowId;
        // The clerk is the admin user, whose id differs from this partner's rowId because of the
        // partner saved first.
        clerk.userId = UserEntity.findByUsername("admin").rowId;
        clerk.save();

        Activity screen = master("Partners");
        pick(screen, "Kupac d.o.o.");
        type(screen, R.id.name, "Kupac j.d.o.o.");
        menu(screen, 2);
        assertEquals("Kupac j.d.o.o.", Partner.findByPartnerId(partner.rowId).name);
        // Saving the renamed partner must leave its clerk assignment pointing at the same user.
        assertEquals(clerk.userId, ClerkAssignment.findByPartnerId(partner.rowId).userId);
    }

    /** Checks the switch with the given text. */
    private static void check(Activity screen, String text) {
        // Only touchable views in the window are searched, and a switch must match the text
        // exactly.
        for (View view : screen.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Switch && text.equals(((Switch) view).getText().toString())) {
                ((Switch) view).setChecked(true);
                return;
            }
        }
        throw new AssertionError("no switch " + text);
    }
}
