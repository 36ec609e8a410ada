/*
 * Runs a Kosovo B2B register against a local ReceiptPrinterStandIn socket and, in the card tests,
 * a local CardTerminalStandIn. Each test pays through the register and finish screens, waits for
 * PaymentService to stop running, and then checks printer jobs, terminal request lines and the
 * stored invoice. setUp writes the printer settings and opens the journal before any test, and
 * tearDown closes the sockets. The package-private static helpers (site, pay, awaitPayment,
 * docType, paymentType, invoiceOfTwoProducts) are also used by PaymentAppTest, so changing them
 * affects both test classes.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;

import app.config.AppSettings;
import app.enums.Country;
import app.model.CashRegister;
import app.model.CompanyUnit;
import app.model.DocType;
import app.model.Invoice2;
import app.model.MeasureUnit;
import app.model.MoveSubject;
import app.model.Partner;
import app.model.InvoicePayment;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.Product;
import app.model.TaxGroup;
import app.money.BillingFixture;
import app.money.BillingFactory;
import app.money.JournalManager;
import app.money.Money;
import app.printing.PrintController;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.standin.CardTerminalStandIn;
import eu.ralsaren.standin.ReceiptPrinterStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipts on the LAN printer and card payments on the card terminal, from the finish screen and the review. */
@RunWith(RobolectricTestRunner.class)
public class PrintAndCardTest {

