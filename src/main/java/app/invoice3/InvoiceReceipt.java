/*
 * Builds the printed text of one order's receipt in three layouts. The constructor loads the order
 * and fills an ItemTable with its rows and totals, so every print method reads data that is
 * already loaded. printCompact and printWide both run writeReceipt, a single-column layout.
 * printFull sets the builder's header and footer text and puts customer details beside order
 * details through ColumnText. Each layout writes company data, order times, customer data, the
 * item table with its totals, optional commission, no-VAT and tips lines, then the Croatia notice
 * and a greeting. saveBuffer copies a finished builder's text into the static buffer shared
 * through ReportBase.
 */
package app.invoice3;

import app.enums.R1R2Option;
import eu.ralsaren.pantheonra.R;

import app.money.BillingException;

import app.model.Order;
import app.model.Partner;
import app.model.PosDevice;

import app.enums.Country;

import app.report.ColumnText;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.util.Format;

import app.config.AppSettings;
import app.model.CompanyUnit;
import app.report.ReportBase;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Date;

/**
 * Report printer for invoice (receipt)
 */
@SuppressLint("DefaultLocale")
public class InvoiceReceipt extends ReportBase {

    // 2019-01-01 00:00:00.080 CET
    private static final Date fiscalCutoff = new Date(1546297200080L);
    /**
     * Order being printed; loaded once in the constructor and read by all three print methods and
     * by getFilename.
     */
    private final Order order;
    /**
     * Item rows and tax totals for the same order id, loaded in the constructor; both receipt
     * layouts hand the item block to it.
     */
    private ItemTable itemTable;

    /**
     * Loads the order and its items at construction, so the print methods themselves run no order
     * or item lookup.
     */
    public InvoiceReceipt(Long orderId) {
        order = Order.findById(orderId);

        itemTable = new ItemTable();
        itemTable.loadItems(orderId);
    }

    // OIB label differs for VAT payers and non-payers (obveznici/neobveznici PDV-a)
    private void writeHeader(ReportBuilder r, boolean isInPdv) {
        String oib = AppSettings.getCompanyOib();
        // In Slovenia, a VAT-paying company's number gets an "SI " prefix unless it already
        // contains "SI"; e.g. 12345678 prints as "SI 12345678", while "SI12345678" stays
        // unchanged.
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !oib.contains("SI")) {
            oib = "SI " + oib;
        }

