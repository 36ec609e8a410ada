package app.report4;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;

import app.entity.Order;
import app.entity.PartnerEntity;
import app.entity.PosDeviceEntity;

import app.enums.R1R2Option;
import app.enums.Country;

import java.util.Date;

import app.report.ReportBuilder;
import app.report.TextColumns;

import app.util.FormatUtil;

import app.money.BillingException;

import app.settings.AppSettings;
import app.entity.CompanyUnit;
import app.report.ReceiptFormatter;

/**
 * Implements the narrow, standard and wide layout hooks of ReceiptFormatter; narrow and standard
 * produce identical output.
 */
@SuppressLint("DefaultLocale")
public class OrderReport extends ReceiptFormatter {

    /**
     * Looked up once in the constructor, so later changes to the stored order are not seen by this
     * report.
     */
    private final Order order;

    /**
     * Holds the item lines for the same order id and prints them in both layouts.
     */
    private InvoiceReport items;

    /**
     * Both lookups run eagerly, so building this object hits storage even if no report is ever
     * printed.
     */
    public OrderReport(Long orderId) {
        order = Order.findById(orderId);
        items = new InvoiceReport();
        items.loadItems(orderId);
    }

    /**
     * The company id gets an "SI " prefix only for Slovenia with a VAT-registered company and only
     * when "SI" is not already in it; for example "12345678" becomes "SI 12345678", while
     * "SI12345678" stays unchanged. isR2 picks which tax-id label is used, and both callers pass
     * order.inPdv.
     */
    private void printTaxIds(ReportBuilder report, boolean isR2) {
        String cRegId = AppSettings.getCompanyOib();
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !cRegId.contains("SI")){
            cRegId = "SI " + cRegId;
        }
        report.printLine(report.getResourceString(isR2 ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + cRegId);
        // The company registration line is skipped when that setting is null.
        if (AppSettings.getCompanyMb() != null) {
            report.printLine(report.getResourceString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
        }
    }

    /**
     * Prints only for Croatia once the current time is past FISCAL_START, and adds its own dash
     * line after the text.
     */
    private void printNonFiscalNotice(ReportBuilder report) {
        if (AppSettings.getCountry() == Country.CROATIA && FISCAL_START.before(new Date())) {
            report.printTrimmedWrapped(report.getResourceString(R.string.report_non_fiscal_text), ' ');
            report.printDashLine();
        }
    }

    /**
     * Shared by the narrow and standard layouts; the item table sits between the header blocks and
     * the closing remarks.
     */
    private void printInvoiceBody(ReportBuilder report) throws BillingException {
        // company header
        String headerText = report.getResourceString(R.string.report_order_header);
        // A blank resource string is treated as absent, so no empty wrapped line is printed.
        if(FormatUtil.isBlank(headerText)){
            headerText = null;
        }
        if(headerText != null) {
            report.printTrimmedWrapped(headerText, ' ');
        }
        report.printLine(AppSettings.getCompanyName());
        report.printLine(buildAddress());
        printTaxIds(report, order.inPdv);
        CompanyUnit unit = AppSettings.getCompanyUnit();
        report.printLine(unit == null ? null : unit.getFullAddress());
        report.printLine("");
        // invoice header
        report.printLine(report.getResourceString(R.string.report_order_number) + order.getFiscalDocument().toString());
        report.printLine(report.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(order.orderTime));
        if (order.deliveryTime != null) {
            report.printLine(report.getResourceString(R.string.report_delivery_date) + FormatUtil.formatDateShort(order.deliveryTime));
        }
        if (order.paymentTime != null) {
            report.printLine(report.getResourceString(R.string.report_payment_date) + FormatUtil.formatDateShort(order.paymentTime));
        }
        if (unit != null && !TextUtils.isEmpty(unit.town)) {
            report.printLine(report.getResourceString(R.string.report_place) + unit.town);
        }
        report.printLine(report.getResourceString(R.string.report_clerk) + ":" + order.getCurrencyText());
        // Partner details appear only when the order references a partner. The heading is chosen
        // by the company's R1/R2 setting and falls back to the generic partner label.
        if (order.partnerId != null) {
            report.printLine("");
            PartnerEntity partner = PartnerEntity.findById(order.partnerId);
            if(AppSettings.getCompanyR1r2() == R1R2Option.R1)
                report.printLine(report.getResourceString(R.string.report_invoice_r1));
            else if(AppSettings.getCompanyR1r2() == R1R2Option.R2)
                report.printLine(report.getResourceString(R.string.report_invoice_r2));
            else
                report.printLine(report.getResourceString(R.string.report_partner2));
            String name = partner.name;
            if (name != null) {
                report.printLong(name);
            }
            if (partner.oib != null) {
                // The partner's own VAT flag, not the company's, selects the tax-id label.
                report.printLine(report.getResourceString(partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id) + " " + partner.oib);
            }
            String street = partner.street;
            if (street != null) {
                // House number is appended only when a street exists, e.g. street "Main" and
                // number "5" print "Main 5"; a number without a street prints nothing.
                if (partner.streetNum != null) street += " " + partner.streetNum;
                report.printLong(street);
            }
            String town = partner.town;
            if (town != null) {
                // Zip code is prefixed to the town, e.g. "1000" and "Town" print "1000 Town".
                if (partner.zipCode != null) town = partner.zipCode + " " + town;
                report.printLong(town);
            }
        }
        report.printLine("");
        // items
        items.printItems(report);
        report.printLine("");
        if (AppSettings.isCommissionSales()) {
            report.printLine( report.getResourceString(R.string.report_special_process));
        }
        if (!order.inPdv) {
            report.printLine( report.getResourceString(R.string.report_not_taxable));
        }
        report.printLine("");

        // The fee line is printed only for a non-null, non-zero total fee, with the amount
        // formatted to width 10.
        if(order.totalAmountFee != null && !FormatUtil.isZero(order.totalAmountFee.doubleValue()))
            report.printTrimmed(report.formatWithAmount(report.getResourceString(R.string.report_return_fee), order.totalAmountFee, 10));

        report.printDashLine();
        printNonFiscalNotice(report);
        report.printTrimmedWrapped(report.getResourceString(R.string.report_copiright_notice), ' ');
    }
    /**
     * Clears the shared static buffer before copying, so it holds only this report's text and not
     * leftovers from an earlier one.
     */
    public void initReport(ReportBuilder report){
        report.printToLog();
        ReceiptFormatter.buffer.setLength(0);
        ReceiptFormatter.buffer.append(report.getText());
    }
    /**
     * Path separators are replaced so orderRef is usable as a file name, e.g. "12/3\4" gives
     * "ord_12_3_4". Any exception, such as a null orderRef, falls back to "ord".
     */
    public String getFileName() {
        try {
            return "ord_" + order.orderRef.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {}
        return "ord";
    }
    @Override
    public void printNarrowReport(ReportBuilder report) throws BillingException {
        printInvoiceBody(report);
    }
    @Override
    public void printStandardReport(ReportBuilder report) throws BillingException {
        printInvoiceBody(report);
    }
    /**
     * Places partner details and order info side by side in a TextColumns block, and adds bank
     * account, device number, order number and note, which the narrow body lacks.
     */
    @Override
    public void printWideReport(ReportBuilder report) throws BillingException {
        // header
         String headerText = report.getResourceString(R.string.report_order_header);
        if(!FormatUtil.isBlank(headerText)){
            // The header text is assigned to the builder's companyName field rather than printed
            // directly here.
            report.companyName = headerText;
        }
        report.printLine(AppSettings.getCompanyName());
        report.printLine(buildAddress());
        // The bank account line is skipped when the setting is null or empty.
        if(!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            report.printLine(AppSettings.getCompanyBankAccount());
        }
        printTaxIds(report, order.inPdv);
        CompanyUnit unit = AppSettings.getCompanyUnit();
        report.printLine(unit == null ? null : unit.getFullAddress());
        report.printLine("");

        TextColumns columns = new TextColumns();

        // partner
        StringBuilder partnerBuff = new StringBuilder();
        if (order.partnerId != null) {
            PartnerEntity partner = PartnerEntity.findById(order.partnerId);
            if(AppSettings.getCompanyR1r2() == R1R2Option.R1) {
                partnerBuff.append(report.getResourceString(R.string.report_invoice_r1)).append("\n");
            } else if(AppSettings.getCompanyR1r2() == R1R2Option.R2) {
                partnerBuff.append(report.getResourceString(R.string.report_invoice_r2)).append("\n");
            } else {
                partnerBuff.append(report.getResourceString(R.string.report_partner2)).append("\n");
            }
            String name = partner.name;
            if (name != null) {
                partnerBuff.append(name).append("\n");
            }
            if (partner.oib != null) {
                partnerBuff.append(report.getResourceString(partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id)).
                        append(" ").append(partner.oib).append("\n");
            }
            String street = partner.street;
            if (street != null) {
                if (partner.streetNum != null) street += (" " + partner.streetNum);
                partnerBuff.append(street).append("\n");
            }
            String town = partner.town;
            if (town != null) {
                if (partner.zipCode != null) town = partner.zipCode + " " + town;
                // Town is the last partner line, so no trailing newline is appended.
                partnerBuff.append(town);
            }
        }
        // The partner column is added even when there is no partner and the buffer is empty.
        columns.addColumn(partnerBuff.toString(), 40, 5);
        //info
        StringBuilder infoBuff = new StringBuilder();
        PosDeviceEntity device = AppSettings.getPosDevice();
        infoBuff.append(report.getResourceString(R.string.report_invoice_number)).append(order.orderRef).append("\n");
        infoBuff.append(report.getResourceString(R.string.report_date)).append(FormatUtil.formatDateLong(order.orderTime)).append("\n");
        if (order.deliveryTime != null) {
            infoBuff.append(report.getResourceString(R.string.report_delivery_date)).append(FormatUtil.formatDateShort(order.deliveryTime)).append("\n");
        }
        if (order.paymentTime != null) {
            infoBuff.append(report.getResourceString(R.string.report_payment_date)).append(FormatUtil.formatDateShort(order.paymentTime)).append("\n");
        }
        if (unit != null && !TextUtils.isEmpty(unit.town)) {
            infoBuff.append(report.getResourceString(R.string.report_place)).append(unit.town).append("\n");
        }
        // Prints "-" when no POS device is configured.
        infoBuff.append(report.getResourceString(R.string.report_device_number)).append(": ").append(device == null ? "-" : device.deviceNumber)
                .append("\n").append(report.getResourceString(R.string.report_clerk)).append(": ").append(order.getCurrencyText());
        columns.addColumn(infoBuff.toString(), 35, 0);

        // Both columns are emitted as a single multi-line string.
        report.printLine(columns.toString());
        // items
        report.printLine("");
        items.printItems(report);

        report.printLine("");
        if (AppSettings.isCommissionSales()) {
            report.printLine( report.getResourceString(R.string.report_special_process));
        }
        if (!order.inPdv) {
            report.printLine( report.getResourceString(R.string.report_not_taxable));
        }
        if(order.totalAmountFee != null && !FormatUtil.isZero(order.totalAmountFee.doubleValue()))
            report.printTrimmed(report.formatWithAmount(report.getResourceString(R.string.report_return_fee), order.totalAmountFee, 10));

        report.printLine("");
        if (order.orderNum != null) {
            report.printLine(report.getResourceString(R.string.report_order_number) + order.orderNum);
        }

        // A non-blank note is framed by dash lines above and below.
        if (!FormatUtil.isBlank(order.note)) {
            report.printDashLine();
            report.printLine(order.note);
            report.printDashLine();
        }
        // A non-blank footer is stored in the builder's companyAddress field rather than printed
        // here.
        String footerText = AppSettings.getPrinterBillFooter();
        if(!FormatUtil.isBlank(footerText)){
            report.companyAddress = footerText;
        }
        report.printDashLine();
        printNonFiscalNotice(report);
        report.printTrimmedWrapped(report.getResourceString(R.string.report_copiright_notice), ' ');
    }

    /**
     * Fixed instant that printNonFiscalNotice compares with the current time; it is created once
     * when the class loads.
     */
    private static final Date FISCAL_START = new Date(1546297200080L);
}
