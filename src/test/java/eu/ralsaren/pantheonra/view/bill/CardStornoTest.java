/*
 * Fiscalizes a Croatian card sale against a local CIS server and card terminal, then reverses it
 * from the review screen and checks both sides. setUp starts both servers, builds the fiscal site,
 * writes a PKCS#12 keystore whose subject holds DEMO_OIB, points the settings at it and at the
 * terminal, and adds a card payment type. The test pays the invoice, checks the JIR and the SALE
 * request, then confirms the storno and the note dialog. After waiting for the cancel, it checks
 * the VOID request, the storno's JIR and note, and the negative total sent to the CIS.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import app.model.PaymentType;
import app.money.BillingFixture;
import app.money.Money;
import eu.ralsaren.fiscalization.FiscalSite;
import eu.ralsaren.fiscalization.hr.PrivKey;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.standin.CardTerminalStandIn;
import eu.ralsaren.standin.CisStandIn;
import eu.ralsaren.standin.StandInTls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Croatia: a card sale fiscalized at the CIS and paid on the card terminal, then reversed from the review screen. */
@RunWith(RobolectricTestRunner.class)
public class CardStornoTest {
    /** The OIB the program sends with a demo certificate. */
    private static final String DEMO_OIB = "27335921579";
    /**
     * Both servers are created anew in setUp and closed in tearDown, so each test starts with
     * empty request lists.
     */
    private CisStandIn cis;
    private CardTerminalStandIn terminal;
    private BillingFixture f;
    private PaymentType card;

    @Before
    public void setUp() throws Exception {
        // Port 8449 is fixed, so tearDown must close this server before another test can bind it.
        cis = new CisStandIn(8449, StandInTls.serverContext());
        terminal = new CardTerminalStandIn();
        f = FiscalSite.create(Country.CROATIA, "69435151530");
        // The cleared key is then loaded from the keystore saved on the next line.
        PrivKey.clear();
        FileUtil.saveFileToPrivateDir("fiskal.p12", StandInTls.personalKeyStore("CN=Fiskal 1, OU=" + DEMO_OIB + ", O=Fina Demo CA, C=HR"));
        AppSettings.setFiskalKeystore("fiskal.p12", false);
        AppSettings.setFiskalPassword(StandInTls.PASSWORD, false);
        // Terminal use is switched on and aimed at the loopback port the terminal object listens
        // on.
        AppSettings.setPosTerminalUse(true, false);
        AppSettings.setPosTerminalIp("127.0.0.1", false);
        AppSettings.setPosTerminalPort(String.valueOf(terminal.port()), false);
        card = new PaymentType();
        card.code = "K";
        card.name = "Kartica";
        card.paymentMethod = PaymentMethod.CARD;
        card.save();
    }

    @After
    public void tearDown() throws Exception {
        cis.close();
        terminal.close();
    }

    @Test
    public void stornoOfACardSaleIsReversedOnTheTerminalAndFiscalized() throws Exception {
        Invoice2 invoice = f.newInvoice();
        invoice.addOrMergeProduct(f.coffee, new Money(2), true);
        invoice.addOrMergeProduct(f.cake, new Money(1), true);
        // The card pays the whole total, and the invoice is saved before it is fiscalized and
        // charged.
        invoice.setPayment(card, invoice.totalAmountWithTax, false).saveInTransaction();
        // A null error means fiscalization and the card payment both went through.
        assertNull(FiscalSite.pay(invoice).error);
        Invoice2 sale = Invoice2.findById(invoice.rowId);
        // The sale gets number "1/PP1/1", and its JIR must match the one the CIS server issued for
        // it.
        assertEquals(cis.jir(DEMO_OIB, "1/PP1/1"), sale.jirCode);
        assertEquals(Arrays.asList("SALE 0001 2801"), terminal.requests());

        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, sale.rowId);
        Activity review = Screens.next(home);
        // The clicked menu item opens a confirmation alert, which the positive button accepts.
        shadowOf(review).clickMenuItem(7);
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // storno notes are on by default: the note dialog asks for the reason
        View note = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) note.findViewById(R.id.note)).setText("Kupac odustao");
        note.findViewById(R.id.buttonOk).performClick();
        // Waits until the sale is marked canceled and the payment service has stopped running, so
        // that the later checks see the finished reversal.
        FiscalSite.await(() -> Invoice2.findById(sale.rowId).canceled && !PaymentService.running);
        // The terminal's log must hold the original sale and then a void with the same figures.
        assertEquals(Arrays.asList("SALE 0001 2801", "VOID 0001 2801"), terminal.requests());
        Invoice2 storno = Invoice2.findById(Invoice2.findById(sale.rowId).canceledByInvoiceId);
        // The storno takes the next number, "2/PP1/1".
        assertEquals(cis.jir(DEMO_OIB, "2/PP1/1"), storno.jirCode);
        assertTrue(storno.note, storno.note.contains("Kupac odustao"));
        // The CIS request at index 1, the one after the sale's, must carry the negated total.
        assertTrue(cis.requests().get(1).contains("<tns:IznosUkupno>-28.01</tns:IznosUkupno>"));
    }
}
