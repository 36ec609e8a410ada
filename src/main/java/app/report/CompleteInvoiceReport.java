/*
 * Builds the full text of a sale invoice from a stored invoice record, either as a single-column
 * receipt or as a wide two-column page. The constructor loads the invoice and rejects records of
 * the wrong type or language. It also preloads the item table and tax summary that both layouts
 * print. Both layouts read company, unit, device and country settings from AppSettings and branch
 * on country for tax ids, numbering, dates, fiscal codes and footers. print and printSummary copy
 * the text already built into the ReportBuilder into the inherited buffer, and printSummary also
 * sends it to the printer without opening the cash drawer.
 */
package app.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import app.entity.Invoice2;
import app.entity.MoveCopyEntity;
import app.entity.MoveSubject;
import app.entity.MoveVetInsurance;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.PosDeviceEntity;
import app.entity.PosDeviceEnuEntity;
import app.entity.PrintText;
import app.entity.CompanyUnit;
import app.entity.InvoicePayment;
import app.entity.User;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.enums.R1R2Option;

import app.fiscal4.DateFormats;
import app.money.BillingException;
import app.money.FiscalService;
import app.money.Money;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.settings.AppSettings;
import app.util.FormatUtil;
import error.AppException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Narrow and medium output both go through printBody, while wide output has its own two-column
 * layout in printWide; all three share the invoice, item table and tax summary loaded once in the
 * constructor.
 */
@SuppressLint("DefaultLocale")
public class CompleteInvoiceReport extends ReceiptFormatter implements ReportItem {

    /**
     * Loaded once by id in the constructor and read by every layout; each layout calls markPrinted
     * on it while building the text.
     */
    private final Invoice2 invoice;
    /**
     * Loaded in the constructor from the same invoice id; it is printed only when it has a
     * non-zero tax total or at least one line, and never when commission sales is on.
     */
    private TaxSummaryReport taxSummary;
    /**
     * Loaded in the constructor from the same invoice id; besides printing the item rows, its
     * invoiceTotal is the base for the change-returned amount in both layouts.
     */
    private InvoiceReport2 itemTable;

    /**
     * Accepts only INVOICE and VKR types, and throws BillingException for anything else. A null
     * invoice language passes on any device, while a set language must equal the default locale's
     * language code, so an invoice stored as "de" is rejected on a device whose locale is "en".
     * The result of findById is dereferenced at once, so the id must resolve to a record.
     */
    public CompleteInvoiceReport(Long invoiceId) throws BillingException {
        this.invoice = Invoice2.findById(invoiceId);
        if (invoice.type != InvoiceType.INVOICE && invoice.type != InvoiceType.VKR) {
            throw new BillingException(R.string.error_invoice_invalid_type);
        } else if (invoice.language != null && !invoice.language.equals(Locale.getDefault().getLanguage())) {
            throw new BillingException(R.string.error_invoice_wrong_language, invoice.language);
        } else {
            // The sub-reports are built only after both checks pass, and they load by the same id
            // so their totals and lines match this invoice.
            itemTable = new InvoiceReport2();
            taxSummary = new TaxSummaryReport();
            itemTable.loadInvoice(invoiceId);
            taxSummary.loadTaxSummary(invoiceId);
        }
    }



    /**
     * Builds the same tax-id line as printTaxId, but appends it with a trailing newline to a
     * column buffer for the wide layout. isPdv picks report_tax_id2 over report_tax_id. For a
     * VAT-registered company in Slovenia the id gets an "SI " prefix unless "SI" already occurs
     * anywhere in it, so "12345678" becomes "SI 12345678". In Montenegro a non-blank pib on the
     * ENU device replaces the company id.
     */
    private void appendTaxId(StringBuilder buffer, ReportBuilder rb, boolean isPdv) {

        String companyOib = AppSettings.getCompanyOib();

        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")) {
            companyOib = "SI " + companyOib;
        }

        // Both branches emit the same "label: id" line; they differ only in the ENU pib override.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            PosDeviceEnuEntity enuInfo = AppSettings.getEnuDevice();
            if (enuInfo != null && !FormatUtil.isBlank(enuInfo.pib)) {
                companyOib = AppSettings.getEnuDevice().pib;
            }
            String header = rb.getResourceString(isPdv ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + companyOib;
            buffer.append(header);
            buffer.append("\n");
        } else {
            String header = rb.getResourceString(isPdv ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + companyOib;
            buffer.append(header);
            buffer.append("\n");
        }
    }



    /**
     * Prints the tax-id line with the same label choice and id rules as appendTaxId. In Montenegro
     * the line goes through printWrapped on spaces, and in other countries it goes through
     * printLine.
     */
    private void printTaxId(ReportBuilder rb, boolean isPdv) {

        String companyOib = AppSettings.getCompanyOib();

        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")) {
            companyOib = "SI " + companyOib;
        }

        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            PosDeviceEnuEntity enuInfo = AppSettings.getEnuDevice();
            if (enuInfo != null && !FormatUtil.isBlank(enuInfo.pib)) {
                companyOib = AppSettings.getEnuDevice().pib;
            }

