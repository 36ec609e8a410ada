package eu.ralsaren.fiscalization.rs;

import android.content.Intent;
import android.widget.ListView;

import app.config.AppSettings;
import app.config.ConfigEntity;
import app.enums.Country;
import app.model.Invoice2;
import app.model.TaxEntity;
import app.model.TaxGroup;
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
        lpfr.updateSyncStatus(SyncStatus.SENT);
        label(f.coffee.taxGroupId, "Ђ");
        label(f.cake.taxGroupId, "Е");
    }

    @After
    public void tearDown() {
        suf.close();
    }

    private static void label(Long taxGroupId, String label) {
        for (TaxEntity tax : TaxEntity.findByTaxGroup(taxGroupId)) {
            tax.taxRef = label;
            tax.save();
        }
    }

    private Invoice2 sell() throws Exception {
        Invoice2 invoice = FiscalSite.sale(f);
        done = FiscalSite.pay(invoice);
        return Invoice2.findById(invoice.rowId);
    }

    @Test
    public void cashSaleAtTwoRatesGetsItsSufNumberOnTheReceipt() throws Exception {
        Invoice2 sale = sell();
        assertNull(String.valueOf(done.error), done.error);
        assertTrue(sale.paid);
        assertEquals("AB12CD34-AB12CD34-1", sale.jirCode);
        assertEquals(2, suf.signedInvoice(sale.jirCode).getJSONArray("taxItems").length());
        ReportBuilder receipt = new ReportBuilder("r");
        new InvoiceDocument(sale.rowId).print(receipt);
        assertTrue(receipt.getText(), receipt.getText().contains("1/1ПП"));
    }

    @Test
    public void unknownTaxLabelIsRefusedAndTheSaleStaysUnfiscalized() throws Exception {
        label(f.cake.taxGroupId, "Ж");
        Invoice2 sale = sell();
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
        ListView sections = config.findViewById(R.id.lvNavigation);
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            Screens.idle();
            if (config.findViewById(R.id.buttonGenerateSertFS) != null) break;
        }
        config.findViewById(R.id.buttonGenerateSertFS).performClick();
        for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals(config.getString(R.string.toast_certificate_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(new Money("0.2"), TaxEntity.findByRef("Ђ").factor);
        assertEquals(new Money("0.1"), TaxEntity.findByRef("Е").factor);
        assertEquals("No VAT", TaxGroup.findByRef("1").code);
        assertEquals(1, TaxEntity.findByTaxGroup(TaxGroup.findByRef("1").rowId).size());
        assertTrue(suf.requests().get(0).startsWith("GET /api/v3/status"));
    }

    @Test
    public void stornoIsARefundReferringToTheSale() throws Exception {
        Invoice2 sale = sell();
        assertNull(String.valueOf(done.error), done.error);
        done = FiscalSite.storno(sale);
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 storno = Invoice2.findById(Invoice2.findById(sale.rowId).canceledByInvoiceId);
        assertEquals("AB12CD34-AB12CD34-2", storno.jirCode);
        assertEquals("1/2ПР", suf.signedInvoice(storno.jirCode).getString("invoiceCounter"));
        assertTrue(suf.requests().get(1).contains("\"referentDocumentNumber\":\"AB12CD34-AB12CD34-1\""));
    }
}
