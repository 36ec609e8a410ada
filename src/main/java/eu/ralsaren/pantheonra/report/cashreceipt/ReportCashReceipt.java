/*
 * Builds a printed cash receipt for one invoice, in one layout for 32- and 42-column printers and
 * another for 80-column printers, along with a preview text, rows for an on-screen list and a file
 * name. The constructor loads the invoice, its line items and its signature block once, and every
 * output method reuses them. Each layout appends to a ReportBuilder in a fixed order: header,
 * company and unit data, invoice details, partner, items, payments, signatures, note, configured
 * extra texts, footer and closing notices. The invoice's payment types decide which
 * account-related lines appear and how the payment rows are laid out.
 */
package eu.ralsaren.pantheonra.report.cashreceipt;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.Columns;
import eu.ralsaren.pantheonra.report.IReportPrintable;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.TextColumn;
import eu.ralsaren.pantheonra.report.internaldocument.ReportInternalDocumentSignatures;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The invoice, items and signatures are set once in the constructor, so one instance always
 * describes one cash receipt.
 */
public class ReportCashReceipt extends BaseReport implements IReportPrintable {
    private static final String LOG = "ReportCompleteCashReceipt";
    /**
     * A fixed instant that addCroatiaNonFisalText compares against the current time.
     */
    private static final Date DATE_2019_JANUARY_00_00_00 = new Date(1546297200080L);
    private final Invoice invoice;
    private ReportCashReceiptItem reportCashReceiptItem;
    private ReportInternalDocumentSignatures reportInternalDocumentSignatures;


    /**
     * The invoice type is checked before the items are queried, so a wrong invoice type fails fast
     * with BusinessError and no report work is done.
     */
    public ReportCashReceipt(Long invoiceId) throws BusinessError {
        invoice = Invoice.get(invoiceId);

        if (invoice.invoice_type != InvoiceType.CASH_RECEIPT) {
            throw new BusinessError(R.string.error_invoice_invalid_type);
        }

        reportCashReceiptItem = new ReportCashReceiptItem();
        reportCashReceiptItem.reportQuery(invoiceId);

        reportInternalDocumentSignatures = new ReportInternalDocumentSignatures(invoice);
    }

    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {
        printInvoice32And42(rb);
    }

    @Override
    public void prepareFor42(ReportBuilder rb) throws BusinessError {
        printInvoice32And42(rb);
    }

