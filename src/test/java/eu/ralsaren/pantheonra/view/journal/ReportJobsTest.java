/*
 * Tests the journal, report and stock screens reached from ProcessesActivity after two cash sales
 * made by twoSales. The sales go through PayTask run on the calling thread, with done holding the
 * result the listener last received, and f keeps the BillingFixture that supplies the products,
 * the cash type and new invoices. licensed writes a standard-licence site file and re-detects the
 * site, which switches the CSV exports on. The tests read exported CSV files back from the app's
 * csv folder, compare report text, and drive a stocktaking through its menu ids.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.money.BillingFixture;
import app.model.Inventory;
import app.model.Invoice2;
import app.model.ItemCategoryEntity;
import app.model.Partner;
import app.model.Product;
import app.model.WarehouseStock;
import app.money.Money;
import app.payment.PayTask;
import app.payment.StornoResult;
import app.payment.TaskListener;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity.MenuItem2;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static eu.ralsaren.pantheonra.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Journal, reports and stock: what the screens show and write after two cash sales (3 coffees + 2 cakes, 2 coffees + 2 cakes). */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    private BillingFixture f;
    /**
     * Set by the PayTask listener; sell checks it after each payment.
     */
    private StornoResult done;

    /** Two sales paid through the payment task as the payment service runs it; 10 coffees on stock before. */
    private void twoSales(app.enums.Country country) throws Exception {
        f = new BillingFixture(country, null, 2);
        ItemCategoryEntity category = new ItemCategoryEntity(); // the stock view lists products of a category
        category.name = "Napitci";
        category.save();
        for (Product product : new Product[]{f.coffee, f.cake}) {
            product.productCategoryId = category.rowId;
            product.save();
        }
        // Only coffee gets a stock row, starting at 10; cake has none.
        WarehouseStock stock = new WarehouseStock();
        stock.warehouseItemUid = Format.getNewUid();
        stock.warehouseId = Partner.getWarehousePartnerId();
        stock.productId = f.coffee.rowId;
        stock.quantity = new Money(10);
        stock.save();
        sell(3);
        sell(2);
    }

    private void sell(int coffees) throws Exception {
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(coffees), true);
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        // The invoice is paid in full in cash and saved before PayTask processes it.
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
        // With Runnable::run as the executor the task runs on the calling thread; the main looper
        // is idled afterwards so the finish callback has set done before it is read.
        new PayTask(2, new TaskListener() {
            @Override public void onFinished(StornoResult result) { done = result; }
            @Override public void onProgress(String text) { }
        }).executeOnExecutor(Runnable::run, new StornoResult(invoice, false));
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null error fails the test with its text.
        assertNull(String.valueOf(done.error), done.error);
    }

    private static Activity open(ProcessesActivity processes, MenuItem2 item) {
        // Screens.click picks the menu row whose text equals the item's toString.
        return Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu), item.toString());
    }

    @Test
    public void warehouseShowsTheStockLeftAfterTwoSales() throws Exception {
        twoSales(app.enums.Country.CROATIA);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        String shown = Screens.texts(open(processes, MenuItem2.WAREHOUSE));
        // 10 - 3 - 2 coffees, 0 - 2 - 2 cakes
        assertTrue(shown, shown.contains("Kava\nkom\nDa\n" + Format.localCurrency(new Money(5)) + "\n"));
        assertTrue(shown, shown.contains("Kolac\nkom\nDa\n" + Format.localCurrency(new Money(-4)) + "\n"));
    }

    @Test
    public void journalListExportsItsJournalsAsCsvOnlyWhenLicensed() throws Exception {
        twoSales(app.enums.Country.CROATIA);
        // A second, closed journal from a day earlier, opened with 100 and taking 250 in cash, so
        // the export has two data rows.
        app.model.CashRegister closed = new app.model.CashRegister(); // yesterday's, closed
        closed.uid = "J0";
        closed.startTime = new java.util.Date(System.currentTimeMillis() - 86_400_000L);
        closed.endTime = new java.util.Date(closed.startTime.getTime() + 3_600_000L);
        closed.shift = eu.ralsaren.pantheonra.enums.Shift.FIRST;
        closed.initialAmount = new Money(100);
        closed.cashRevenue = new Money(250);
        closed.journalNum = 0L;
        closed.save();
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity journals = open(processes, MenuItem2.JOURNALS);
        // Without a licence the CSV action only shows a toast.
        shadowOf(journals).clickMenuItem(R.id.action_csv);
        assertEquals(journals.getString(R.string.CSV_export_licensed_only), ShadowToast.getTextOfLatestToast());

        licensed();
        shadowOf(journals).clickMenuItem(R.id.action_csv);
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // show, not send
        Screens.idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The export file is found in filesDir/csv by the last segment of the viewed Uri.
        String[] rows = new String(Files.readAllBytes(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "csv"), view.getData().getLastPathSegment()).toPath()), StandardCharsets.UTF_8).split("\n");
        // One header row plus the two journals.
        assertEquals(3, rows.length);
        assertTrue(rows[0], rows[0].startsWith(journals.getString(R.string.time_start) + ";"));
        // Newest first, so row 1 is the open journal with an empty end-time column and 0.00 in
        // each amount column.
        app.model.CashRegister journal = app.model.CashRegister.findAllNewestFirst().get(0);
        assertEquals(Format.localDateTime(journal.startTime) + ";;" + journal.shift + ";0.00;0.00;0.00;", rows[1]);
        // The third amount is the opening amount plus cash revenue: 100.00 + 250.00 = 350.00.
        assertEquals(Format.localDateTime(closed.startTime) + ";" + Format.localDateTime(closed.endTime) + ";First;100.00;250.00;350.00;", rows[2]);
    }

    @Test
    public void journalWithoutShiftIsExportedWithAnEmptyShiftColumn() throws Exception {
        new BillingFixture(app.enums.Country.CROATIA, null, 2);
        app.model.CashRegister closed = new app.model.CashRegister(); // yesterday's, closed, no shift
        closed.uid = "J0";
        closed.startTime = new java.util.Date(System.currentTimeMillis() - 86_400_000L);
        closed.endTime = new java.util.Date(closed.startTime.getTime() + 3_600_000L);
        closed.initialAmount = new Money(100);
        closed.cashRevenue = new Money(250);
        closed.journalNum = 0L;
        closed.save();
        licensed();
        Activity journals = open(Screens.show(ProcessesActivity.class, new Intent()), MenuItem2.JOURNALS);
        shadowOf(journals).clickMenuItem(R.id.action_csv);
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // show, not send
        Screens.idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String csv = new String(Files.readAllBytes(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "csv"), view.getData().getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The shift column sits between the end time and the amounts, so a journal without a shift
        // leaves two semicolons in a row there.
        assertTrue(csv, csv.contains(Format.localDateTime(closed.endTime) + ";;100.00;250.00;350.00;"));
    }

    /** The site's licence type switched to standard, as a registration with a bought licence leaves it. */
    private static void licensed() throws Exception {
        // Site.detect re-reads the file; the tests rely on this to switch exports on without
        // reopening the screen.
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\",\"license_type\":\"S\"}".getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void montenegroFiscalReportsTotalTheTwoSales() throws Exception {
        twoSales(app.enums.Country.MONTENEGRO);
        // An active ENU device is stored; its code must appear on each of the three reports.
        app.model.PosDeviceEnu enu = new app.model.PosDeviceEnu();
        enu.enuCode = "ab123cd456";
        enu.isActive = true;
        enu.save();
        app.config.AppSettings.setEnuDevice(enu, false);
        // A 50.00 deposit with operation "I", which the periodic report must list.
        app.model.CashDeposit deposit = new app.model.CashDeposit();
        deposit.operation = "I";
        deposit.amount = new Money(50);
        deposit.dateTime = new java.util.Date();
        deposit.save();
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        ListView menu = processes.findViewById(R.id.listViewMenu);

        String current = report(open(processes, MenuItem2.CURRENT_STATE_REPORT));
        // Clicking the daily report row opens a date picker, answered by calling onDateSet
        // directly with today's date.
        menu.performItemClick(null, indexOf(menu, MenuItem2.DAILY_REPORT), 0);
        Screens.idle();
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Calendar.MONTH is zero-based, the same form a DatePicker passes.
        processes.onDateSet(null, today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
        String daily = report(Screens.next(processes));
        menu.performItemClick(null, indexOf(menu, MenuItem2.PERIODICAL_REPORT), 0);
        Screens.idle();
        // The periodic report asks for a range in a framework DialogFragment; both ends are set to
        // today in the short date format DateFormat.getDateFormat gives for the locale.
        DialogFragment range = (DialogFragment) processes.getFragmentManager().findFragmentByTag("tag_date_picker");
        String day = android.text.format.DateFormat.getDateFormat(processes).format(today.getTime());
        ((TextView) range.getDialog().findViewById(R.id.from_date)).setText(day);
        ((TextView) range.getDialog().findViewById(R.id.to_date)).setText(day);
        range.getDialog().findViewById(R.id.buttonOk).performClick();
        Screens.idle();
        String periodic = report(Screens.next(processes));

        for (String text : new String[]{current, daily, periodic}) {
            assertTrue(text, text.contains("ab123cd456"));
            }
        assertTrue(current, current.contains(processes.getString(R.string.journal_regular)));
        assertTrue(daily, daily.contains(processes.getString(R.string.journal_daily)));
        assertTrue(periodic, periodic.contains(processes.getString(R.string.journal_periodic)));
        // The deposit line is the label, one or more spaces, then 50.00 on its own line; (?s) lets
        // .* match across newlines.
        assertTrue(periodic, periodic.matches("(?s).*\n" + processes.getString(R.string.print_rata_deposits) + " +50\\.00\n.*"));
    }

    private static String report(Activity screen) {
        return ((TextView) screen.findViewById(R.id.receiptText)).getText().toString();
    }

    private static int indexOf(ListView menu, MenuItem2 item) {
        // Compares by identity, so the adapter must hold the enum constants themselves.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) if (menu.getAdapter().getItem(i) == item) return i;
        throw new AssertionError("no row " + item);
    }

    @Test
    public void invoicePeriodReportTotalsTheSalesAndExportsThemAsCsv() throws Exception {
        twoSales(app.enums.Country.CROATIA);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity bills = open(processes, MenuItem2.INVOICES);
        shadowOf(bills).clickMenuItem(221);
        Screens.idle();
        // Screens.next returns the activity the menu action started.
        Activity report = Screens.next(bills);
        // An empty part matches any non-empty text, so this waits only for the first report to
        // finish loading.
        waitForText(report, R.id.text_report, "");
        report.findViewById(R.id.check_include_header).performClick();
        // 5 × 12.34 + 4 × 3.33 = 61.70 + 13.32 = 75.02.
        waitForText(report, R.id.text_report, "75.02"); // 5 coffees at 12.34 and 4 cakes at 3.33
        report.findViewById(R.id.check_include_items).performClick();
        String text = waitForText(report, R.id.text_report, "2/PP1/1");
        // Invoice 1 had 3 coffees and 2 cakes, 37.02 + 6.66 = 43.68; invoice 2 had 2 and 2, 24.68
        // + 6.66 = 31.34.
        assertTrue(text, text.contains("1/PP1/1                             " + Format.localDate(new java.util.Date()) + "                             43.68"));
        assertTrue(text, text.contains("2/PP1/1                             " + Format.localDate(new java.util.Date()) + "                             31.34"));

        report.findViewById(R.id.btn_export_csv).performClick();
        assertEquals(report.getString(R.string.txt_need_full_version), ShadowToast.getTextOfLatestToast());
        licensed();
        report.findViewById(R.id.btn_export_csv).performClick();
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // show, not send
        Screens.idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String csv = new String(Files.readAllBytes(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "csv"), view.getData().getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // Each row ends with two amounts that add up to the invoice total: 35.96 + 7.72 = 43.68
        // and 26.09 + 5.25 = 31.34.
        assertTrue(csv, csv.contains("\n1/PP1/1;") && csv.contains(";35.96;7.72;43.68\n"));
        assertTrue(csv, csv.contains("\n2/PP1/1;") && csv.contains(";26.09;5.25;31.34\n"));
    }

    /**
     * Polls up to 100 times, 50 ms apart. The text is accepted only when it is non-empty, contains
     * part, and the progress fragment is absent or detached, so a report still loading is not
     * read.
     */
    private static String waitForText(Activity screen, int id, String part) throws InterruptedException {
        String text = "";
        for (int i = 0; i < 100; i++) {
            Screens.idle();
            text = ((TextView) screen.findViewById(id)).getText().toString();
            android.app.Fragment progress = screen.getFragmentManager().findFragmentByTag("tag_progress");
            if (text.length() > 0 && text.contains(part) && (progress == null || !progress.isAdded())) return text;
            Thread.sleep(50);
        }
        // The message carries the last text and the latest toast to show where loading stopped.
        throw new AssertionError("no " + part + " in: " + text + "\ntoast: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stocktakingUpdatedAndConfirmedSetsTheStockAndADeletedOneIsGone() throws Exception {
        twoSales(app.enums.Country.CROATIA);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity list = open(processes, MenuItem2.INVENTORY);
        Activity detail = newInventory(list);
        assertTrue(Screens.texts(detail), Screens.texts(detail).contains("Kava") && Screens.texts(detail).contains("Kolac"));

        ListView items = detail.findViewById(R.id.inventoryItemList);
        for (int i = 0; i < items.getCount(); i++) {
            // Only the coffee row is edited; the other rows get no counted quantity.
            if (!"Kava".equals(((app.model.InventoryItem) items.getItemAtPosition(i)).productName)) continue;
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            Screens.idle();
            android.view.View pad = ((androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) detail)
                    .getSupportFragmentManager().findFragmentByTag("product_quantity")).getDialog().getWindow().getDecorView();
            pad.findViewById(R.id.row2).findViewById(R.id.button1).performClick(); // 4
            pad.findViewById(R.id.ok_button).performClick();
            Screens.idle();
        }
        shadowOf(detail).clickMenuItem(24); // confirm before the stock was read in
        confirm();
        // Confirming before the stock was read in is refused with the quantity error.
        assertEquals(detail.getString(R.string.appErrorInventoryQuantity), ShadowToast.getTextOfLatestToast());
        shadowOf(detail).clickMenuItem(23); // update stock
        // Waits until each loaded item has a stock quantity filled in by the update.
        waitFor(() -> ((InventoryDetailActivity) detail).getInventory().getLoadedItems().stream().allMatch(i -> i.quantityStock != null));
        shadowOf(detail).clickMenuItem(24);
        confirm();
        Inventory confirmed = Inventory.findById(((InventoryDetailActivity) detail).getInventory().rowId);
        // Confirmation sets both a confirm date and a reference.
        assertTrue(confirmed.dateConfirm != null && confirmed.ref != null);
        // 4 coffees counted; the cakes, not counted, count as none
        assertEquals(new Money(4), WarehouseStock.findByWarehouseAndProduct(Partner.getWarehousePartnerId(), f.coffee.rowId).quantity);
        assertEquals(Money.ZERO, WarehouseStock.findByWarehouseAndProduct(Partner.getWarehousePartnerId(), f.cake.rowId).quantity);

        Activity second = newInventory(list);
        long secondId = ((InventoryDetailActivity) second).getInventory().rowId;
        shadowOf(second).clickMenuItem(10); // delete
        confirm();
        // The deleted stocktaking closes its screen and leaves the database, while the confirmed
        // one stays.
        assertTrue(second.isFinishing());
        assertNull(Inventory.findById(secondId));
        assertTrue(Inventory.findById(confirmed.rowId) != null);
    }

    @Test
    public void paymentTypeRowsComeLargestAmountFirst() throws Exception {
        twoSales(app.enums.Country.CROATIA); // 75.02 in cash
        app.model.PaymentType card = new app.model.PaymentType();
        card.paymentTypeUid = Format.getNewUid();
        card.code = "K";
        card.name = "Kartica"; // after "Gotovina" by name
        card.paymentMethod = eu.ralsaren.pantheonra.enums.PaymentMethod.CARD;
        card.save();
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.setPayment(card, invoice.totalAmountWithTax, false).saveInTransaction(); // 3.33

        // Two grouped rows show that the card sale and the cash sales fall in the same journal;
        // cash at 75.02 must come first and card at 3.33 second.
        app.report.PaymentSummaryReport summary = new app.report.PaymentSummaryReport();
        summary.loadByJournalGroupedByType(invoice.journalId);
        assertEquals(2, summary.rows.size());
        assertEquals("Gotovina", summary.rows.get(0).typeName);
        assertEquals("Kartica", summary.rows.get(1).typeName);
    }

    private static Activity newInventory(Activity list) {
        // The menu click starts the new stocktaking's detail screen, possibly later, so the helper
        // waits for the started intent before Screens.next takes it.
        shadowOf(list).clickMenuItem(1);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return Screens.next(list);
    }

    private static void confirm() {
        // Idles so the dialog exists, presses its positive button, then idles again so the
        // confirmed action runs.
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }
}
