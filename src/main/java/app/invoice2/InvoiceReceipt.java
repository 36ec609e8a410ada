/*
 * Builds the printed internal invoice. The constructor loads the invoice, rejects any type other
 * than INTERNAL, and prepares the item table (InvoiceItems) and signature block (PaymentSummary)
 * that the receipt embeds. printCompact and printWide share one line-by-line layout in printBody.
 * printFull places customer and invoice details side by side and passes the header and footer to
 * the builder's headerText and footerText fields. Each layout lists company data, invoice data,
 * items, signatures, an optional note, matching print texts and a closing line. export fills the
 * preview buffer first and then sends the builder to the printer.
 */
package app.invoice2;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import error.AppException;

import app.model.CompanyUnit;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.Partner;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.PrintTextEntity;
import app.model.UserEntity;

import app.money.BillingException;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;

import app.report.ColumnText;
import app.report.Printable;
import app.report.ReportBase;
import app.report.ReportBuilder;
import app.report.TableWriter;

import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class InvoiceReceipt extends ReportBase implements Printable {

    private final Invoice2 invoice;
    private InvoiceItems items;
    private PaymentSummary summary;

    /**
     * The BillingException is thrown before any items are loaded, so a constructed receipt always
     * refers to an INTERNAL invoice.
     */
    public InvoiceReceipt(Long invoiceId) throws BillingException {
        invoice = Invoice2.findById(invoiceId);

        if (invoice.invoiceType != InvoiceType.INTERNAL)
            throw new BillingException(R.string.internalInvoiceNameOnly);

        items = new InvoiceItems();
        // Items are loaded here, so the receipt shows the database state at construction time, not
        // at print time.
        items.load(invoiceId);

        summary = new PaymentSummary(invoice);
    }

    /**
     * Example: a Slovenian VAT company with identifier 12345678 prints "SI 12345678". An
     * identifier that already contains SI is left as it is. The label is vatIdent when inPdv is
     * true and royalIdent otherwise.
     */
    private void printCountryLine(ReportBuilder builder, boolean inPdv) {
        String companyOib = AppSettings.getCompanyOib();

        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI"))
            companyOib = "SI" + " " + companyOib;

            builder.addLine(builder.getResourceString(inPdv ? R.string.vatIdent : R.string.royalIdent) + ": " + companyOib);
        }

    /**
     * Mode 1 matches only canceled invoices, 2 only non-canceled ones, and 3 any invoice. Any
     * other value matches none.
     */
    private boolean matchesMode(boolean canceled, byte invoiceMode) {
        return (invoiceMode == 1 && canceled) || (invoiceMode == 2 && !canceled) || (invoiceMode == 3);
    }

    /**
     * Looks up each payment's type and returns true on the first one the list contains
     * (List.contains, so equals decides). No payments gives false.
     */
    private boolean containsAnyGroup(ArrayList<InvoicePayment> payments, ArrayList<PaymentType> paymentTypes) {
        for (InvoicePayment payment : payments)
            if (paymentTypes.contains(PaymentType.findById(payment.paymentTypeId)))
                return true;

        return false;
    }

    /**
     * Recomputed on every call by loading the payments and their types. printBody calls it up to
     * three times.
     */
    private boolean hasAccountItems() {
        for (InvoicePayment payment : invoice.getPayments())
            if (PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.ACCOUNT)
                return true;

        return false;
    }

    /**
     * A print text is added only when all four conditions hold. An AppException from any of its
     * getters is logged, only that text is skipped, and the loop continues.
     */
    private void printPrintTexts(ReportBuilder builder) {
        for (PrintTextEntity print : PrintTextEntity.findAll())
            try {
                if (print.getInvoiceTypes().contains(invoice.invoiceType) &&
                        containsAnyGroup(invoice.getPayments(), print.getPaymentTypes()) &&
                        matchesMode(invoice.canceled, print.getCanceled()) &&
                        !print.isShowAsNote())
                    builder.addLine(print.text);
            } catch (AppException ex) {
                Log.error("ReportCompleteInvoice", "error parsing data from printtext");
            }
    }

    /**
     * Shared body for compact and wide output. The order of lines here is the order on paper.
     */
    private void printBody(ReportBuilder builder) throws BillingException {
        String header = AppSettings.getPrinterBillHeader();

        // The configured header is centered with spaces and followed by a blank line, but only
        // when it is set.
        if (!Format.isEmpty(header)) {
            builder.addCenteredTrimmed(header, ' ');
            builder.addLine("");
        }

        builder.addCenteredTrimmed(builder.getResourceString(R.string.internalInvoice).toUpperCase(), ' ');
        builder.addLine("");

        builder.addLine(AppSettings.getCompanyName());

        builder.addLine(buildHeader());

        // The bank account is printed only when the invoice has at least one account payment and
        // an account is configured.
        if (hasAccountItems() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
            builder.addLine(builder.getResourceString(R.string.bankaccnum) + ": " + AppSettings.getCompanyBankAccount());

        printCountryLine(builder, invoice.inPdv);

        if (AppSettings.getCompanyMb() != null)
            builder.addLine(builder.getResourceString(R.string.bhmbNum) + " " + AppSettings.getCompanyMb());

        CompanyUnit companyUnit = AppSettings.getCompanyUnit();
        // Without a company unit the label is followed by " - ", and the next two addLine calls
        // receive null.
        builder.addLine(builder.getResourceString(R.string.companyUnit) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));
        builder.addLine(companyUnit == null ? null : companyUnit.description);
        builder.addLine(companyUnit != null ? companyUnit.getAddress() : null);
        builder.addLine("");

        builder.addLine(builder.getResourceString(R.string.invoiceNumber) + invoice.invoiceRef);
        builder.addLine(builder.getResourceString(R.string.date) + Format.localDateTime(invoice.invoiceDate));

        if (invoice.orderNumber != null)
            builder.addLine(builder.getResourceString(R.string.orderNumber) + invoice.orderNumber);

        // Delivery and payment dates appear only for an invoice that has a customer and an account
        // payment.
        if (invoice.partnerId != null && hasAccountItems()) {
            if (invoice.deliveryDate != null)
                builder.addLine(builder.getResourceString(R.string.deliveryDate) + Format.localDate(invoice.deliveryDate));

            if (invoice.paymentDate != null)
                builder.addLine(builder.getResourceString(R.string.paymentDate) + Format.localDate(invoice.paymentDate));
        }

        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town))
            builder.addLine(builder.getResourceString(R.string.town) + companyUnit.town);

        UserEntity user = UserEntity.findById(invoice.userId);
        String userName = user.getBaseUsername();
        PosDevice posDevice = AppSettings.getPosDevice();

        // The width passed is the line width minus the length of the user text. For example, a
        // 32-character line and a 10-character "User:name" leave 22 for the register column.
        TableWriter tableWriter = new TableWriter(builder, 0, builder.getLineWidth() - (builder.getResourceString(R.string.user) + ":" + userName).length());
        // first column left aligned, second right aligned
        tableWriter.setAlignments(0, 1);
        tableWriter.writeRow(builder.getResourceString(R.string.cashRegisterInvoice) + " " + (posDevice == null ? "-" : posDevice.deviceNumber),
                builder.getResourceString(R.string.user) + ":" + userName);

        if (invoice.partnerId != null) {
            builder.addLine("");

            Partner partner = Partner.findByPartnerId(invoice.partnerId);
            builder.addLine(builder.getResourceString(R.string.customer));

            if (partner.name != null)
                builder.addWrappedText(partner.name);

            if (partner.oib != null)
                builder.addLine(builder.getResourceString(partner.isVat ? R.string.vatIdent : R.string.royalIdent) + " " + partner.oib);

            if (partner.street != null)
                builder.addWrappedText(partner.streetNum != null ? partner.street + " " + partner.streetNum : partner.street);

            if (partner.town != null)
                builder.addWrappedText(partner.zipCode != null ? partner.zipCode + " " + partner.town : partner.town);

            if (hasAccountItems()) {
                // Customer number format: "00 ", the partner code without its first character,
                // "-", the invoice number zero-padded to five digits (Locale.US keeps ASCII
                // digits), then the year of the invoice date. For example, code K123 and number 42
                // give "00 123-00042" followed by the year.
                StringBuilder partnerCode = new StringBuilder("00 ");
                if (invoice.partnerId != null)
                    partnerCode.append(partner.code.substring(1)).append("-");

                partnerCode.append(String.format(Locale.US, "%05d", invoice.invoiceNum));

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(invoice.invoiceDate);

                partnerCode.append(calendar.get(Calendar.YEAR));
                builder.addLine(builder.getResourceString(R.string.customerNumber) + partnerCode.toString());
            }
        }

        builder.addLine("");
        // The nested sections print through the same builder, so their lines follow the header in
        // one report.
        items.print(builder);
        builder.addLine("");
        summary.print(builder);
        builder.addLine("");

        if (!Format.isEmpty(invoice.note)) {
            builder.appendDashLine();
            builder.addLine(invoice.note);
            builder.appendDashLine();
        }

        // Print texts come after the note and before the footer.
        printPrintTexts(builder);

        String footer = AppSettings.getPrinterBillFooter();

        if (!Format.isEmpty(footer)) {
            builder.addLine("");
            builder.addCenteredTrimmed(footer, ' ');
        }

        builder.appendDashLine();
        builder.addCenteredTrimmed(builder.getResourceString(R.string.juertWebpage), ' ');
    }

    /**
     * Logs the builder's buffer, then replaces this report's inherited buffer with the builder
     * text. setLength(0) keeps repeated previews from piling up.
     */
    @Override
    public void preview(ReportBuilder builder) {
        builder.logBuffer();
        buffer.setLength(0);
        buffer.append(builder.getText());
    }

    /**
     * preview runs first so the buffer matches what is sent to the printer. The cash drawer is not
     * opened.
     */
    @Override
    public void export(ReportBuilder builder) throws PrinterException {
        preview(builder);
        new PrintController().printReport(builder, DrawerOpenOption.SKIP);
    }

    @Override
    public void printCompact(ReportBuilder builder) throws BillingException {
        printBody(builder);
    }

    @Override
    public void printWide(ReportBuilder builder) throws BillingException {
        printBody(builder);
    }

    @Override
    public void printFull(ReportBuilder builder) throws BillingException {
        String header = AppSettings.getPrinterBillHeader();

        // Unlike printBody, the header and footer are set on builder fields instead of being added
        // as lines, and the bank account line has no label.
        if (!Format.isEmpty(header))
            builder.headerText = header;

        builder.addLine(AppSettings.getCompanyName());
        builder.addLine(buildHeader());

        if (hasAccountItems() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
            builder.addLine(AppSettings.getCompanyBankAccount());

        printCountryLine(builder, invoice.inPdv);

        CompanyUnit companyUnit = AppSettings.getCompanyUnit();
        builder.addLine(builder.getResourceString(R.string.companyUnit) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));
        builder.addLine(companyUnit == null ? null : companyUnit.description);
        builder.addLine(companyUnit != null ? companyUnit.getAddress() : null);
        builder.addLine("");

        // ColumnText places the customer block (width 40) beside the invoice block (width 35).
        // Each block separates its lines with \n.
        ColumnText columnText = new ColumnText();
        StringBuilder partnerText = new StringBuilder();

        if (invoice.partnerId != null) {
            Partner partner = Partner.findByPartnerId(invoice.partnerId);

            partnerText.append(builder.getResourceString(R.string.customer)).append("\n");
            if (partner.name != null)
                partnerText.append(partner.name).append("\n");

            if (partner.oib != null)
                partnerText.append(builder.getResourceString(partner.isVat ? R.string.vatIdent : R.string.royalIdent)).append(" ").append(partner.oib).append("\n");

            if (partner.street != null)
                partnerText.append(partner.streetNum != null ? partner.street + " " + partner.streetNum : partner.street).append("\n");

            if (partner.town != null)
                partnerText.append(partner.zipCode != null ? partner.zipCode + " " + partner.town : partner.town);
        }

        columnText.addColumn(partnerText.toString(), 40, 5);

        StringBuilder headerText = new StringBuilder();
        PosDevice posDevice = AppSettings.getPosDevice();

        headerText.append(builder.getResourceString(R.string.invoiceNumber)).append(invoice.invoiceRef).append("\n");

        if (invoice.orderNumber != null)
            headerText.append(builder.getResourceString(R.string.orderNumber)).append(invoice.orderNumber).append("\n");

        headerText.append(builder.getResourceString(R.string.date)).append(Format.localDateTime(invoice.invoiceDate)).append("\n");

        // Here delivery and payment dates need only a customer. There is no account-payment check
        // as in printBody.
        if (invoice.partnerId != null) {
            if (invoice.deliveryDate != null)
                headerText.append(builder.getResourceString(R.string.deliveryDate)).append(Format.localDate(invoice.deliveryDate)).append("\n");

            if (invoice.paymentDate != null)
                headerText.append(builder.getResourceString(R.string.paymentDate)).append(Format.localDate(invoice.paymentDate)).append("\n");
        }

        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town))
            headerText.append(builder.getResourceString(R.string.town)).append(companyUnit.town).append("\n");

        headerText.append(builder.getResourceString(R.string.cashRegisterInvoice)).append(": ").append(posDevice == null ? "-" : posDevice.deviceNumber).append("\n");
        headerText.append(builder.getResourceString(R.string.user)).append(": ").append(UserEntity.findById(invoice.userId).getBaseUsername());

        columnText.addColumn(headerText.toString(), 35, 0);
        builder.addLine(columnText.toString());

        builder.addLine("");
        items.print(builder);
        builder.addLine("");
        summary.print(builder);
        builder.addLine("");

        if (!Format.isEmpty(invoice.note)) {
            builder.appendDashLine();
            builder.addLine(invoice.note);
            builder.appendDashLine();
        }

        printPrintTexts(builder);

        String footer = AppSettings.getPrinterBillFooter();

        // An empty footer leaves builder.footerText as it was.
        if (!Format.isEmpty(footer))
            builder.footerText = footer;

        builder.appendDashLine();
        builder.addCenteredTrimmed(builder.getResourceString(R.string.juertWebpage), ' ');
    }

    /**
     * Slashes and backslashes become underscores, so "12/1/3" gives "internal_12_1_3". Any
     * exception, such as one from a null invoiceRef, falls back to "internal".
     */
    @Override
    public String getFilename() {
        try {
            return "internal_" + invoice.invoiceRef.replace("/", "_").replace("\\", "_");
        } catch (Exception ex) {
            return "internal";
        }
    }

}