    /**
     * Shared by prepareFor32 and prepareFor42, so both widths get identical content, and only
     * rb.getWidth() changes the column splits.
     */
    private void printInvoice32And42(ReportBuilder rb) throws BusinessError {
        String head = AppSettings.getPrinterBillHeader();

        if (!Format.isEmpty(head)) {
            rb.addTextCenterTrimmed(head, ' ');
            rb.addText("");
        }

        rb.addTextCenterTrimmed(rb.getString(R.string.title_cash_receipt).toUpperCase(), ' ');
        rb.addText("");
        rb.addText(AppSettings.getCompanyName());
        rb.addText(getCompanyAddress());

        // Both this line and the transaction id below appear only when isTransaction finds a
        // payment type paid by account.
        if (isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            rb.addText(rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
        }
        if (AppSettings.getCompanyMb() != null){
            rb.addText(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
        }

        CompanyUnit cu = AppSettings.getCompanyUnit();

        rb.addText(cu == null ? null : cu.description);
        rb.addText(cu != null ? cu.getAddressLine() : null);
        // The tax id label follows the invoice's own is_in_pdv flag, while any "SI " prefix
        // follows company settings; see addCompanyTaxId.
        addCompanyTaxId(rb, invoice.is_in_pdv);
        rb.addText(rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref));
        rb.addText("");

        rb.addText(rb.getString(R.string.report_cash_receipt_number) + invoice.invoice_ref);
        rb.addText(rb.getString(R.string.report_date) + Format.localDateTime(invoice.invoice_uts));

        if (invoice.order_number != null) {
            rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
        }
        if (invoice.partner_id != null && isTransaction()) {
            if (invoice.delivery_uts != null) {
                rb.addText(rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
            }
            if (invoice.payment_uts != null) {
                rb.addText(rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
            }
        }

        if (cu != null && !TextUtils.isEmpty(cu.town)) {
            rb.addText(rb.getString(R.string.report_place) + cu.town);
        }

        String uname = User.get(invoice.user_id).getUserName();
        PosDevice posDevice = AppSettings.getPosDevice();

        // The split point leaves exactly room for the operator text on the right. For example,
        // with width 32 and a 12-character "label:name" string the split is 20, and the device
        // number fills the left part.
        Columns layout = new Columns(rb, 0, rb.getWidth() - (rb.getString(R.string.report_operator) + ":" + uname).length());

        layout.setAlignements(layout.LEFT, layout.RIGHT);
        layout.build(
                rb.getString(R.string.report_device_number) + " " + (posDevice == null ? "-" : posDevice.device_number),
                rb.getString(R.string.report_operator) + ":" + uname
        );

        if (invoice.partner_id != null) {
            rb.addText("");

            Partner partner = Partner.get(invoice.partner_id);

            rb.addText(rb.getString(R.string.report_partner2));

            if (partner.name != null) {
                rb.addWrappedText(partner.name);
            }
            if (partner.oib != null) {
                rb.addText(rb.getString(partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id) + " " + partner.oib);
            }

            if (partner.street != null) {
                String st = partner.street;
                if (partner.street_num != null) {
                    st += " " + partner.street_num;
                }
                rb.addWrappedText(st);
            }
            if (partner.town != null) {
                String st = partner.town;
                if (partner.zip_code != null) {
                    st = partner.zip_code + " " + st;
                }
                rb.addWrappedText(st);
            }

            if (isTransaction()) {
                // The transaction id is "00 ", then the partner code without its first character
                // and a dash, then invoice_num zero-padded to five digits, then the calendar year
                // of invoice_uts with no separator. For example, code "P123" and number 42 give
                // "00 123-00042" followed by the year.
                StringBuilder callNumber = new StringBuilder("00 ");
                if (invoice.partner_id != null) {
                    callNumber.append(partner.code.substring(1));
                    callNumber.append("-");
                }
                callNumber.append(String.format(Locale.US, "%05d", invoice.invoice_num));
                Calendar cal = Calendar.getInstance();
                cal.setTime(invoice.invoice_uts);
                callNumber.append(cal.get(Calendar.YEAR));
                rb.addText(rb.getString(R.string.report_transaction_id) + callNumber.toString());
            }
        }

        rb.addText("");
        reportCashReceiptItem.prepareForPrint(rb);
        rb.addText("");

        // The check runs only after the header and items have been added to rb, so a throw here
        // leaves rb partly filled.
        if (invoice.getPaymentTypes().size() == 0) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        rb.addText(rb.getString(R.string.report_payment_method));
        rb.addLine();
        String totalAmounWithTax = Format.localCurrency(invoice.total_amount_with_tax);
        String totalAmonuntPaidString = Format.localCurrency(invoice.paid_amount);

        // The split point reserves the formatted paid amount plus one character on the right. For
        // example, width 42 and a 6-character amount give 35.
        Columns paymentLayout = new Columns(rb, 0, rb.getWidth() - totalAmonuntPaidString.length() - 1);
        paymentLayout.setAlignements(paymentLayout.LEFT, paymentLayout.RIGHT);

        // In Croatia a single payment type prints its payment_method, and several collapse into
        // one OTHER row, both with the total paid amount. In other countries a single payment on a
        // non-canceled invoice prints its trimmed name with the total paid. Otherwise each payment
        // type gets its own row and amount.
        if (AppSettings.getCountry() == Country.CROATIA) {
            if (invoice.getPaymentTypes().size() == 1) {
                paymentLayout.build(PaymentType.get(invoice.getPaymentTypes().get(0).payment_type_id).payment_method, totalAmonuntPaidString);
            } else {
                paymentLayout.build(PaymentMethod.OTHER.toString(), totalAmonuntPaidString);
            }
        } else {
            if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
                paymentLayout.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), totalAmonuntPaidString);
            } else {
                for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                    paymentLayout.build(ipt.payment_type_name.trim(), Format.localCurrency(ipt.amount));
                }
            }
        }
        rb.addText("");
        reportInternalDocumentSignatures.prepareForPrint(rb);
        rb.addText("");
        if (!Format.isEmpty(invoice.note)) {
            rb.addLine();
            rb.addText(invoice.note);
            rb.addLine();
        }
        // Extra configured texts come after the note and signatures and before the footer, so they
        // print inside the receipt body.
        printAdditionalTexts(rb);

