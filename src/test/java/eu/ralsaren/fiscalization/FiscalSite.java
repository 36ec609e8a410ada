package eu.ralsaren.fiscalization;

import android.os.Looper;

import app.enums.Country;
import app.mode.SessionManager;
import app.model.Invoice2;
import app.model.UserEntity;
import app.money.BillingFixture;
import app.money.Money;
import app.payment.StornoResult;
import app.payment.TaskListener;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.util.FileUtil;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the fiscalization tests: a site that fiscalizes, and sales paid as the finish screen pays them. */
public final class FiscalSite {
    private FiscalSite() {}

    /** BillingFixture's sale data in this country on a site with a licence of the standard type (invoices go to the tax authority); the signed-in operator has this tax number. */
    public static BillingFixture create(Country country, String operatorTaxNumber) throws Exception {
        BillingFixture f = new BillingFixture(country, null, 2);
        FileUtil.saveFileToPrivateDir(Site.SETTINGS_JSON, "{\"site_ref\":\"T1\",\"license_type\":\"S\"}".getBytes("UTF-8"));
        Site.detect();
        UserEntity operator = SessionManager.getCurrentUser();
        operator.oib = operatorTaxNumber;
        operator.save();
        return f;
    }

    /** A cash sale of two coffees and a cake (two tax rates), not yet paid. */
    public static Invoice2 sale(BillingFixture f) throws Exception {
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(2), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
        return invoice;
    }

    /** Pays the invoice through the payment service, as FinishInvoiceActivity starts it; waits for the task's result. */
    public static StornoResult pay(Invoice2 invoice) throws Exception {
        return run(service -> service.startPayment(new StornoResult(invoice, false)));
    }

    /** Cancels the invoice through the payment service, as BillReviewActivity's storno starts it; waits for the result. */
    public static StornoResult storno(Invoice2 invoice) throws Exception {
        return run(service -> service.startStorno(invoice, null));
    }

    private static StornoResult run(Consumer<PaymentService> start) throws Exception {
        final StornoResult[] done = new StornoResult[1];
        PaymentService service = Robolectric.setupService(PaymentService.class);
        ((PaymentService.PaymentBinder) service.onBind(null)).addListener(new TaskListener() {
            @Override public void onFinished(StornoResult result) { done[0] = result; }
            @Override public void onProgress(String text) { }
        });
        start.accept(service);
        await(() -> done[0] != null);
        assertNotNull("task finished", done[0]);
        return done[0];
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds, at most 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
