/*
 * Renders one fiscalized invoice as receipt text through a ReportBuilder, for preview, printing
 * and export. A constructor loads the invoice and rejects invoice types other than INVOICE, VKR
 * and TRAINING, or a stored language that differs from the device language. It then preloads the
 * item report and the VAT breakdown, so construction must finish before any render call. Each
 * render method parses the stored response and request JSON of the last fiscal log for the
 * invoice. It then writes the header, fiscal identifiers, partner block, items, payments, totals,
 * insurance, VAT, footer and a verification code in a fixed order, with the isCopy flag, the
 * cancel state and the configured country choosing which blocks and titles appear.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import app.model.CompanyUnit;
import app.model.FiskalLog;
import app.model.Invoice2;
import app.model.InvoiceCopyEntity;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.MoveVetInsurance;
import app.model.Partner;
import app.model.PaymentType;
import app.model.UserEntity;
import app.money.BillingException;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Class used for writing/printing/previewing invoices.
 */
@SuppressLint("DefaultLocale")
public class InvoiceDocument extends ReportBase implements Printable {

    /**
     * Loaded once by a constructor and read by every render method; the reference is final, but a
     * render may still call markPrinted on it, so the object can change between renders.
     */
    private final Invoice2 invoice;

    /**
     * Item report for the invoice, filled by loadItems in the constructor; its print output forms
     * the item section, and its totalAmount is the base for the change row.
     */
    private InvoiceReport3 payments;

    /**
     * VAT breakdown filled by loadByInvoiceId; grossTotal supplies the printed total amount, while
     * taxTotal and the entries list decide whether the breakdown is printed at all.
     */
    private TaxBreakdownReport vat;

    /**
     * Stays false unless the two-argument constructor sets it; it selects the titles, the OIB and
     * comment rows, which fiscal code is printed, and the Serbian copy marker.
     */
    private boolean isCopy = false;

    /**
     * Report for the single invoice.
     * @param invoiceId - primary key of the invoice.
     */
    public InvoiceDocument(Long invoiceId) throws BillingException {
        invoice = Invoice2.findById(invoiceId);
        // Only the three listed types pass; any other invoice type throws here, before the item
        // and VAT reports are created or loaded.
        if ((invoice.invoiceType != InvoiceType.INVOICE)
                && (invoice.invoiceType != InvoiceType.VKR)
                && (invoice.invoiceType != InvoiceType.TRAINING)) {
            throw new BillingException(R.string.cannot_print_non_invoice_type);
        }
        // A null stored language is accepted. Otherwise it must equal the two- or three-letter
        // code from Locale.getDefault(), so an invoice stored as "hr" on a device set to "en"
        // throws, passing "hr" as the message argument.
        if (invoice.invoiceLanguage != null &&
                !invoice.invoiceLanguage.equals(Locale.getDefault().getLanguage())) {
            throw new BillingException(R.string.language_changed_for_partner, invoice.invoiceLanguage);
        }
        // Both reports are created and then loaded in this order, so the fields are never null
        // once the constructor returns; a render assumes this loading has already happened.
        payments = new InvoiceReport3(invoiceId);
        vat = new TaxBreakdownReport();
        payments.loadItems(invoiceId);
        vat.loadByInvoiceId(invoiceId);
    }

    /**
     * Returns true if invoice is addressed to the partner.
     */
    private boolean hasPartner(Invoice2 invoice) {
        // True when either a partner id or a stored subject exists, so code that builds a subject
        // from the partner may rely on partnerId being set whenever getSubject() returns null.
        return invoice.partnerId != null || invoice.getSubject() != null;
    }

