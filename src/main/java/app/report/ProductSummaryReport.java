/*
 * Aggregates invoice item lines into per-product, per-price sales totals and prints them as a
 * titled table in three widths. A loader fills items and total from tRA_Move joined to
 * tRA_MoveItem, and the print methods only read those fields, so a loader must run first. Each
 * product takes two printed lines: the wrapped name, then quantity, unit price and line total in
 * three columns. A double rule and the grand total close the table.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.money.BillingFactory;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

/**
 * Product summary report data, loaded from the local database.
 */
public class ProductSummaryReport extends ReportBase {

    /**
     * Non-static inner class. lineTotal is the summed stored item total, so it need not equal
     * quantity times unitPrice.
     */
    public class ProductLine {
        public String productName; // Name of the product sold.
        public Money quantity; // Total quantity sold in this report period.
        public Money unitPrice; // Unit price at the time of sale.
        public Money lineTotal; // Total revenue for this product line.
    }

    public ArrayList<ProductLine> items;
    /**
     * Sum of lineTotal over items; zero after a load that matches nothing.
     */
    public Money total;

    /**
     * Header widths 10+10+12 make 32 characters, the same width used by the name wrap and the
     * three-column row; the total line is 21+11=32.
     */
    @Override
    public void printCompact(app.report.ReportBuilder w) {
        // Compact: each product is two lines (name wraps, then qty|price|amount
        // below). Detail-table header uses padded labels instead of columns.
        w.appendDashLine();
        w.addLine(w.getResourceString(R.string.rptInvoicedProdType));
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padRight(
                w.getResourceString(R.string.rptProductName), 10));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptUnit), 10));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptAmount), 12));
        w.addLine(header.toString());
        w.appendDashLine();
        for (ProductLine sl : items) {
            // A null name prints as an empty line instead of failing on trim; the trim also drops
            // stored leading and trailing spaces before wrapping.
            String productName = (sl.productName != null) ? sl.productName.trim() : "";
            w.addTrimmedLine(w.wrapText(productName, 32));
            w.addLine(w.formatThreeColumns(
                    sl.quantity, sl.unitPrice, sl.lineTotal, 32));
        }
        w.appendDoubleLine();
        w.addTrimmedLine(
                w.formatAmountColumn(w.appendWrapped("", "", 21), total, 11));
    }

    /**
     * Header widths 12+12+18 and the row width both make 42; the total line is 31+11=42.
     */
    @Override
    public void printWide(app.report.ReportBuilder w) {
        // Wide: each product is two lines — name wraps, then qty|price|amount below.
        w.appendDashLine();
        w.addLine(w.getResourceString(R.string.rptInvoicedProdType));
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padRight(
                w.getResourceString(R.string.rptProductName), 12));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptUnit), 12));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptAmount), 18));
        w.addLine(header.toString());
        w.appendDashLine();
        for (ProductLine sl : items) {
            String productName = (sl.productName != null) ? sl.productName.trim() : "";
            w.addTrimmedLine(w.wrapText(productName, 42));
            w.addLine(w.formatThreeColumns(
                    sl.quantity, sl.unitPrice, sl.lineTotal, 42));
        }
        w.appendDoubleLine();
        w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 31), total, 11));
    }

    /**
     * Header widths 22+22+36, the row width and the 61+19 total line all make 80 characters.
     */
    @Override
    public void printFull(app.report.ReportBuilder w) {
        // Full: same two-line layout as wide.
        w.appendDashLine();
        w.addLine(w.getResourceString(R.string.rptInvoicedProdType));
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padRight(
                w.getResourceString(R.string.rptProductName), 22));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptUnit), 22));
        header.append(ReportBuilder.padLeft(
                w.getResourceString(R.string.rptAmount), 36));
        w.addLine(header.toString());
        w.appendDashLine();
        for (ProductLine sl : items) {
            String productName = (sl.productName != null) ? sl.productName.trim() : "";
            w.addTrimmedLine(w.wrapText(productName, 80));
            w.addLine(w.formatThreeColumns(
                    sl.quantity, sl.unitPrice, sl.lineTotal, 80));
        }
        w.appendDoubleLine();
        w.addTrimmedLine(w.formatAmountColumn(w.appendWrapped("", "", 61), total, 19));
    }

    /** Load product sales for a journal by aggregating invoice items. */
    public void loadByJournal(long journalId) {
        items = new ArrayList<>();
        total = Money.ZERO;

        // Grouping by both name and price keeps one product sold at two prices as two lines: 2 and
        // 3 units at 5 become one line of quantity 5, while 1 unit at 6 gets its own line. ORDER
        // BY 1 DESC sorts by product name in reverse order. Only issued invoices (type 'I') of the
        // journal count.
        String sql =
                "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, " +
                " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax, " +
                " sum(ii.total_price_with_tax) total_amount_with_tax2 " +
                "  FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                " WHERE i.invoice_type='I' AND i.journal_id=? " +
                " GROUP BY ii.product_name, ii.price_with_tax " +
                " ORDER BY 1 DESC";

        String[] args = new String[]{Long.toString(journalId)};
        BillingFactory.createRoundingPolicy().getAmount();
        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args);
        try {
            for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
                ProductLine line = new ProductLine();
                line.productName = CursorValues.readString(cr, "product_name");
                // The line total is the summed total_price_with_tax of the grouped items, read
                // from total_amount_with_tax2.
                line.lineTotal = CursorValues.readEntity(cr, "total_amount_with_tax2");
                line.quantity = CursorValues.readEntity(cr, "quantity");
                line.unitPrice = CursorValues.readEntity(cr, "price_with_tax");
                items.add(line);
                total = total.add(line.lineTotal);
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            cr.close();
        }
    }

    /**
     * Load product summary data for filtered invoices.
     */
    public void loadFiltered(
            InvoiceType invoiceType,
            Date startDate,
            Date endDate,
            ReversalBill cancelFilter,
            PaidBill paidFilter,
            YesNoBlank answerFilter,
            String extraWhere) {
        // Both fields are reset first, so a repeat call replaces earlier results.
        items = new ArrayList<>();
        total = Money.ZERO;
        // Filters work as in the payment summary's filtered loader: a null type gives 1=1, null or
        // blank filters add nothing, date bounds are strict, answerFilter No keeps invoices with a
        // null or empty jir_code and Yes a non-empty one, and a partner name filter matches text
        // anywhere in the name, dropping invoices without a partner.
        String sql =
                "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, " +
                " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax , sum(ii.total_price_with_tax) total_amount_with_tax2" +
                " FROM tRA_Move i" +
                " JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
                " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +
                " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?") +
                (startDate == null ? "" : " AND i.invoice_uts > ? ") +
                (endDate == null ? "" : " AND i.invoice_uts < ? ") +
                (cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ") +
                (paidFilter == null || paidFilter == PaidBill.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ") +
                (answerFilter == null || answerFilter == YesNoBlank.Blank ? "" : (" AND (i.jir_code " + (answerFilter == YesNoBlank.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "))) +
                (extraWhere != null ? " AND p.name LIKE ? " : "") +
                " GROUP BY ii.product_name, ii.price_with_tax " +
                " ORDER BY 1 DESC";

        // The invoice_type placeholder, when present, comes first, and so does its argument.
        ArrayList<String> args = new ArrayList<>();
        if (invoiceType != null) args.add(invoiceType.getCode());
        if (startDate != null) args.add(Format.sqlDate(startDate));
        if (endDate != null) args.add(Format.sqlDate(endDate));
        if (cancelFilter != null && cancelFilter != ReversalBill.REVERSAL_BLANK) {
            args.add(Format.sqlBoolean(cancelFilter == ReversalBill.REVERSAL_CANCELED));
        }
        if (paidFilter != null && paidFilter != PaidBill.PAID_BILL_BLANK) {
            args.add(Format.sqlBoolean(paidFilter == PaidBill.PAID_BILL_PAID));
        }
        // The % wrapping makes LIKE a substring match; it is the last argument because its clause
        // is the last placeholder.
        if (extraWhere != null) args.add("%" + extraWhere + "%");

        Money strategy = BillingFactory.createRoundingPolicy().getAmount();

        Cursor cr = DbSession.getSession().openDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
                ProductLine line = new ProductLine();
                line.productName = CursorValues.readString(cr, "product_name");
                // The rounded total_amount_with_tax is not used; the line total comes from total_amount_with_tax2.
                CursorValues.readEntity(cr, "total_amount_with_tax").dividePrecision(strategy);
                line.lineTotal = CursorValues.readEntity(cr, "total_amount_with_tax2");
                line.quantity = CursorValues.readEntity(cr, "quantity");
                line.unitPrice = CursorValues.readEntity(cr, "price_with_tax");
                items.add(line);
                // total adds the same lineTotal the table prints, so the grand total equals the
                // sum of the printed line amounts.
                total = total.add(line.lineTotal);
            }
        } finally {
            cr.close();
        }
    }

}