    /**
     * A new printer is created in each setUp, and its port goes into the settings, so every test
     * prints to its own socket.
     */
    private ReceiptPrinterStandIn printer;
    /**
     * Set only by cardTerminal(). It stays null in cash-only tests, which is why tearDown checks
     * it before closing.
     */
    private CardTerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        printer = new ReceiptPrinterStandIn();
        // a site with a standard licence type (no licence file); Kosovo B2B: no tax authority on the way
        Screens.signIn("S");
        AppSettings.setCountry(Country.KOSOVO, false);
        // With the B2B override, invoices to a buyer with a fiscal number are not sent on to a tax
        // authority, so no fiscal server is needed.
        AppSettings.setFiskalB2bOverride(true, false);
        site();
        AppSettings.setPrinterInterfaceType(PrinterInterface.ETHERNET, false);
        AppSettings.setPrinterType(PrinterType.POS, false);
        AppSettings.setPrinterAddress("127.0.0.1", false);
        // The socket's int port is cast because the setting takes a long.
        AppSettings.setPrinterPort((long) printer.port(), false);
        AppSettings.setPrinterCutter(true, false);
        // Runs after all printer settings are written, so the print controller is reset with the
        // local printer already configured.
        new PrintController().reset();
        Screens.openJournal();
    }

    /** A VAT-paying company with a business unit, the device of this register and the document types numbering uses. */
    static void site() throws Exception {
        AppSettings.setCompanyVat(true, false);
        // Document type M uses code 3000 and type B uses code 1000. docType stores each under the
        // uid type+code, for example "M3000".
        docType("M", "3000");
        docType("B", "1000");
        CompanyUnit unit = new CompanyUnit();
        unit.companyUnitUid = "U1";
        unit.companyUnitRef = "PP1";
        unit.isActive = true;
        unit.save();
        AppSettings.setCompanyUnitId(unit, false);
        PosDevice device = new PosDevice();
        device.deviceUid = "D1";
        device.deviceNumber = 1;
        // The unit is saved first, so its rowId exists when the device refers to it.
        device.companyUnitId = unit.rowId;
        device.save();
        AppSettings.setPosDevice(device, false);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
        // A test that never called cardTerminal() has no terminal socket to close.
        if (terminal != null) terminal.close();
    }

    @Test
    public void paidReceiptIsPrintedWithDrawerKickAndReprintedFromReview() throws Exception {
        paymentType("G", "Gotovina", PaymentMethod.CASH);
        Invoice2 invoice = invoiceOfTwoProducts();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());

        pay(home);

        // The test waits up to 10 s for the first job. Asserting the size afterwards also catches
        // an extra, duplicated receipt.
        List<ReceiptPrinterStandIn.Job> jobs = printer.awaitJobs(1, 10000);
        assertEquals(jobs.toString(), 1, jobs.size());
        ReceiptPrinterStandIn.Job receipt = jobs.get(0);
        // Each product name appears exactly once, so a duplicated line on the receipt fails here.
        assertEquals(receipt.text, 1, count(receipt.text, "Kava mala"));
        assertEquals(receipt.text, 1, count(receipt.text, "Sok naranca"));
        // A cash receipt opens the drawer once and cuts once, as the cutter setting enables.
        assertEquals(1, receipt.drawerKicks);
        assertEquals(1, receipt.cuts);
        Invoice2 stored = Invoice2.findById(invoice.rowId);
        assertTrue(stored.paid);
        // The reference is read from the stored invoice after payment, so the receipt must carry
        // the value saved with it.
        assertTrue(receipt.text, receipt.text.contains(stored.invoiceRef));

        BillReviewActivity.start2(home, invoice.rowId);
        Activity review = Screens.next(home);
        // The review screen's menu item with id 6 prints the receipt again, which shows up as a
        // second job on the same socket.
        shadowOf(review).clickMenuItem(6);
        jobs = printer.awaitJobs(2, 10000);
        assertEquals(jobs.toString(), 2, jobs.size());
        assertEquals(jobs.get(1).text, 1, count(jobs.get(1).text, "Sok naranca"));
    }

    @Test
    public void cardPaymentAcceptedByTheTerminalAndDeclinedOneLeftUnpaid() throws Exception {
        // This local variable shadows the field, but cardTerminal() also assigns the field, so
        // tearDown still closes the socket.
        CardTerminalStandIn terminal = cardTerminal();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());

        Invoice2 accepted = invoiceOfTwoProducts();
        pay(home);
        // Each sale line carries the terminal sequence number, 0001 for the first sale.
        assertEquals(Arrays.asList("SALE 0001 799"), terminal.requests());
        Invoice2 stored = Invoice2.findById(accepted.rowId);
        assertTrue(stored.paid);
        InvoicePayment.CardPaymentInfo card = InvoicePayment.CardPaymentInfo.fromJson(
                new JSONObject(stored.getPayments().get(0).paymentNumber));
        assertEquals("000001", card.terminalNumber);
        assertEquals("************4242", card.cardNumber);
        assertEquals(1, printer.awaitJobs(1, 10000).size());

        // The terminal declines the next sale. The register then sends CANCEL with the same
        // sequence number (0002), the invoice stays unpaid, and no second receipt is printed, so
        // the job count stays 1.
        terminal.decline(true);
        Invoice2 declined = invoiceOfTwoProducts();
        pay(home);
        assertEquals(Arrays.asList("SALE 0001 799", "SALE 0002 799", "CANCEL 0002 "), terminal.requests());
        assertFalse(Invoice2.findById(declined.rowId).paid);
        assertEquals(1, printer.jobs().size());
        assertEquals("Card accept declined",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void cardSaleWithNoTerminalAddressGivesBackItsInvoiceNumber() throws Exception {
        cardTerminal();
        // An empty terminal address makes the sale fail before payment. The assertion that follows
        // checks that the invoice number assigned for the sale is cleared again (null), not kept.
        AppSettings.setPosTerminalIp("", false);
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        Invoice2 unpaid = invoiceOfTwoProducts();
        pay(home);
        assertFalse(Invoice2.findById(unpaid.rowId).paid);
        assertEquals(null, Invoice2.findById(unpaid.rowId).invoiceNum);
    }

    @Test
    public void zReportSettlesTheCardTerminalAndIsPrinted() throws Exception {
        CardTerminalStandIn terminal = cardTerminal();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        invoiceOfTwoProducts();
        pay(home);
        invoiceOfTwoProducts();
        pay(home);
        // Two sales of 799 each are waited for as two printed jobs before the journal is closed.
        printer.awaitJobs(2, 10000);

        JournalCloseActivity.startClose(home, null);
        Activity close = Screens.next(home);
        close.findViewById(R.id.closeJournalButton).performClick();
        // The first click closes the journal in the background. The loop polls for up to 20 s,
        // idling the main looper every 20 ms, until no open register row remains.
        long end = System.currentTimeMillis() + 20000;
        while (CashRegister.findOpen() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Screens.idle();
        }
        // The settlement uses sequence number 0000 and the summed total 799 + 799 = 1598.
        assertEquals(Arrays.asList("SALE 0001 799", "SALE 0002 799", "SETTLEMENT 0000 1598"), terminal.requests());
        assertEquals(null, CashRegister.findOpen());

        // A second click on the same button, after the close, prints the Z report as the third
        // job. That job shows 15.98 and opens the drawer once.
        close.findViewById(R.id.closeJournalButton).performClick();
        List<ReceiptPrinterStandIn.Job> jobs = printer.awaitJobs(3, 10000);
        assertEquals(3, jobs.size());
        ReceiptPrinterStandIn.Job z = jobs.get(2);
        assertTrue(z.text, z.text.contains("15.98"));
        assertEquals(1, z.drawerKicks);
    }

    /** The card terminal stand-in, reached through the card-terminal settings; card is the preferred payment type. */
    private CardTerminalStandIn cardTerminal() throws Exception {
        terminal = new CardTerminalStandIn();
        AppSettings.setPosTerminalUse(true, false);
        AppSettings.setPosTerminalIp("127.0.0.1", false);
        // The port setting is a string, while the socket's port is an int.
        AppSettings.setPosTerminalPort(String.valueOf(terminal.port()), false);
        // paymentType also makes card the preferred type, which the finish screen then preselects.
        paymentType("K", "Kartica", PaymentMethod.CARD);
        return terminal;
    }

    /** Cash register, finish (it starts with a row of the preferred payment type) and the finish button. */
    static void pay(Activity home) throws Exception {
        CashRegisterActivity.start(home);
        Activity register = Screens.next(home);
        register.findViewById(R.id.btn_finish_invoice).performClick();
        Screens.idle();
        Activity finish = Screens.next(register);
        finish.findViewById(R.id.finishButton).performClick();
        // The finish click only starts the payment, so pay returns only after awaitPayment.
        awaitPayment();
    }

    static void awaitPayment() throws InterruptedException {
        // Polls every 20 ms, idling the main looper so posted UI work runs, until
        // PaymentService.running is false or 20 s pass. The do-while idles at least once even if
        // the payment has not yet set the flag. The final idle flushes work posted as the payment
        // ended. A timeout does not fail here; the callers' assertions catch it.
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(20);
            Screens.idle();
        } while (PaymentService.running && System.currentTimeMillis() < end);
        Screens.idle();
    }

    static void docType(String type, String code) throws Exception {
        DocType docType = new DocType();
        // The JSON keys follow the master data sync format. The department is empty, and the name
        // repeats the code.
        docType.fromJson(new JSONObject().put("acDocTypeUid", type + code).put("acDocType", code)
                .put("acDept", "").put("acType", type).put("acName", code));
        docType.save();
    }

    static PaymentType paymentType(String code, String name, PaymentMethod method) {
        PaymentType type = new PaymentType();
        type.code = code;
        type.name = name;
        type.paymentMethod = method;
        type.save();
        // Each call replaces the preferred payment type, so the last type created is the one the
        // finish screen offers first.
        AppSettings.setPreferredPaymentType(code, false);
        return type;
    }

    /** An unfinished invoice to a buyer with a fiscal number (B2B): 1 x Kava mala 2.00 and 2 x Sok naranca 3.00 (18 % VAT), 8.00. */
    static Invoice2 invoiceOfTwoProducts() throws Exception {
        // Each call saves another buyer partner and looks up or creates the 18 % group and the
        // piece unit through BillingFixture.
        TaxGroup group = BillingFixture.taxGroup("18", "0.18");
        MeasureUnit piece = BillingFixture.piece();
        Partner buyer = new Partner();
        buyer.name = "Kupac doo";
        buyer.fiscalNumber = "810000001";
        buyer.oib = "810000001";
        buyer.isBuyer = true;
        buyer.save();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        invoice.setSubject(MoveSubject.create(invoice, buyer));
        // The invoice totals 2.00 + 2 x 3.00 = 8.00, which is the total the printer, terminal and
        // payment-app tests check.
        invoice.addOrMergeProduct(product("Kava mala", group, piece, "2.00"), new Money(1), true);
        invoice.addOrMergeProduct(product("Sok naranca", group, piece, "3.00"), new Money(2), true);
        invoice.save();
        return invoice;
    }

    private static Product product(String name, TaxGroup group, MeasureUnit unit, String priceWithTax) {
        // Starts from the product that Screens.product() returns and overwrites its identity, tax
        // group, unit and prices with the given values.
        Product product = Screens.product();
        product.productUid = name;
        product.productCode = name;
        product.productName = name;
        product.taxGroupId = group.rowId;
        product.measureId = unit.rowId;
        product.priceWithTax = new Money(priceWithTax);
        // The net price is derived from the gross price and tax group by the configured billing
        // strategy, with no discount, so net and gross stay consistent with the 18 % group.
        product.price = BillingFactory.createBillingStrategy().computeTotal(group.rowId, product.priceWithTax, Money.ZERO, null);
        product.priceFee = Money.ZERO;
        product.forSale = true;
        product.save();
        return product;
    }

    private static int count(String text, String part) {
        int n = 0;
        // Each search resumes one character after the previous match, so overlapping matches
        // count: "aa" occurs 2 times in "aaa". No match gives 0.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
