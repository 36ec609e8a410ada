/*
 * Starts the selling screens from a Home screen (ProcessesActivity) under Robolectric and checks
 * what they show through assertShows. Each test signs in and opens a journal. The first test
 * closes that journal with 45 in cash and expects the journal-open screen to offer that amount.
 * The second saves a product for sale, a table, an invoice, a tax group and one invoice line. It
 * then goes through the cash register, finishing the invoice, the bill review and the table list,
 * and Screens.next fetches each screen that a start or click opened.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.model.CashRegister;
import app.model.InvoiceItem;
import app.model.Invoice2;
import app.model.Product;
import app.model.TableEntity;
import app.model.TaxGroup;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.tables.list.TableListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertTrue;

/** Selling: journal open, cash register, tables, finishing and reviewing an invoice, started as Home and the register start them. */
@RunWith(RobolectricTestRunner.class)
public class SellingScreensTest {

    private static void assertShows(Activity screen, String text) {
        // This is a substring check on every text of the screen together, so "45.0" or "2.00" may
        // sit inside a longer text. On failure the message carries the class name and the whole
        // text dump.
        String texts = Screens.texts(screen);
        assertTrue(screen.getClass().getSimpleName() + " shows " + text + ":\n" + texts, texts.contains(text));
    }

    @Test
    public void journalOpenOffersTheCashLeftInTheLastClosedJournal() throws Exception {
        Screens.signIn();
        CashRegister closed = Screens.openJournal();
        // Setting endTime and cashLeft and saving turns the journal that was just opened into the
        // last closed one, whose 45 the open screen must offer as "45.0".
        closed.endTime = new Date();
        closed.cashLeft = new Money(45);
        closed.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        JournalOpenActivity.startJournalOpen(home);
        assertShows(Screens.next(home), "45.0");
    }

    @Test
    public void sellingScreensShowTheInvoiceAndTables() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        Product product = Screens.product();
        product.forSale = true;
        product.save();
        TableEntity table = new TableEntity();
        table.tableName = "Stol 5";
        table.save();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        // The totals match the single line: 1 × 2 = 2, with no tax and no fee, so the amount with
        // tax is also 2 and the finish screen must show "2.00".
        invoice.totalAmount = new Money(2);
        invoice.totalAmountWithTax = new Money(2);
        invoice.totalTax = Money.ZERO;
        invoice.totalAmountFee = Money.ZERO;
        invoice.save();
        TaxGroup taxGroup = new TaxGroup();
        taxGroup.taxGroupRef = "Bez poreza";
        taxGroup.isActive = true;
        taxGroup.save();
        InvoiceItem line = new InvoiceItem();
        // The tax group is saved before the line is built, so its rowId is set when the line
        // copies it; the same holds for invoice.rowId and product.rowId.
        line.taxGroupId = taxGroup.rowId;
        line.invoiceId = invoice.rowId;
        line.productId = product.rowId;
        line.productName = "Kava mala";
        line.quantity = new Money(1);
        line.price = new Money(2);
        line.originalPrice = new Money(2);
        line.originalPriceWithTax = new Money(2);
        line.discountFactor = Money.ZERO;
        line.priceWithTax = new Money(2);
        line.totalPriceWithTax = new Money(2);
        line.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());

        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);
        assertShows(register, "Kava mala");
        // Clicking finish and running the looper starts the next screen, which
        // Screens.next(register) then fetches.
        register.findViewById(eu.ralsaren.pantheonra.R.id.btn_finish_invoice).performClick();
        Screens.idle();
        assertShows(Screens.next(register), "2.00");
        // The review is started for the saved invoice's row id, so its line text must appear
        // there.
        BillReviewActivity.start2(home, invoice.rowId);
        assertShows(Screens.next(home), "Kava mala");
        TableListActivity.launch(home);
        Activity tables = Screens.next(home);
        assertShows(tables, "Stol 5");
        // The table list is the view of the support fragment tagged "tag_table_list", cast to
        // ListView. Clicking "Stol 5" in it must open a screen that shows the line's product name.
        ListView tableList = (ListView) ((FragmentActivity) tables).getSupportFragmentManager().findFragmentByTag("tag_table_list").getView();
        assertShows(Screens.click(tables, tableList, "Stol 5"), "Kava mala");
    }
}
