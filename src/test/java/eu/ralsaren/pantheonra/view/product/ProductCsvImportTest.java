/*
 * Two tests import products from a semicolon-separated file through the Products screen under
 * Master Data. Both first sign in as a master device, which the helper does by writing a settings
 * JSON and calling Site.detect. The first test seeds an existing product, a 25% tax and a tax
 * group, and writes three rows into the picker's start directory. It opens the picker from the
 * menu, clicks the file, hands the picker's result back, accepts the import and polls for the
 * summary toast. The second test fakes two picker results, a real file and then a missing one, and
 * checks that the unreadable file is not offered for import.
 */
package eu.ralsaren.pantheonra.view.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products: a CSV file chosen in the file picker from the product list's menu is imported. */
@RunWith(RobolectricTestRunner.class)
public class ProductCsvImportTest {

    @Test
    public void productsAreImportedFromACsvFileChosenInThePicker() throws Exception {
        signInOnAMasterDevice();
        Product existing = Screens.product();
        existing.save();
        TaxEntity tax = new TaxEntity();
        tax.taxRef = "PDV25";
        tax.factor = new Money("0.25");
        tax.save();
        TaxGroup group = new TaxGroup();
        group.code = "G00001";
        group.taxGroupRef = "Opca grupa";
        group.isActive = true;
        group.setTaxIds(new HashSet<>(Arrays.asList(tax.rowId)));
        group.save();
        File dir = new File(FileUtil.getInitialDirectory()); // where the picker opens
        dir.mkdirs();
        // Three rows: a new juice, a row the test expects to update the product saved above (same
        // rowId at the end), and a row with a blank name that the summary must count as failed.
        Files.write(new File(dir, "artikli.csv").toPath(), ("Sok jabuka;200;00001;2.50;00001;00001; \n"
                + "Kava mala;200;00001;3.75;00001;00001;3850000000017\n"
                + " ;200;00001;1.00;00001;00001; \n").getBytes(StandardCharsets.UTF_8));

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        Activity products = Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), "Products");
        shadowOf(products).clickMenuItem(17);
        // The same intent is used to show the picker and, later, as the request that receiveResult
        // matches the result to.
        Intent pick = shadowOf(products).getNextStartedActivityForResult().intent;
        Activity picker = Screens.show(FilePickerActivity.class, pick);
        ListView files = picker.findViewById(android.R.id.list);
        // The directory may hold other files, so only the row whose File name matches is clicked.
        for (int i = 0; i < files.getCount(); i++) {
            if (((File) files.getItemAtPosition(i)).getName().equals("artikli.csv")) files.performItemClick(null, i, i);
        }
        // The picker finishes on the click, which makes its result code and result intent
        // available to pass back.
        assertTrue(picker.isFinishing());
        shadowOf(products).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.idle();
        // Accepts the import offer shown after the file is received.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times with 50 ms sleeps (about 5 s) until the latest toast holds a
        // newline, the mark of the multi-line summary; on timeout the loop simply ends and the
        // assertions below fail instead.
        for (int i = 0; i < 100 && (ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("\n")); i++) {
            Screens.idle();
            Thread.sleep(50);
        }

        Product juice = Product.findByName("Sok jabuka");
        assertEquals(new Money("2.50"), juice.priceWithTax);
        // The expected net price 2.00 equals 2.50 / (1 + 0.25), matching the factor of the one tax
        // saved above.
        assertEquals(new Money("2.00"), juice.price);
        assertTrue(juice.trackWarehouse);
        Product coffee = Product.findByName("Kava mala");
        assertEquals(existing.rowId, coffee.rowId);
        assertEquals(new Money("3.75"), coffee.priceWithTax);
        assertEquals("3850000000017", coffee.upcCode);
        String summary = ShadowToast.getTextOfLatestToast();
        // Exactly one updated line and one failed line must close the summary; the counts are
        // appended directly after the resource strings.
        assertTrue(summary, summary.endsWith(products.getString(R.string.csv_lines_updated) + 1 + "\n"
                + products.getString(R.string.csv_failed_lines) + 1));
    }

    @Test
    public void aFileThatCannotBeReadOffersNoImportOfThePreviouslyPickedFile() throws Exception {
        signInOnAMasterDevice();
        File dir = new File(FileUtil.getInitialDirectory());
        dir.mkdirs();
        File csv = new File(dir, "artikli.csv");
        Files.write(csv.toPath(), "Sok jabuka;200;00001;2.50;00001;00001; \n".getBytes(StandardCharsets.UTF_8));

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        Activity products = Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), "Products");
        // The real file is picked first and a path that was never written is picked second.
        for (File picked : new File[]{csv, new File(dir, "missing.csv")}) {
            shadowOf(products).clickMenuItem(17);
            Intent pick = shadowOf(products).getNextStartedActivityForResult().intent;
            // The picker is not run; its result is faked with the file_path extra pointing at the
            // chosen file.
            shadowOf(products).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", picked.getPath()));
            Screens.idle();
            if (picked == csv) { // the first file is offered for import; the user declines
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                Screens.idle();
            }
        }

        // No csv_dialog fragment remains after the second pick, so the declined offer for the
        // first file is not brought back for the unreadable one.
        assertNull(products.getFragmentManager().findFragmentByTag("csv_dialog"));
        // Instead, the only feedback is the invalid-file toast.
        assertEquals(products.getString(R.string.csv_file_invalid), ShadowToast.getTextOfLatestToast());
    }

    /** Signed in on a master device, which may create products. */
    private static void signInOnAMasterDevice() throws Exception {
        Screens.signIn();
        // The settings file marks the device as master; Site.detect is called after writing it, so
        // the new settings are seen.
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                "{\"site_ref\":\"T1\",\"license_type\":\"D\",\"is_master_device\":true}".getBytes("UTF-8"));
        Site.detect();
    }
}
