package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.SessionManager;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.PaymentType;
import app.model.UserEntity;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Change payments of a finished invoice: from the review's payment field, cash 15.67 becomes cash 10 + card 5.67. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest {

    @Test
    public void paymentsOfAFinishedInvoiceAreChangedOnThePad() throws Exception {
        Invoice2 invoice = paidInCash();
        Activity payments = paymentsOf(invoice);
        assertEquals(BillPaymentActivity.class, payments.getClass());
        String shown = Screens.texts(payments);
        assertTrue(shown, shown.contains("Gotovina") && shown.contains("15.67"));

        choose(payments, "Gotovina");
        pad(payments, "10");
        choose(payments, "Kartica");
        pad(payments, "9"); // more than the 5.67 due: a card pays no more than is due
        Map<String, Money> stored = confirm(payments, invoice);
        assertEquals(2, stored.size());
        assertTrue(stored.toString(), new Money(10).equalTo(stored.get("Gotovina")));
        assertTrue(stored.toString(), new Money("5.67").equalTo(stored.get("Kartica")));
        assertTrue(new Money("15.67").equalTo(Invoice2.findById(invoice.rowId).paidAmount));
    }

    /** The only payment, cash, moves to the card on the pad: nothing is due, yet the card keeps the 9 typed. */
    @Test
    public void theOnlyPaymentMovesToTheCardOnThePad() throws Exception {
        Invoice2 invoice = paidInCash();
        Activity payments = paymentsOf(invoice);
        choose(payments, "Kartica");
        pad(payments, "9");
        choose(payments, "Gotovina");
        pad(payments, "7");
        Map<String, Money> stored = confirm(payments, invoice);
        assertEquals(2, stored.size());
        assertTrue(stored.toString(), new Money(9).equalTo(stored.get("Kartica")));
        assertTrue(stored.toString(), new Money(7).equalTo(stored.get("Gotovina")));
    }

    /** A card ticked on this screen and unticked again no longer counts: 5.67 is due again. */
    @Test
    public void aCardTickedAndUntickedNoLongerCounts() throws Exception {
        Activity payments = paymentsOf(paidInCash());
        choose(payments, "Gotovina");
        pad(payments, "10");
        View cardBox = checkBox(payments, "Kartica");
        cardBox.performClick();
        Screens.idle();
        assertEquals(Format.localCurrency(Money.ZERO), ((TextView) payments.findViewById(R.id.pay_rem_amount)).getText().toString());
        cardBox.performClick();
        Screens.idle();
        assertEquals(Format.localCurrency(new Money("5.67")), ((TextView) payments.findViewById(R.id.pay_rem_amount)).getText().toString());
    }

    /** The operator saves the review of an invoice paid 10 in cash and 5.67 by card, no type picked: both payments stay. */
    @Test
    public void theOperatorSavesTheReviewOfASplitPayment() throws Exception {
        Invoice2 invoice = paidInCash();
        invoice.setPayment(PaymentType.findByName("Gotovina"), new Money(10), true);
        invoice.setPayment(PaymentType.findByName("Kartica"), new Money("5.67"), true);
        invoice.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, invoice.rowId);
        Activity review = Screens.next(home);
        review.findViewById(R.id.register_bill_button).performClick();
        Screens.idle();
        assertTrue(review.isFinishing());
        Map<String, Money> stored = new HashMap<>();
        for (InvoicePayment p : InvoicePayment.findAllByInvoiceId(invoice.rowId)) stored.put(p.paymentTypeName, p.amount);
        assertEquals(2, stored.size());
        assertTrue(stored.toString(), new Money("5.67").equalTo(stored.get("Kartica")));
    }

    /** The "ad" user saves the review of a Croatian invoice: the number before the first "/" becomes the invoice's number. */
    @Test
    public void theAdUserSavesTheReviewWithTheNumberTyped() throws Exception {
        assertEquals(Long.valueOf(7), savedByTheAdUser(Country.CROATIA, "7/1/1").invoiceNum);
    }

    /** In Slovenia the number is the last part of "PP1-1-7". */
    @Test
    public void theAdUserSavesASlovenianNumber() throws Exception {
        assertEquals(Long.valueOf(7), savedByTheAdUser(Country.SLOVENIA, "PP1-1-7").invoiceNum);
    }

    /** The "ad" user types the number on the review of a cash sale of the country and saves it; returns the stored invoice. */
    private static Invoice2 savedByTheAdUser(Country country, String number) throws Exception {
        Invoice2 invoice = paidInCash();
        AppSettings.setCountry(country, false);
        UserEntity ad = new UserEntity();
        ad.setUsername("ad");
        ad.setPassword("pw");
        ad.isActive = true;
        ad.save();
        assertTrue(SessionManager.loginWithPassword("ad", "pw"));
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, invoice.rowId);
        Activity review = Screens.next(home);
        ((TextView) review.findViewById(R.id.payment_receipt_number)).setText(number);
        review.findViewById(R.id.register_bill_button).performClick();
        Screens.idle();
        return Invoice2.findById(invoice.rowId);
    }

    /** Coffee and cake, 15.67 paid in cash, with a card payment type beside cash. */
    private static Invoice2 paidInCash() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        PaymentType card = new PaymentType();
        card.paymentTypeUid = Format.getNewUid();
        card.code = "K";
        card.name = "Kartica";
        card.paymentMethod = PaymentMethod.CARD;
        card.save();
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(1), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, true);
        invoice.invoiceNum = 1L;
        invoice.paid = true;
        invoice.save();
        return invoice;
    }

    /** The payment screen, opened from the review's payment field. */
    private static Activity paymentsOf(Invoice2 invoice) throws Exception {
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, invoice.rowId);
        Activity review = Screens.next(home);
        review.findViewById(R.id.paymentType).performClick();
        return Screens.next(review);
    }

    /** Confirms the screen, waits until it closes and returns the invoice's stored payments by type name. */
    private static Map<String, Money> confirm(Activity payments, Invoice2 invoice) throws Exception {
        payments.findViewById(R.id.pay_btn_confirm).performClick();
        for (int i = 0; i < 100 && !payments.isFinishing(); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertTrue(payments.isFinishing());
        Map<String, Money> stored = new HashMap<>();
        for (InvoicePayment p : InvoicePayment.findAllByInvoiceId(invoice.rowId)) stored.put(p.paymentTypeName, p.amount);
        return stored;
    }

    /** The check box of the payment type's row. */
    private static View checkBox(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.pay_methods);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((PaymentType) list.getAdapter().getItem(i)).name)) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.CheckBoxPaymentType);
            }
        }
        throw new AssertionError(name);
    }

    /** Clicks the payment type's row, which opens the number pad. */
    private static void choose(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.pay_methods);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((PaymentType) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        Screens.idle();
    }

    /** Types the digits on the open number pad and confirms. */
    private static void pad(Activity screen, String digits) {
        View pad = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("tagNumdial")).getView();
        int[] rows = {R.id.row1, R.id.row2, R.id.row3};
        int[] keys = {R.id.button1, R.id.button2, R.id.button3};
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            View row = pad.findViewById(d == 0 ? R.id.row4 : rows[(d - 1) / 3]);
            row.findViewById(d == 0 ? R.id.button2 : keys[(d - 1) % 3]).performClick();
        }
        pad.findViewById(R.id.ok_button).performClick();
        Screens.idle();
    }
}
