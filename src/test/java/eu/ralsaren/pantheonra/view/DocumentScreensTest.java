/*
 * Robolectric tests of the document screens: reviewing a paid invoice, reviewing an incoming
 * invoice with no number, opening a Z report PDF through the FileProvider, and listing an order's
 * invoices. The helpers paidInvoice and invoiceFor store rows directly after a journal is open.
 * Each screen test then starts its activity from ProcessesActivity, takes it with Screens.next and
 * reads its visible text with Screens.texts.
 */
package eu.ralsaren.pantheonra.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;

import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Partner;
import app.model.Invoice2;
import app.model.PaymentType;
import app.model.TaxGroup;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.print.PdfWriter;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents: reviewing an invoice that can still be fiscalized, an order's invoices. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest {

    /** A saved invoice of today with one line "Kava mala" 2.00 paid in cash "Gotovina". */
    private static Invoice2 paidInvoice() throws Exception {
        // The journal is opened before the invoice is created through JournalManager.
        Screens.openJournal();
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        // The totals agree with the single line: 1 × 2.00 with zero tax and fee gives 2.00 both
        // with and without tax.
        invoice.totalAmount = new Money(2);
        invoice.totalAmountWithTax = new Money(2);
        invoice.totalTax = Money.ZERO;
        invoice.totalAmountFee = Money.ZERO;
        // Saved before its line and payment so that its rowId exists for their invoiceId.
        invoice.save();
        TaxGroup taxGroup = new TaxGroup();
        taxGroup.taxGroupRef = "Bez poreza";
        taxGroup.isActive = true;
        // The tax group is saved first so the line can refer to it by rowId.
        taxGroup.save();
        InvoiceItem line = new InvoiceItem();
        line.taxGroupId = taxGroup.rowId;
        line.invoiceId = invoice.rowId;
        line.productName = "Kava mala";
        line.quantity = new Money(1);
        line.price = new Money(2);
        line.originalPrice = new Money(2);
        line.originalPriceWithTax = new Money(2);
        // A zero discount keeps priceWithTax equal to originalPriceWithTax, at 2.00.
        line.discountFactor = Money.ZERO;
        line.priceWithTax = new Money(2);
        line.totalPriceWithTax = new Money(2);
        line.save();
        PaymentType cash = new PaymentType();
        cash.name = "Gotovina";
        cash.code = "G";
        cash.paymentMethod = PaymentMethod.CASH;
        cash.save();
        InvoicePayment payment = new InvoicePayment();
        payment.invoiceId = invoice.rowId;
        payment.paymentTypeId = cash.rowId;
        payment.paymentTypeName = cash.name;
        payment.amount = new Money(2);
        payment.returnAmount = Money.ZERO;
        // Paid now, which makes this an invoice of today.
        payment.paymentUts = new java.util.Date();
        payment.save();
        invoice.getPayments().add(payment); // the stored invoice object keeps its payment list
        return invoice;
    }

    @Test
    public void croatianInvoiceThatCanStillBeFiscalizedIsReviewed() throws Exception {
        Screens.signIn(); // Croatia
        Invoice2 invoice = paidInvoice();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        // start2 launches the review from the home activity, and Screens.next takes the activity
        // that was started.
        BillReviewActivity.start2(home, invoice.rowId);
        BillReviewActivity review = (BillReviewActivity) Screens.next(home);
        assertTrue(review.canFiscalize());
        String shown = Screens.texts(review);
        assertTrue(shown, shown.contains("Kava mala") && shown.contains("2.00"));
        AutoCompleteTextView paymentType = review.findViewById(R.id.paymentType);
        // The first item in the payment-type adapter is the cash type saved by paidInvoice.
        assertEquals("Gotovina", String.valueOf(paymentType.getAdapter().getItem(0)));
    }

    /** An incoming invoice whose number is not entered yet opens for review. */
    @Test
    public void incomingInvoiceWithoutItsNumberIsReviewed() throws Exception {
        Screens.signIn(); // Croatia
        Invoice2 invoice = paidInvoice();
        // The same paid invoice is turned into an incoming one and its number is set to null
        // before it is saved again, so the review must open without an invoice number.
        invoice.invoiceType = InvoiceType.INCOMING_INVOICE;
        invoice.invoiceNum = null;
        invoice.save();
        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        BillReviewActivity.start2(home, invoice.rowId);
        BillReviewActivity review = (BillReviewActivity) Screens.next(home);
        String shown = Screens.texts(review);
        assertTrue(shown, shown.contains("Kava mala"));
    }

    /**
     * A Z report written as PDF opens in a viewer through the app's FileProvider. The screens that do
     * this (journal close, reports) ask for a licensed version first, which no test has; the test
     * starts where they go on after that check, at the report's PdfWriter, as JournalCloseActivity.exportPdf uses it.
     */
    @Test
    public void zReportPdfOpensThroughTheFileProvider() throws Exception {
        Screens.signIn();
        PdfWriter pdf = new PdfWriter("Z-2026-1", "Z IZVJESTAJ\nGotovina 2.00\nUkupno 2.00");
        // printText writes the PDF file, and openPdf then starts the viewer for it.
        pdf.printText();
        pdf.openPdf();
        // openPdf starts a chooser on the application. The viewing intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        // The authority must match the app's FileProvider, so the viewer receives a content URI
        // rather than a file path.
        assertEquals("eu.ralsaren.pantheonra.provider", uri.getAuthority());
        assertEquals("application/pdf", view.getType());
        // The file is looked up under filesDir/pdf by the URI's last segment, which ties the
        // provider's shared path to that directory.
        File shared = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf"), uri.getLastPathSegment());
        assertTrue(shared + " written", shared.length() > 0);
    }

    /** An invoice line made from the order's line, as OrderDetail's make-invoice links them. */
    private static Invoice2 invoiceFor(OrderItem ordered, String partnerName, String amount) throws Exception {
        Partner partner = new Partner();
        partner.name = partnerName;
        partner.save();
        // Only totalAmountWithTax is set, since the order's list shows just that amount.
        Invoice2 invoice = JournalManager.createInvoice(InvoiceType.INVOICE);
        invoice.partnerId = partner.rowId;
        invoice.totalAmountWithTax = new Money(amount);
        invoice.save();
        InvoiceItem line = new InvoiceItem();
        line.invoiceId = invoice.rowId;
        line.productName = ordered.productName;
        line.quantity = new Money(1);
        line.totalPriceWithTax = new Money(amount);
        line.save();
        // The link row joins the invoice line to the order line; the order screen is expected to
        // find the invoice through it.
        OrderItemLink link = new OrderItemLink();
        link.invoiceItemId = line.rowId;
        link.orderItemId = ordered.rowId;
        link.save();
        return invoice;
    }

    @Test
    public void orderListsItsInvoices() throws Exception {
        Screens.signIn();
        Screens.openJournal();
        Order order = new Order();
        order.orderUts = new java.util.Date();
        order.save();
        OrderItem ordered = new OrderItem();
        ordered.orderId = order.rowId;
        ordered.productName = "Torta";
        ordered.quantity = new Money(2);
        ordered.save();
        // Two invoices are linked to the same ordered line. Both amounts must appear, so the
        // screen has to list every linked invoice, not only the first.
        invoiceFor(ordered, "Kupac d.o.o.", "15.00");
        invoiceFor(ordered, "Drugi kupac", "7.50");

        Activity home = Screens.show(ProcessesActivity.class, new Intent());
        OrderInvoiceActivity.open(home, order.rowId);
        // The order's invoice screen is the activity that open started from home.
        String shown = Screens.texts(Screens.next(home));
        assertTrue(shown, shown.contains("15.00") && shown.contains("7.50"));
    }
}
