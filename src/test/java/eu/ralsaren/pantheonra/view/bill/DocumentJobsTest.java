/*
 * Covers three document jobs under Robolectric. The invoice list is filtered through its search
 * panel by date range, partner and number range, and a reversed range is refused with a toast.
 * Stock is taken once from the review of a fiscalised invoice. Scanned documents get their images
 * from PNG files returned by a simulated cropper, and the tests check how deletions and a
 * cancelled partner choice leave the data. Helpers create partners and invoices, set text fields,
 * read the shown invoice numbers, and open a new scan document whose cropper request is answered
 * by cropped.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Invoice2;
import app.model.Partner;
import app.model.WarehouseStock;
import app.money.BillingFixture;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents: the invoice list filtered by its search panel; scans from image files; stock from the review. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    @Test
    public void invoiceListFiltersByDateRangePartnerAndNumberRange() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        Partner a = partner("Kupac A");
        // Invoice 1 is dated three days back and belongs to Kupac A, as does invoice 2 dated
        // today, while invoice 3, also dated today, belongs to Kupac B.
        invoice(1, 3, a);
        invoice(2, 0, a);
        invoice(3, 0, partner("Kupac B"));
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity bills = Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.INVOICES.toString());
        // With no filter set, the list holds every paid invoice.
        assertEquals(Arrays.asList("1", "2", "3"), numbers(bills));

        shadowOf(bills).clickMenuItem(8); // search panel
        String today = DateFormat.getDateFormat(bills).format(new Date());
        set(bills, R.id.dateplus, today);
        set(bills, R.id.datekonec, today);
        // A from-and-to range of today drops invoice 1, which is three days old.
        assertEquals(Arrays.asList("2", "3"), search(bills));
        set(bills, R.id.query, "Kupac B");
        // The query narrows the list further to the invoice of Kupac B.
        assertEquals(Arrays.asList("3"), search(bills));

        set(bills, R.id.query, "");
        set(bills, R.id.dateplus, "");
        set(bills, R.id.datekonec, "");
        set(bills, R.id.currentFieldValue, "2");
        set(bills, R.id.targetFieldValue, "1");
        // From 2 to 1 is reversed, so the search is refused and the list still shows the earlier
        // result.
        assertEquals("a reversed range is refused and the list stays", Arrays.asList("3"), search(bills));
        assertEquals(bills.getString(R.string.currentFieldValueShouldntBeBiggerThanTaregtFieldValue), ShadowToast.getTextOfLatestToast());
        set(bills, R.id.currentFieldValue, "1");
        set(bills, R.id.targetFieldValue, "2");
        // With the dates cleared, the range 1 to 2 brings back invoice 1 despite its age.
        assertEquals(Arrays.asList("1", "2"), search(bills));
    }

    private static Partner partner(String name) {
        Partner partner = new Partner();
        partner.name = name;
        partner.isActive = true;
        partner.save();
        return partner;
    }

    private static void invoice(long number, int daysAgo, Partner partner) throws Exception {
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        invoice.invoiceNum = number;
        // daysAgo times 86_400_000L is computed in long, so 3 gives 259200000 ms before now.
        invoice.invoiceDate = new Date(System.currentTimeMillis() - daysAgo * 86_400_000L);
        invoice.partnerId = partner.rowId;
        invoice.totalAmountWithTax = new Money(10);
        invoice.paid = true;
        invoice.save();
    }

    private static void set(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Clicks search and idles so that the list adapter holds the filtered result before it is
     * read.
     */
    private static List<String> search(Activity bills) {
        bills.findViewById(R.id.seachButton).performClick();
        Screens.idle();
        return numbers(bills);
    }

    /** The invoice numbers the list shows, in number order. */
    @SuppressWarnings("unchecked")
    private static List<String> numbers(Activity bills) {
        ListView list = bills.findViewById(R.id.nextInvoicesListView);
        List<String> result = new ArrayList<>();
        // Each adapter item is a map, and its "column2" value is taken as the invoice number.
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(((Map<String, String>) list.getAdapter().getItem(i)).get("column2"));
        // A null comparator sorts the strings in natural order; this matches number order only
        // while every number has a single digit.
        result.sort(null);
        return result;
    }

    @Test
    public void stockIsRegisteredFromTheReviewOfAFiscalisedInvoiceOnce() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        // No stock has been taken yet, so quantities start from nothing and the sale should leave
        // them negative.
        Invoice2 invoice = f.newInvoice(); // fiscalised, its stock not yet taken
        invoice.addOrMergeProduct(f.coffee, new Money(3), true);
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        invoice.invoiceNum = 7L;
        invoice.zkiCode = "zki-7";
        invoice.paid = true;
        invoice.saveInTransaction();
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(processes, invoice.rowId);
        Activity review = Screens.next(processes);

        // The clicked menu item registers the invoice's stock, as the toast checked next confirms.
        shadowOf(review).clickMenuItem(9);
        assertEquals(review.getString(R.string.message_invoice_merged_with_warehouse), ShadowToast.getTextOfLatestToast());
        // Selling 3 coffees and 2 cakes leaves the warehouse at -3 and -2.
        assertEquals(new Money(-3), stockOf(f.coffee));
        assertEquals(new Money(-2), stockOf(f.cake));
        assertTrue(Invoice2.findById(invoice.rowId).warehouseUpdated);
        // The warehouseUpdated flag set by the first run keeps the second run from taking stock
        // again, so coffee stays at -3.
        shadowOf(review).clickMenuItem(9); // a second time takes nothing more
        assertEquals(new Money(-3), stockOf(f.coffee));
    }

    private static Money stockOf(app.model.Product product) {
        return WarehouseStock.findByWarehouseAndProduct(Partner.getWarehousePartnerId(), product.rowId).quantity;
    }

    @Test
    public void documentScansAreAddedFromImageFilesAndLinkedToTheirDocument() throws Exception {
        androidx.fragment.app.FragmentActivity detail = newScanDocument();
        // The id of the new document travels in the detail screen's intent; -1 is returned only if
        // the extra is missing.
        long documentId = detail.getIntent().getLongExtra("documentId", -1);

        cropped(detail, image("racun-1.png"));
        // Asking for another image starts the cropper again, which the second cropped call then
        // answers.
        detail.getSupportFragmentManager().findFragmentByTag("tag_list").onOptionsItemSelected(
                new org.robolectric.fakes.RoboMenuItem(1)); // another image
        cropped(detail, image("racun-2.png"));

        List<app.model.ExchangeStream> images = app.model.ExchangeStream.findByPackageId(documentId);
        assertEquals(2, images.size());
        for (app.model.ExchangeStream image : images) {
            // Each stored image must also have a link row to the document.
            assertTrue(linked(documentId, image.rowId));
        }
    }

    @Test
    public void aScanDeletedFromOneDocumentStaysWithTheOtherThatHoldsIt() throws Exception {
        androidx.fragment.app.FragmentActivity detail = newScanDocument();
        long documentId = detail.getIntent().getLongExtra("documentId", -1);
        cropped(detail, image("racun-1.png"));
        long imageId = app.model.ExchangeStream.findByPackageId(documentId).get(0).rowId;
        long otherId = app.model.ExchangePackage.createEmpty().rowId;
        // A second, empty document gets a link to the same image, so the image is held by two
        // documents.
        app.model.LinkPackageStream.create(otherId, imageId);

        android.widget.GridView grid = detail.findViewById(R.id.scanned_images_grid);
        // A long click on the first grid cell opens the delete confirmation tagged
        // "tag_DeleteScan".
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        Screens.idle();
        androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("tag_DeleteScan");
        ((app.dialog.QuantityDialogListener) confirm.getTargetFragment()).onConfirmed(confirm);
        Screens.idle();

        // The image leaves this document but stays listed under the other one.
        assertTrue(app.model.ExchangeStream.findByPackageId(documentId).isEmpty());
        assertEquals(1, app.model.ExchangeStream.findByPackageId(otherId).size());
    }

    @Test
    public void aDocumentStaysOpenWhenThePartnerListIsLeftWithoutAChoice() throws Exception {
        androidx.fragment.app.FragmentActivity detail = newScanDocument();
        cropped(detail, image("racun-1.png"));

        detail.findViewById(R.id.btSelectPartner).performClick();
        Intent partners = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The partner list answers with RESULT_CANCELED and no data, as a Back press does.
        shadowOf(detail).receiveResult(partners, Activity.RESULT_CANCELED, null); // Back in the partner list
        Screens.idle();

        // With no partner chosen, the document's partnerId stays null.
        assertEquals(null, app.model.ExchangePackage.findById(detail.getIntent().getLongExtra("documentId", -1)).partnerId);
    }

    /** Signs in and adds a new document from the Processes screen's document scans; the cropper opens at once. */
    private static androidx.fragment.app.FragmentActivity newScanDocument() throws Exception {
        Screens.signIn();
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity scans = Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.DOCUMENT_SCAN.toString());
        // The first option-menu item adds a document, and its detail screen is the next activity
        // started.
        shadowOf(scans).clickMenuItem(1);
        return (androidx.fragment.app.FragmentActivity) Screens.next(scans);
    }

    private static boolean linked(long documentId, long imageId) {
        return app.model.LinkPackageStream.findByPackageAndStreams(documentId, imageId) != null;
    }

    /** An image file as a gallery or camera leaves it. */
    private static java.io.File image(String name) throws Exception {
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // A 40 by 60 blank bitmap is written as PNG; PNG is lossless, so the quality value 100
            // does not change the output.
            android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The cropper screen the detail started answers with the cropped image file. */
    private static void cropped(Activity detail, java.io.File file) {
        // Takes the pending request the detail started for a result, that is, the cropper launch.
        Intent crop = shadowOf(detail).getNextStartedActivityForResult().intent;
        android.net.Uri uri = android.net.Uri.fromFile(file);
        // The result carries the file's URI as both the original and the cropped image, with crop
        // rectangles of 0,0 to 40,60 that match the bitmap written by image.
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(
                com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT,
                new com.canhub.cropper.CropImage.ActivityResult(uri, uri, null, new float[8], new android.graphics.Rect(0, 0, 40, 60), 0, new android.graphics.Rect(0, 0, 40, 60), 1)));
        Screens.idle();
    }
}
