/*
 * One test deletes an order through the screens and checks that the order and its lines are gone
 * from both the database and the list. It saves a product, an active partner and an order for that
 * partner, then adds two lines through the helper. It then walks the Processes menu to the order
 * list and opens the order by clicking the customer's name. Finally it deletes the order from the
 * menu, confirms the prompt, and checks the activity, the tables and a freshly opened order list.
 */
package eu.ralsaren.pantheonra.view.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.mode.SessionManager;
import app.model.Order;
import app.model.OrderItem;
import app.model.Partner;
import app.model.Product;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders: an order opened from the Processes order list and deleted with its lines. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Test
    public void anOrderDeletedLeavesNoOrderAndNoLines() throws Exception {
        Screens.signIn();
        Product product = Screens.product();
        product.save();
        Partner customer = new Partner();
        customer.name = "Kupac Nar";
        customer.isActive = true;
        customer.save();
        Order order = new Order();
        order.partnerId = customer.rowId;
        order.orderUts = new Date();
        order.clerkId = SessionManager.getCurrentUser().rowId;
        order.save();
        // Both lines use the same product, but their names differ so that each can be found in the
        // screen text.
        line(order, product, "Sok jabuka");
        line(order, product, "Sok naranca");
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity orders = Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.ORDERS.toString());
        // The order row is found by the partner's name, so that name must appear in the list and
        // must not collide with other rows.
        Activity detail = Screens.click(orders, (ListView) orders.findViewById(R.id.listview), "Kupac Nar");
        assertTrue(Screens.texts(detail), Screens.texts(detail).contains("Sok naranca"));

        shadowOf(detail).clickMenuItem(R.id.menu_invoice_delete);
        Screens.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the dialog shown is the delete prompt before its positive button is pressed.
        assertEquals(detail.getString(R.string.msg_order_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(detail.isFinishing());
        // findAll being empty proves the deletion only because this test saved exactly one order.
        assertTrue(Order.findAll().isEmpty());
        assertTrue(OrderItem.findByOrderId(order.rowId).isEmpty());
        // The list is reopened from the menu, so it is read as built after the deletion.
        orders = Screens.click(processes, (ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.ORDERS.toString());
        assertFalse(Screens.texts(orders).contains("Kupac Nar"));
    }

    /**
     * Saves one line for the order with quantity 2; the order must already have its rowId.
     */
    private static void line(Order order, Product product, String name) {
        OrderItem line = new OrderItem();
        line.orderId = order.rowId;
        line.productId = product.rowId;
        line.productName = name;
        line.quantity = new Money(2);
        line.save();
    }
}
