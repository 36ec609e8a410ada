/*
 * Seeds one stored row of each kind the Processes menu leads to: a stocked product, a paid
 * invoice, an inventory, an order with a line, and a scan package. The test then clicks each menu
 * row and checks that the opened screen's text contains that row. Several screens are kept so that
 * their list rows can be opened afterwards. A second test checks that the daily report row in
 * Montenegro goes through a date picker to the fiscal report screen. open() must run after the
 * seeding, because it shows the Processes screen.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.SessionManager;
import app.model.CashRegister;
import app.model.ExchangePackage;
import app.model.Inventory;
import app.model.Partner;
import app.model.WarehouseStock;
import app.model.Invoice2;
import app.model.Order;
import app.model.OrderItem;
import app.model.Product;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.ProcessesActivity.MenuItem2;
import eu.ralsaren.pantheonra.view.internaldocument.InternalDocumentListActivity;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Processes: the Processes menu opens each document, journal and stock screen, which shows the stored rows. */
@RunWith(RobolectricTestRunner.class)
public class ProcessesScreensTest {

    /**
     * Both fields are set by open(). Every click goes through this screen and its menu list.
     */
    private ProcessesActivity processes;
    private ListView menu;

    private void open() {
        processes = Screens.show(ProcessesActivity.class, new Intent());
        menu = processes.findViewById(R.id.listViewMenu);
    }

    private Activity click(MenuItem2 item, String shows) {
        // The menu row is found by the text of item.toString(). Screens.click returns the screen
        // the click opened.
        Activity screen = Screens.click(processes, menu, item.toString());
        assertShows(screen, shows);
        return screen;
    }

    private static void assertShows(Activity screen, String text) {
        String texts = Screens.texts(screen);
        // On failure, the message lists every text the screen shows, so a missing row is easy to
        // spot.
        assertTrue(screen.getClass().getSimpleName() + " shows " + text + ":\n" + texts, texts.contains(text));
    }

    @Test
    public void documentsJournalsAndStockScreensShowTheirRows() throws Exception {
        Screens.signIn();
        // The opened journal is kept because the journals screen lists it by its start date.
        CashRegister journal = Screens.openJournal();
        Product product = Screens.product();
        product.trackWarehouse = true;
        product.save();
        WarehouseStock stock = new WarehouseStock();
        // The stock row belongs to the warehouse partner with quantity 3, so the warehouse screen
        // has the tracked product to list.
        stock.warehouseId = Partner.getWarehousePartnerId();
        stock.productId = product.rowId;
        stock.quantity = new Money(3);
        stock.save();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        invoice.invoiceNum = 4711L;
        invoice.totalAmountWithTax = new Money(10);
        invoice.paid = true;
        invoice.save();
        Inventory inventory = new Inventory();
        inventory.ref = "INV-7";
        inventory.dateStart = new Date();
        inventory.save();
        Partner customer = new Partner();
        customer.name = "Kupac Nar";
        customer.isActive = true;
        customer.save();
        Order order = new Order();
        order.partnerId = customer.rowId;
        order.orderUts = new Date();
        // Needs the signed-in user from Screens.signIn(), so seeding must follow sign-in.
        order.clerkId = SessionManager.getCurrentUser().rowId;
        order.save();
        OrderItem line = new OrderItem();
        line.orderId = order.rowId;
        line.productId = product.rowId;
        line.productName = "Sok jabuka";
        line.quantity = new Money(2);
        line.save();
        ExchangePackage scan = new ExchangePackage();
        scan.documentRef = "SKEN-3";
        scan.creationTime = new Date();
        scan.save();
        open();

        Activity bills = click(MenuItem2.INVOICES, "4711");
        // The invoice list's menu item with id 221 opens another screen, which must show the
        // payment summary.
        shadowOf(bills).clickMenuItem(221);
        Screens.idle();
        assertShows(Screens.next(bills), "Payment summary");
        click(MenuItem2.WAREHOUSE, "Kava mala");
        click(MenuItem2.CLOSE_JOURNAL, "Close journal");
        // The journal appears under its start time formatted with Format.localDate, so the
        // expected text is derived the same way.
        click(MenuItem2.JOURNALS, Format.localDate(journal.startTime));
        Activity orders = click(MenuItem2.ORDERS, "Kupac Nar");
        Activity inventories = click(MenuItem2.INVENTORY, "INV-7");
        click(MenuItem2.DOCUMENT_SCAN, "SKEN-3");
        InternalDocumentListActivity.start(processes, InvoiceType.INTERNAL, null); // its row needs an RC/demo licence file
        assertShows(Screens.next(processes), processes.getString(R.string.internal_documents));
        click(MenuItem2.CASH_RECEIPT, processes.getString(R.string.bill));
        // The order and inventory screens kept from the menu clicks are drilled into by their list
        // rows. An opened order must show its line's product name.
        assertShows(Screens.click(orders, (ListView) orders.findViewById(R.id.listview), "Kupac Nar"), "Sok jabuka");
        assertShows(Screens.click(inventories, (ListView) inventories.findViewById(R.id.result_list), "INV-7"), "INV-7");
    }

    @Test
    public void montenegroDailyReportOpensTheFiscalReport() throws Exception {
        Screens.signIn();
        AppSettings.setCountry(Country.MONTENEGRO, false);
        open();
        // The row opens a date picker, not a screen, so it is clicked by its adapter position and
        // the picker's result is sent straight to onDateSet.
        menu.performItemClick(null, indexOf(MenuItem2.DAILY_REPORT), 0);
        Screens.idle();
        processes.onDateSet(null, 2026, 11, 16); // the day the date picker returns
        Activity report = Screens.next(processes);
        assertEquals(ReportsPXZActivity.class, report.getClass());
        assertShows(report, "Rpt print");
    }

    private int indexOf(MenuItem2 item) {
        // Rows are compared by identity, which works because the menu items are enum constants. A
        // missing row throws, so a country that hides the row fails with "no row".
        for (int i = 0; i < menu.getAdapter().getCount(); i++) if (menu.getAdapter().getItem(i) == item) return i;
        throw new AssertionError("no row " + item);
    }
}
