package eu.ralsaren.fiscalization.hr;

import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import app.money.BillingFixture;
import app.payment.StornoResult;
import app.report.InvoiceReport;
import app.report.ReportBuilder;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.standin.CisStandIn;
import eu.ralsaren.standin.StandInTls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Croatia: sales fiscalized at the CIS (stand-in under the CIS test host name, mapped to this machine). */
@RunWith(RobolectricTestRunner.class)
public class CroatiaFiscalizationTest {
    /** The OIB the program sends with a demo certificate. */
    private static final String DEMO_OIB = "27335921579";
    private CisStandIn cis;
    private BillingFixture f;

    @Before
    public void setUp() throws Exception {
        cis = new CisStandIn(8449, StandInTls.serverContext());
        f = FiscalSite.create(Country.CROATIA, "69435151530");
        certificate("CN=Fiskal 1, OU=" + DEMO_OIB + ", O=Fina Demo CA, C=HR");
    }

    @After
    public void tearDown() {
        cis.close();
    }

    /** The company's fiscal certificate, stored as the fiscal settings store it (which drop the cached key). */
    private static void certificate(String subject) throws Exception {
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
        assertEquals(cis.jir(DEMO_OIB, "1/PP1/1"), sale.jirCode);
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
        assertFalse(sale.paid);
    }
}
