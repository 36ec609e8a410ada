/*
 * Two Robolectric tests open OrderDetailActivity for an order written straight to the database,
 * with products taken from a Croatian BillingFixture. Each order gets a date, the signed-in user
 * as clerk and a number. It is saved before any products are added and before its rowId is passed
 * to startOrderDetail. The first test picks the invoice menu item, confirms the dialog tagged
 * order_delivered_dialog, and follows the started activity to the invoice named in its
 * OpenInvoiceId extra. The second test changes the document to a large total and checks that no
 * alert dialog appears.
 */
package eu.ralsaren.pantheonra.view.order;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;

import app.enums.Country;
import app.model.Invoice2;
import app.model.Order;
import app.money.BillingFixture;
import app.money.Money;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Orders: "make invoice" turns the order's lines into an invoice with their amounts. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

    @Test
    public void invoiceMadeFromAnOrderCarriesItsAmounts() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        Order order = new Order();
        order.orderUts = new Date();
        order.clerkId = SessionManager.getCurrentUser().rowId;
        order.orderNum = 7L;
        // Saving here gives the order the rowId that the detail screen is started with.
        order.save();
        order.addOrMergeProduct(f.coffee, new Money(2), true);
        order.addOrMergeProduct(f.cake, new Money(1), true);
        // A home activity is shown first so that startOrderDetail has an activity to launch from;
        // Screens.next then returns the activity it started.
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        OrderDetailActivity.startOrderDetail(home, order.rowId);
        OrderDetailActivity detail = (OrderDetailActivity) Screens.next(home);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_invoice_invoice));
        // Lets pending main-thread work run, so the confirmation fragment is in the fragment
        // manager before it is looked up by tag.
        Screens.idle();
        detail.onConfirm((DialogFragment) detail.getFragmentManager().findFragmentByTag("order_delivered_dialog"));
        Activity register = Screens.next(detail);
        // The invoice id comes from the intent of the next screen; -1 is used when the extra is
        // absent.
        Invoice2 invoice = Invoice2.findById(register.getIntent().getLongExtra("OpenInvoiceId", -1));
        assertEquals(2, invoice.getItems().size());
        // roundToCents makes the comparison at two decimals, so any extra stored precision in the
        // total does not matter.
        assertEquals(new Money("28.01"), invoice.totalAmountWithTax.roundToCents());
        // The whole screen text is the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(Screens.texts(register), Screens.texts(register).contains("28.01"));
    }

    @Test
    public void aTotalWithCentsOverTenThousandDoesNotShowTheOrderLimitError() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        Order order = new Order();
        order.orderUts = new Date();
        order.clerkId = SessionManager.getCurrentUser().rowId;
        order.orderNum = 8L;
        order.save();
        order.addOrMergeProduct(f.coffee, new Money(1000), true);
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        OrderDetailActivity.startOrderDetail(home, order.rowId);
        OrderDetailActivity detail = (OrderDetailActivity) Screens.next(home);
        detail.onDocumentChanged(f.cake); // the total becomes "12,343.33", far below 999,999.99
        Screens.idle();
        // No alert dialog created during the test means the order-limit error was not raised for
        // this total.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
