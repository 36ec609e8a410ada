/*
 * Exercises the cash register's finish screen and the cash deposit screens. Each register test
 * saves invoices built with BillingFixture straight to the database and opens the finish screen
 * through the processes screen and the register. It then acts on the screen's views, or on its
 * private view model, and checks the saved invoice. The Montenegro tests sign in, switch the
 * country and save cash deposits through the deposit helper, then walk the deposit list, the
 * details screen and its menu. monthlyLimit rewrites the site settings and reloads them, so it
 * changes the licence limit in the middle of a test.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import app.model.Invoice2;
import app.model.Partner;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register jobs: finishing an invoice (partner, discounts, monthly limit); Montenegro's cash deposits. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    @Test
    public void invoiceFinishedWithAPartnerAndDiscountsWithinTheMonthlyLimit() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        // With a limit of 1, the earlier invoice (paid, with a code and dated today) uses up this
        // month's count, so finishing the next invoice must hit the limit.
        monthlyLimit(1);
        Invoice2 earlier = f.newInvoice(); // this month's one invoice the limit allows
        earlier.paid = true;
        earlier.jirCode = "jir-1";
        earlier.invoiceDate = new Date();
        earlier.save();
        Partner partner = new Partner();
        partner.name = "Kupac Popust";
        partner.isActive = true;
        // The partner's 0.10 margin is the 10 % discount checked after the partner is chosen.
        partner.margin = new Money("0.10");
        partner.fiscalNumber = "12345678903";
        partner.save();
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(2), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.saveInTransaction();
        Activity finish = finishScreen();

        shadowOf(finish).clickMenuItem(19); // partner chosen in the partner list
        // The partner list never really answers. Its result is delivered by hand, with the
        // partner's rowId under the "result" extra.
        Intent choose = shadowOf(finish).getNextStartedActivityForResult().intent;
        shadowOf(finish).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("result", (long) partner.rowId));
        Screens.idle();
        // 28.01 is the total of two coffees and one cake, and 28.01 × 0.90 = 25.209, which rounds
        // to 25.21.
        assertEquals(new Money("25.21"), Invoice2.findById(invoice.rowId).totalAmountWithTax); // the partner's 10 % off 28.01
        finish.findViewById(R.id.viewDiscount).performClick(); // a discount typed in %
        Screens.idle();
        DialogFragment pad = (DialogFragment) finish.getFragmentManager().findFragmentByTag("tag_discount");
        View keys = pad.getDialog().getWindow().getDecorView();
        // The two key presses followed by OK must leave a discount factor of 0.20 on the saved
        // invoice.
        keys.findViewById(R.id.row1).findViewById(R.id.button2).performClick();
        keys.findViewById(R.id.row4).findViewById(R.id.button2).performClick();
        keys.findViewById(R.id.ok_button).performClick();
        Screens.idle();

        assertEquals(new Money("0.20"), Invoice2.findById(invoice.rowId).discountFactor);
        // frames wait for the clock: the pulse of a changed payment row restarts itself without end (a fault of its own)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        finish.findViewById(R.id.finishButton).performClick(); // the cash row takes the new total first
        // Advancing the paused clock by 200 ms runs the posted work and only a bounded number of
        // frames.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        finish.findViewById(R.id.finishButton).performClick(); // over the monthly limit
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The licence warning fragment shows that the limit was hit, and the invoice stays unpaid.
        assertNotNull(finish.getFragmentManager().findFragmentByTag("licence_warning"));
        assertTrue(!Invoice2.findById(invoice.rowId).paid);
        monthlyLimit(5);
        // Site.detect reads the new limit of 5, and idling lets the screen re-enable the button
        // before the third press.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the button is enabled again
        finish.findViewById(R.id.finishButton).performClick();
        // Payment completes asynchronously. The loop polls up to 100 times, 50 ms apart (about 5
        // s), until the invoice is paid and PaymentService no longer reports running.
        for (int i = 0; i < 100 && (!Invoice2.findById(invoice.rowId).paid || PaymentService.running); i++) {
            Screens.idle();
            Thread.sleep(50);
        }
        Invoice2 paid = Invoice2.findById(invoice.rowId);
        assertTrue("not paid; toast: " + ShadowToast.getTextOfLatestToast(), paid.paid);
        assertEquals(partner.rowId, paid.partnerId);
        assertEquals(new Money("0.20"), paid.discountFactor);
        // Rounding line by line at 20 % gives 22.40, whereas 28.01 × 0.80 = 22.408 on the whole
        // total would round to 22.41.
        assertEquals(new Money("22.40"), paid.totalAmountWithTax); // 28.01 less 20 %, line by line
    }

    @Test
    public void aCardRowRaisedToTheInvoiceTotalCoversIt() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        // A card payment type is saved so the view model has a card method besides the fixture's
        // cash.
        app.model.PaymentType card = new app.model.PaymentType();
        card.paymentTypeUid = eu.ralsaren.pantheonra.util.Format.getNewUid();
        card.code = "K";
        card.name = "Kartica";
        card.paymentMethod = eu.ralsaren.pantheonra.enums.PaymentMethod.CARD;
        card.save();
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(2), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.saveInTransaction();
        // The view model is read from the activity's private viewModel field by reflection, so the
        // steps below skip the keypad.
        FinishInvoiceViewModel payments = org.robolectric.util.ReflectionHelpers.getField(finishScreen(), "viewModel");

        payments.selectPaymentItem(card);
        payments.applyItemAmount("10"); // card 10 of 28.01
        payments.selectPaymentItem(card);
        payments.applyItemAmount("28.01"); // the same row raised to the whole total

        // Selecting the same card a second time edits its existing row. The row at index 0 holds
        // 28.01, rather than 10 with a second row added.
        assertEquals(new Money("28.01"), Invoice2.findById(invoice.rowId).getPayments().get(0).amount);
    }

    /** Fiscalizing with the deposit completes every unsent invoice of the deposit's day, not only the first. */
    @Test
    public void everyUnsentInvoiceOfTheDepositsDayIsCompleted() throws Exception {
        BillingFixture f = new BillingFixture(app.enums.Country.CROATIA, null, 2);
        // The sale already carries cash equal to its total before the finish screen opens.
        Invoice2 sale = f.newInvoice(); // the sale on the screen, its cash taken
        sale.addOrMergeProduct(f.cake, new Money(1), true);
        sale.setPayment(f.cash, sale.totalAmountWithTax, true);
        sale.paidAmount = sale.totalAmountWithTax;
        sale.saveInTransaction();
        FinishInvoiceActivity finish = (FinishInvoiceActivity) finishScreen();
        // A deposit with no fiscal code is saved unregistered. Fiscalizing it is the job the
        // confirm step below starts.
        deposit("I", new Money(100), null);
        Invoice2[] unsent = new Invoice2[2];
        // Both invoices are paid, dated today and not yet delivered. This is the set that the
        // deposit's fiscalization must complete.
        for (int n = 0; n < unsent.length; n++) {
            unsent[n] = f.newInvoice();
            unsent[n].addOrMergeProduct(f.coffee, new Money(1), true);
            unsent[n].setPayment(f.cash, unsent[n].totalAmountWithTax, true);
            unsent[n].paidAmount = unsent[n].totalAmountWithTax;
            unsent[n].paid = true;
            unsent[n].invoiceDate = new Date();
            unsent[n].saveInTransaction();
        }
        // The dialog is shown under the tag that onConfirm checks, and onConfirm is then called
        // directly in place of a press of the confirm button.
        app.dialog.ConfirmDialogFragment confirm = app.dialog.ConfirmDialogFragment.newInstance("", "");
        confirm.show(finish.getFragmentManager(), "tag_dialog_fiscalization_with_deposit");
        Screens.idle();
        finish.onConfirm(confirm);
        // Waits up to about 5 s, in 50 ms steps, until both invoices are delivered.
        for (int i = 0; i < 100 && !(Invoice2.findById(unsent[0].rowId).delivered && Invoice2.findById(unsent[1].rowId).delivered); i++) {
            Screens.idle();
            Thread.sleep(50);
        }
        assertTrue(Invoice2.findById(unsent[0].rowId).delivered);
        assertTrue(Invoice2.findById(unsent[1].rowId).delivered);
    }

    /** The finish screen, opened from the register's finish button. */
    private static Activity finishScreen() throws Exception {
        ProcessesActivity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);
        // The register's finish button starts the finish screen, which is the next activity the
        // register started.
        register.findViewById(R.id.btn_finish_invoice).performClick();
        Screens.idle();
        return Screens.next(register);
    }

    /** The licence's monthly invoice count, as registration stores it in the site settings. */
    private static void monthlyLimit(int count) throws Exception {
        // Only license_invoice_monthly_count varies here; site_ref and license_type stay fixed.
        // Site.detect reloads the file so the new count takes effect.
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON,
                ("{\"site_ref\":\"T1\",\"license_type\":\"D\",\"license_invoice_monthly_count\":" + count + "}").getBytes("UTF-8"));
        Site.detect();
    }

    @Test
    public void montenegroCashDepositsAreListedWithTheirDetails() throws Exception {
        Screens.signIn();
        app.config.AppSettings.setCountry(app.enums.Country.MONTENEGRO, false);
        // Saves one registered deposit with fiscal code fc-100 and one unregistered withdrawal of
        // -30.
        deposit("INITIAL", new Money(100), "fc-100");
        deposit("WITHDRAW", new Money(-30), null);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity list = Screens.click(processes, (android.widget.ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.CASH_DEPOSIT.toString());
        String rows = Screens.texts(list);
        // Each row's text shows the amount with two decimals, followed by the operation on the
        // next line.
        assertTrue(rows, rows.contains("100.00\nINITIAL") && rows.contains("-30.00\nWITHDRAW"));

        androidx.recyclerview.widget.RecyclerView deposits = list.findViewById(R.id.deposits);
        // Row 0 is the INITIAL deposit. Its details must show its fiscal code, its operation and
        // its amount.
        deposits.findViewHolderForAdapterPosition(0).itemView.performClick();
        String details = Screens.texts(Screens.next(list));
        assertTrue(details, details.contains("fc-100") && details.contains("INITIAL") && details.contains("100.00"));
    }

    @Test
    public void montenegroDepositReceiptIsPrintedBeforeAnEnuDeviceIsChosen() throws Exception {
        Screens.signIn();
        app.config.AppSettings.setCountry(app.enums.Country.MONTENEGRO, false);
        deposit("INITIAL", new Money(100), "fc-100");
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity list = Screens.click(processes, (android.widget.ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.CASH_DEPOSIT.toString());
        ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.deposits)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity details = Screens.next(list);
        shadowOf(details).clickMenuItem(6); // print the receipt: a preview, as the version is not licensed
        // The receipt is read back from ReportBase.buffer. It must hold the fiscal code and 100
        // formatted in the local currency.
        String receipt = app.report.ReportBase.buffer.toString();
        assertTrue(receipt, receipt.contains("fc-100") && receipt.contains(eu.ralsaren.pantheonra.util.Format.localCurrency(new Money(100))));
    }

    @Test
    public void montenegroDepositSavedWithAnEmptyNoteCanStillBeFiscalized() throws Exception {
        Screens.signIn();
        app.config.AppSettings.setCountry(app.enums.Country.MONTENEGRO, false);
        deposit("WITHDRAW", new Money(-30), null);
        ProcessesActivity processes = Screens.show(ProcessesActivity.class, new Intent());
        Activity list = Screens.click(processes, (android.widget.ListView) processes.findViewById(R.id.listViewMenu),
                ProcessesActivity.MenuItem2.CASH_DEPOSIT.toString());
        androidx.recyclerview.widget.RecyclerView deposits = list.findViewById(R.id.deposits);
        deposits.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.next(list).findViewById(R.id.edit_deposit_btn_save).performClick(); // saved with the note left empty
        Screens.idle();
        // The row is opened again after the save so the details show the deposit as it was stored.
        deposits.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity details = Screens.next(list);
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, so the check sees
        // the items the details screen offers for this deposit.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        assertNotNull("no fiscal item for an unregistered deposit", menu.findItem(5));
    }

    private static void deposit(String operation, Money amount, String fiscalCode) {
        app.model.CashDeposit deposit = new app.model.CashDeposit();
        deposit.cashDepositUid = eu.ralsaren.pantheonra.util.Format.getNewUid();
        deposit.operation = operation;
        deposit.amount = amount;
        deposit.fiscalDocCode = fiscalCode;
        // registered follows the fiscal code, so a deposit saved without a code counts as
        // unregistered.
        deposit.registered = fiscalCode != null;
        deposit.dateTime = new Date();
        deposit.save();
    }
}