        String foot = AppSettings.getPrinterBillFooter();

        if (!Format.isEmpty(foot)) {
            rb.addText("");
            rb.addTextCenterTrimmed(foot, ' ');
        }

        rb.addLine();

        addCroatiaNonFisalText(rb);

        rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
    }

    /**
     * Each item becomes a map keyed column1 to column4: name, quantity as a plain decimal string
     * without exponent, price with tax and amount with tax, both formatted as local currency. Row
     * order follows reportCashReceiptItem.items.
     */
    public ArrayList<HashMap<String, String>> prepareForGUI() {
        ArrayList<HashMap<String, String>> hashMapArrayList = new ArrayList<>();
        for (ReportCashReceiptItem.StavkaRacuna p : reportCashReceiptItem.items) {
            HashMap<String, String> map = new HashMap<>();
            map.put("column1", p.name);
            map.put("column2", p.quantity.toPlainString());
            map.put("column3", Format.localCurrency(p.price_with_tax));
            map.put("column4", Format.localCurrency(p.amount_with_tax));
            hashMapArrayList.add(map);
        }
        return hashMapArrayList;
    }

    @Override
    public void printPreview(ReportBuilder rb) {
        // printPreviewBuffer is cleared before the copy, so repeated previews replace the old text
        // instead of appending to it.
        rb.sendToLog();

        printPreviewBuffer.setLength(0);
        printPreviewBuffer.append(rb.getText());
    }

    @Override
    public void printReport(ReportBuilder rb) throws PantheonError {
        // The preview runs first, so the buffer holds exactly the text that is sent to the
        // printer.
        printPreview(rb);

        PrintController pc = new PrintController();
        pc.sendToPrinter(rb, Drawer.SKIP);
    }

    @Override
    public String getFilename() {
        try {
            // Slashes and backslashes in the reference become underscores so it can be used as a
            // file name; for example "12/1/1" becomes "internal_12_1_1". Any exception, such as a
            // null invoice_ref, falls back to "internal".
            String filename = invoice.invoice_ref.replace("/", "_").replace("\\", "_");

            return "internal_" + filename;
        } catch (Exception e) {
            return "internal";
        }
    }

    /**
     * Returns true as soon as any payment type on the invoice uses PaymentMethod.ACCOUNT. An
     * invoice with no payment types gives false. Each call repeats the PaymentType lookups, and
     * both layout methods call it more than once.
     */
    private boolean isTransaction() {
        PaymentType pt;
        boolean isTransaction = false;
        for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
            // Stop at the first payment type paid by account
            pt = PaymentType.get(ipt.payment_type_id);
            if (pt.payment_method == PaymentMethod.ACCOUNT) {
                isTransaction = true;
                break;
            }
        }

        return isTransaction;
    }

    /**
     * A PrintText is printed only if its invoice types include this invoice's type, it shares at
     * least one payment type with the invoice, its canceled setting matches, and it is not flagged
     * to show as a note.
     */
    private void printAdditionalTexts(ReportBuilder rb) {
        ArrayList<PrintText> texts = PrintText.query();
        for (PrintText text : texts) {
            try {
                if (text.getInvoiceTypes().contains(invoice.invoice_type)
                        && checkPaymentTypes(invoice.getPaymentTypes(), text.getPaymentTypes())
                        && checkCanceled(invoice.is_canceled, text.getCanceled())
                        && !text.getShowAsNote()) {
                    rb.addText(text.text);
                }
            } catch (PantheonError e) {
                Log.error(LOG, "error parsing data from printtext");
            }
        }
    }

    /**
     * Returns true when at least one of the invoice's payment types, resolved through
     * PaymentType.get, is in types2. The match depends on how PaymentType defines equality for
     * contains. An empty invoice payment list gives false.
     */
    private boolean checkPaymentTypes(ArrayList<InvoicePaymentType> types1, ArrayList<PaymentType> types2) {
        for (InvoicePaymentType type : types1) {
            final PaymentType t = PaymentType.get(type.payment_type_id);
            if (types2.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A canceled value of 1 matches only canceled invoices, 2 only non-canceled ones, and 3
     * either; any other value never matches. For example, canceled 2 with is_canceled true gives
     * false.
     */
    private boolean checkCanceled(boolean is_canceled, byte canceled) {
        return (canceled == 1 && is_canceled) || (canceled == 2 && !is_canceled) || (canceled == 3);
    }

    @Override
    public void prepareFor80(ReportBuilder rb) throws BusinessError {
        String head = AppSettings.getPrinterBillHeader();

        if (!Format.isEmpty(head)) {
            rb.header = head;
        }
        rb.addText(AppSettings.getCompanyName());
        rb.addText(getCompanyAddress());
        if (isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            rb.addText(AppSettings.getCompanyBankAccount());
        }

        CompanyUnit cu = AppSettings.getCompanyUnit();
        rb.addText(cu == null ? null : cu.description);
        rb.addText(cu != null ? cu.getAddressLine() : null);

        addCompanyTaxId(rb, invoice.is_in_pdv);
        rb.addText(rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref));
        rb.addText("");
        // The partner block becomes the first TextColumn column and the invoice details the
        // second, and the two are joined into one block of text. With no partner, an empty first
        // column is still added, so the details keep their position.
        TextColumn columns = new TextColumn();
        StringBuilder sb = new StringBuilder();
        if (invoice.partner_id != null) {
            Partner partner = Partner.get(invoice.partner_id);
            sb.append(rb.getString(R.string.report_partner2)).append("\n");
            if (partner.name != null) {
                sb
                        .append(partner.name)
                        .append("\n");
            }
            if (partner.oib != null) {
                sb.append(rb.getString(partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id))
                        .append(" ")
                        .append(partner.oib)
                        .append("\n");
            }
            if (partner.street != null) {
                String st = partner.street;
                if (partner.street_num != null) {
                    st += " " + partner.street_num;
                }
                sb.append(st).append("\n");
            }
            if (partner.town != null) {
                String st = partner.town;
                if (partner.zip_code != null) {
                    st = partner.zip_code + " " + st;
                }
                // The town line has no trailing newline because it is the last line of the partner
                // block.
                sb.append(st);
            }
        }
        // The partner block is passed with the arguments 40 and 5, and the details column below
        // with 35 and 0.
        columns.addColumn(sb.toString(), 40, 5);

        sb = new StringBuilder();
        PosDevice pd = AppSettings.getPosDevice();
        sb.append(rb.getString(R.string.report_cash_receipt_number))
                .append(invoice.invoice_ref)
                .append("\n");
        if (invoice.order_number != null) {
            sb.append(rb.getString(R.string.report_order_number))
                    .append(invoice.order_number)
                    .append("\n");
        }
        sb.append(rb.getString(R.string.report_date))
                .append(Format.localDateTime(invoice.invoice_uts))
                .append("\n");
        if (invoice.partner_id != null) {
            if (invoice.delivery_uts != null) {
                sb.append(rb.getString(R.string.report_delivery_date))
                        .append(Format.localDate(invoice.delivery_uts))
                        .append("\n");
            }
            if (invoice.payment_uts != null) {
                sb.append(rb.getString(R.string.report_payment_date))
                        .append(Format.localDate(invoice.payment_uts))
                        .append("\n");
            }
        }
        if (cu != null && !TextUtils.isEmpty(cu.town)) {
            sb.append(rb.getString(R.string.report_place)).append(cu.town).append("\n");
        }
        sb.append(rb.getString(R.string.report_device_number))
                .append(": ")
                .append(pd == null ? "-" : pd.device_number)
                .append("\n");
        // The operator is the last line of the details block and has no trailing newline.
        sb.append(rb.getString(R.string.report_operator)).append(": ").append(User.get(invoice.user_id).getUserName());

        columns.addColumn(sb.toString(), 35, 0);
        rb.addText(columns.toString());

        rb.addText("");
        reportCashReceiptItem.prepareForPrint(rb);
        rb.addText("");

        if (invoice.getPaymentTypes().size() == 0) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        rb.addText(rb.getString(R.string.report_payment_method));
        rb.addLine();
        String totalAmounWithTax = Format.localCurrency(invoice.total_amount_with_tax);
        String totalAmonuntPaidString = Format.localCurrency(invoice.paid_amount);

        // The payment rows use the same split and the same country rules as the narrow layout.
        Columns layout = new Columns(rb, 0, rb.getWidth() - totalAmonuntPaidString.length() - 1);
        layout.setAlignements(layout.LEFT, layout.RIGHT);
        if (AppSettings.getCountry() == Country.CROATIA) {
            if (invoice.getPaymentTypes().size() == 1) {
                layout.build(PaymentType.get(invoice.getPaymentTypes().get(0).payment_type_id).payment_method, totalAmonuntPaidString);
            } else {
                layout.build(PaymentMethod.OTHER.toString(), totalAmonuntPaidString);
            }
        } else {
            if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
                layout.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), totalAmonuntPaidString);
            } else {
                for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                    layout.build(ipt.payment_type_name.trim(), Format.localCurrency(ipt.amount));
                }
            }
        }
        rb.addText("");
        reportInternalDocumentSignatures.prepareForPrint(rb);
        rb.addText("");
        if (!Format.isEmpty(invoice.note)) {
            rb.addLine();
            rb.addText(invoice.note);
            rb.addLine();
        }
        printAdditionalTexts(rb);

        String foot = AppSettings.getPrinterBillFooter();

        if (!Format.isEmpty(foot)) {
            // The footer is stored on rb only when it is non-empty, so an empty setting leaves
            // rb.footer unchanged.
            rb.footer = foot;
        }

        rb.addLine();

        addCroatiaNonFisalText(rb);

        rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
    }

    /**
     * For Slovenian companies registered for VAT, "SI " is prepended unless the configured id
     * already contains "SI"; for example "12345678" prints as "SI 12345678".
     */
    private void addCompanyTaxId(ReportBuilder rb, boolean isInPDV) {
        String companyOib = AppSettings.getCompanyOib();
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")) {
            companyOib = "SI " + companyOib;
        }

        rb.addText(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + companyOib);
    }

    private void addCroatiaNonFisalText(ReportBuilder rb) {
        // The notice and a closing line are added only in Croatia and only once the current time
        // is after the fixed constant.
        if (AppSettings.getCountry() == Country.CROATIA && DATE_2019_JANUARY_00_00_00.before(new Date())) {
            rb.addTextCenterTrimmed(rb.getString(R.string.report_non_fiscal_text), ' ');
            rb.addLine();
        }
    }
}
