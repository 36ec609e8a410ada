/*
 * Runs the jobs that call SOAP services against local servers the test starts on TLS
 * (StandInTls.serverContext). The jobs are the company-register VAT check started by the cash
 * register, partner lookup, certificate setup, login and phone payment for MonetaStandIn, and
 * terminal registration and wallet payment for ValuStandIn. Each server goes through start so that
 * closeStandIns closes it after the test. Tests that load PKCS12 files insert ANDROID_PKCS12
 * first, and removeKeyStore takes it out again. Background answers are awaited by pumping the main
 * looper, and the payment tests build a sale with slovenianSite and sale before calling
 * FiscalSite.pay.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import android.app.NotificationManager;

import app.config.AppSettings;
import app.config.ConfigController;
import app.enums.Country;
import app.model.Invoice2;
import app.model.PaymentType;
import app.money.BillingFixture;
import app.money.Money;
import app.payment.StornoResult;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.fiscalization.si.SloveniaFiscalizationTest;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.standin.StandInTls;
import eu.ralsaren.standin.ValuStandIn;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.cloud.check.CompanyVatCheck;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.standin.CompanyRegisterStandIn;
import eu.ralsaren.standin.FursStandIn;
import eu.ralsaren.standin.MonetaStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that reach the company register, Moneta and Valu (SOAP stand-ins at the program's fixed host names). */
@RunWith(RobolectricTestRunner.class)
public class SoapServicesTest {

    /**
     * Servers started by the current test, closed after it in the order they were started.
     */
    private final List<Closeable> standIns = new ArrayList<>();

    @After
    public void closeStandIns() throws Exception {
        for (Closeable c : standIns) c.close();
    }

    private <T extends Closeable> T start(T standIn) {
        // The argument is returned so that setup calls such as add, merchant or terminal can be
        // chained on it.
        standIns.add(standIn);
        return standIn;
    }

