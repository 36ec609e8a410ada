/*
 * Delivers a two-line order through the order detail screen's deliver dialog under Robolectric,
 * which produces one invoice linked to the order, then runs REVERT_INVOICE on that invoice through
 * the Command singleton. The delivered quantities of both lines must drop back to zero, and a
 * repeated revert must leave them at zero. The responder feeds each result into one list, so the
 * assertions read them by index in call order.
 */
package eu.ralsaren.pantheonra.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.enums.Country;
import app.mode.SessionManager;
import app.model.Invoice2;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Product;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Order commands: the router's revert command gives the quantities of an invoice made from an order back to the order. */
@RunWith(RobolectricTestRunner.class)
public class OrderCommandTest {

    /**
     * Faults and successes go into this list the same way, in call order, so only the isSuccess
     * assertion tells them apart; index 0 is the first revert.
     */
    private final List<CommandResult> results = new ArrayList<>();
    private final IcommandResponder responder = new IcommandResponder() {
        @Override public void onCommandFault(CommandResult result) { results.add(result); }
        @Override public void onCommandSuccess(CommandResult result) { results.add(result); }
    };

    @Test
    public void revertingTheInvoiceOfAnOrderGivesItsDeliveredQuantitiesBack() throws Exception {
        BillingFixture shop = new BillingFixture(Country.CROATIA, null, 2); // signed in, journal open
        Order order = new Order();
        order.orderNum = 12L;
        order.orderUts = new Date();
        order.clerkId = SessionManager.getCurrentUser().rowId;
        order.save();
        OrderItem coffee = line(order, shop.coffee, 2);
        OrderItem cake = line(order, shop.cake, 3);

        // deliver the whole order as an invoice, as the order screen's deliver dialog does
        OrderDetailActivity detail = Screens.show(OrderDetailActivity.class, new Intent().putExtra("orderId", order.rowId));
        // Opens the dialog for an INVOICE delivery; the positive click performs it, and idle lets
        // the posted work finish before the links and items are read back from the database.
        detail.showDeliverDialog(InvoiceType.INVOICE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // One delivery covered both lines, so exactly one invoice is expected among the moves
        // linked to the order.
        List<Invoice2> invoices = OrderItemLink.findMovesByOrderId(order.rowId);
        assertEquals(1, invoices.size());
        assertTrue(OrderItem.findById(coffee.rowId).quantityDelivered.equalTo(2));
        assertTrue(OrderItem.findById(cake.rowId).quantityDelivered.equalTo(3));

        Command.getInstance().execute(CommandType.REVERT_INVOICE, responder, invoices.get(0));
        assertTrue(results.get(0).isSuccess());
        // The expected data is 2: with lines of 2 and 3 units, that is the number of lines, not
        // the 5 units delivered.
        assertEquals(2, results.get(0).getData());
        assertTrue(OrderItem.findById(coffee.rowId).quantityDelivered.equalTo(0));
        assertTrue(OrderItem.findById(cake.rowId).quantityDelivered.equalTo(0));

        // a second revert takes nothing below zero
        Command.getInstance().execute(CommandType.REVERT_INVOICE, responder, invoices.get(0));
        assertTrue(OrderItem.findById(cake.rowId).quantityDelivered.equalTo(0));
    }

    /** An order line of the product, still to deliver, as the order screen adds it. */
    private static OrderItem line(Order order, Product product, int quantity) {
        // Both quantity and quantityAdded hold the ordered amount, so the deliver dialog has the
        // full amount of each line to invoice.
        OrderItem line = OrderItem.fromDraft(product);
        line.orderId = order.rowId;
        line.quantity = new Money(quantity);
        line.quantityAdded = new Money(quantity);
        line.save();
        return line;
    }
}
