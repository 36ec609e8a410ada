package eu.ralsaren.fiscalization.rs;

import android.content.Intent;

import app.config.AppSettings;
import app.config.ConfigEntity;
import app.enums.Country;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import app.money.BillingFactory;
import app.money.BillingFixture;
import app.money.Money;
import app.payment.StornoResult;
import app.report.InvoiceDocument;
import app.report.ReportBuilder;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.standin.SufStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Serbia: sales fiscalized at the SUF (stand-in on this machine, reached through the program's SUF settings). */
@RunWith(RobolectricTestRunner.class)
public class SerbiaFiscalizationTest {
    private SufStandIn suf;
    private BillingFixture f;
    /**
     * The last payment or storno result, set by sell() and by the storno test.
     */
    private StornoResult done;

    @Before
    public void setUp() throws Exception {
        suf = new SufStandIn("AB12CD34");
        f = FiscalSite.create(Country.SERBIA, "101134702");
        AppSettings.setFiskalInvoiceUrlRs(suf.url() + "/api/v3/invoices", false);
        AppSettings.setFiskalTaxUrlRs(suf.url() + "/api/v3/status", false);
        AppSettings.setFiskalPacRs("PAC123", false);
        // a local processor (L-PFR): no client certificate, as the synced setting says
        ConfigEntity lpfr = new ConfigEntity();
        lpfr.name = "fiscal_lpfr";
        lpfr.textValue = "Y";
        // Marked as already sent, as a setting that came through sync would be.
        lpfr.updateSyncStatus(SyncStatus.SENT);
        // Coffee at 20 % and cake at 10 %, each with its own label, so a sale of both has two tax
        // items.
        label(f.coffee, "Ђ", "0.2", "145.50");
        label(f.cake, "Е", "0.1", "180.00");
    }

    @After
    public void tearDown() {
        suf.close();
    }

    /** Gives the product's taxes this SUF label and rate, and the product this price with tax. */
    private static void label(Product product, String label, String factor, String priceWithTax) {
        // Every tax of the product's group gets the same label and rate.
        for (TaxEntity tax : TaxEntity.findByTaxGroup(product.taxGroupId)) {
            tax.taxRef = label;
            tax.factor = new Money(factor);
            tax.save();
        }
        product.priceWithTax = new Money(priceWithTax);
        // The net price is derived from the gross one through the billing strategy, with no
        // discount, so it matches the new rate.
        product.price = BillingFactory.createBillingStrategy().computeTotal(product.taxGroupId, product.priceWithTax, Money.ZERO, null);
        product.save();
    }

    /** 3 coffees given this percent off (null: none) and 2 cakes (796.50 undiscounted), paid with 1,000.00 cash. */
    private Invoice2 sell(Money coffeeDiscount) throws Exception {
        Invoice2 invoice = f.newInvoice();
        InvoiceItem coffees = invoice.addOrMergeProduct(f.coffee, new Money(3), true);
        if (coffeeDiscount != null) {
            // as the register's discount button does, through CashRegisterActivity.onPaymentAdded
            coffees.setDiscountPercent(coffeeDiscount);
            // updateItem applies the new discount to the invoice's totals.
            invoice.updateItem(coffees, true);
        }
        invoice.addOrMergeProduct(f.cake, new Money(2), true);
        invoice.setPayment(f.cash, new Money(1000), false).saveInTransaction();
        // The result is kept in done rather than returned, so a test can check both the result and
        // the reloaded invoice.
        done = FiscalSite.pay(invoice);
        return Invoice2.findById(invoice.rowId);
    }

    @Test
    public void discountedCashSaleAtTwoRatesGetsItsSufNumberOnTheReceipt() throws Exception {
        // With 10 % off, the coffees come to 436.50 × 0.9 = 392.85; adding 360.00 for the cakes
        // gives 752.85.
        Invoice2 sale = sell(new Money(10));
        assertNull(String.valueOf(done.error), done.error);
        assertTrue(sale.paid);
        assertEquals("AB12CD34-AB12CD34-1", sale.jirCode);
        JSONObject signed = suf.signedInvoice(sale.jirCode);
        assertEquals(new Money("752.85"), sale.totalAmountWithTax);
        assertEquals(sale.totalAmountWithTax, new Money(signed.getString("totalAmount")));
        JSONArray taxItems = signed.getJSONArray("taxItems");
        assertEquals(2, taxItems.length());
        // Tax items are compared in the order in which the invoice lists its taxes.
        for (int i = 0; i < taxItems.length(); i++) {
            InvoiceTax tax = InvoiceTax.listByInvoice(sale.rowId).get(i);
            assertEquals(tax.getTax().taxRef, taxItems.getJSONObject(i).getString("label"));
            assertEquals(tax.taxAmount, new Money(taxItems.getJSONObject(i).getString("amount")).roundToCents());
        }
        ReportBuilder receipt = new ReportBuilder("r");
        new InvoiceDocument(sale.rowId).print(receipt);
        String text = receipt.getText();
        assertTrue(text, text.contains("1/1ПП"));
        // The receipt's bill number is the SUF number.
        assertEquals(text, sale.jirCode, row(text, "Bill no"));
        // Tax date and time show the same value.
        assertEquals(text, row(text, "Tax date"), row(text, "Time"));
        // The cashier line shows the operator tax number set in setUp.
        assertEquals(text, "101134702", row(text, "Cashier"));
        assertTrue(text, text.matches("(?s).*\nTotal +752\\.85\n.*"));
    }

    @Test
    public void discountedItemIsSentWithTheAmountTakenOff() throws Exception {
        sell(new Money(10));
        String sale = suf.requests().get(0);
        JSONObject coffees = new JSONObject(sale.substring(sale.indexOf('{'))).getJSONArray("items").getJSONObject(0);
        // Per unit, 10 % of 145.50 is 14.55; the tolerance absorbs the binary rounding of the
        // double.
        assertEquals(14.55, coffees.getDouble("discount"), 0.005); // 10 % of 145.50
    }

    /** The value printed after the label on the receipt line that starts with it. */
    private static String row(String text, String label) {
        // Only the first matching line counts, and null is returned when no line starts with the
        // label.
        for (String line : text.split("\n")) {
            if (line.startsWith(label)) return line.substring(label.length()).trim();
        }
        return null;
    }

    @Test
    public void unknownTaxLabelIsRefusedAndTheSaleStaysUnfiscalized() throws Exception {
        label(f.cake, "Ж", "0.1", "180.00");
        Invoice2 sale = sell(null);
        assertTrue(done.error != null);
        assertTrue(done.error.getMessage(), done.error.getMessage().contains("Kolac tax rate: Ж: 2310"));
        assertNull(sale.jirCode);
        assertFalse(sale.paid);
        assertTrue(suf.requests().get(0).contains("\"Ж\""));
    }

    @Test
    public void taxRatesFetchedFromTheRsSettingsAreStored() throws Exception {
        suf.setRate("А", "0", "No VAT");
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.sectionWith(config, R.id.buttonGenerateSertFS);
        config.findViewById(R.id.buttonGenerateSertFS).performClick();
        // Polls up to 20 s for the toast, calling Screens.idle between checks.
        for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals(config.getString(R.string.toast_certificate_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(new Money("0.2"), TaxEntity.findByRef("Ђ").factor);
        assertEquals(new Money("0.1"), TaxEntity.findByRef("Е").factor);
        assertEquals("No VAT", TaxGroup.findByRef("1").code);
        assertEquals(1, TaxEntity.findByTaxGroup(TaxGroup.findByRef("1").rowId).size());
        // The first request is the status GET.
        assertTrue(suf.requests().get(0).startsWith("GET /api/v3/status"));
    }

    @Test
    public void stornoIsARefundReferringToTheSale() throws Exception {
        Invoice2 sale = sell(null);
        assertNull(String.valueOf(done.error), done.error);
        done = FiscalSite.storno(sale);
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 storno = Invoice2.findById(Invoice2.findById(sale.rowId).canceledByInvoiceId);
        assertEquals("AB12CD34-AB12CD34-2", storno.jirCode);
        // Its counter ends in ПР, where the sale's counter ended in ПП.
        assertEquals("1/2ПР", suf.signedInvoice(storno.jirCode).getString("invoiceCounter"));
        assertEquals(sale.totalAmountWithTax, new Money(suf.signedInvoice(storno.jirCode).getString("totalAmount")));
        String refund = suf.requests().get(1);
        JSONObject request = new JSONObject(refund.substring(refund.indexOf('{')));
        // The refund refers to the sale by the sale's SUF number.
        assertEquals("AB12CD34-AB12CD34-1", request.getString("referentDocumentNumber"));
        assertEquals(sale.totalAmountWithTax, new Money(request.getJSONArray("payment").getJSONObject(0).getString("amount")));
    }
}
