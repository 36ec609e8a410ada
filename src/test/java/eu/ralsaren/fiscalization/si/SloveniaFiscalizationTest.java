package eu.ralsaren.fiscalization.si;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.model.CompanyUnit;
import app.model.Invoice2;
import app.money.BillingFixture;
import app.payment.StornoResult;
import app.report.InvoiceReport;
import app.report.ReportBuilder;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.standin.FursStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Slovenia: sales fiscalized at FURS (stand-in under the FURS host name, mapped to this machine). The program trusts
 * FURS through its asset trust store, which holds the stand-in CA of src/test/resources/furs-ca.p12; that CA signs the
 * stand-in's server certificate and the company's FURS certificate here.
 */
@RunWith(RobolectricTestRunner.class)
public class SloveniaFiscalizationTest {
    private static final String CA = "src/test/resources/furs-ca.p12";
    /**
     * One password for every store and key made here, and for the CA store.
     */
    private static final String PASSWORD = "changeit";
    /**
     * The company's tax number, set as the company OIB and carried in the certificate's
     * SERIALNUMBER.
     */
    private static final int COMPANY = 12345678;
    private FursStandIn furs;
    private BillingFixture f;

    @Before
    public void setUp() throws Exception {
        furs = startFurs();
        f = FiscalSite.create(Country.SLOVENIA, "10202897");
        // Matches the SERIALNUMBER in the certificate stored next; the refusal test breaks this
        // match.
        AppSettings.setCompanyOib(String.valueOf(COMPANY), false);
        certificate("CN=Kavarna Center, SERIALNUMBER=" + COMPANY + ", O=Kavarna Center d.o.o., C=SI");
    }

    /** The FURS stand-in on the production port, its server certificate issued by the stand-in CA the program trusts. */
    public static FursStandIn startFurs() throws Exception {
        // The alternative names cover both host names, so the one certificate serves either.
        byte[] server = signedByCa("CN=blagajne.fu.gov.si", "SAN=dns:blagajne.fu.gov.si,dns:blagajne-test.fu.gov.si");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loaded from the bytes signedByCa returned, since its files are already deleted.
        keys.load(new java.io.ByteArrayInputStream(server), PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(new File(CA)));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return new FursStandIn(9003, tls, (PrivateKey) keys.getKey("key", PASSWORD.toCharArray()));
    }

    @After
    public void tearDown() {
        furs.close();
    }

    /** The company's FURS certificate (issued by the stand-in CA), stored as the fiscal settings store it. */
    public static void certificate(String subject) throws Exception {
        // Written under the name the settings then store as the fiscal key store.
        FileUtil.saveFileToPrivateDir("furs.p12", signedByCa(subject));
        AppSettings.setFiskalKeystore("furs.p12", false);
        AppSettings.setFiskalPassword(PASSWORD, false);
    }

    @Test
    public void cashSaleAtTwoRatesGetsItsEor() throws Exception {
        Invoice2 invoice = FiscalSite.sale(f);
        StornoResult done = FiscalSite.pay(invoice);
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        assertTrue(sale.paid);
        assertNotNull(sale.jirCode);
        assertEquals(furs.eor(COMPANY, "PP1-1-1"), sale.jirCode);
        String request = furs.requests().get(0);
        // The request lists the sale's two tax rates, 25.00 and 5.00.
        assertTrue(request, request.contains("{\"TaxRate\":25.00,") && request.contains("{\"TaxRate\":5.00,"));
        ReportBuilder receipt = new ReportBuilder("r");
        new InvoiceReport(sale.rowId).print(receipt);
        assertTrue(receipt.getText(), receipt.getText().contains(sale.jirCode));
    }

    @Test
    public void certificateOfAnotherCompanyIsRefusedAndTheSaleStaysUnfiscalized() throws Exception {
        // A certificate the CA issued, but for a tax number other than COMPANY.
        certificate("CN=Trgovina, SERIALNUMBER=87654321, O=Trgovina d.o.o., C=SI");
        Invoice2 invoice = FiscalSite.sale(f);
        StornoResult done = FiscalSite.pay(invoice);
        assertTrue(String.valueOf(done.error), done.error.getMessage().contains("ni enaka davčni številki v potrdilu"));
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        assertNull(sale.jirCode);
        // A refused sale stays unpaid and without an EOR.
        assertFalse(sale.paid);
    }