            rb.printWrapped(rb.getResourceString(isPdv ? R.string.report_tax_id2 : R.string.report_tax_id)+ ": " + companyOib, ' ');
        } else {
            rb.printLine(rb.getResourceString(isPdv ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + companyOib);
        }

    }

    /**
     * Prints three signature slots; printBody calls this only for Kosovo with the B2B override.
     * Below 80 columns each slot is its own row: a label in a column at 0 and an underline in a
     * column at 10, of width minus 10 underscores, so width 48 gives 38 underscores, followed by a
     * blank line. At 80 columns or more the three labels share one row, each padded with
     * underscores to 26 characters, in columns starting at 0, 26 and 52.
     */
    private void printSignatures(ReportBuilder rb) {

        int width = rb.getWidth();
        if (width < 80) {
            ColumnLayout columnLayout = new ColumnLayout(rb, 0, 10);
            columnLayout.setAlignments(0, 1);

            columnLayout.printRow(new Object[]{
                    rb.getResourceString(R.string.report_inventory_signature1) + ":", ReportBuilder.repeat("_", width - 10)});
            rb.printLine("");
            columnLayout.printRow(new Object[]{
                    rb.getResourceString(R.string.report_inventory_signature2) + ":", ReportBuilder.repeat("_", width - 10)});
            rb.printLine("");
            columnLayout.printRow(new Object[]{
                    rb.getResourceString(R.string.report_inventory_signature3) + ":", ReportBuilder.repeat("_", width - 10)});
            rb.printLine("");
        } else {
            ColumnLayout layout = new ColumnLayout(rb, 0, 26, 52);
            layout.setAlignments(0, 0, 0);
            layout.printRow(
                    ReportBuilder.padRightWith(rb.getResourceString(R.string.report_inventory_signature1) + ": ", 26, '_'),
                    ReportBuilder.padRightWith(rb.getResourceString(R.string.report_inventory_signature2) + ":", 26, '_'),
                    ReportBuilder.padRightWith(rb.getResourceString(R.string.report_inventory_signature3) + ":", 26, '_'));
            rb.printLine("");
        }
    }

    /**
     * Returns true at the first payment whose payment type, looked up by id, is in the given list.
     * With no payments it returns false, so a print text can never match an invoice that has no
     * payments.
     */
    private boolean hasTaxGroupIn(ArrayList<InvoicePayment> payments, ArrayList<PaymentType> taxGroups) {
        for (InvoicePayment p : payments) {
            if (taxGroups.contains(PaymentType.findById(p.paymentTypeId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins ENU business premise code, invoice number, formatted invoice year and ENU code with
     * "/". For invoice number 15 the second segment is "15" and the third is the year of
     * invoice.date. It reads AppSettings.getEnuDevice() without a null check, so it is called only
     * on the Montenegro paths.
     */
    private String buildReference() {
        PosDeviceEnuEntity enu = AppSettings.getEnuDevice();
        return enu.businessPremiseCode + "/" + invoice.number + "/" + DateFormats.formatYear(invoice.date) + "/" + enu.enuCode;
    }

    /**
     * A partner is present when the invoice links a partner id or carries a stored subject
     * snapshot; either one is enough for the partner block.
     */
    private boolean hasPartner(Invoice2 invoice2) {
        return invoice2.partnerId != null || invoice2.getSubject() != null;
    }

    /**
     * True when any payment's type has the ACCOUNT method. Each call looks up every payment type
     * again, and the layouts call this several times per invoice.
     */
    private boolean hasAccountPayment() {
        return invoice.getPayments().stream()
                .anyMatch(payment -> PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.ACCOUNT);
    }

    /**
     * Prints the text of each configured PrintText that applies: its invoice types include this
     * invoice's type, its payment types share at least one with this invoice's payments, its
     * canceled mode matches, and it is not flagged to show as a note.
     */
    private void printPrintTexts(ReportBuilder rb) {
        List<PrintText> printTexts = PrintText.findAll();

        for (PrintText pt : printTexts) {

            // An AppException from one text's getters is logged and that text is skipped, so the
            // remaining print texts are still checked and printed.
            try {
                if (pt.getInvoiceTypes().contains(invoice.type)
                        && hasTaxGroupIn(invoice.getPayments(),  pt.getPaymentTypes())
                        && matchesPrintMode(invoice.canceled, pt.getCanceled())
                        && !pt.isShowAsNote())
                    rb.printLine(pt.text);
            } catch (AppException exception) {
                Log.error("ReportCompleteInvoice", "error parsing data from printtext");
            }
        }
    }

    // 1: only canceled invoices, 2: only not canceled invoices, 3: always
    private boolean matchesPrintMode(boolean canceled, byte printMode) {
        // Any printMode other than 1, 2 or 3 (for example 0) never matches, so that text is never
        // printed.
        return (printMode == 1 && canceled) ||
                (printMode == 2 && !canceled) ||
                (printMode == 3);
    }

    private void printBody(ReportBuilder rb) throws BillingException {

        String trim = AppSettings.getPrinterBillHeader();
        MoveVetInsurance vetInsurance = invoice.getVetInsurance();

        // A blank configured header is skipped entirely, including the blank line after it.
        if (!FormatUtil.isBlank(trim)) {
            rb.printTrimmedWrapped(trim, ' ');
            rb.printLine("");
        }

        CompanyUnit companyUnit = AppSettings.getCompanyUnit();

        // Outside Montenegro company lines use printLine. Montenegro wraps every line on spaces
        // and also prints the company town.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            rb.printLine(AppSettings.getCompanyName());
            rb.printLine(AppSettings.getCompanyAddress());

            // The company bank account appears only when at least one payment is on account and
            // the account setting is non-empty.
            if (hasAccountPayment()) {
                if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
                    rb.printLine(rb.getResourceString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
            }

            printTaxId(rb, invoice.inPdv);

            // Outside Montenegro the company registration number prints whenever it is set; the
            // Montenegro branch below also requires the invoice to be in PDV.
            if (AppSettings.getCompanyMb() != null) {
                rb.printLine(rb.getResourceString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
            }

            rb.printLine(rb.getResourceString(R.string.report_company_unit_ref) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));
            rb.printLine(companyUnit == null ? null : companyUnit.description);
            rb.printLine(companyUnit != null ? companyUnit.getFullAddress() : null);

        } else {

            rb.printWrapped(AppSettings.getCompanyName(), ' ');
            rb.printWrapped(AppSettings.getCompanyAddress(), ' ');
            rb.printWrapped(AppSettings.getCompanyTown(), ' ');

            if (hasAccountPayment()) {
                if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
                    rb.printWrapped(rb.getResourceString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount(), ' ');
            }

            printTaxId(rb, invoice.inPdv);

            if (AppSettings.getCompanyMb() != null && invoice.inPdv) {
                rb.printWrapped(rb.getResourceString(R.string.report_company_id) + " " + AppSettings.getCompanyMb(), ' ');
            }
            rb.printLine("");

            rb.printWrapped(rb.getResourceString(R.string.report_company_unit_ref) + (companyUnit != null ? companyUnit.companyUnitRef : " - "), ' ');
            rb.printWrapped(companyUnit == null ? null : companyUnit.description, ' ');
            rb.printWrapped(companyUnit != null ? companyUnit.getFullAddress() : null, ' ');
        }
        rb.printLine("");

        // The invoice is marked printed here, before the payment check further down, so the mark
        // stays set even when that check throws.
        invoice.markPrinted();

        MoveCopyEntity fiscalRecord = invoice.getFiscalRecord();

        // The copy banner, the title framed by '*', appears only for a fiscal record with copy
        // number above zero in Slovenia or Montenegro.
        if (fiscalRecord != null && AppSettings.isSloveniaOrMontenegro() && (fiscalRecord.copyNumber > 0)) {
            rb.printWrapped(" " + rb.getResourceString(R.string.report_copy_title) + " ", '*');
            rb.printLine("");
        }

        String operator = "";
        PosDeviceEntity posDevice = null;

        // Montenegro prints operator and device number here, ahead of dates and numbers; other
        // countries print them later as one two-column row.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            operator = User.findById(invoice.userId).getUserNameWithoutDomain();
            posDevice = AppSettings.getPosDevice();
            rb.printWrapped(rb.getResourceString(R.string.report_operator) + ":" + operator, ' ');
            rb.printWrapped(rb.getResourceString(R.string.report_device_number) + ":" + (posDevice == null ? "-" : posDevice.deviceNumber), ' ');
        }

        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            // Inside the Montenegro branch isSloveniaOrMontenegro adds nothing, so in effect this
            // checks only that a fiscal record exists.
            if (fiscalRecord != null && AppSettings.isSloveniaOrMontenegro()) {

                if (fiscalRecord.copyNumber > 0) {

                    rb.printWrapped(rb.getResourceString(R.string.report_copy_number) + " " + fiscalRecord.copyNumber, ' ');
                    rb.printWrapped(rb.getResourceString(R.string.report_copy_date) + " " + FormatUtil.formatDateLong(fiscalRecord.copyDatetime), ' ');
                }

                // A VKR date is shown in short format as the original date; without one, the
                // invoice date is shown in long format.
                if (invoice.vkrDate != null) {
                    rb.printWrapped(rb.getResourceString(R.string.report_date_original) + FormatUtil.formatDateShort(invoice.vkrDate), ' ');
                } else {
                    rb.printWrapped(rb.getResourceString(R.string.report_date_original) + FormatUtil.formatDateLong(invoice.date), ' ');
                }
            } else {
                rb.printWrapped(rb.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(invoice.date), ' ');
            }
        }



        // Slovenia with both a VKR date and number shows the VKR number and the internal ref.
        // Montenegro shows the internal ref, then the number label and the ENU reference on
        // separate wrapped lines. All other cases print ref as the invoice number.
        if (AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrDate != null && invoice.vkrNumber != null) {
            rb.printLine(rb.getResourceString(R.string.report_vkr_invoice_number) + FormatUtil.toStringOrDefault(invoice.vkrNumber, ""));
            rb.printLine(rb.getResourceString(R.string.report_internal_invoice_number) + invoice.ref);
        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            String reference = buildReference();
            rb.printWrapped(rb.getResourceString(R.string.report_internal_invoice_number) + invoice.ref, ' ');
            rb.printWrapped(rb.getResourceString(R.string.report_invoice_number), ' ');
            rb.printWrapped(reference, ' ');

            // For a canceled Montenegro invoice, the paired invoice is looked up, and its ZKI is
            // printed only when this invoice has the higher number, that is, when this is the
            // later of the two.
            if (invoice.canceled) {
                Invoice2 original = invoice.findCancellation();
                if (invoice.number > original.number) {
                    rb.printLine(rb.getResourceString(R.string.report_reversed_invoice_zki) + ": " + original.zkiCode);
                }
            }

        } else {
            rb.printLine(rb.getResourceString(R.string.report_invoice_number) + invoice.ref);
        }


        // Same copy and date logic as the Montenegro block above, printed with printLine for all
        // other countries.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            if (fiscalRecord != null && AppSettings.isSloveniaOrMontenegro()) {

                if (fiscalRecord.copyNumber > 0) {

                    rb.printLine(rb.getResourceString(R.string.report_copy_number) + " " + fiscalRecord.copyNumber);
                    rb.printLine(rb.getResourceString(R.string.report_copy_date) + " " + FormatUtil.formatDateLong(fiscalRecord.copyDatetime));
                }

                if (invoice.vkrDate != null) {
                    rb.printLine(rb.getResourceString(R.string.report_date_original) + FormatUtil.formatDateShort(invoice.vkrDate));
                } else {
                    rb.printLine(rb.getResourceString(R.string.report_date_original) + FormatUtil.formatDateLong(invoice.date));
                }
            } else {
                rb.printLine(rb.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(invoice.date));
            }
        }

        // Delivery and payment dates need a partner and an on-account payment, and are not printed
        // for Montenegro.
        if (hasPartner(invoice) && hasAccountPayment() && AppSettings.getCountry() != Country.MONTENEGRO) {

            if (invoice.deliveryDate != null) {
                rb.printLine(rb.getResourceString(R.string.report_delivery_date) + FormatUtil.formatDateShort(invoice.deliveryDate));
            }
            if (invoice.paymentDate != null) {
                rb.printLine(rb.getResourceString(R.string.report_payment_date) + FormatUtil.formatDateShort(invoice.paymentDate));
            }
        }

        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town) && AppSettings.getCountry() != Country.MONTENEGRO) {
            rb.printLine(rb.getResourceString(R.string.report_place) + companyUnit.town);
        }


        // The device number goes at the left and the operator column starts at width minus the
        // operator text length, so the operator ends flush at the right edge. With width 40 and a
        // 15-character operator text, the second column starts at 25.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            String operator2 = User.findById(invoice.userId).getUserNameWithoutDomain();
            PosDeviceEntity posDevice2 = AppSettings.getPosDevice();

            String posDeviceStr = rb.getResourceString(R.string.report_device_number) + " " + (posDevice2 == null ? "-" : posDevice2.deviceNumber);
            String operatorStr = rb.getResourceString(R.string.report_operator) + ":" + operator2;

            ColumnLayout columnLayout = new ColumnLayout(rb, 0, rb.getWidth() - operatorStr.length());
            columnLayout.setAlignments(0, 1);
            columnLayout.printRow(posDeviceStr, operatorStr);
        }

        // print partner
        if (hasPartner(invoice)) {

            // Inside this block hasPartner is true, so when no stored subject exists partnerId is
            // set and the subject is built from the partner record.
            rb.printLine("");

            MoveSubject moveSubject = invoice.getSubject();

            if (moveSubject == null) {
                moveSubject = MoveSubject.createFromInvoice(invoice, PartnerEntity.findById(invoice.partnerId));
            }

            // The R1 or R2 heading replaces the plain partner heading only outside Montenegro;
            // Montenegro always uses report_partner2.
            if (AppSettings.getCountry() != Country.MONTENEGRO) {
                if (AppSettings.getR1r2() == R1R2Option.R1) {
                    rb.printLine(rb.getResourceString(R.string.report_invoice_r1));
                } else if (AppSettings.getR1r2() == R1R2Option.R2) {
                    rb.printLine(rb.getResourceString(R.string.report_invoice_r2));
                } else {
                    rb.printLine(rb.getResourceString(R.string.report_partner2));
                }
            } else {
                rb.printLine(rb.getResourceString(R.string.report_partner2));
            }

            String name = moveSubject.name;
            if (name != null) {
                rb.printLong(name);
            }

            // Without a linked partner the VAT label is always report_tax_id2; with one, the
            // partner's isVat flag picks report_tax_id2 or report_tax_id.
            if (moveSubject.vatNumber != null) {
                if (invoice.partnerId == null) {
                    rb.printLine(rb.getResourceString(R.string.report_tax_id2) + " " + moveSubject.vatNumber);
                } else {
                    PartnerEntity partner = PartnerEntity.findById(invoice.partnerId);
                    int msg = partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id;
                    rb.printLine(rb.getResourceString(msg) + " " + moveSubject.vatNumber);
                }
            }

            String partnerAdress = moveSubject.address;
            if (partnerAdress != null) {

                // A multi-line stored address is split on newlines and each part printed
                // separately, so every part wraps on its own.
                String[] partnerRows = partnerAdress.split("\n");

                for (String partnerRow : partnerRows) {
                    rb.printLong(partnerRow);
                }
            }

            // The transaction reference line appears only for on-account payments.
            if (hasAccountPayment()) {
                rb.printLine(rb.getResourceString(R.string.report_transaction_id) + moveSubject.transactionReferenceNumber);
            }
        }

        itemTable.printReport(rb);


        // Commission sales replaces the tax summary with a fixed line. Otherwise the summary
        // prints when the tax total is non-zero or any tax lines exist.
        if (AppSettings.isCommissionSales()) {
            rb.printLine(rb.getResourceString(R.string.report_special_process));
        } else if (!taxSummary.taxTotal.isEqualTo(Money.ZERO) || taxSummary.lines.size() > 0) {
            taxSummary.printReport(rb);
        }

        if (!invoice.inPdv) {
            rb.printLine(rb.getResourceString(R.string.report_not_taxable));
        }

        // Checked only after items and tax have been written; an invoice without payments aborts
        // the whole report here.
        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        rb.printLine(rb.getResourceString(R.string.report_payment_method));

        rb.printDashLine();

        String totalString = FormatUtil.formatDecimal(invoice.totalAmountWithTax);
        String paidAmountString = FormatUtil.formatDecimal(invoice.paidAmount);

        // The amount column starts one character earlier than the paid amount's length from the
        // right edge. With width 40 and "125.00" (6 characters), it starts at 33.
        ColumnLayout columnLayout = new ColumnLayout(rb, 0, rb.getWidth() - paidAmountString.length() - 1);
        columnLayout.setAlignments(0, 1);

        // Croatia shows the payment method of a single payment, or OTHER with the paid total when
        // there are several payments. Elsewhere a single payment on a non-canceled invoice shows
        // its trimmed type name with the paid total, and canceled or multi-payment invoices list
        // every payment with its own amount.
        if (AppSettings.getCountry() == Country.CROATIA) {
            if (invoice.getPayments().size() == 1) {
                columnLayout.printRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, paidAmountString);
            } else {
                columnLayout.printRow(PaymentMethod.OTHER.toString(), paidAmountString);
            }
        } else {
            if (invoice.getPayments().size() == 1 && !invoice.canceled) {
                columnLayout.printRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmountString);
            } else {
                for (InvoicePayment payment : invoice.getPayments()) {
                    columnLayout.printRow(payment.paymentTypeName.trim(), FormatUtil.formatDecimal(payment.amount));
                }
            }
        }

        // Change is paid minus the item table total, shown only on non-canceled invoices when
        // isPositive(0.01) holds for it. Paying 50.00 on a 42.30 total shows 7.70 returned.
        if (!invoice.canceled && invoice.paidAmount.subtract(itemTable.invoiceTotal).isPositive(0.01)) {
            String returnedAmount = FormatUtil.formatDecimal(invoice.paidAmount.subtract(itemTable.invoiceTotal));
            columnLayout.printRow(rb.getResourceString(R.string.report_total_returned), returnedAmount);
        }

        // With vet insurance, the summary shows net amount, tax (only in PDV), total, the insured
        // part and the remainder to pay. A factor of 0.8 becomes 80.00, which strips to "80"
        // before the label, and a 100.00 total less 80.00 insurance leaves 20.00 to pay.
        if (vetInsurance != null && vetInsurance.insuranceAmount != null && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO) && vetInsurance.insuranceFactor != null) {
            rb.printDashLine();
            columnLayout.printRow(rb.getResourceString(R.string.report_net_amount), FormatUtil.formatDecimal(invoice.totalAmount));

            if (invoice.inPdv) {
                columnLayout.printRow(rb.getResourceString(R.string.report_total_tax), FormatUtil.formatDecimal(invoice.totalTax));
            }

            columnLayout.printRow(rb.getResourceString(R.string.report_total), totalString);
            rb.printEqualsLine();
            columnLayout.printRow(vetInsurance.insuranceFactor.multiply(Money.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString() + rb.getResourceString(R.string.report_insurance_net),
                    FormatUtil.formatDecimal(vetInsurance.insuranceAmount));
            String amountToPay = FormatUtil.formatDecimal(invoice.totalAmountWithTax.subtract(vetInsurance.insuranceAmount));
            rb.printEqualsLine();

            columnLayout.printRow(rb.getResourceString(R.string.report_to_pay), amountToPay);
        } else {
            rb.printDashLine();
            columnLayout.printRow(rb.getResourceString(R.string.report_to_pay), totalString);
        }

        rb.printLine("");

        // The return fee line appears only when the fee is set and not zero; the amount is
        // formatted with width 10.
        if (invoice.totalAmountFee != null && !FormatUtil.isZero(invoice.totalAmountFee.doubleValue())) {
            rb.printTrimmed(rb.formatWithAmount(rb.getResourceString(R.string.report_return_fee), invoice.totalAmountFee, 10));
        }

        if (invoice.orderNumber != null) {
            rb.printLine(rb.getResourceString(R.string.report_order_number) + invoice.orderNumber);
        }

        // ZKI and JIR always print when fiscalization is on, falling back to an empty value when
        // unset. The Slovenian VKR details need both a VKR date and a VKR number.
        if (AppSettings.isFiscalizationEnabled()) {
            rb.printLine(rb.getResourceString(R.string.report_zki) + FormatUtil.toStringOrDefault(invoice.zkiCode, ""));
            rb.printLine(rb.getResourceString(R.string.report_jir) + FormatUtil.toStringOrDefault(invoice.jirCode, ""));

            if (AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrDate != null && invoice.vkrNumber != null) {
                rb.printLine(rb.getResourceString(R.string.report_vkr_date) + FormatUtil.formatDateShort(invoice.vkrDate));
                rb.printLine(rb.getResourceString(R.string.report_vkr_invoice_number) + FormatUtil.toStringOrDefault(invoice.vkrNumber, ""));
                rb.printLine(rb.getResourceString(R.string.report_vkr_set_number) + FormatUtil.toStringOrDefault(invoice.vkrSetNumber, ""));
                rb.printLine(rb.getResourceString(R.string.report_vkr_serial_number) + FormatUtil.toStringOrDefault(invoice.vkrSerialNumber, ""));
            }
        }

        // In this layout the policy number and insurer name each take their own line,
        // right-aligned to the full width under their labels.
        if (vetInsurance != null && vetInsurance.insuranceAmount != null && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO) && vetInsurance.insuranceFactor != null) {
            rb.printEqualsLine();
            rb.printLine(rb.getResourceString(R.string.report_insurance_policy_number));
            rb.printLine(ReportBuilder.padLeft(vetInsurance.insurancePolicyNumber, rb.getWidth()));
            rb.printLine(rb.getResourceString(R.string.report_insurance_company_name));
            rb.printLine(ReportBuilder.padLeft(vetInsurance.insuranceName, rb.getWidth()));
            rb.printDashLine();
        }


        // Card or terminal transactions for the invoice are appended by PosTransactionReport after
        // the totals.
        PosTransactionReport.printTransactions(rb, invoice);


        if (!FormatUtil.isBlank(invoice.note)) {
            rb.printDashLine();
            rb.printLine(invoice.note);
            rb.printDashLine();
        }

        // In this layout print texts follow the note; printWide prints them before the note.
        printPrintTexts(rb);


        String trim1 = AppSettings.getPrinterBillFooter();
        if (!FormatUtil.isBlank(trim1)) {
            rb.printTrimmedWrapped(trim1, ' ');
        }

        // A footer is set only when fiscalization is on and a ZKI exists. Slovenia gets a security
        // code derived from ZKI and date, and Montenegro gets a verification URL built from ZKI,
        // date, number and total with tax.
        if (AppSettings.isFiscalizationEnabled() && AppSettings.getCountry() == Country.SLOVENIA && !TextUtils.isEmpty(invoice.zkiCode)) {
            FiscalService fiscalService = new FiscalService();
            String code = fiscalService.computeSloveniaSecurityCode(invoice.zkiCode, invoice.date);
            rb.setFooter(code);
        } else if (AppSettings.isFiscalizationEnabled() && AppSettings.getCountry() == Country.MONTENEGRO && !TextUtils.isEmpty(invoice.zkiCode)) {
            FiscalService fiscalService = new FiscalService();
            String url = fiscalService.buildVerificationUrl(invoice.zkiCode, invoice.date, invoice.number, invoice.totalAmountWithTax);
            rb.setFooter(url);
        }

        // Kosovo prints the signature block only when the B2B override is on, after four blank
        // lines of spacing.
        if (AppSettings.getCountry() == Country.KOSOVO) {
            if (AppSettings.isFiskalB2bOverride()) {
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");

                this.printSignatures(rb);
            }
        }




        rb.printDashLine();
        rb.printTrimmedWrapped(rb.getResourceString(R.string.report_copiright_notice), ' ');
    }

    /**
     * Replaces the inherited buffer's contents with the builder's current text. Clearing it first
     * keeps repeated calls from stacking copies.
     */
    @Override
    public void print(ReportBuilder rb) {
        rb.printToLog();
        buffer.setLength(0);
        buffer.append(rb.getText());
    }

    /**
     * sends receipt immediately to printer
     */
    @Override
    public void printSummary(ReportBuilder rb) throws PrintException {
        // Fills the buffer through print first, then sends the same builder to the printer with
        // DrawerOpenOption.SKIP, so printing does not open the cash drawer.
        this.print(rb);
        PrintController pc = new PrintController();
        pc.printReport(rb, DrawerOpenOption.SKIP);
    }

    @Override
    public String getTitle() {
        // Slashes and backslashes in the ref become underscores, so ref "12/1/1" gives
        // "inv_12_1_1". Any exception here, such as a null ref, falls back to plain "inv".
        try {
            return "inv_" + invoice.ref.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "inv";
        }
    }

    @Override
    public void printNarrow(ReportBuilder rb) throws BillingException {
        // Medium output uses the same single-column body as narrow output.
        this.printBody(rb);
    }

    @Override
    public void printMedium(ReportBuilder rb) throws BillingException {
        this.printBody(rb);
    }

    /**
     * Lays out the invoice as a wide page: a left column with company, unit and partner data and a
     * right column with numbers, dates, place, device and operator, both rendered through
     * TextColumns. The items, tax, a fixed 32-character payment block, fiscal codes, notes and
     * Kosovo signatures follow in sequence. The configured header and footer are stored in
     * rb.companyName and rb.companyAddress rather than printed as lines. It throws
     * BillingException when the invoice has no payments.
     */
    @Override
    public void printWide(ReportBuilder rb) throws BillingException {

        String trim = AppSettings.getPrinterBillHeader();
        MoveVetInsurance vetInsurance = invoice.getVetInsurance();

        if (!FormatUtil.isBlank(trim)) {
            rb.companyName = trim;
        }

        TextColumns columns = new TextColumns();
        StringBuilder column1buffer = new StringBuilder();

        column1buffer.append(AppSettings.getCompanyName());
        column1buffer.append("\n");
        column1buffer.append(AppSettings.getCompanyAddress());
        column1buffer.append("\n");

        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            column1buffer.append(AppSettings.getCompanyTown());
            column1buffer.append("\n");
        }

        // Kosovo lists fiscal number and bank account whenever they are set. Other countries list
        // the registration number only for Montenegro in PDV, and the bank account only for
        // on-account payments.
        if (AppSettings.getCountry() == Country.KOSOVO) {
            if (!TextUtils.isEmpty(AppSettings.getCompanyMb())) {
                column1buffer.append(rb.getResourceString(R.string.report_company_fiscalNo) + AppSettings.getCompanyMb());
                column1buffer.append("\n");
            }

            if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
                column1buffer.append(rb.getResourceString(R.string.report_company_bankAcc) + AppSettings.getCompanyBankAccount());
                column1buffer.append("\n");
            }

        } else {

            if (AppSettings.getCountry() == Country.MONTENEGRO && AppSettings.getCompanyMb() != null && invoice.inPdv) {
                column1buffer.append(rb.getResourceString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
                column1buffer.append("\n");
            }

            if (hasAccountPayment()) {
                if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
                    column1buffer.append(AppSettings.getCompanyBankAccount());
                    column1buffer.append("\n");
                }
            }
        }

        appendTaxId(column1buffer, rb, invoice.inPdv);

        CompanyUnit companyUnit = AppSettings.getCompanyUnit();

        column1buffer.append(rb.getResourceString(R.string.report_company_unit_ref) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));
        column1buffer.append("\n");

        if (companyUnit != null && companyUnit.description != null) {
            column1buffer.append(companyUnit.description);
            column1buffer.append("\n");
        }

        if (companyUnit != null && companyUnit.getFullAddress() != null) {
            column1buffer.append(companyUnit.getFullAddress());
            column1buffer.append("\n");
        }

        // Only the newline has an effect, leaving an empty line between the company unit and the
        // partner block.
        column1buffer.append("");
        column1buffer.append("\n");

        if (hasPartner(invoice)) {
            MoveSubject moveSubject = invoice.getSubject();

            // As in printBody, a missing stored subject is rebuilt from the linked partner, which
            // hasPartner guarantees here.
            if (moveSubject == null) {
                moveSubject = MoveSubject.createFromInvoice(invoice, PartnerEntity.findById(invoice.partnerId));
            }

            // In the wide layout the R1 or R2 heading applies in every country, Montenegro
            // included.
            if (AppSettings.getR1r2() == R1R2Option.R1) {
                column1buffer.append(rb.getResourceString(R.string.report_invoice_r1));
                column1buffer.append("\n");
            } else if (AppSettings.getR1r2() == R1R2Option.R2) {
                column1buffer.append(rb.getResourceString(R.string.report_invoice_r2));
                column1buffer.append("\n");
            } else {
                column1buffer.append(rb.getResourceString(R.string.report_partner2));
                column1buffer.append("\n");
            }

            String name = moveSubject.name;
            if (name != null) {
                column1buffer.append(name);
                column1buffer.append("\n");
            }

            if (moveSubject.vatNumber != null) {
                if (invoice.partnerId == null) {
                    column1buffer.append(rb.getResourceString(R.string.report_tax_id2) + " " + moveSubject.vatNumber);
                    column1buffer.append("\n");
                } else {
                    PartnerEntity partner = PartnerEntity.findById(invoice.partnerId);
                    int msg = partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id;

                    column1buffer.append(rb.getResourceString(msg) + " " + moveSubject.vatNumber);
                    column1buffer.append("\n");
                }
            }

            // Kosovo adds the partner's fiscal number, found through the subject's partnerId, when
            // it is set.
            if (AppSettings.getCountry() == Country.KOSOVO) {
                PartnerEntity byId = PartnerEntity.findById(moveSubject.partnerId);
                if (byId.fiscalNumber != null) {
                    column1buffer.append(rb.getResourceString(R.string.label_fiscal_number) + PartnerEntity.findById(moveSubject.partnerId).fiscalNumber);
                    column1buffer.append("\n");
                }
            }

            String partnerAdress = moveSubject.address;
            if (partnerAdress != null) {

                String[] partnerRows = partnerAdress.split("\n");

                for (String partnerRow : partnerRows) {
                    column1buffer.append(partnerRow);
                    column1buffer.append("\n");
                }
            }
        }
        columns.addColumn(column1buffer.toString(), 40, 5);

        // As in printBody, the invoice is marked printed before the fiscal record and payments are
        // read.
        invoice.markPrinted();

        MoveCopyEntity fiscalRecord = invoice.getFiscalRecord();

        // The copy banner is printed directly into rb before the column block is rendered, so it
        // appears above both columns.
        if (fiscalRecord != null && AppSettings.isSloveniaOrMontenegro() && (fiscalRecord.copyNumber > 0)) {
            rb.printWrapped(" " + rb.getResourceString(R.string.report_copy_title) + " ", '*');
            rb.printLine("");
        }

        StringBuilder column2buffer = new StringBuilder();

        PosDeviceEntity posDevice = AppSettings.getPosDevice();

        // Numbering matches printBody, except that Montenegro puts the label and the ENU reference
        // on one line, ahead of the internal ref.
        if (AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrDate != null && invoice.vkrNumber != null) {
            column2buffer.append(rb.getResourceString(R.string.report_vkr_invoice_number) + FormatUtil.toStringOrDefault(invoice.vkrNumber, ""));
            column2buffer.append("\n");

            column2buffer.append(rb.getResourceString(R.string.report_internal_invoice_number) + invoice.ref);
            column2buffer.append("\n");
        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            String reference = buildReference();
            column2buffer.append(rb.getResourceString(R.string.report_invoice_number) + reference);
            column2buffer.append("\n");

            column2buffer.append(rb.getResourceString(R.string.report_internal_invoice_number) + invoice.ref);
            column2buffer.append("\n");

            if (invoice.canceled) {
                Invoice2 original = invoice.findCancellation();
                if (invoice.number > original.number) {
                    column2buffer.append(rb.getResourceString(R.string.report_reversed_invoice_zki) + ": " + original.zkiCode);
                    column2buffer.append("\n");
                }
            }

        } else {
            column2buffer.append(rb.getResourceString(R.string.report_invoice_number) + invoice.ref);
            column2buffer.append("\n");
        }

        if (fiscalRecord != null && AppSettings.isSloveniaOrMontenegro()) {

            if (fiscalRecord.copyNumber > 0) {
                // The copy number follows its label with no space, while the copy date gets a
                // separating space.
                String number = fiscalRecord.copyNumber.toString();

                column2buffer.append(rb.getResourceString(R.string.report_copy_number));
                column2buffer.append(number);
                column2buffer.append("\n");
                column2buffer.append(rb.getResourceString(R.string.report_copy_date));
                column2buffer.append(" ");
                column2buffer.append(FormatUtil.formatDateLong(fiscalRecord.copyDatetime));
                column2buffer.append("\n");
            }

            if (invoice.vkrDate != null) {
                column2buffer.append(rb.getResourceString(R.string.report_date_original));
                column2buffer.append(FormatUtil.formatDateShort(invoice.vkrDate));
                column2buffer.append("\n");
            } else {
                column2buffer.append(rb.getResourceString(R.string.report_date_original));
                column2buffer.append(FormatUtil.formatDateLong(invoice.date));
                column2buffer.append("\n");
            }
        } else {
            column2buffer.append(rb.getResourceString(R.string.report_date));
            column2buffer.append(FormatUtil.formatDateLong(invoice.date));
            column2buffer.append("\n");
        }

        // Unlike printBody, delivery and payment dates appear whenever there is a partner, with no
        // on-account payment required.
        if (hasPartner(invoice)) {
            if (invoice.deliveryDate != null) {
                column2buffer.append(rb.getResourceString(R.string.report_delivery_date));
                column2buffer.append(FormatUtil.formatDateShort(invoice.deliveryDate));
                column2buffer.append("\n");
            }

            if (invoice.paymentDate != null) {
                column2buffer.append(rb.getResourceString(R.string.report_payment_date));
                column2buffer.append(FormatUtil.formatDateShort(invoice.paymentDate));
                column2buffer.append("\n");
            }
        }

        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            column2buffer.append(rb.getResourceString(R.string.report_place));
            column2buffer.append(companyUnit.town);
            column2buffer.append("\n");
        }

        // Device and operator close the right column; the last line has no trailing newline.
        column2buffer
                .append(rb.getResourceString(R.string.report_device_number))
                .append(": ")
                .append(posDevice == null ? "-" : posDevice.deviceNumber)
                .append("\n")
                .append(rb.getResourceString(R.string.report_operator))
                .append(": ")
                .append(User.findById(invoice.userId).getUserNameWithoutDomain());

        columns.addColumn(column2buffer.toString(), 35, 0);

        // Both columns are combined by TextColumns and printed as one block of text.
        rb.printLine(columns.toString());

        if (AppSettings.getCountry() == Country.KOSOVO) {
            // For Kosovo the invoice title is indented to start at column 36.
            rb.printLine(ReportBuilder.padRight("", 36) + rb.getResourceString(R.string.report_invoice_title));
        }

        itemTable.printReport(rb);
        rb.printLine("");

        if (AppSettings.isCommissionSales()) {
            rb.printLine(rb.getResourceString(R.string.report_special_process));
        } else if (!taxSummary.taxTotal.isEqualTo(Money.ZERO) || taxSummary.lines.size() > 0) {
            taxSummary.printReport(rb);
        }

        if (!invoice.inPdv) {
            rb.printLine(rb.getResourceString(R.string.report_not_taxable));
        }

        if (invoice.totalAmountFee != null && !FormatUtil.isZero(invoice.totalAmountFee.doubleValue())) {
            rb.printTrimmed(rb.formatWithAmount(rb.getResourceString(R.string.report_return_fee), invoice.totalAmountFee, 10));
        }

        rb.printLine("");
        rb.printLine(rb.getResourceString(R.string.report_payment_method));
        // The payment block is a fixed 32 characters wide whatever the page width, with a third,
        // empty column starting at 33.
        rb.printLine(ReportBuilder.repeat("-", 32));

        String totalString = FormatUtil.formatDecimal(invoice.totalAmountWithTax);
        String paidAmountString = FormatUtil.formatDecimal(invoice.paidAmount);

        // The amount column starts at 32 minus the paid amount's length, so "125.00" puts it at 26
        // and the paid amount ends at 32.
        ColumnLayout columnLayout = new ColumnLayout(rb, 0, 32 - paidAmountString.length(), 33);
        columnLayout.setAlignments(0, 1, 1);

        // As in printBody, this check comes after the items and tax summary are already written.
        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        if (AppSettings.getCountry() == Country.CROATIA) {
            if (invoice.getPayments().size() == 1) {
                columnLayout.printRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, paidAmountString, "");
            } else {
                columnLayout.printRow(PaymentMethod.OTHER.toString(), paidAmountString, "");
            }
        } else {
            // Here a single payment shows its name with the paid total even on canceled invoices.
            if (invoice.getPayments().size() == 1) {
                columnLayout.printRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmountString, "");
            } else {
                for (InvoicePayment payment : invoice.getPayments()) {
                    columnLayout.printRow(payment.paymentTypeName.trim(), FormatUtil.formatDecimal(payment.amount), "");
                }
            }
        }

        // Same change rule as printBody: paid amount minus item total, shown only on non-canceled
        // invoices.
        if (!invoice.canceled && invoice.paidAmount.subtract(itemTable.invoiceTotal).isPositive(0.01)) {
            String returnedAmount = FormatUtil.formatDecimal(invoice.paidAmount.subtract(itemTable.invoiceTotal));
            columnLayout.printRow(rb.getResourceString(R.string.report_total_returned), returnedAmount, "");
        }

        rb.printLine(ReportBuilder.repeat("-", 32));

        // Same insurance summary as printBody, drawn with fixed 32-character rules instead of
        // full-width lines.
        if (vetInsurance != null && vetInsurance.insuranceAmount != null && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO) && vetInsurance.insuranceFactor != null) {
            columnLayout.printRow(rb.getResourceString(R.string.report_net_amount), FormatUtil.formatDecimal(invoice.totalAmount), "");

            if (invoice.inPdv) {
                columnLayout.printRow(rb.getResourceString(R.string.report_total_tax), FormatUtil.formatDecimal(invoice.totalTax), "");
            }

            columnLayout.printRow(rb.getResourceString(R.string.report_total), totalString, "");
            rb.printLine(ReportBuilder.repeat("=", 32));
            columnLayout.printRow(vetInsurance.insuranceFactor.multiply(Money.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString() + rb.getResourceString(R.string.report_insurance_net),
                    FormatUtil.formatDecimal(vetInsurance.insuranceAmount), "");
            String amountToPay = FormatUtil.formatDecimal(invoice.totalAmountWithTax.subtract(vetInsurance.insuranceAmount));
            rb.printLine(ReportBuilder.repeat("=", 32));
            columnLayout.printRow(rb.getResourceString(R.string.report_to_pay), amountToPay, "");
        } else {
            columnLayout.printRow(rb.getResourceString(R.string.report_to_pay), totalString, "");
        }

        rb.printLine("");

        if (invoice.orderNumber != null) {
            rb.printLine(rb.getResourceString(R.string.report_order_number) + invoice.orderNumber);
        }

        // The transaction reference comes from the stored subject or one built from the partner.
        // Without either, MoveSubject.buildInvoiceNumber derives it from the invoice.
        if (hasAccountPayment()) {
            MoveSubject moveSubject = invoice.getSubject();
            if (moveSubject == null) {
                if (invoice.partnerId != null) {
                    moveSubject = MoveSubject.createFromInvoice(invoice, PartnerEntity.findById(invoice.partnerId));
                }
            }
            if (moveSubject != null) {
                rb.printLine(rb.getResourceString(R.string.report_transaction_id) + moveSubject.transactionReferenceNumber);
            } else {
                rb.printLine(rb.getResourceString(R.string.report_transaction_id) + MoveSubject.buildInvoiceNumber(invoice));
            }
        }

        if (AppSettings.isFiscalizationEnabled()) {
            rb.printLine(rb.getResourceString(R.string.report_zki) + FormatUtil.toStringOrDefault(invoice.zkiCode, ""));
            rb.printLine(rb.getResourceString(R.string.report_jir) + FormatUtil.toStringOrDefault(invoice.jirCode, ""));

            if (AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrDate != null && invoice.vkrNumber != null) {
                rb.printLine(rb.getResourceString(R.string.report_vkr_date) + FormatUtil.formatDateShort(invoice.vkrDate));
                rb.printLine(rb.getResourceString(R.string.report_vkr_invoice_number) + FormatUtil.toStringOrDefault(invoice.vkrNumber, ""));
                rb.printLine(rb.getResourceString(R.string.report_vkr_set_number) + FormatUtil.toStringOrDefault(invoice.vkrSetNumber, ""));
                rb.printLine(rb.getResourceString(R.string.report_vkr_serial_number) + FormatUtil.toStringOrDefault(invoice.vkrSerialNumber, ""));
            }
        }

        // In this layout the policy number and insurer name follow their labels on the same line.
        if (vetInsurance != null && vetInsurance.insuranceAmount != null && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO) && vetInsurance.insuranceFactor != null) {
            rb.printEqualsLine();
            rb.printLine(rb.getResourceString(R.string.report_insurance_policy_number) + ": " + vetInsurance.insurancePolicyNumber);
            rb.printLine(rb.getResourceString(R.string.report_insurance_company_name) + ": " + vetInsurance.insuranceName);
            rb.printDashLine();
        }

        PosTransactionReport.printTransactions(rb, invoice);


        // Print texts come before the note here, the reverse of the single-column order.
        printPrintTexts(rb);


        if (!FormatUtil.isBlank(invoice.note)) {
            rb.printDashLine();
            rb.printLine(invoice.note);
            rb.printDashLine();
        }

        // A blank footer leaves rb.companyAddress unchanged.
        String trim1 = AppSettings.getPrinterBillFooter();
        if (!FormatUtil.isBlank(trim1)) {
            rb.companyAddress = trim1;
        }

        // Footer selection matches printBody: a Slovenian security code or a Montenegrin
        // verification URL, and only when a ZKI exists.
        if (AppSettings.isFiscalizationEnabled() && AppSettings.getCountry() == Country.SLOVENIA && !TextUtils.isEmpty(invoice.zkiCode)) {
            FiscalService fiscalService = new FiscalService();
            String code = fiscalService.computeSloveniaSecurityCode(invoice.zkiCode, invoice.date);
            rb.setFooter(code);
        } else if (AppSettings.isFiscalizationEnabled() && AppSettings.getCountry() == Country.MONTENEGRO && !TextUtils.isEmpty(invoice.zkiCode)) {
            FiscalService fiscalService = new FiscalService();
            String url = fiscalService.buildVerificationUrl(invoice.zkiCode, invoice.date, invoice.number, invoice.totalAmountWithTax);
            rb.setFooter(url);
        }

        if (AppSettings.getCountry() == Country.KOSOVO) {

            rb.printLine("");

            String col1 = "";
            col1 += ReportBuilder.padRight(rb.getResourceString(R.string.report_issued_by), 60);
            col1 += ReportBuilder.padRight(rb.getResourceString(R.string.report_received_by), 20);
            rb.printLine(col1);
            rb.printLine("");

            String col2 = "";
            col2 += ReportBuilder.repeat("_", 20);
            col2 += ReportBuilder.padRight("", 40);
            col2 += ReportBuilder.repeat("_", 20);
            rb.printLine(col2);
            rb.printLine("");

            rb.printDashLine();

            rb.printTrimmedWrapped(rb.getResourceString(R.string.report_copiright_notice), ' ');
        }
    }
}