        // The long or short label follows isInPdv, which callers pass from the order, not the
        // company VAT setting tested above.
        r.addLine(r.getResourceString(isInPdv ? R.string.Report_CompanyOIB : R.string.Report_CompanyOIBShort) + ": " + oib); //NON-NLS
        // The registration number line is left out when that setting is null.
        if (AppSettings.getCompanyMb() != null) {
            r.addLine(r.getResourceString(R.string.NPReport_CompanyMb) + " " + AppSettings.getCompanyMb());
        }
    }

    private void writeCroatiaNotice(ReportBuilder report) {
        // Prints only for Croatia and only once the current clock is past fiscalCutoff; before
        // that, the notice and its dash line are both left out.
        if (AppSettings.getCountry() == Country.CROATIA && fiscalCutoff.before(new Date())) {
            report.addCentered(report.getResourceString(R.string.Invoice_CroatianFiscalNotice), ' ');
            report.appendDashLine();
        }
    }

    /**
     * Writes the receipt line by line as one column; optional lines are skipped when their data is
     * null or empty, so the number of lines varies from order to order.
     */
    private void writeReceipt(ReportBuilder r) throws BillingException {
        // header
        String title = r.getResourceString(R.string.Invoice_PrintTitle);
        // An empty title resource leaves the receipt without a centred title line.
        if (!Format.isEmpty(title)) {
            r.addCentered(title, ' ');
        }

        r.addLine(AppSettings.getCompanyName());
        r.addLine(this.buildHeader());
        this.writeHeader(r, order.isInPdv);

        CompanyUnit cu = AppSettings.getCompanyUnit();
        // With no company unit configured, addLine receives null, and ReportBuilder decides what
        // that prints.
        r.addLine((cu == null) ? null : cu.getAddress());
        r.addLine("");

        // This reference is the order's customer key, whereas printFull prints userId and
        // getFilename uses orderRef.
        r.addLine(r.getResourceString(R.string.Report_Reference) + order.buildCustomerKey().toString());
        r.addLine(r.getResourceString(R.string.Report_OrderTime)
                + Format.localDateTime(order.orderUts));

        if (order.deliveryUts != null) {
            r.addLine(r.getResourceString(R.string.Report_DeliveryTime)
                    + Format.localDateTime(order.deliveryUts));
        }

        if (order.paymentUts != null) {
            r.addLine(r.getResourceString(R.string.Invoice_PrintPaymentTime)
                    + Format.localDateTime(order.paymentUts));
        }

        // journey starting location
        if (cu != null && !TextUtils.isEmpty(cu.town)) {
            // Journey starting location is the unit's town, shown only when a unit exists and its
            // town is non-empty.
            r.addLine(r.getResourceString(R.string.Invoice_PrintJourneyLocation) + cu.town);
        }
        r.addLine(r.getResourceString(R.string.Report_Clerk) + ":" + order.getClerkAccountName());

        // customer
        if (order.partnerId != null) {
            r.addLine("");
            Partner customer = Partner.findByPartnerId(order.partnerId);
            // The customer heading follows the company's R1/R2 setting, with a plain customer
            // heading for any other value. Each customer field below prints only when it is
            // non-null.
            if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
                r.addLine(r.getResourceString(R.string.Invoice_PrintCustomerR1));
            } else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
                r.addLine(r.getResourceString(R.string.Invoice_PrintCustomerR2));
            } else {
                r.addLine(r.getResourceString(R.string.Invoice_PrintCustomer));
            }

            if (customer.name != null) {
                r.addWrappedText(customer.name);
            }

            if (customer.oib != null) {
                // The label for the customer's number follows the customer's own VAT flag, using
                // the same long/short pair as the company line.
                String oibLabel = customer.isVat ?
                        r.getResourceString(R.string.Report_CompanyOIB) :
                        r.getResourceString(R.string.Report_CompanyOIBShort);

                r.addLine(oibLabel + " " + customer.oib);
            }

            if (customer.street != null) {
                String address = customer.street;
                if (customer.streetNum != null) {
                    // The street number goes after the street, e.g. "Main" and "5" give "Main 5";
                    // with no street, the number is not printed at all.
                    address += " " + customer.streetNum;
                }
                r.addWrappedText(address);
            }
            if (customer.town != null) {
                String city = customer.town;
                if (customer.zipCode != null) {
                    // The zip code goes before the town, e.g. "10000" and a town give "10000
                    // <town>".
                    city = customer.zipCode + " " + city;
                }
                r.addWrappedText(city);
            }
        }

        // invoice items (with VAT)
        r.addLine("");
        // Items, tax lines and the gross total come from the table loaded in the constructor.
        this.itemTable.print(r);
        r.addLine("");

        // commissionn sale
        if (AppSettings.isCommissionSales()) {
            r.addLine(r.getResourceString(R.string.Invoice_CommissionSale));
        }

        // no VAT
        if (!order.isInPdv) {
            r.addLine(r.getResourceString(R.string.Invoice_NotesNotChargedVAT));
        }
        r.addLine("");

        // tips
        if (order.totalAmountFee != null && !Format.isZero(order.totalAmountFee.doubleValue())) {
            final int tipsAmountWidth = 10;

            String tipsLabel = r.getResourceString(R.string.Invoice_PrintTips);
            String tipsLine = r.formatAmountColumn(tipsLabel, order.totalAmountFee, tipsAmountWidth);

            r.addTrimmedLine(tipsLine);
        }
        r.appendDashLine();

        // croatia
        this.writeCroatiaNotice(r);

        // footer
        r.addCentered(r.getResourceString(R.string.NPOverView_Greetings), ' ');
    }

    /**
     * Stores built text in the shared buffer
     */
    public void saveBuffer(ReportBuilder b) {
        // Logs the builder, then clears the shared buffer before appending, so ReportBase.buffer
        // holds only the most recently saved text.
        b.logBuffer();

        ReportBase.buffer.setLength(0);
        ReportBase.buffer.append(b.getText());
    }

    @Override
    public void printCompact(ReportBuilder r) throws BillingException {
        // Compact and wide printers get the same line sequence from writeReceipt.
        this.writeReceipt(r);
    }

    @Override
    public void printWide(ReportBuilder r) throws BillingException {
        this.writeReceipt(r);
    }

    @Override
    public void printFull(ReportBuilder r) throws BillingException {
        // header
        String headerText = r.getResourceString(R.string.Invoice_PrintTitle);
        if (!Format.isEmpty(headerText)) {
            // Here the title goes to the builder's headerText instead of a centred line; an empty
            // resource leaves headerText as it was.
            r.headerText = headerText;
        }

        r.addLine(AppSettings.getCompanyName());
        r.addLine(this.buildHeader());
        // The bank account line appears only in the full layout, and only when it is set.
        if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            r.addLine(AppSettings.getCompanyBankAccount());
        }

        this.writeHeader(r, this.order.isInPdv);

        CompanyUnit cu = AppSettings.getCompanyUnit();
        r.addLine((cu == null) ? null : cu.getAddress());
        r.addLine("");

        // -------------- begin: header

        ColumnText ct = new ColumnText();

        // customer
        StringBuilder addrSb = new StringBuilder();
        if (this.order.partnerId != null) {
            Partner customer = Partner.findByPartnerId(this.order.partnerId);
            if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
                addrSb.append(r.getResourceString(R.string.Invoice_PrintCustomerR1)).append("\n");
            } else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
                addrSb.append(r.getResourceString(R.string.Invoice_PrintCustomerR2)).append("\n");
            } else {
                addrSb.append(r.getResourceString(R.string.Invoice_PrintCustomer)).append("\n");
            }

            if (customer.name != null) {
                addrSb.append(customer.name).append("\n");
            }
            if (customer.oib != null) {
                String oibLabel = customer.isVat ?
                        r.getResourceString(R.string.Report_CompanyOIB) :
                        r.getResourceString(R.string.Report_CompanyOIBShort);

                addrSb.append(oibLabel).append(" ").append(customer.oib).append("\n");
            }
            if (customer.street != null) {
                addrSb.append((customer.streetNum != null)
                        ? customer.street + " " + customer.streetNum
                        : customer.street);
                addrSb.append("\n");
            }
            if (customer.town != null) {
                // The last customer line gets no trailing newline, so the column does not end on
                // an empty line.
                addrSb.append((customer.zipCode != null)
                        ? customer.zipCode + " " + customer.town
                        : customer.town);
            }
        }
        // Customer text becomes the left column, 40 wide; when partnerId is null the column is an
        // empty string.
        ct.addColumn(addrSb.toString(), 40, 5);

        // order
        StringBuilder infoSb = new StringBuilder();

        // device / order / clerk
        PosDevice posDevice = AppSettings.getPosDevice();
        // The right column starts with orderRef and the order time, each ending in a newline.
        infoSb.append(r.getResourceString(R.string.Invoice_PrintOrderNumber)).append(this.order.orderRef)
                .append("\n").append(r.getResourceString(R.string.Report_OrderTime))
                .append(Format.localDateTime(this.order.orderUts)).append("\n");

        if (this.order.deliveryUts != null) {
            infoSb.append(r.getResourceString(R.string.Report_DeliveryTime))
                    .append(Format.localDateTime(this.order.deliveryUts)).append("\n");
        }
        if (this.order.paymentUts != null) {
            infoSb.append(r.getResourceString(R.string.Invoice_PrintPaymentTime))
                    .append(Format.localDateTime(this.order.paymentUts)).append("\n");
        }

        // journey location
        if (cu != null && !TextUtils.isEmpty(cu.town)) {
            infoSb.append(r.getResourceString(R.string.Invoice_PrintJourneyLocation))
                    .append(cu.town).append("\n");
        }

        // The device number shows "-" when no POS device is configured; the clerk line ends
        // without a newline.
        infoSb.append(r.getResourceString(R.string.NPPrint_Device)).append(": ")
                .append((posDevice == null) ? "-" : (Object) posDevice.deviceNumber).append("\n")
                .append(r.getResourceString(R.string.Report_Clerk)).append(": ")
                .append(this.order.getClerkAccountName());
        // Order information becomes the second column, 35 wide.
        ct.addColumn(infoSb.toString(), 35, 0);

        // compose header block
        r.addLine(ct.toString());
        r.addLine("");

        // -------------- end: header

        // items
        this.itemTable.print(r);
        r.addLine("");

        // commission sale
        if (AppSettings.isCommissionSales()) {
            r.addLine(r.getResourceString(R.string.Invoice_CommissionSale));
        }

        // no VAT
        if (!this.order.isInPdv) {
            r.addLine(r.getResourceString(R.string.Invoice_NotesNotChargedVAT));
        }

        // tips
        if (this.order.totalAmountFee != null && !Format.isZero(this.order.totalAmountFee.doubleValue())) {
            final int tipsAmountWidth = 10;

            String tipsLabel = r.getResourceString(R.string.Invoice_PrintTips);
            String tipsLine = r.formatAmountColumn(tipsLabel, this.order.totalAmountFee, tipsAmountWidth);

            r.addTrimmedLine(tipsLine);
        }
        r.addLine("");

        // The reference here is userId, unlike writeReceipt, which prints the customer key.
        if (this.order.userId != null) {
            r.addLine(r.getResourceString(R.string.Report_Reference) + this.order.userId);
        }
        // A non-empty order note is framed by dash lines above and below.
        if (!Format.isEmpty(this.order.note)) {
            r.appendDashLine();
            r.addLine(this.order.note);
            r.appendDashLine();
        }

        // A configured bill footer goes to footerText; an empty setting leaves the builder's
        // footer unchanged.
        String s = AppSettings.getPrinterBillFooter();
        if (!Format.isEmpty(s)) {
            r.footerText = s;
        }

        // croatia
        r.appendDashLine();
        this.writeCroatiaNotice(r);
        r.addCentered(r.getResourceString(R.string.NPOverView_Greetings), ' ');
    }


    /**
     * Returns "ord_" plus orderRef, with forward and back slashes turned into underscores, e.g.
     * "7/POS1/3" gives "ord_7_POS1_3"; any exception, such as from a null orderRef, falls back to
     * "ord".
     */
    public String getFilename() {
        try {
            return "ord_" + this.order.orderRef.replace("/", "_").replace("\\", "_");
        } catch (Exception ignored) {
        }

        return "ord"; //NON-NLS
    }

}