    /** A movable premise of type A, registered from the company-unit settings. */
    @Test
    public void premiseIsRegisteredFromTheCompanyUnitSettings() throws Exception {
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.sectionWith(config, R.id.spinner_premise_type);
        ((Spinner) config.findViewById(R.id.spinner_premise_type)).setSelection(0);
        ((TextView) config.findViewById(R.id.edit_premise_working_hours)).setText("Pon-Pet 7-15");
        shadowOf(config).clickMenuItem(5);
        FiscalSite.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(config.getString(R.string.text_company_unit_saved_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(COMPANY + " PP1"), furs.premises());
        // Spinner position 0 is sent as premise type A.
        assertTrue(furs.requests().get(0), furs.requests().get(0).contains("\"BPIdentifier\":{\"PremiseType\":\"A\"}"));
        assertTrue(AppSettings.getCompanyUnit().isActive);
        // A confirmed registration leaves nothing pending.
        assertFalse(AppSettings.getCompanyUnit().hasPendingRequests);
    }

    /** An active premise with no edits and no pending request offers deactivation in the company-unit settings. */
    @Test
    public void activePremiseOffersDeactivation() throws Exception {
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.sectionWith(config, R.id.spinner_premise_type);
        // The deactivation entry is the menu item with id 16.
        assertNotNull(shadowOf(config).getOptionsMenu().findItem(16));
    }

    /** Answering No to the deactivation question keeps the premise: no request to FURS, the unit stays active. */
    @Test
    public void declinedDeactivationKeepsThePremise() throws Exception {
        CompanyUnit unit = AppSettings.getCompanyUnit();
        // The unit gets a premise type before the screen opens.
        unit.premiseType = PremiseType.PREMISE_TYPE_A;
        unit.save();
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.sectionWith(config, R.id.spinner_premise_type);
        shadowOf(config).clickMenuItem(16);
        // No is the negative button of the question that item 16 opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        // Waits until no progress dialog is showing, in case the answer started one.
        FiscalSite.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(furs.requests().isEmpty());
        assertTrue(AppSettings.getCompanyUnit().isActive);
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the file even when loading fails.
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** A PKCS12 key store (alias "key", password PASSWORD) with a new RSA key of this subject, certified by the stand-in CA. */
    private static byte[] signedByCa(String subject, String... extensions) throws Exception {
        File dir = new File("target/furs-tls");
        dir.mkdirs();
        // The temp file gives each call a unique name, and the request, certificate and CA files
        // reuse it with their own suffixes.
        File store = File.createTempFile("furs", ".p12", dir);
        File request = new File(store.getPath() + ".csr");
        File certificate = new File(store.getPath() + ".crt");
        File ca = new File(store.getPath() + ".ca");
        // The empty temp file is removed so keytool creates the store itself.
        store.delete();
        // Options that select the new store, appended after each command's own arguments.
        List<String> own = Arrays.asList("-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD);
        // Options that select the CA key by alias ca in the CA store.
        List<String> issuer = Arrays.asList("-alias", "ca", "-keystore", CA, "-storepass", PASSWORD);
        keytool(own, "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject, "-keypass", PASSWORD);
        // A signing request for the new key, which the CA certifies next.
        keytool(own, "-certreq", "-alias", "key", "-file", request.getPath());
        List<String> gencert = new ArrayList<>(Arrays.asList("-gencert", "-validity", "3650", "-infile", request.getPath(), "-outfile", certificate.getPath()));
        for (String e : extensions) gencert.addAll(Arrays.asList("-ext", e));
        // Issues the certificate for 3650 days with any requested extensions.
        keytool(issuer, gencert.toArray(new String[0]));
        keytool(issuer, "-exportcert", "-file", ca.getPath());
        // The CA certificate goes in first so keytool can chain the issued certificate to it when
        // that certificate replaces the key's self-signed one.
        keytool(own, "-importcert", "-noprompt", "-alias", "ca", "-file", ca.getPath());
        keytool(own, "-importcert", "-noprompt", "-alias", "key", "-file", certificate.getPath());
        byte[] bytes = Files.readAllBytes(store.toPath());
        // Temporary files are deleted once the store bytes are read.
        for (File file : new File[] {store, request, certificate, ca}) file.delete();
        return bytes;
    }

    private static void keytool(List<String> store, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the keytool of the JDK running the tests.
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        command.addAll(store);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read before waiting, so a full pipe cannot stall the process; it is
        // also kept for the error message.
        byte[] out = p.getInputStream().readAllBytes();
        // A nonzero exit fails the setup with keytool's own output.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + new String(out));
    }
}
