package eu.ralsaren.fiscalization.hr;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import app.money.BillingFixture;
import app.payment.StornoResult;
import app.report.InvoiceReport;
import app.report.ReportBuilder;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationBroadcastReceiver;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.standin.CisStandIn;
import eu.ralsaren.standin.StandInTls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Croatia: sales fiscalized at the CIS (stand-in under the CIS test host name, mapped to this machine). */
@RunWith(RobolectricTestRunner.class)
public class CroatiaFiscalizationTest {
    /** The OIB the program sends with a demo certificate. */
    private static final String DEMO_OIB = "27335921579";
    /**
     * Replaced by unsent(), so tearDown closes the instance that is current at the end of the
     * test.
     */
    private CisStandIn cis;
    private BillingFixture f;

    @Before
    public void setUp() throws Exception {
        cis = new CisStandIn(8449, StandInTls.serverContext());
        // The operator's tax number differs from DEMO_OIB, yet the expected JIRs below are keyed
        // on DEMO_OIB.
        f = FiscalSite.create(Country.CROATIA, "69435151530");
        certificate("CN=Fiskal 1, OU=" + DEMO_OIB + ", O=Fina Demo CA, C=HR");
    }

    @After
    public void tearDown() {
        cis.close();
    }

    /** The company's fiscal certificate, stored as the fiscal settings store it (which drop the cached key). */
    private static void certificate(String subject) throws Exception {
        // Drops the cached key before the new key store is written, so a key loaded for an earlier
        // certificate is not reused.
        PrivKey.clear();
        FileUtil.saveFileToPrivateDir("fiskal.p12", StandInTls.personalKeyStore(subject));
        AppSettings.setFiskalKeystore("fiskal.p12", false);
        AppSettings.setFiskalPassword(StandInTls.PASSWORD, false);
    }

    @Test
    public void cashSaleAtTwoRatesGetsItsJir() throws Exception {
        Invoice2 invoice = FiscalSite.sale(f);
        StornoResult done = FiscalSite.pay(invoice);
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        assertTrue(sale.paid);
        // The label starts with the invoice number (see assertFiscalized), so the first sale's
        // label begins with 1.
        assertEquals(cis.jir(DEMO_OIB, "1/PP1/1"), sale.jirCode);
        // The first request carries the VAT block at the 25.00 rate.
        assertTrue(cis.requests().get(0).contains("<tns:Pdv><tns:Porez><tns:Stopa>25.00"));
        ReportBuilder receipt = new ReportBuilder("r");
        new InvoiceReport(sale.rowId).print(receipt);
        assertTrue(receipt.getText(), receipt.getText().contains(sale.jirCode));
    }

    @Test
    public void certificateOfAnotherCompanyIsRefusedAndTheSaleStaysUnfiscalized() throws Exception {
        certificate("CN=Fiskal 1, OU=94577403194, O=Fina Demo CA, C=HR");
        Invoice2 invoice = FiscalSite.sale(f);
        StornoResult done = FiscalSite.pay(invoice);
        assertTrue(String.valueOf(done.error), done.error.getMessage().contains("OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata"));
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        assertNull(sale.jirCode);
        // A refused fiscalization leaves the sale unpaid, unlike the unreachable CIS in unsent(),
        // where sales are still paid.
        assertFalse(sale.paid);
    }

    @Test
    public void stornoOfAFiscalizedSaleIsFiscalized() throws Exception {
        Invoice2 invoice = FiscalSite.sale(f);
        assertNull(FiscalSite.pay(invoice).error);
        StornoResult done = FiscalSite.storno(Invoice2.findById(invoice.rowId));
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 storno = Invoice2.findById(Invoice2.findById(invoice.rowId).canceledByInvoiceId);
        // The storno is the second invoice, so its label begins with 2.
        assertEquals(cis.jir(DEMO_OIB, "2/PP1/1"), storno.jirCode);
        // The second request, the storno, sends a negative total.
        assertTrue(cis.requests().get(1).contains("<tns:IznosUkupno>-28.01</tns:IznosUkupno>"));
    }

    /** Three sales paid while the CIS cannot be reached: paid, left without a JIR for later. */
    private List<Invoice2> unsent() throws Exception {
        cis.close();
        List<Invoice2> sales = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Invoice2 invoice = FiscalSite.sale(f);
            assertTrue(FiscalSite.pay(invoice).paymentInfo instanceof FiskalCallError);
            sales.add(Invoice2.findById(invoice.rowId));
            assertTrue(sales.get(i).paid);
            assertNull(sales.get(i).jirCode);
        }
        cis = new CisStandIn(8449, StandInTls.serverContext());
        return sales;
    }

    private void assertFiscalized(List<Invoice2> sales) throws Exception {
        // Waits up to 30 s for the sending to leave no unsent invoice.
        FiscalSite.await(() -> Invoice2.findUnsentToTaxAuthority().isEmpty());
        for (Invoice2 sale : sales) {
            assertEquals(cis.jir(DEMO_OIB, sale.invoiceNum + "/PP1/1"), Invoice2.findById(sale.rowId).jirCode);
        }
        // Exactly three requests: each unsent sale is sent once and none twice.
        assertEquals(3, cis.requests().size());
    }

    @Test
    public void fiscalizeAllSendsTheUnsentInvoices() throws Exception {
        List<Invoice2> sales = unsent();
        Activity processes = Screens.show(ProcessesActivity.class, new Intent());
        // The unsent invoices are passed in, so the list screen should show all three.
        BillFiscalizeActivity.startForInvoices(processes, Invoice2.findUnsentToTaxAuthority());
        Activity screen = Screens.next(processes);
        assertEquals(3, ((ListView) screen.findViewById(R.id.list_items)).getAdapter().getCount());
        // The menu item with id 5 starts sending the listed invoices.
        shadowOf(screen).clickMenuItem(5);
        assertFiscalized(sales);
    }

    @Test
    public void dailyReceiverSendsTheUnsentInvoices() throws Exception {
        List<Invoice2> sales = unsent();
        AppSettings.setFiskalBackgroundAuto(true, false);
        FiscalizationBroadcastReceiver.scheduleDailyAlarm();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm's pending intent is fired by hand, which runs the receiver without
        // waiting for the alarm time.
        alarms.getNextScheduledAlarm().operation.send();
        assertFiscalized(sales);
    }

    /** Croatia ended premise registration in mid-2017 (the program's fixed date): the unit is kept here only. */
    @Test
    public void premiseChangeIsStoredWithoutARequestToTheCis() throws Exception {
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        // Brings up the settings section that holds the working-hours field.
        Screens.sectionWith(config, R.id.edit_premise_working_hours);
        int[] fields = {R.id.edit_street_name, R.id.edit_street_number, R.id.edit_post_code, R.id.edit_town, R.id.edit_region,
                R.id.edit_premise_other_types_of_unit_desc, R.id.edit_premise_working_hours};
        String[] values = {"Ilica", "1", "10000", "Zagreb", "Grad Zagreb", "Kiosk", "Pon-Pet 8-16"};
        for (int i = 0; i < fields.length; i++) ((TextView) config.findViewById(fields[i])).setText(values[i]);
        // The menu item with id 5 saves the unit, and the toast shows that the save finished.
        shadowOf(config).clickMenuItem(5);
        FiscalSite.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(config.getString(R.string.text_company_unit_saved_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Pon-Pet 8-16", AppSettings.getCompanyUnit().workingHours);
        assertEquals("Ilica", AppSettings.getCompanyUnit().street);
        assertTrue(cis.requests().isEmpty());
    }
}
