/*
 * Two tests drive CashRegisterActivity with a Croatian BillingFixture whose coffee and cake
 * products are each given a saved ItemType first. The first test opens the register on an invoice
 * with two lines. It removes the first line through the edit panel, once cancelled and once
 * confirmed, waits for the background removal and the screen refresh, then deletes the whole
 * invoice from the menu. The second test starts the register for another app's payment request.
 * The register launches FinishInvoiceActivity for a result; the test runs it and feeds its result
 * back. It then reads the PantheonResponse the register returns in its own result.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.SessionManager;
import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.integrationlibrary.PaymentMethod;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.ItemType;
import app.model.Product;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash register: a line removed through the edit panel, then the unfinished invoice deleted. */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterActivityTest {

    @Test
    public void removedLineLeavesInvoiceTotalsAndScreenAndTheInvoiceCanBeDeleted() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        ItemType goods = new ItemType(); // as synced products carry one
        goods.uid = "IT1";
        goods.type = "G";
        goods.name = "Roba";
        goods.save();
        for (Product p : new Product[]{f.coffee, f.cake}) {
            p.setItemTypeId = goods.rowId;
            p.save();
        }
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(1), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        CashRegisterActivity register = (CashRegisterActivity) Screens.next(home);
        // Both lines are shown before anything is removed.
        assertTrue(Screens.texts(register).contains("15.67"));

        // cancelling the confirmation keeps the line
        ListView lines = register.findViewById(R.id.lv_invoiceitems);
        // Clicking position 0 with the adapter's own view selects the first line, which the later
        // checks show is the coffee line.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        Screens.idle();
        register.findViewById(R.id.button_delete).performClick();
        // Cancelling removes nothing, so the count can be checked at once, without waiting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, InvoiceItem.findAllByInvoiceId(invoice.rowId).size());

        // The first line is still selected, so the second press targets the same line.
        register.findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the line is removed on a background thread, then the screen is updated on the main one
        Screens.waitFor(() -> InvoiceItem.findAllByInvoiceId(invoice.rowId).size() == 1);
        // A second wait is needed because the row count changes before the screen is refreshed on
        // the main thread.
        Screens.waitFor(() -> !Screens.texts(register).contains("Kava"));
        String shown = Screens.texts(register);
        assertFalse(shown, shown.contains("Kava"));
        assertTrue(shown, shown.contains("Kolac") && shown.contains("3.33"));
        assertEquals(1, InvoiceItem.findAllByInvoiceId(invoice.rowId).size());
        // After the removal, the total is just the cake line, 3.33, both on screen and in the
        // stored invoice.
        assertEquals(new Money("3.33"), Invoice2.findById(invoice.rowId).totalAmountWithTax.roundToCents());

        // Selecting this menu item by id leads to a dialog fragment tagged delete_dialog; idle
        // lets it be added before the lookup.
        register.onOptionsItemSelected(new RoboMenuItem(10));
        Screens.idle();
        DialogFragment delete = (DialogFragment) register.getFragmentManager().findFragmentByTag("delete_dialog");
        // onConfirm is called directly with the fragment rather than by clicking a button.
        register.onConfirm(delete);
        assertTrue(register.isFinishing());
        // Both the invoice and its lines must be gone once the register finishes.
        assertNull(Invoice2.findById(invoice.rowId));
        assertTrue(InvoiceItem.findAllByInvoiceId(invoice.rowId).isEmpty());
    }

    @Test
    public void anotherAppsPaymentRequestIsAnsweredWithItsReceipt() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        for (Product p : new Product[]{f.coffee, f.cake}) {
            p.setItemTypeId = goods();
            p.save();
        }
        SessionManager.getCurrentUser().operatorCode = "OP1";
        AppSettings.setPrinterDrawerYn(false, false); // with the drawer on, every sale needs a partner with a fiscal number
        Activity caller = Screens.show(ProcessesActivity.class, new Intent());
        // The operator code matches the one just set on the current user.
        PantheonRequests request = new PantheonRequests(7L, "Kava", new BigDecimal("20.00"), new BigDecimal("10"), PaymentMethod.CASH, "OP1");
        // The call must report that it started the register before the started activity is
        // fetched.
        assertTrue(CashRegisterActivity.startForRequest(caller, request));
        CashRegisterActivity register = (CashRegisterActivity) Screens.next(caller);
        // The register starts FinishInvoiceActivity for a result on its own; that intent is then
        // shown as a real activity.
        Intent finishIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        Activity finish = Screens.show(FinishInvoiceActivity.class, finishIntent);
        finish.findViewById(R.id.finishButton).performClick();
        // Polls up to 200 times with 50 ms sleeps (about 10 s) for the finish screen to close; the
        // assertion below reports a timeout.
        for (int i = 0; i < 200 && !finish.isFinishing(); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertTrue(finish.isFinishing());
        // Handing the finish result back is what makes the register finish and set its own result.
        shadowOf(register).receiveResult(finishIntent, shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        assertTrue(register.isFinishing());
        // The response arrives as a Serializable extra named externalResult, and its receipt text
        // must name the requested product.
        PantheonResponse response = (PantheonResponse) shadowOf(register).getResultIntent().getSerializableExtra("externalResult");
        assertTrue(response.getInvoiceText(), response.getInvoiceText().contains("Kava"));
    }

    /**
     * Each call saves a new ItemType row with uid IT1, so the loop above gives each product its
     * own row.
     */
    private static Long goods() {
        ItemType goods = new ItemType(); // as synced products carry one
        goods.uid = "IT1";
        goods.type = "G";
        goods.name = "Roba";
        goods.save();
        return goods.rowId;
    }
}
