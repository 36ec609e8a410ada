package eu.ralsaren.fiscalization.me;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.mode.SessionManager;
import app.model.CashDeposit;
import app.model.CashRegister;
import app.model.Invoice2;
import app.model.PosDeviceEnu;
import app.model.UserEntity;
import app.money.BillingFixture;
import app.payment.StornoResult;
import app.report.InvoiceReport;
import app.report.ReportBuilder;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.fiscalization.hr.PrivKey;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.standin.EfiStandIn;
import eu.ralsaren.standin.StandInTls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Montenegro: the ENU registered, sales fiscalized at the EFI (stand-in reached through the program's custom server URL). */
@RunWith(RobolectricTestRunner.class)
public class MontenegroFiscalizationTest {
    /**
     * Used both in the certificate's OU and as the PIB typed into the ENU form.
     */
    private static final String PIB = "02345678";
    private EfiStandIn efi;
    private BillingFixture f;

    @Before
    public void setUp() throws Exception {
        efi = new EfiStandIn(StandInTls.serverContext());
        f = FiscalSite.create(Country.MONTENEGRO, "1234567890123");
        UserEntity operator = SessionManager.getCurrentUser();
        operator.operatorCode = "op123ab456";
        operator.save();
        // Drops any cached key so that the key store written next is the one loaded.
        PrivKey.clear();
        FileUtil.saveFileToPrivateDir("fiskal.p12", StandInTls.personalKeyStore("CN=Firma doo, OU=" + PIB + ", O=Firma doo, C=ME"));
        AppSettings.setFiskalKeystore("fiskal.p12", false);
        AppSettings.setFiskalPassword(StandInTls.PASSWORD, false);
        AppSettings.setFiskalUrlServerIfAbsent(efi.url(), false);
    }

    @After
    public void tearDown() {
        efi.close();
    }

    /** The ENU registered through the Montenegro fiscal settings, with the custom server switched on there. */
    private PosDeviceEnu registerEnu() throws Exception {
        startRegistration(Screens.show(ConfigActivity.class, new Intent()));
        FiscalSite.await(() -> !efi.tcrCodes().isEmpty() && PosDeviceEnu.findById(AppSettings.getEnuDeviceId()).enuCode != null);
        return PosDeviceEnu.findById(AppSettings.getEnuDeviceId());
    }

    /** Fills the ENU form of the Montenegro fiscal settings, with the custom server on, and sends it. */
    private static void startRegistration(ConfigActivity config) {
        Screens.sectionWith(config, R.id.buttonRegister);
        ((CompoundButton) config.findViewById(R.id.toggle_use_custom_url)).setChecked(true);
        int[] fields = {R.id.inputPibCode, R.id.inputBusinessPremiseCode, R.id.inputEnuNumber, R.id.inputSoftwareCode, R.id.inputSoftwareMaintainer};
        String[] values = {PIB, "ab123cd456", "1", "sw123ab456", "mt123ab456"};
        for (int i = 0; i < fields.length; i++) ((TextView) config.findViewById(fields[i])).setText(values[i]);
        // The click only starts registration, so callers wait for its result.
        config.findViewById(R.id.buttonRegister).performClick();
    }

    @Test
    public void enuIsRegisteredFromTheFiscalSettings() throws Exception {
        PosDeviceEnu enu = registerEnu();
        assertEquals(efi.tcrCodes().get(0), enu.enuCode);
        assertTrue(enu.isActive);
        assertEquals("ab123cd456", enu.businessPremiseCode);
    }

    @Test
    public void progressClosesAndCodeIsStoredWhenTheScreenTurnsDuringRegistration() throws Exception {
        // Built through a controller so the activity can be recreated while the request is in
        // flight.
        ActivityController<ConfigActivity> screen = Robolectric.buildActivity(ConfigActivity.class, new Intent()).setup();
        startRegistration(screen.get());
        screen.recreate(); // turned before the answer arrives
        FiscalSite.await(() -> PosDeviceEnu.findById(AppSettings.getEnuDeviceId()).enuCode != null);
        // The progress fragment tagged registration_progress must not remain on the recreated
        // screen once the answer has arrived.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("registration_progress"));
        assertEquals(efi.tcrCodes().get(0), PosDeviceEnu.findById(AppSettings.getEnuDeviceId()).enuCode);
        // Destroys the activity the controller created.
        screen.destroy();
    }

    @Test
    public void customServerSwitchedOffStaysOff() throws Exception {
        ConfigActivity config = Screens.show(ConfigActivity.class, new Intent());
        Screens.sectionWith(config, R.id.buttonRegister);
        CompoundButton custom = config.findViewById(R.id.toggle_use_custom_url);
        custom.setChecked(true);
        custom.setChecked(false);
        // Switching back off must clear the stored setting as well as the toggle.
        assertFalse(AppSettings.isUseCustomFiskalUrl());
    }

    @Test
    public void cashSaleAtTwoRatesGetsItsFic() throws Exception {
        registerEnu();
        Invoice2 invoice = FiscalSite.sale(f);
        StornoResult done = FiscalSite.pay(invoice);
        assertNull(String.valueOf(done.error), done.error);
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        assertNotNull(efi.invoice(sale.jirCode));
        assertEquals("28.01", efi.invoice(sale.jirCode).getAttribute("TotPrice"));
        ReportBuilder receipt = new ReportBuilder("r");
        new InvoiceReport(sale.rowId).print(receipt);
        assertTrue(receipt.getText(), receipt.getText().contains(sale.jirCode));
    }

    @Test
    public void initialCashDepositIsRegisteredWhenTheJournalOpens() throws Exception {
        registerEnu();
        CashRegister open = CashRegister.findOpen();
        // Giving the open cash register an end time closes it, so the journal-open flow can start
        // a new one.
        open.endTime = new Date();
        open.save();
        Activity processes = Screens.show(ProcessesActivity.class, new Intent());
        // Returns true when the journal-open screen is started.
        assertTrue(JournalOpenActivity.startJournalOpen(processes));
        Activity journalOpen = Screens.next(processes);
        ((TextView) journalOpen.findViewById(R.id.register_amount)).setText("150");
        journalOpen.findViewById(R.id.execute).performClick();
        // Waits until exactly one deposit exists and it is marked registered.
        FiscalSite.await(() -> CashDeposit.findAll().size() == 1 && CashDeposit.findAll().get(0).registered);
        CashDeposit deposit = CashDeposit.findAll().get(0);
        // Typed as 150 and sent with two decimals as 150.00.
        assertEquals("150.00", efi.deposit(deposit.fiscalDocCode).getAttribute("CashAmt"));
        assertEquals("INITIAL", efi.deposit(deposit.fiscalDocCode).getAttribute("Operation"));
        // A cash register is open again after the journal opens.
        assertNotNull(CashRegister.findOpen());
    }
}
