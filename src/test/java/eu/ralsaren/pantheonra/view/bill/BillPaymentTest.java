package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
import android.content.Intent;

import app.enums.Country;
import app.model.Invoice2;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Change payments of a finished invoice: the review's payment field opens the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentTest {

    @Test
    public void paymentFieldOfAFinishedInvoiceOpensItsPayments() throws Exception {
        BillingFixture f = new BillingFixture(Country.CROATIA, null, 2);
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(1), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, true);
        invoice.invoiceNum = 1L;
        invoice.paid = true;
        invoice.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, invoice.rowId);
        Activity review = Screens.next(home);
        review.findViewById(R.id.paymentType).performClick();
        Activity payments = Screens.next(review);
        assertEquals(BillPaymentActivity.class, payments.getClass());
        String shown = Screens.texts(payments);
        assertTrue(shown, shown.contains("Gotovina") && shown.contains("15.67"));
    }
}