    /** Runs the main looper until the condition holds (the SOAP calls run on background threads). */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds from the call. A condition that already holds returns at
        // once, without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The 20 ms sleep gives background threads time to answer, and the idle call then runs
            // whatever they posted to the main looper before the condition is tested again.
            Thread.sleep(20);
            Screens.idle();
        }
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static Object progress(Activity screen) {
        // This looks in the platform fragment manager, not the support one; the result becomes
        // null once the progress fragment is removed.
        return screen.getFragmentManager().findFragmentByTag("tag_progress");
    }

    @Test
    public void vatCheckStartedByCashRegisterStoresCompanyStatus() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        // Example of the mismatch the check must find: the site is set to tax number 12345678
        // without VAT, while the register holds 12345678 with the "SI" VAT prefix. The test
        // expects the inconsistent_vat_state toast and a notification.
        AppSettings.setCountry(Country.SLOVENIA, false);
        AppSettings.setCompanyOib("12345678", false);
        AppSettings.setCompanyVat(false, false);
        CompanyRegisterStandIn register = start(new CompanyRegisterStandIn(StandInTls.serverContext()))
                .add("SI", "", "87654321", "7654321000", "Pekarna Novak s.p.", "Glavni trg", "12", "2000", "Maribor")
                .add("SI", "SI", "12345678", "1234567000", "Kovina d.o.o.", "Tovarniska cesta", "5", "1000", "Ljubljana");
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        CashRegisterActivity.start(home);
        Screens.next(home);

        Intent check;
        // Other services started by the register screen are skipped until the CompanyVatCheck
        // intent comes up; the loop needs that service to have been started.
        do {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!CompanyVatCheck.class.getName().equals(check.getComponent().getClassName()));
        assertEquals("check_vat", check.getAction());
        // Robolectric only records started services, so the intent service is built and given the
        // same intent by hand.
        CompanyVatCheck service = Robolectric.buildIntentService(CompanyVatCheck.class, check).create().startCommand(0, 1).get();
        // The check counts as done once "company_vat_check_time" is stored in the config group.
        await("VAT check", () -> ConfigController.loadGroup(null).get("company_vat_check_time") != null);
        // the register client holds the service weakly: keep it until the answer has come
        java.lang.ref.Reference.reachabilityFence(service);

        // Exactly one request must reach the register for one check.
        assertEquals(1, register.calls().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inconsistent_vat_state), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification is read back by the id 1505 it was posted under, and its text must be
        // the English prompt.
        assertEquals("Change VAT payer settings", shadowOf(shadowOf(notifications).getNotification(1505)).getContentText());
    }

    /** The key store Android gives for "PKCS12" (BouncyCastle's, which reads a key without its password, as MonetaService does). */
    private static final java.security.Provider ANDROID_PKCS12 = new java.security.Provider("AndroidPKCS12", "1.0", "PKCS12 key store as on Android") {
        {
            // The provider maps the KeyStore.PKCS12 service to this BouncyCastle class by name.
            // Because it is inserted at position 1, KeyStore.getInstance("PKCS12") finds it before
            // any other provider.
            put("KeyStore.PKCS12", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
        }
    };

    @After
    public void removeKeyStore() {
        // Removing the provider by name also runs after tests that never inserted it, so no later
        // test sees this key store.
        java.security.Security.removeProvider(ANDROID_PKCS12.getName());
    }

    /** Types the text into the password dialog under this tag and confirms it. */
    private static void enterPassword(FragmentActivity screen, String tag, String text) {
        // The dialog is found by its tag in the support fragment manager. Its password field is
        // filled, OK is clicked and the looper is run so the screen handles the answer.
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((TextView) dialog.findViewById(R.id.passwordField)).setText(text);
        dialog.findViewById(R.id.ok_button).performClick();
        Screens.idle();
    }

    @Test
    public void monetaCertificateAndLoginInItsSettingsSection() throws Exception {
        Screens.signIn("S"); // licence type only: no licence file, the licence check still fails
        AppSettings.setCountry(Country.SLOVENIA, false);
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        // The file written below carries the first merchant's subject and is unlocked with the
        // password "geslo12". The PIN "4321" belongs to that merchant, so a successful login must
        // return "Kavarna Center" and "M100".
        start(new MonetaStandIn(StandInTls.serverContext()))
                .merchant("CN=Kavarna Center", "4321", "Kavarna Center", "M100", 7)
                .merchant("CN=Pekarna Novak", "1111", "Pekarna Novak", "M200", 3);
        File certificate = new File(FileUtil.getPrivateDir(), "kavarna.p12");
        Files.write(certificate.toPath(), StandInTls.clientKeyStore("CN=Kavarna Center", "geslo12"));

        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.section(config, "Valu moneta");
        config.findViewById(R.id.moneta_add_pfx_file).performClick();
        // The file picker is answered by hand: the screen's next started activity gets RESULT_OK
        // with the key store's path in the "file_path" extra.
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file_path", certificate.getPath()));
        Screens.idle();
        enterPassword(config, "tag_certificate_password", "geslo12");
        assertEquals("geslo12", AppSettings.getMonetaPass());
        config.findViewById(R.id.moneta_login_button).performClick();
        Screens.idle();
        enterPassword(config, "tag_pin", "4321");
        // The wait ends on either a name or an error, so a failed login is reported through the
        // error text in the next assertion's message rather than by a timeout.
        await("Moneta login", () -> text(config, R.id.moneta_name).length() > 0 || text(config, R.id.moneta_error).length() > 0);

        // The message is the error text, so a failure shows why the login did not give a name.
        assertEquals(text(config, R.id.moneta_error), "Kavarna Center", text(config, R.id.moneta_name));
        assertEquals("M100", text(config, R.id.moneta_mid));
        assertTrue(AppSettings.getMonetaLoginJson(), AppSettings.getMonetaLoginJson().contains("M100"));
    }

    @Test
    public void monetaLoginThatReachesNoServiceShowsWhy() throws Exception {
        Screens.signIn("S");
        AppSettings.setCountry(Country.SLOVENIA, false);
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        // A certificate, password and PIN are stored, but no server is started, so the connection
        // fails and the error text must contain "refused".
        monetaPaymentType(); // certificate and password stored; no Moneta stand-in answers
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.section(config, "Valu moneta");
        config.findViewById(R.id.moneta_login_button).performClick();
        Screens.idle();
        enterPassword(config, "tag_pin", "4321");
        await("Moneta login", () -> config.findViewById(R.id.moneta_error).getVisibility() == View.VISIBLE);

        assertTrue(text(config, R.id.moneta_error), text(config, R.id.moneta_error).contains("refused"));
    }

    @Test
    public void partnerLookupFillsNewPartnerFromRegister() throws Exception {
        Screens.signIn();
        AppSettings.setCountry(Country.SLOVENIA, false);
        CompanyRegisterStandIn register = start(new CompanyRegisterStandIn(StandInTls.serverContext()))
                .add("SI", "SI", "12345678", "1234567000", "Kovina d.o.o.", "Tovarniska cesta", "5", "1000", "Ljubljana")
                .add("SI", "", "87654321", "7654321000", "Pekarna Novak s.p.", "Glavni trg", "12", "2000", "Maribor");

        MasterDataActivity menu = Screens.show(MasterDataActivity.class, new Intent());
        Activity partners = Screens.click(menu, (ListView) menu.findViewById(R.id.activity_master_data_settings_property_list), "Partners");
        // Item 1 of the partners screen opens a new partner form, as in the master-data tests.
        shadowOf(partners).clickMenuItem(1);
        Screens.idle();
        // a tax number the register does not hold: the progress closes, the form stays empty
        ((TextView) partners.findViewById(R.id.vatCode)).setText("11111111");
        partners.findViewById(R.id.partnerExistButton).performClick();
        // Both parts of the condition are needed: the call count shows the request arrived, and
        // the absent progress fragment shows the answer was handled.
        await("register answer", () -> register.calls().size() == 1 && progress(partners) == null);
        assertEquals("", text(partners, R.id.name));

        ((TextView) partners.findViewById(R.id.vatCode)).setText("87654321");
        partners.findViewById(R.id.partnerExistButton).performClick();
        // The second lookup is awaited by its visible result, a filled name.
        await("register answer", () -> text(partners, R.id.name).length() > 0);

        assertEquals("Pekarna Novak s.p.", text(partners, R.id.name));
        assertEquals("Glavni trg", text(partners, R.id.street));
        assertEquals("12", text(partners, R.id.streetNum));
        assertEquals("2000", text(partners, R.id.zipCode));
        assertEquals("Maribor", text(partners, R.id.town));
        // That register entry has an empty VAT prefix, so the VAT check box must stay unchecked.
        assertTrue("no VAT prefix, no VAT payer", !((CheckBox) partners.findViewById(R.id.partnerVatCheck)).isChecked());
    }

    @Test
    public void monetaPhonePaymentPaidAndFiscalizedAndARefusedOneLeftUnpaid() throws Exception {
        BillingFixture f = slovenianSite();
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        MonetaStandIn moneta = start(new MonetaStandIn(StandInTls.serverContext()))
                .merchant("CN=Kavarna Center", "4321", "Kavarna Center", "M100", 7);
        PaymentType phone = monetaPaymentType();

        FursStandIn furs = start(SloveniaFiscalizationTest.startFurs());
        Invoice2 paid = sale(f, phone);
        // The start time is cut to whole seconds, for example 1234567 ms becomes 1234000, so a
        // stored time without milliseconds from the same second still counts as not before it.
        long started = System.currentTimeMillis() / 1000 * 1000;
        // pay returns a StornoResult whose error is null when the payment and fiscalization
        // succeeded.
        StornoResult payment = FiscalSite.pay(paid);
        assertNull(String.valueOf(payment.error), payment.error);
        assertTrue(Invoice2.findById(paid.rowId).paid);
        // the payment keeps the time the phone answered, which the receipt's Moneta block prints
        Date answered = Format.sqlDate(new JSONObject(Invoice2.findById(paid.rowId).getPayments().get(0).paymentNumber).getString("LastAccess"));
        assertTrue(String.valueOf(answered), answered != null && answered.getTime() >= started);
        // The invoice must carry the code the tax server issued for the company tax number and the
        // first sale's number.
        assertEquals(furs.eor(12345678, "PP1-1-1"), Invoice2.findById(paid.rowId).jirCode);

        // After this the server refuses the payment, so the second sale must fail with the refusal
        // message and stay unpaid.
        moneta.customerPays(false);
        Invoice2 refused = sale(f, phone);
        StornoResult done = FiscalSite.pay(refused);
        assertEquals("Payment refused by the customer", done.error.getMessage());
        assertFalse(Invoice2.findById(refused.rowId).paid);
        // Each sale asks for a token and then for the status. Only the refused sale adds Reverse,
        // which makes five calls for two sales.
        assertEquals(Arrays.asList("GetToken", "GetTransactionStatus", "GetToken", "GetTransactionStatus", "Reverse"), moneta.calls());
    }

    @Test
    public void monetaPhonePaymentTheCustomerNeverAnswersIsLeftUnpaid() throws Exception {
        BillingFixture f = slovenianSite();
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        MonetaStandIn moneta = start(new MonetaStandIn(StandInTls.serverContext()))
                .merchant("CN=Kavarna Center", "4321", "Kavarna Center", "M100", 7);
        PaymentType phone = monetaPaymentType();
        start(SloveniaFiscalizationTest.startFurs());

        // The server never gets an answer from the customer, so the status poll keeps waiting
        // until the register gives up.
        moneta.customerAnswers(false);
        Invoice2 unanswered = sale(f, phone);
        // the six minutes the register waits for the phone pass once it has asked
        new Thread(() -> {
            while (!moneta.calls().contains("GetTransactionStatus")) java.util.concurrent.locks.LockSupport.parkNanos(20000000);
            // pay blocks the test thread, so a separate thread waits, parking about 20 ms at a
            // time, until the first status poll is recorded. It then moves the shadow clock on by
            // seven minutes, past the wait.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(7));
        }).start();
        StornoResult done = FiscalSite.pay(unanswered);
        // Only the presence of an error is checked, not its text.
        assertTrue(String.valueOf(done.error), done.error != null);
        assertFalse(Invoice2.findById(unanswered.rowId).paid);
    }

    /** The Moneta certificate, password and PIN as its settings section stores them, and its payment type. */
    private static PaymentType monetaPaymentType() throws Exception {
        // The key store has the same subject and password as the merchant set up in the tests, and
        // the PIN matches that merchant.
        FileUtil.saveFileToPrivateDir("moneta_cert.p12", StandInTls.clientKeyStore("CN=Kavarna Center", "geslo12"));
        AppSettings.setMonetaPass("geslo12", false);
        AppSettings.setMonetaPin("4321", false);
        PaymentType phone = new PaymentType();
        phone.code = "MO";
        phone.name = "Moneta";
        phone.paymentMethod = PaymentMethod.CARD;
        phone.save();
        // The payment type is linked to the setting by its code "MO", so the code here and in the
        // setting must agree.
        AppSettings.setMonetaPaymentType("MO", false);
        return phone;
    }

    @Test
    public void valuTerminalRegisteredInItsSettingsSection() throws Exception {
        Screens.signIn("S"); // licence type only: no licence file, the licence check still fails
        AppSettings.setCountry(Country.SLOVENIA, false);
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        // The server is given StandInTls::clientKeyStore so it can issue the terminal's own key
        // store when a registration succeeds.
        ValuStandIn valu = start(new ValuStandIn(StandInTls.serverContext(), StandInTls::clientKeyStore))
                .registrationCertificate("CN=Kavarna Center registration");
        // The picked file lives in the external documents directory, whose parent folders are
        // created before writing.
        File certificate = new File(FileUtil.getExternalDocumentsDir(), "valu.p12");
        certificate.getParentFile().mkdirs();
        Files.write(certificate.toPath(), StandInTls.clientKeyStore("CN=Kavarna Center registration", "zacetno"));

        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.section(config, "Valu");
        config.findViewById(R.id.buttonLoadCertificate).performClick();
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file_path", certificate.getPath()));
        Screens.idle();
        enterPassword(config, "tag_certificate_password", "zacetno");
        // a terminal without a name: the service refuses it and the section shows why
        register(config, " ");
        // The error text is awaited before the second try, so the refused registration has
        // finished first.
        await("Valu answer", () -> text(config, R.id.error).length() > 0);
        assertEquals("Serial number is required", text(config, R.id.error));
        register(config, "Blagajna 1");
        await("Valu registration", () -> text(config, R.id.textName).length() > 0);

        // The server assigns terminal id 4101. The section shows it as the name, the settings
        // store it, and the server keeps "Blagajna 1" for it.
        assertEquals("4101", text(config, R.id.textName));
        assertEquals("4101", AppSettings.getValuTid());
        assertEquals("Blagajna 1", valu.terminals().get(4101));
        KeyStore terminal = KeyStore.getInstance("PKCS12");
        // The registration leaves "ClientCert.p12" in the app's files, opened with the stored
        // password; its "key" entry must name terminal 4101.
        terminal.load(RuntimeEnvironment.getApplication().openFileInput("ClientCert.p12"), AppSettings.getValuPass().toCharArray());
        assertEquals("CN=Valu terminal 4101", ((X509Certificate) terminal.getCertificate("key"))
                .getSubjectX500Principal().getName());
    }

    @Test
    public void valuWalletPaymentPaidAndReturnedOnStornoAndARefusedOneLeftUnpaid() throws Exception {
        BillingFixture f = slovenianSite();
        java.security.Security.insertProviderAt(ANDROID_PKCS12, 1);
        ValuStandIn valu = start(new ValuStandIn(StandInTls.serverContext(), StandInTls::clientKeyStore)).terminal(4101, "Blagajna 1");
        // the terminal as its registration in the Valu section leaves it
        FileUtil.saveFileToPrivateDir("ClientCert.p12", StandInTls.clientKeyStore("CN=Valu terminal 4101", "terminal"));
        // The terminal id and password agree with the key store written just above, as a completed
        // registration would leave them.
        AppSettings.setValuTid("4101", false);
        AppSettings.setValuPass("terminal", false);
        PaymentType wallet = new PaymentType();
        wallet.code = "VA";
        wallet.name = "Valu";
        wallet.paymentMethod = PaymentMethod.CARD;
        wallet.save();
        AppSettings.setValuPaymentType("VA", false);

        FursStandIn furs = start(SloveniaFiscalizationTest.startFurs());
        Invoice2 paid = sale(f, wallet);
        StornoResult paying = FiscalSite.pay(paid);
        assertNull(String.valueOf(paying.error), paying.error);
        assertTrue(Invoice2.findById(paid.rowId).paid);
        assertEquals(furs.eor(12345678, "PP1-1-1"), Invoice2.findById(paid.rowId).jirCode);
        // The first payment id is "VP4101-1"; its status is 1 after paying and must be 4 after the
        // storno.
        assertEquals(1, valu.payments().get("VP4101-1").status);
        StornoResult storno = FiscalSite.storno(Invoice2.findById(paid.rowId));
        assertNull(String.valueOf(storno.error), storno.error);
        assertEquals("returned", 4, valu.payments().get("VP4101-1").status);
        // The cancelling invoice is found through canceledByInvoiceId, and as the second document
        // it gets the second number's code.
        Invoice2 cancel = Invoice2.findById(Invoice2.findById(paid.rowId).canceledByInvoiceId);
        assertEquals(furs.eor(12345678, "PP1-1-2"), cancel.jirCode);

        valu.customerPays(false);
        Invoice2 refused = sale(f, wallet);
        StornoResult done = FiscalSite.pay(refused);
        assertEquals("Payment refused by the customer", done.error.getMessage());
        assertFalse(Invoice2.findById(refused.rowId).paid);
        // Each sale starts a payment and asks for its status. The storno of the first sale and the
        // refused second sale each end with StornoPayment, and the storno comes before the second
        // sale starts.
        assertEquals(Arrays.asList("StartPayment", "GetPaymentStatus", "StornoPayment", "StartPayment", "GetPaymentStatus",
                "StornoPayment"), valu.calls());
        ValuStandIn.Payment payment = valu.payments().get("VP4101-2");
        // The server recorded 28.01 for the refused second sale, and the same return status 4 as
        // the storno.
        assertEquals(new java.math.BigDecimal("28.01"), payment.amount);
        assertEquals(4, payment.status);
    }

    /** A Slovenian site with its FURS certificate: a sale is numbered and signed before the phone or wallet is asked. */
    private static BillingFixture slovenianSite() throws Exception {
        // The fixture creates the Slovenian site. The company tax number 12345678 set next is the
        // one the fiscal-code assertions use.
        BillingFixture f = FiscalSite.create(Country.SLOVENIA, "10202897");
        AppSettings.setCompanyOib("12345678", false);
        // The signing certificate's SERIALNUMBER matches the company tax number set just above.
        SloveniaFiscalizationTest.certificate("CN=Blagajna, SERIALNUMBER=12345678, O=Kavarna Center d.o.o., C=SI");
        return f;
    }

    /** Two coffees and a cake, paid with this payment type. */
    private static Invoice2 sale(BillingFixture f, PaymentType type) throws Exception {
        Invoice2 invoice = f.newInvoice();
        // Two of the coffee and one of the cake are added, merging with any line that already
        // holds the same product.
        invoice.addOrMergeProduct(f.coffee, new Money(2), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        // The whole total with tax is put on one payment of the given type, and the invoice is
        // saved in one transaction before it is returned.
        invoice.setPayment(type, invoice.totalAmountWithTax, false).saveInTransaction();
        return invoice;
    }

    /** The terminal name dialog of the Valu section, answered with this name. */
    private static void register(FragmentActivity config, String name) {
        // The terminal name dialog is tagged "tag_terminal_name"; its text is filled, OK is
        // clicked and the looper is run after each click so the request starts.
        config.findViewById(R.id.buttonRegister).performClick();
        Screens.idle();
        View dialog = ((DialogFragment) config.getSupportFragmentManager().findFragmentByTag("tag_terminal_name")).getView();
        ((TextView) dialog.findViewById(R.id.text_input)).setText(name);
        dialog.findViewById(R.id.buttonOk).performClick();
        Screens.idle();
    }
}
