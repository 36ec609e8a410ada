/*
 * Covers finished sales and their storno. Before each test a Slovenian fixture with two decimals
 * is built, with 10 coffees in warehouse stock and no cake stock. `sell` builds a coffee-and-cake
 * invoice paid in cash for its full gross amount. It runs PayTask on the calling thread and then
 * idles the main looper, so the listener sets `done` before it is read. `amounts` reads stored
 * totals, tax rows and payments in a fixed order, so the invoice state before and after a storno
 * can be compared whole or against `negated`.
 */
package app.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.enums.Country;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.InvoiceTax;
import app.model.Partner;
import app.model.Product;
import app.model.WarehouseStock;
import app.payment.PayTask;
import app.payment.StornoParams;
import app.payment.StornoResult;
import app.payment.StornoTask;
import app.payment.TaskListener;
import eu.ralsaren.pantheonra.util.Format;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sales finished by the payment task take consecutive numbers and take goods off stock; a storno
 * (a new document, or the same document negated) reverses amounts, taxes and payments and brings
 * the goods back.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceLifecycleTest {
    private BillingFixture f;
    /**
     * Set by the listener's onFinished; each `sell` or storno reads the result it left here.
     */
    private StornoResult done;
    private final TaskListener listener = new TaskListener() {
        @Override public void onFinished(StornoResult result) { done = result; }
        @Override public void onProgress(String text) { }
    };

    @Before
    public void setUp() throws Exception {
        f = new BillingFixture(Country.SLOVENIA, null, 2);
        // Only coffee gets a stock row; cake starts without one.
        WarehouseStock stock = new WarehouseStock();
        stock.warehouseItemUid = Format.getNewUid();
        stock.warehouseId = Partner.getWarehousePartnerId();
        stock.productId = f.coffee.rowId;
        stock.quantity = new Money(10);
        stock.save();
    }

    /** A cash sale of coffee and cake, paid through the payment task as the payment service runs it. */
    private Invoice2 sell(int coffees) throws Exception {
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(coffees), true);
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        // Paying exactly the gross amount leaves nothing open on the invoice.
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
        // Runnable::run as the executor runs the task's work at once on the test thread.
        new PayTask(2, listener).executeOnExecutor(Runnable::run, new StornoResult(invoice, false));
        // Runs what the task posted to the main looper, including the onFinished call that fills
        // `done`.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(String.valueOf(done.error), done.error);
        // Reloaded so the number, reference and paid flag the task stored are visible.
        return Invoice2.findById(invoice.rowId);
    }

    private static Money stockOf(Product p) {
        return WarehouseStock.findByWarehouseAndProduct(Partner.getWarehousePartnerId(), p.rowId).quantity;
    }

    /** Totals, tax rows (by tax) and payments of a stored invoice, in a fixed order. */
    private static List<Money> amounts(long invoiceId) {
        Invoice2 invoice = Invoice2.findById(invoiceId);
        // Order: gross, net and tax, then base and tax per tax row, then each payment. With two
        // rates and one cash payment that is 3 + 4 + 1 = 8 amounts.
        List<Money> result = new ArrayList<>(Arrays.asList(
                invoice.totalAmountWithTax, invoice.totalAmount, invoice.totalTax));
        List<InvoiceTax> taxes = InvoiceTax.listByInvoice(invoiceId);
        // Sorted by taxId so the order does not depend on how the rows are listed.
        taxes.sort((a, b) -> a.taxId.compareTo(b.taxId));
        for (InvoiceTax tax : taxes) result.addAll(Arrays.asList(tax.baseAmount, tax.taxAmount));
        for (InvoicePayment payment : InvoicePayment.findAllByInvoiceId(invoiceId)) result.add(payment.amount);
        return result;
    }

    private static List<Money> negated(List<Money> amounts) {
        List<Money> result = new ArrayList<>();
        for (Money m : amounts) result.add(m.negate());
        return result;
    }

    @Test
    public void finishedSalesAreNumberedInTurnAndTakeStock() throws Exception {
        Invoice2 first = sell(3);
        Invoice2 second = sell(2);
        assertTrue(first.paid && second.paid);
        assertEquals(1, (long) first.invoiceNum);
        assertEquals(2, (long) second.invoiceNum);
        assertEquals("PP1-1-1", first.invoiceRef);
        assertEquals("PP1-1-2", second.invoiceRef);
        // Coffee: 10 − 3 − 2 = 5. Cake has no starting stock: 0 − 2 − 2 = −4.
        assertEquals(new Money(5), stockOf(f.coffee));
        assertEquals(new Money(-4), stockOf(f.cake));
    }

    /** The receipt's item lines: coffee (25 %) and cake (5 %) make two tax rows, yet each item comes once, with its own tax. */
    @Test
    public void receiptListsEachItemOnceWithItsOwnTax() throws Exception {
        Invoice2 sale = sell(3);
        app.report.InvoiceReport3 receipt = new app.report.InvoiceReport3(sale.rowId);
        receipt.loadItems(sale.rowId);
        // Two tax rows, yet only two item lines, one for each product.
        assertEquals(2, receipt.items.size());
        assertEquals("PDV25", receipt.items.get(0).taxRef);
        assertEquals("PDV5", receipt.items.get(1).taxRef);
        assertEquals(Money.ZERO, receipt.roundingDifference);
    }

    @Test
    public void stornoAsNewDocumentReversesTheSaleAndItsStock() throws Exception {
        Invoice2 sale = sell(3);
        List<Money> before = amounts(sale.rowId);
        assertEquals(3 + 4 + 1, before.size());

        // StornoParams with null as its second argument; StornoTask runs on the calling thread,
        // like PayTask.
        new StornoTask(listener).executeOnExecutor(Runnable::run, new StornoParams(sale, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(String.valueOf(done.error), done.error);

        Invoice2 original = Invoice2.findById(sale.rowId);
        Invoice2 storno = Invoice2.findById(original.canceledByInvoiceId);
        assertTrue(original.canceled && storno.canceled);
        // The original keeps its own amounts, and the new document holds their exact negation.
        assertEquals(before, amounts(original.rowId));
        assertEquals(negated(before), amounts(storno.rowId));
        for (InvoiceItem item : storno.getItems()) assertTrue(item.quantity.lessThan(0));
        // The sale took number 1, so the storno gets 2.
        assertEquals("storno takes the next number", 2, (long) storno.invoiceNum);
        // Stock goes back to its starting level: 10 coffees and 0 cakes.
        assertEquals(new Money(10), stockOf(f.coffee));
        assertEquals(Money.ZERO, stockOf(f.cake));
    }

    @Test
    public void stornoOfTheSameDocumentNegatesItAndReturnsStock() throws Exception {
        Invoice2 sale = sell(3);
        List<Money> before = amounts(sale.rowId);
        assertEquals(3 + 4 + 1, before.size());

        // This storno returns the same row id instead of creating a new document.
        assertEquals((long) sale.rowId, InvoiceStorno.stornoOutputInvoice2(Invoice2.findById(sale.rowId)));

        assertTrue(Invoice2.findById(sale.rowId).canceled);
        // The same row now holds the negation of every amount it had before.
        assertEquals(negated(before), amounts(sale.rowId));
        assertEquals(new Money(10), stockOf(f.coffee));
        assertEquals(Money.ZERO, stockOf(f.cake));
    }

    @Test
    public void stornoOfTheSameDocumentNegatesItsLineTotals() throws Exception {
        Invoice2 sale = sell(3);
        InvoiceStorno.stornoOutputInvoice2(Invoice2.findById(sale.rowId));
        for (InvoiceItem item : Invoice2.findById(sale.rowId).getItems()) assertTrue(item.totalPriceWithTax.lessThan(0));
    }
}
