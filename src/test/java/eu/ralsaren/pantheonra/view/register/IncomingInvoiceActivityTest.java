/*
 * Drives the incoming-invoice screens end to end under Robolectric. From the processes menu it
 * opens the incoming invoice list, adds a new invoice, picks products in the detail list and
 * confirms delivery. The checks then read the database back: the warehouse stock of each product,
 * and the saved invoice's flags and lines. pick clicks a product row found by its rowId, and
 * stockOf reads the warehouse quantity of a product.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.enums.Country;
import app.model.Invoice2;
import app.model.Partner;
import app.model.Product;
import app.model.WarehouseStock;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming invoice: added from the incoming invoice list, two lines picked in product search, delivered into stock. */
@RunWith(RobolectricTestRunner.class)
public class IncomingInvoiceActivityTest {

    @Test
    public void incomingInvoiceWithTwoLinesIsDeliveredIntoStock() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity bills = Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.INCOMING_INVOICES.toString());
        shadowOf(bills).clickMenuItem(1); // add new
        Screens.idle();
        Activity editor = Screens.next(bills);
        assertEquals(IncomingInvoiceActivity.class, editor.getClass());

        shadowOf(editor).clickMenuItem(R.id.menu_show_details);
        Screens.idle();
        ListView products = editor.findViewById(R.id.detailList);
        // Coffee is picked twice and cake once. The two coffee picks merge into one line, so after
        // delivery there are 2 coffee and 1 cake in stock, and the invoice has two lines, not
        // three.
        pick(products, f.coffee);
        pick(products, f.coffee);
        pick(products, f.cake);
        assertTrue(Screens.texts(editor), Screens.texts(editor).contains("Kolac"));

        shadowOf(editor).clickMenuItem(R.id.menu_deliver);
        Screens.idle();
        // The confirmation is found by its fragment tag. Pressing its positive button is what
        // performs the delivery checked below.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) editor.getFragmentManager()
                .findFragmentByTag("deliver_dialog")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertEquals(new Money(2), stockOf(f.coffee));
        assertEquals(Money.ONE, stockOf(f.cake));
        Invoice2 delivered = Invoice2.findById(((IncomingInvoiceActivity) editor).getInvoice().rowId);
        assertTrue(delivered.delivered);
        assertEquals(InvoiceType.INCOMING_INVOICE, delivered.invoiceType);
        assertEquals(2, delivered.getItems().size());
    }

    private static void pick(ListView products, Product product) {
        // Rows are matched by rowId rather than by position, so the order of the list does not
        // matter. A product that is not listed fails the test instead of clicking nothing.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (product.rowId.equals(((Product) products.getAdapter().getItem(i)).rowId)) {
                products.performItemClick(products.getAdapter().getView(i, null, products), i, products.getAdapter().getItemId(i));
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no product " + product.productName);
    }

    private static Money stockOf(Product p) {
        // Stock is read for the warehouse partner. If no stock row is found for the product, the
        // field access throws instead of reading zero.
        return WarehouseStock.findByWarehouseAndProduct(Partner.getWarehousePartnerId(), p.rowId).quantity;
    }
}