    /**
     * Returns true if invoice has payment item of account type.
     */
    private boolean hasAccountItems() {
        // Looks up the PaymentType of each payment in turn and returns on the first ACCOUNT
        // method; an empty payment list yields false. Every call repeats the lookups, and a render
        // calls this several times.
        for (InvoicePayment item : invoice.getPayments()) {
            if (PaymentType.findById(item.paymentTypeId).paymentMethod == PaymentMethod.ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints invoice to the builder.
     */
    private void writeFullInvoice(ReportBuilder builder) throws BillingException {

        // Read before any parsing, but written only after both JSON payloads parse, so a parse
        // failure leaves the builder untouched by this method.
        String billHeader = AppSettings.getPrinterBillHeader();

        // get data for the receipt

        ArrayList<FiskalLog> logs = FiskalLog.findByInvoiceId(invoice.rowId);
        // Uses the last entry of the list returned for the invoice. An empty list makes get(-1)
        // throw IndexOutOfBoundsException before anything is written to the builder.
        FiskalLog log = logs.get(logs.size() - 1);

        // The plain mapper reads the response. The second mapper parses request dates only in the
        // pattern shown, with seconds precision and a literal T, which the issuedAt field of
        // Snapshot depends on.
        Gson jsonMapper = new Gson();
        Gson jsonMapper2 = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        InvoiceResult receiptData;
        Snapshot codeSnapshot;

        // Only JsonSyntaxException is caught; it is rethrown as a BillingException with the
        // database-error message, and the parser exception is kept as the cause.
        try {
            receiptData = jsonMapper.fromJson(log.response, InvoiceResult.class);
            codeSnapshot = jsonMapper2.fromJson(log.request, Snapshot.class);
        }
        catch(JsonSyntaxException e) {
            throw new BillingException(R.string.common_database_error, e);
        }

        // Insurance extras may be null; the two insurance blocks below test the object, its amount
        // and its factor before using any of them.
        MoveVetInsurance insurance = invoice.getExtras();

        // The configured header is centered, trimmed and followed by one blank line; a null or
        // empty header skips both.
        if (!Format.isEmpty(billHeader)) {
            builder.addCenteredTrimmed(billHeader, ' ');
            builder.addLine("");
        }

        // The company unit is used later only to decide whether to add a blank line.
        CompanyUnit localUnit = AppSettings.getCompanyUnit();

        // Title choice, case by case: an original INVOICE gets the bill title, an original VKR
        // gets no title, and any copy, as well as any TRAINING invoice, gets the copy-bill title.
        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitleCentered(builder.getResourceString(R.string.bill));
            }
        }
        else {
            builder.addTitleCentered(builder.getResourceString(R.string.copy_bill));
        }

        // Each label row passes the label and then the value with a width equal to the line width
        // minus the label length; with a 40-column line and an 8-character label, the value gets
        // width 32.
        String line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.bill_no), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceNumber, builder.getLineWidth() - builder.getResourceString(R.string.bill_no).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.time), 1);
        // The fiscal response time is formatted by Date.toLocaleString, so its layout follows the
        // device default locale and may differ from Format helpers used elsewhere.
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.time).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.business_unit), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.locationName, builder.getLineWidth() - builder.getResourceString(R.string.business_unit).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.cashier), 1);
        // The cashier comes from the request snapshot, while the operator on the next row comes
        // from the response, so the two rows can show different names.
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.cashier, builder.getLineWidth() - builder.getResourceString(R.string.cashier).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.operator), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.requestedBy, builder.getLineWidth() - builder.getResourceString(R.string.operator).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.code), 1);
        // The code row prints the reference field of the parsed request.
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.reference, builder.getLineWidth() - builder.getResourceString(R.string.code).length()));


        // Together with the next block, this prints the partner OIB when the cancel state and
        // isCopy differ: a canceled original or a non-canceled copy. It needs a partner id and a
        // non-null OIB on that partner.
        if (invoice.canceled && !isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }
        if (!invoice.canceled && isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }

        // Each of the two conditions adds the request comment row on its own; a comment is needed
        // in both cases, and an original that is not canceled never shows it.
        if (isCopy && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        if (invoice.canceled && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        // The invoice reference and the request issue time follow on every receipt, whatever the
        // copy and cancel state.
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.refference), 1);
        builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceRef, builder.getLineWidth() - builder.getResourceString(R.string.refference).length()));
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference_date), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.issuedAt.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.reference_date).length()));

        // For a canceled original, extraValue is printed as the fiscal code, with invoiceDate on
        // the next row.
        if (!isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        // For a canceled copy, extraValue is preferred and jirCode is used only when extraValue is
        // null.
        if (isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            if (invoice.extraValue != null) {
                builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            else {
                builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        // A copy of an invoice that is not canceled shows jirCode and invoiceDate; an original
        // that is not canceled gets neither row.
        if (isCopy && !invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        // The IBAN row needs at least one account-type payment and a bank account that
        // TextUtils.isEmpty accepts as non-empty, so both null and "" skip it.
        if (hasAccountItems()) {
            if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
                builder.addLine(builder.getResourceString(R.string.iban) +
                        ": " + AppSettings.getCompanyBankAccount());
            }
        }

        // Any render with a company MB configured calls markPrinted, so rendering is not free of
        // side effects; this happens before the latest print record is read below.
        if (AppSettings.getCompanyMb() != null) {
            invoice.markPrinted();
        }

        // Read after markPrinted, so any print record that call writes is what the copy-banner
        // check sees.
        InvoiceCopyEntity copy = invoice.getLatestPrint();

        // The starred copy banner appears only in Slovenia or Montenegro and only when the latest
        // copyNumber is above zero; a record numbered 0 gets no banner, and one numbered 1 gets
        // it.
        if (copy != null && AppSettings.isSloveniaOrMontenegro() && copy.copyNumber > 0) {
            builder.addCentered(" " + builder.getResourceString(R.string.copy) + " ", '*');
            builder.addLine("");
        }

        // Delivery and payment dates are shown only for partner invoices with an account payment,
        // and each date is printed only when it is set.
        if (hasPartner(invoice) && hasAccountItems()) {

            if (invoice.deliveryDate != null) {
                builder.addLine(builder.getResourceString(R.string.delivery_date) +
                        Format.localDate(invoice.deliveryDate));
            }

            if (invoice.paymentDate != null) {
                builder.addLine(builder.getResourceString(R.string.payment_date) +
                        Format.localDate(invoice.paymentDate));
            }
        }

        // Only adds spacing; a unit with an empty town, or no unit at all, adds no blank line.
        if (localUnit != null && !TextUtils.isEmpty(localUnit.town)) {
            builder.addLine("");
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        String userName = user.getBaseUsername();
        AppSettings.getPosDevice();

        String userText = builder.getResourceString(R.string.user);
        int count = builder.getLineWidth() - (userText + ":" + userName).length();
        TableWriter table = new TableWriter(builder, 0, count);
        table.setAlignments(0, 1);

        // In the partner block the subject stored on the invoice wins; otherwise one is built from
        // the partner, which hasPartner guarantees exists in that case.
        if (hasPartner(invoice)) {
            builder.addLine("");
            MoveSubject subject = invoice.getSubject();
            if (subject == null) {
                subject = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
            }
            // Outside Montenegro the heading follows the company R1/R2 option (R1 gives recipient,
            // R2 gives payer, any other value gives bill recipient); Montenegro always uses bill
            // recipient.
            if (AppSettings.getCountry() != Country.MONTENEGRO) {
                if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R1) {
                    builder.addLine(builder.getResourceString(R.string.recipient));
                }
                else {
                    if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R2) {
                        builder.addLine(builder.getResourceString(R.string.payer));
                    }
                    else {
                        builder.addLine(builder.getResourceString(R.string.bill_recipient));
                    }
                }
            }
            else {
                builder.addLine(builder.getResourceString(R.string.bill_recipient));
            }
            // The name is wrapped by the builder instead of being padded, so long names take
            // several lines.
            if (subject.name != null) {
                builder.addWrappedText(subject.name);
            }

            // The VAT-number row is printed only for a subject with no partner id behind it.
            if (subject.vatNumber != null) {
                if (invoice.partnerId == null) {
                    builder.addLine(builder.getResourceString(R.string.vat_number) + " " + subject.vatNumber);
                }
                else {
                    Partner.findByPartnerId(invoice.partnerId);
                }
            }

            // A multi-line address is split on newlines, and each part is wrapped on its own, so
            // "Street 1\nTown" prints as at least two lines.
            if (subject.address != null) {
                String[] address = subject.address.split("\n");
                for (String part : address) {
                    builder.addWrappedText(part);
                }
            }

            // Transaction reference is printed only when an account-type payment exists, matching
            // the IBAN condition above.
            if (hasAccountItems()) {
                builder.addLine(builder.getResourceString(R.string.transaction_ref) + subject.transactionReferenceNumber);
            }
        }

        // Items are written before the payment check, so the empty-payments exception leaves a
        // builder that already holds the header and the item lines.
        payments.print(builder);

        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.invoice_has_no_payments);
        }

        // Both totals are formatted once; the paid-amount string also sets the table layout on the
        // next lines.
        final String totalAmount = Format.localCurrency(invoice.totalAmountWithTax);
        final String paidAmount = Format.localCurrency(invoice.paidAmount);

        // The label width leaves room for the paid amount plus one space; with a 40-column line
        // and "100.00" (6 characters), the width passed is 40 - 6 - 1 = 33.
        table = new TableWriter(builder, 0, builder.getLineWidth() - paidAmount.length() - 1);
        table.setAlignments(0, 1);

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total_amount), 1);
        // The absolute gross total is shown, so a breakdown that sums to -50.00 prints as 50.00.
        builder.addLine(builder.formatAmountColumn(line, vat.grossTotal.abs(), builder.getLineWidth() - builder.getResourceString(R.string.total_amount).length()));
        builder.appendDashLine();

        // A single payment on an invoice that is not canceled shows the invoice paidAmount rather
        // than the item amount; canceled invoices and multiple payments list each payment with its
        // own amount.
        if (invoice.getPayments().size() == 1 && !invoice.canceled) {
            table.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmount);
        }
        else {
            for (InvoicePayment item : invoice.getPayments()) {
                table.writeRow(item.paymentTypeName.trim(), Format.localCurrency(item.amount));
            }
        }

        // Change is the paid amount minus the item total, shown only when above 0.01 and never for
        // canceled invoices; paying 50.00 for 47.30 prints 2.70, while a 0.01 difference prints
        // nothing.
        if (!invoice.canceled) {
            if (invoice.paidAmount.subtract(payments.totalAmount)
                    .greaterThan(0.01)) {
                table.writeRow(builder.getResourceString(R.string.change),
                        Format.localCurrency(invoice.paidAmount.subtract(payments.totalAmount)));
            }
        }

        // In Serbia, copies and TRAINING invoices each add the copy marker under a double line; a
        // TRAINING copy meets both conditions.
        if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        // The insurance section needs extras with a positive amount and a factor; otherwise only a
        // double line closes the totals.
        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDashLine();

            table.writeRow(builder.getResourceString(R.string.total_services),
                    Format.localCurrency(invoice.totalAmount));

            // The VAT value row appears only for invoices in the VAT system.
            if (invoice.inPdv) {
                table.writeRow(builder.getResourceString(R.string.vat_value),
                        Format.localCurrency(invoice.totalTax));
            }
            
            table.writeRow(builder.getResourceString(R.string.total_sum), totalAmount);
            builder.appendDoubleLine();
            
            // The label is the factor times 100, rounded to cents with trailing zeros stripped and
            // shown in plain notation, so a factor of 0.25 is printed as 25 followed by the
            // percentage label.
            table.writeRow(insurance.insuranceFactor.multiply(Money.ONE_HUNDRED)
                    .roundToCents().stripTrailingZeros().toPlainString() +
                    builder.getResourceString(R.string.percent_for_vet_offices),
                    Format.localCurrency(insurance.insuranceAmount));
            
            builder.appendDoubleLine();
            // Amount to pay is the total with tax minus the insurance share, e.g. 120.00 - 30.00 =
            // 90.00.
            table.writeRow(builder.getResourceString(R.string.total_to_pay),
                    Format.localCurrency(
                            invoice.totalAmountWithTax.subtract(insurance.insuranceAmount)));

        }
        else {
            builder.appendDoubleLine();
        }


        // Commission sales print only a title and never the breakdown; otherwise the breakdown
        // prints when the tax total is nonzero or any entries exist.
        if (AppSettings.isCommissionSales()) {
            builder.addLine(builder.getResourceString(R.string.commission_no_vat_title));
        }
        else if (!(vat.taxTotal.equalTo(Money.ZERO)) || vat.entries.size() > 0) {
            vat.print(builder);
        }

        // The no-VAT line depends only on inPdv and can follow the breakdown above.
        if (!invoice.inPdv) {
            builder.addLine(builder.getResourceString(R.string.no_vat));
        }

        builder.addLine("");

        // Fees are shown only when non-null and not zero as a double, in an amount column of width
        // 10.
        if (invoice.totalAmountFee != null &&
                !Format.isZero(invoice.totalAmountFee.doubleValue())) {
            builder.addTrimmedLine(builder.formatAmountColumn(
                    builder.getResourceString(R.string.total_fees),
                    invoice.totalAmountFee, 10));
        }

        // The order number is appended directly after its label, with no padding.
        if (invoice.orderNumber != null) {
            builder.addLine(builder.getResourceString(R.string.order_number) + invoice.orderNumber);
        }

        // The tax date, total and counter rows all come from the parsed fiscal response, not from
        // the invoice record.
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.tax_date), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), builder.getLineWidth() -
                builder.getResourceString(R.string.tax_date).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total), 1);
        builder.addLine(line + ReportBuilder.padLeft(Format.localCurrency(receiptData.totalAmount), builder.getLineWidth() -
                builder.getResourceString(R.string.total).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceCounter, builder.getLineWidth() -
                builder.getResourceString(R.string.reference).length()));

        // VKR lines require a valid license for Slovenia and both the VKR date and number; a null
        // set or serial number prints as an empty value through nvl.
        if (AppSettings.isLicenseValidForCountry() && AppSettings.getCountry() == Country.SLOVENIA) {
            if (invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null) {
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_date) +
                        Format.localDate(invoice.vkrInvoiceDate));
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_number) +
                        Format.nvl(invoice.vkrInvoiceNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_set_number) +
                        Format.nvl(invoice.vkrSetNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_serial_number) +
                        Format.nvl(invoice.vkrSerialNumber, ""));
            }
        }

        // Same condition as the totals section, so policy details print only when the insurance
        // amounts were shown above.
        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDoubleLine();
            builder.addLine(builder.getResourceString(R.string.calculation_with_insurance_number));
            builder.addLine(ReportBuilder.padLeft(insurance.insurancePolicyNumber, builder.getLineWidth()));
            builder.addLine(builder.getResourceString(R.string.insurance_name));
            builder.addLine(ReportBuilder.padLeft(insurance.insuranceName, builder.getLineWidth()));
            builder.appendDashLine();
        }

        // Online card transactions for the invoice are written by CardReport at this point, after
        // the totals and before the note.
        CardReport.printOnlineTransactions(builder, invoice);

        // A note is framed by dash lines and added unwrapped as a single line.
        if (!Format.isEmpty(invoice.note)) {
            builder.appendDashLine();
            builder.addLine(invoice.note);
            builder.appendDashLine();
        }

        // The footer is read here, at the end, and is centered and trimmed like the header.
        String billFooter = AppSettings.getPrinterBillFooter();
        if (!Format.isEmpty(billFooter)) {
            builder.addCenteredTrimmed(billFooter, ' ');
        }

        builder.appendDoubleLine();

        // The verification URL from the response becomes the builder code after the closing double
        // line.
        builder.setCode(receiptData.verificationUrl);

        // The closing title follows the same cases as the opening title: an original INVOICE gets
        // the closing text, an original VKR gets none, and copies and TRAINING invoices get the
        // copy title.
        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitleCentered(builder.getResourceString(R.string.bill_closing));
            }
        }
        else {
            builder.addTitleCentered(builder.getResourceString(R.string.copy_bill));
        }
    }

    /**
     * Prints invoice to the builder.
     */
    private void writeCompactInvoice(ReportBuilder builder) throws BillingException {

        // Writes the same blocks in the same order, with the same layout arithmetic, as
        // writeFullInvoice; printWide reaches this method.
        String billHeader = AppSettings.getPrinterBillHeader();

        // get data for the receipt

        ArrayList<FiskalLog> logs = FiskalLog.findByInvoiceId(invoice.rowId);
        // The last log entry for the invoice is parsed; with no entries this throws before any
        // output.
        FiskalLog log = logs.get(logs.size() - 1);

        Gson jsonMapper = new Gson();
        Gson jsonMapper2 = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        InvoiceResult receiptData;
        Snapshot codeSnapshot;

        try {
            // The response gives the number, time, location, operator, total, counter and
            // verification URL; the request gives the cashier, code, comment and issue time.
            receiptData = jsonMapper.fromJson(log.response, InvoiceResult.class);
            codeSnapshot = jsonMapper2.fromJson(log.request, Snapshot.class);
        }
        catch(JsonSyntaxException e) {
            throw new BillingException(R.string.common_database_error, e);
        }

        MoveVetInsurance insurance = invoice.getExtras();

        if (!Format.isEmpty(billHeader)) {
            builder.addCenteredTrimmed(billHeader, ' ');
            builder.addLine("");
        }

        CompanyUnit localUnit = AppSettings.getCompanyUnit();

        // An original VKR receipt starts with no title, an original INVOICE uses the bill title,
        // and copies or TRAINING invoices use the copy title.
        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitleCentered(builder.getResourceString(R.string.bill));
            }
        }
        else {
            builder.addTitleCentered(builder.getResourceString(R.string.copy_bill));
        }

        String line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.bill_no), 1);
        // The value width is the line width minus the label length, so a longer translated label
        // narrows its value column.
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceNumber, builder.getLineWidth() - builder.getResourceString(R.string.bill_no).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.time), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.time).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.business_unit), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.locationName, builder.getLineWidth() - builder.getResourceString(R.string.business_unit).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.cashier), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.cashier, builder.getLineWidth() - builder.getResourceString(R.string.cashier).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.operator), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.requestedBy, builder.getLineWidth() - builder.getResourceString(R.string.operator).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.code), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.reference, builder.getLineWidth() - builder.getResourceString(R.string.code).length()));


        // The OIB row appears for a canceled original or a non-canceled copy, and only when the
        // partner record has an OIB.
        if (invoice.canceled && !isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }
        if (!invoice.canceled && isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }

        if (isCopy && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        if (invoice.canceled && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.refference), 1);
        builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceRef, builder.getLineWidth() - builder.getResourceString(R.string.refference).length()));
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference_date), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.issuedAt.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.reference_date).length()));

        // The three fiscal-code blocks cover canceled originals, canceled copies and non-canceled
        // copies; an original that is not canceled shows no fiscal code.
        if (!isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            if (invoice.extraValue != null) {
                builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            else {
                builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (isCopy && !invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (hasAccountItems()) {
            if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
                builder.addLine(builder.getResourceString(R.string.iban) +
                        ": " + AppSettings.getCompanyBankAccount());
            }
        }

        // With a company MB configured, this render calls markPrinted before the copy banner reads
        // the latest print record.
        if (AppSettings.getCompanyMb() != null) {
            invoice.markPrinted();
        }

        InvoiceCopyEntity copy = invoice.getLatestPrint();

        // The starred banner is limited to Slovenia and Montenegro and needs copyNumber above
        // zero.
        if (copy != null && AppSettings.isSloveniaOrMontenegro() && copy.copyNumber > 0) {
            builder.addCentered(" " + builder.getResourceString(R.string.copy) + " ", '*');
            builder.addLine("");
        }

        if (hasPartner(invoice) && hasAccountItems()) {

            if (invoice.deliveryDate != null) {
                builder.addLine(builder.getResourceString(R.string.delivery_date) +
                        Format.localDate(invoice.deliveryDate));
            }

            if (invoice.paymentDate != null) {
                builder.addLine(builder.getResourceString(R.string.payment_date) +
                        Format.localDate(invoice.paymentDate));
            }
        }

        if (localUnit != null && !TextUtils.isEmpty(localUnit.town)) {
            builder.addLine("");
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        String userName = user.getBaseUsername();
        AppSettings.getPosDevice();

        String userText = builder.getResourceString(R.string.user);
        int count = builder.getLineWidth() - (userText + ":" + userName).length();
        TableWriter table = new TableWriter(builder, 0, count);
        table.setAlignments(0, 1);

        // The recipient heading, name, VAT number, address and transaction reference follow the
        // same rules as in writeFullInvoice.
        if (hasPartner(invoice)) {
            builder.addLine("");
            MoveSubject subject = invoice.getSubject();
            if (subject == null) {
                subject = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
            }
            if (AppSettings.getCountry() != Country.MONTENEGRO) {
                if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R1) {
                    builder.addLine(builder.getResourceString(R.string.recipient));
                }
                else {
                    if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R2) {
                        builder.addLine(builder.getResourceString(R.string.payer));
                    }
                    else {
                        builder.addLine(builder.getResourceString(R.string.bill_recipient));
                    }
                }
            }
            else {
                builder.addLine(builder.getResourceString(R.string.bill_recipient));
            }
            if (subject.name != null) {
                builder.addWrappedText(subject.name);
            }

            if (subject.vatNumber != null) {
                if (invoice.partnerId == null) {
                    builder.addLine(builder.getResourceString(R.string.vat_number) + " " + subject.vatNumber);
                }
                else {
                    Partner.findByPartnerId(invoice.partnerId);
                }
            }

            if (subject.address != null) {
                String[] address = subject.address.split("\n");
                for (String part : address) {
                    builder.addWrappedText(part);
                }
            }

            if (hasAccountItems()) {
                builder.addLine(builder.getResourceString(R.string.transaction_ref) + subject.transactionReferenceNumber);
            }
        }

        // Item lines print before the payment check, so a BillingException for missing payments
        // leaves partial output in the builder.
        payments.print(builder);

        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.invoice_has_no_payments);
        }

        final String totalAmount = Format.localCurrency(invoice.totalAmountWithTax);
        final String paidAmount = Format.localCurrency(invoice.paidAmount);

        table = new TableWriter(builder, 0, builder.getLineWidth() - paidAmount.length() - 1);
        table.setAlignments(0, 1);

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total_amount), 1);
        // The total row uses the absolute gross total of the VAT breakdown, not the invoice
        // totalAmountWithTax formatted above.
        builder.addLine(builder.formatAmountColumn(line, vat.grossTotal.abs(), builder.getLineWidth() - builder.getResourceString(R.string.total_amount).length()));
        builder.appendDashLine();

        if (invoice.getPayments().size() == 1 && !invoice.canceled) {
            table.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmount);
        }
        else {
            for (InvoicePayment item : invoice.getPayments()) {
                table.writeRow(item.paymentTypeName.trim(), Format.localCurrency(item.amount));
            }
        }

        // Change needs more than 0.01 over the item total and is skipped for canceled invoices.
        if (!invoice.canceled) {
            if (invoice.paidAmount.subtract(payments.totalAmount)
                    .greaterThan(0.01)) {
                table.writeRow(builder.getResourceString(R.string.change),
                        Format.localCurrency(invoice.paidAmount.subtract(payments.totalAmount)));
            }
        }

        if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        // With qualifying insurance, the section lists services, optional VAT, the total, the
        // insurance percentage and share, and the amount to pay; otherwise a double line ends the
        // totals.
        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDashLine();

            table.writeRow(builder.getResourceString(R.string.total_services),
                    Format.localCurrency(invoice.totalAmount));

            if (invoice.inPdv) {
                table.writeRow(builder.getResourceString(R.string.vat_value),
                        Format.localCurrency(invoice.totalTax));
            }

            table.writeRow(builder.getResourceString(R.string.total_sum), totalAmount);
            builder.appendDoubleLine();

            table.writeRow(insurance.insuranceFactor.multiply(Money.ONE_HUNDRED)
                            .roundToCents().stripTrailingZeros().toPlainString() +
                            builder.getResourceString(R.string.percent_for_vet_offices),
                    Format.localCurrency(insurance.insuranceAmount));

            builder.appendDoubleLine();
            table.writeRow(builder.getResourceString(R.string.total_to_pay),
                    Format.localCurrency(
                            invoice.totalAmountWithTax.subtract(insurance.insuranceAmount)));

        }
        else {
            builder.appendDoubleLine();
        }


        // Commission sales replace the breakdown with a title; otherwise a nonzero tax total or
        // any entry triggers it.
        if (AppSettings.isCommissionSales()) {
            builder.addLine(builder.getResourceString(R.string.commission_no_vat_title));
        }
        else if (!(vat.taxTotal.equalTo(Money.ZERO)) || vat.entries.size() > 0) {
            vat.print(builder);
        }

        if (!invoice.inPdv) {
            builder.addLine(builder.getResourceString(R.string.no_vat));
        }

        builder.addLine("");

        if (invoice.totalAmountFee != null &&
                !Format.isZero(invoice.totalAmountFee.doubleValue())) {
            builder.addTrimmedLine(builder.formatAmountColumn(
                    builder.getResourceString(R.string.total_fees),
                    invoice.totalAmountFee, 10));
        }

        if (invoice.orderNumber != null) {
            builder.addLine(builder.getResourceString(R.string.order_number) + invoice.orderNumber);
        }

        // The fiscal response rows use the full line width for their value columns.
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.tax_date), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), builder.getLineWidth() -
                builder.getResourceString(R.string.tax_date).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total), 1);
        builder.addLine(line + ReportBuilder.padLeft(Format.localCurrency(receiptData.totalAmount), builder.getLineWidth() -
                builder.getResourceString(R.string.total).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceCounter, builder.getLineWidth() -
                builder.getResourceString(R.string.reference).length()));

        if (AppSettings.isLicenseValidForCountry() && AppSettings.getCountry() == Country.SLOVENIA) {
            if (invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null) {
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_date) +
                        Format.localDate(invoice.vkrInvoiceDate));
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_number) +
                        Format.nvl(invoice.vkrInvoiceNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_set_number) +
                        Format.nvl(invoice.vkrSetNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_serial_number) +
                        Format.nvl(invoice.vkrSerialNumber, ""));
            }
        }

        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDoubleLine();
            builder.addLine(builder.getResourceString(R.string.calculation_with_insurance_number));
            builder.addLine(ReportBuilder.padLeft(insurance.insurancePolicyNumber, builder.getLineWidth()));
            builder.addLine(builder.getResourceString(R.string.insurance_name));
            builder.addLine(ReportBuilder.padLeft(insurance.insuranceName, builder.getLineWidth()));
            builder.appendDashLine();
        }

        CardReport.printOnlineTransactions(builder, invoice);

        if (!Format.isEmpty(invoice.note)) {
            builder.appendDashLine();
            builder.addLine(invoice.note);
            builder.appendDashLine();
        }

        String billFooter = AppSettings.getPrinterBillFooter();
        if (!Format.isEmpty(billFooter)) {
            builder.addCenteredTrimmed(billFooter, ' ');
        }

        builder.appendDoubleLine();

        // The code is set from the response URL before the closing title is added.
        builder.setCode(receiptData.verificationUrl);

        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitleCentered(builder.getResourceString(R.string.bill_closing));
            }
        }
        else {
            builder.addTitleCentered(builder.getResourceString(R.string.copy_bill));
        }
    }

    @Override
    public void preview(ReportBuilder builder) {
        // Logs the builder buffer, then replaces the buffer field contents with the builder text,
        // so a later preview drops earlier output instead of appending to it.
        builder.logBuffer();
        buffer.setLength(0);
        buffer.append(builder.getText());
    }

    @Override
    public void export(ReportBuilder builder) throws PrinterException {
        // Runs preview first, so the buffer field matches what is printed, then prints with the
        // cash drawer option SKIP; a PrinterException from printing propagates to the caller.
        preview(builder);
        PrintController pc = new PrintController();
        pc.printReport(builder, DrawerOpenOption.SKIP);
    }

    @Override
    public void printCompact(ReportBuilder builder) throws BillingException {
        // The compact print path renders through writeFullInvoice.
        writeFullInvoice(builder);
    }

    @Override
    public void printWide(ReportBuilder builder) throws BillingException {
        // The wide print path renders through writeCompactInvoice.
        writeCompactInvoice(builder);
    }

    @Override
    public void printFull(ReportBuilder builder) throws BillingException {

        // Follows the same sequence as the private writers, except for the OIB condition, a time
        // label padded with 4, fixed widths for the fiscal rows, and the closing separator and
        // title calls.
        String billHeader = AppSettings.getPrinterBillHeader();

        // get data for the receipt

        ArrayList<FiskalLog> logs = FiskalLog.findByInvoiceId(invoice.rowId);
        // As in the other renders, an empty fiscal log list throws IndexOutOfBoundsException here.
        FiskalLog log = logs.get(logs.size() - 1);

        Gson jsonMapper = new Gson();
        Gson jsonMapper2 = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        InvoiceResult receiptData;
        Snapshot codeSnapshot;

        try {
            receiptData = jsonMapper.fromJson(log.response, InvoiceResult.class);
            // A request whose issue time does not match the mapper date pattern raises
            // JsonSyntaxException and is reported as a database error.
            codeSnapshot = jsonMapper2.fromJson(log.request, Snapshot.class);
        }
        catch(JsonSyntaxException e) {
            throw new BillingException(R.string.common_database_error, e);
        }

        MoveVetInsurance insurance = invoice.getExtras();

        if (!Format.isEmpty(billHeader)) {
            builder.addCenteredTrimmed(billHeader, ' ');
            builder.addLine("");
        }

        CompanyUnit localUnit = AppSettings.getCompanyUnit();

        // VKR originals start without a title; copies and TRAINING invoices get the copy title.
        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitleCentered(builder.getResourceString(R.string.bill));
            }
        }
        else {
            builder.addTitleCentered(builder.getResourceString(R.string.copy_bill));
        }

        String line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.bill_no), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceNumber, builder.getLineWidth() - builder.getResourceString(R.string.bill_no).length()));

        // The time label gets 4 where the other label rows here get 1, while the value width still
        // subtracts only the label length.
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.time), 4);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.time).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.business_unit), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.locationName, builder.getLineWidth() - builder.getResourceString(R.string.business_unit).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.cashier), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.cashier, builder.getLineWidth() - builder.getResourceString(R.string.cashier).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.operator), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.requestedBy, builder.getLineWidth() - builder.getResourceString(R.string.operator).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.code), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.reference, builder.getLineWidth() - builder.getResourceString(R.string.code).length()));


        // Here the first OIB block needs canceled and isCopy, and the second needs not canceled
        // and isCopy, so every copy with a partner OIB shows it and no original does.
        if (invoice.canceled && isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }
        if (!invoice.canceled && isCopy) {
            if (invoice.partnerId != null) {
                Partner p = Partner.findByPartnerId(invoice.partnerId);
                if (p.oib != null) {
                    line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.oib_str), 1);
                    builder.addLine(line + ReportBuilder.padLeft(p.oib, builder.getLineWidth() - builder.getResourceString(R.string.oib_str).length()));
                }
            }
        }

        // Comment rows use the same two independent conditions as the other render methods.
        if (isCopy && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        if (invoice.canceled && codeSnapshot.comment != null) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.comment), 1);
            builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.comment, builder.getLineWidth() - builder.getResourceString(R.string.comment).length()));
        }
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.refference), 1);
        builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceRef, builder.getLineWidth() - builder.getResourceString(R.string.refference).length()));
        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference_date), 1);
        builder.addLine(line + ReportBuilder.padLeft(codeSnapshot.issuedAt.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.reference_date).length()));

        // Fiscal code and date rows keep the same three cases: canceled original, canceled copy
        // with a jirCode fallback, and non-canceled copy.
        if (!isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (isCopy && invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            if (invoice.extraValue != null) {
                builder.addLine(line + ReportBuilder.padLeft(invoice.extraValue, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            else {
                builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            }
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (isCopy && !invoice.canceled) {
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.fiscal_code), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.jirCode, builder.getLineWidth() - builder.getResourceString(R.string.fiscal_code).length()));
            line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.canceled_date), 1);
            builder.addLine(line + ReportBuilder.padLeft(invoice.invoiceDate.toLocaleString(), builder.getLineWidth() - builder.getResourceString(R.string.canceled_date).length()));
        }

        if (hasAccountItems()) {
            if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
                builder.addLine(builder.getResourceString(R.string.iban) +
                        ": " + AppSettings.getCompanyBankAccount());
            }
        }

        // Rendering here also calls markPrinted when a company MB is set, before the latest print
        // is checked for the copy banner.
        if (AppSettings.getCompanyMb() != null) {
            invoice.markPrinted();
        }

        InvoiceCopyEntity copy = invoice.getLatestPrint();

        if (copy != null && AppSettings.isSloveniaOrMontenegro() && copy.copyNumber > 0) {
            builder.addCentered(" " + builder.getResourceString(R.string.copy) + " ", '*');
            builder.addLine("");
        }

        if (hasPartner(invoice) && hasAccountItems()) {

            if (invoice.deliveryDate != null) {
                builder.addLine(builder.getResourceString(R.string.delivery_date) +
                        Format.localDate(invoice.deliveryDate));
            }

            if (invoice.paymentDate != null) {
                builder.addLine(builder.getResourceString(R.string.payment_date) +
                        Format.localDate(invoice.paymentDate));
            }
        }

        if (localUnit != null && !TextUtils.isEmpty(localUnit.town)) {
            builder.addLine("");
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        String userName = user.getBaseUsername();
        AppSettings.getPosDevice();

        String userText = builder.getResourceString(R.string.user);
        int count = builder.getLineWidth() - (userText + ":" + userName).length();
        TableWriter table = new TableWriter(builder, 0, count);
        table.setAlignments(0, 1);

        // The partner block resolves the subject the same way, building one from the partner when
        // the invoice stores none.
        if (hasPartner(invoice)) {
            builder.addLine("");
            MoveSubject subject = invoice.getSubject();
            if (subject == null) {
                subject = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
            }
            if (AppSettings.getCountry() != Country.MONTENEGRO) {
                if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R1) {
                    builder.addLine(builder.getResourceString(R.string.recipient));
                }
                else {
                    if (AppSettings.getCompanyR1r2() == app.enums.R1R2Option.R2) {
                        builder.addLine(builder.getResourceString(R.string.payer));
                    }
                    else {
                        builder.addLine(builder.getResourceString(R.string.bill_recipient));
                    }
                }
            }
            else {
                builder.addLine(builder.getResourceString(R.string.bill_recipient));
            }
            if (subject.name != null) {
                builder.addWrappedText(subject.name);
            }

            if (subject.vatNumber != null) {
                if (invoice.partnerId == null) {
                    builder.addLine(builder.getResourceString(R.string.vat_number) + " " + subject.vatNumber);
                }
                else {
                    Partner.findByPartnerId(invoice.partnerId);
                }
            }

            if (subject.address != null) {
                String[] address = subject.address.split("\n");
                for (String part : address) {
                    builder.addWrappedText(part);
                }
            }

            if (hasAccountItems()) {
                builder.addLine(builder.getResourceString(R.string.transaction_ref) + subject.transactionReferenceNumber);
            }
        }

        payments.print(builder);

        // Items are already written when an invoice without payments throws here.
        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.invoice_has_no_payments);
        }

        final String totalAmount = Format.localCurrency(invoice.totalAmountWithTax);
        final String paidAmount = Format.localCurrency(invoice.paidAmount);

        // The table label width again reserves the paid-amount length plus one column.
        table = new TableWriter(builder, 0, builder.getLineWidth() - paidAmount.length() - 1);
        table.setAlignments(0, 1);

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total_amount), 1);
        builder.addLine(builder.formatAmountColumn(line, vat.grossTotal.abs(), builder.getLineWidth() - builder.getResourceString(R.string.total_amount).length()));
        builder.appendDashLine();

        // One payment on a live invoice shows paidAmount; otherwise each payment prints with its
        // own amount.
        if (invoice.getPayments().size() == 1 && !invoice.canceled) {
            table.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmount);
        }
        else {
            for (InvoicePayment item : invoice.getPayments()) {
                table.writeRow(item.paymentTypeName.trim(), Format.localCurrency(item.amount));
            }
        }

        // Change appears only above 0.01 and only when the invoice is not canceled.
        if (!invoice.canceled) {
            if (invoice.paidAmount.subtract(payments.totalAmount)
                    .greaterThan(0.01)) {
                table.writeRow(builder.getResourceString(R.string.change),
                        Format.localCurrency(invoice.paidAmount.subtract(payments.totalAmount)));
            }
        }

        if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        if (AppSettings.getCountry() == Country.SERBIA && invoice.invoiceType == InvoiceType.TRAINING) {
            builder.appendDoubleLine();
            builder.addCentered(builder.getResourceString(R.string.bill_copy), ' ');
        }

        // Insurance rows need positive extras with a factor; without them a double line closes the
        // totals.
        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDashLine();

            table.writeRow(builder.getResourceString(R.string.total_services),
                    Format.localCurrency(invoice.totalAmount));

            if (invoice.inPdv) {
                table.writeRow(builder.getResourceString(R.string.vat_value),
                        Format.localCurrency(invoice.totalTax));
            }

            table.writeRow(builder.getResourceString(R.string.total_sum), totalAmount);
            builder.appendDoubleLine();

            table.writeRow(insurance.insuranceFactor.multiply(Money.ONE_HUNDRED)
                            .roundToCents().stripTrailingZeros().toPlainString() +
                            builder.getResourceString(R.string.percent_for_vet_offices),
                    Format.localCurrency(insurance.insuranceAmount));

            builder.appendDoubleLine();
            table.writeRow(builder.getResourceString(R.string.total_to_pay),
                    Format.localCurrency(
                            invoice.totalAmountWithTax.subtract(insurance.insuranceAmount)));

        }
        else {
            builder.appendDoubleLine();
        }


        // Commission sales print a title instead of the VAT breakdown.
        if (AppSettings.isCommissionSales()) {
            builder.addLine(builder.getResourceString(R.string.commission_no_vat_title));
        }
        else if (!(vat.taxTotal.equalTo(Money.ZERO)) || vat.entries.size() > 0) {
            vat.print(builder);
        }

        // Unlike the other two renders, no blank line follows the no-VAT text before the fee row.
        if (!invoice.inPdv) {
            builder.addLine(builder.getResourceString(R.string.no_vat));
        }

        if (invoice.totalAmountFee != null &&
                !Format.isZero(invoice.totalAmountFee.doubleValue())) {
            builder.addTrimmedLine(builder.formatAmountColumn(
                    builder.getResourceString(R.string.total_fees),
                    invoice.totalAmountFee, 10));
        }

        if (invoice.orderNumber != null) {
            builder.addLine(builder.getResourceString(R.string.order_number) + invoice.orderNumber);
        }

        // A line built from the empty string repeated 8 times is added before the fiscal response
        // rows.
        builder.addLine(ReportBuilder.repeat("", 8));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.tax_date), 1);
        // The tax-date and counter values use a fixed width of 38 minus the label length, whatever
        // the builder width; with a 10-character label the value gets width 28.
        builder.addLine(line + ReportBuilder.padLeft(receiptData.sdcDateTime.toLocaleString(), 38 -
                builder.getResourceString(R.string.tax_date).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.total), 1);
        // The total row uses 32 instead of 38, so with a 5-character label its value gets width
        // 27.
        builder.addLine(line + ReportBuilder.padLeft(Format.localCurrency(receiptData.totalAmount), 32 -
                builder.getResourceString(R.string.total).length()));

        line = "" + ReportBuilder.padLeft(builder.getResourceString(R.string.reference), 1);
        builder.addLine(line + ReportBuilder.padLeft(receiptData.invoiceCounter, 38 -
                builder.getResourceString(R.string.reference).length()));

        // VKR details print only for a valid Slovenian license with both the VKR date and number
        // present.
        if (AppSettings.isLicenseValidForCountry() && AppSettings.getCountry() == Country.SLOVENIA) {
            if (invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null) {
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_date) +
                        Format.localDate(invoice.vkrInvoiceDate));
                builder.addLine(builder.getResourceString(R.string.vkr_invoice_number) +
                        Format.nvl(invoice.vkrInvoiceNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_set_number) +
                        Format.nvl(invoice.vkrSetNumber, ""));
                builder.addLine(builder.getResourceString(R.string.vkr_serial_number) +
                        Format.nvl(invoice.vkrSerialNumber, ""));
            }
        }

        // Policy number and insurer name use the builder width, unlike the fixed-width rows above.
        if (insurance != null && insurance.insuranceAmount != null &&
                insurance.insuranceAmount.greaterThan(Money.ZERO) &&
                insurance.insuranceFactor != null) {

            builder.appendDoubleLine();
            builder.addLine(builder.getResourceString(R.string.calculation_with_insurance_number));
            builder.addLine(ReportBuilder.padLeft(insurance.insurancePolicyNumber, builder.getLineWidth()));
            builder.addLine(builder.getResourceString(R.string.insurance_name));
            builder.addLine(ReportBuilder.padLeft(insurance.insuranceName, builder.getLineWidth()));
            builder.appendDashLine();
        }

        // Card transactions and the framed note follow the insurance block, as in the other
        // renders.
        CardReport.printOnlineTransactions(builder, invoice);

        if (!Format.isEmpty(invoice.note)) {
            builder.appendDashLine();
            builder.addLine(invoice.note);
            builder.appendDashLine();
        }

        String billFooter = AppSettings.getPrinterBillFooter();
        if (!Format.isEmpty(billFooter)) {
            builder.addCenteredTrimmed(billFooter, ' ');
        }

        // The closing separator is 38 equals signs, not the builder double line.
        builder.addLine(ReportBuilder.repeat("=", 38));

        // The verification URL from the fiscal response becomes the builder code.
        builder.setCode(receiptData.verificationUrl);

        // The closing uses addTitle instead of addTitleCentered; the cases match the opening
        // title.
        if (!isCopy && invoice.invoiceType != InvoiceType.TRAINING) {
            if (invoice.invoiceType == InvoiceType.INVOICE) {
                builder.addTitle(builder.getResourceString(R.string.bill_closing));
            }
        }
        else {
            builder.addTitle(builder.getResourceString(R.string.copy_bill));
        }
    }

    @Override
    public String getFilename() {
        // Both slash kinds in the reference become underscores, so "12/3" gives "inv_12_3".
        try {
            return "inv_" + invoice.invoiceRef.replace("/", "_").replace("\\", "_");
        }
        catch (Exception e) {
            // Any exception while building the name, such as a null reference, falls back to the
            // bare prefix.
            return "inv";
        }
    }

    /**
     * Values read from the request stored in the fiscal log.
     */
    public static class Snapshot {

        /**
         * Filled from the stored fiscal request by the date-patterned mapper, so issuedAt must
         * match that pattern. The request names it dateAndTimeOfIssue.
         */
        @SerializedName("dateAndTimeOfIssue")
        public Date issuedAt;
        /**
         * Without SerializedName, Gson fills these by field name, so a request key that is missing
         * leaves the field null.
         */
        public String reference;
        /**
         * Read only when isCopy is set or the invoice is canceled, and printed only when non-null.
         */
        public String comment;
        /**
         * Printed in the cashier row of every render, padded like the other request values.
         */
        public String cashier;

    }

    /**
     * Report for the single invoice.
     * @param invoiceId - primary key of the invoice.
     * @param isCopy - true when the invoice is printed as a copy.
     */
    public InvoiceDocument(Long invoiceId, boolean isCopy) throws BillingException {
        // isCopy is set before the reports are built, so the item report below receives the same
        // flag.
        this.isCopy = isCopy;
        invoice = Invoice2.findById(invoiceId);
        // The same type and language checks as the one-argument constructor, applied before any
        // report is created.
        if ((invoice.invoiceType != InvoiceType.INVOICE)
                && (invoice.invoiceType != InvoiceType.VKR)
                && (invoice.invoiceType != InvoiceType.TRAINING)) {
            throw new BillingException(R.string.cannot_print_non_invoice_type);
        }
        if (invoice.invoiceLanguage != null &&
                !invoice.invoiceLanguage.equals(Locale.getDefault().getLanguage())) {
            throw new BillingException(R.string.language_changed_for_partner, invoice.invoiceLanguage);
        }
        // This constructor passes isCopy to the item report; the VAT breakdown is built and loaded
        // as in the one-argument constructor.
        payments = new InvoiceReport3(invoiceId, isCopy);
        vat = new TaxBreakdownReport();
        payments.loadItems(invoiceId);
        vat.loadByInvoiceId(invoiceId);
    }
}
