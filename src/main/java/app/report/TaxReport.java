/*
 * Produces the tax summary section of a receipt-style report. A loader queries tax lines joined to
 * their invoices and tax definitions and groups them by tax_ref. It fills taxes with one entry per
 * reference and sets totalBase and totalTax to their sums. The print methods render these for 32-,
 * 42- or 80-column output, choosing the layout from AppSettings.getCountry(): Montenegro gets a
 * per-rate block plus a totals block, and every other country gets a compact table whose footer
 * shows only totalTax. A load method must run before printing, and each load replaces earlier
 * results.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;
import app.money.Money;
import app.settings.AppSettings;
import app.util.FormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class TaxReport extends ReceiptFormatter {

    /**
     * One row per tax_ref. factor is multiplied by 100 for display as a percent, so 0.25 shows as
     * 25. grossAmount is set only by loadTaxesByPeriod and stays null after the other loaders.
     */
    public class TaxEntry {
        public String taxRef;
        public Money factor;
        public Money baseAmount;
        public Money taxAmount;
        public Money grossAmount;
    }

    public ArrayList<TaxEntry> taxes;
    /**
     * Sums of each entry's taxAmount and baseAmount, accumulated in Java as rows are read. After
     * loadTaxesByPeriod with priceWithoutTax set, they sum the recomputed values.
     */
    public Money totalTax;
    public Money totalBase;

    @Override
    public void printNarrow(ReportPrinter printer) {
        // Only the exact MONTENEGRO value takes the else branch; every other result, including
        // null, gets the table layout.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            printer.printDashLine();
            printer.printLine(printer.getResourceString(R.string.report_tax));
            // Column widths 10 + 10 + 12 = 32, the narrow output width.
            String line = ReportPrinter.padRight(printer.getResourceString(R.string.report_tax_percent) + " %", 10);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_price_without_tax), 10);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_amount), 12);
            printer.printLine(line);
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                // The tax reference gets its own wrapped line, and the numeric row follows under
                // it.
                printer.printTrimmed(printer.wrapText(taxEntry.taxRef, 32));
                // Rate percent, base and tax share the same 32 columns as the header.
                String line2 = printer.formatThreeColumns(taxEntry.factor.multiply(Money.ONE_HUNDRED), taxEntry.baseAmount, taxEntry.taxAmount, 32);
                printer.printLine(line2);
            }
            printer.printEqualsLine();
            // The footer has an empty label and shows only totalTax; totalBase is not printed in
            // this layout.
            String line2 = printer.appendWrapped("", "", 21);
            line2 = printer.formatWithAmount(line2, totalTax, 11);
            printer.printTrimmed(line2);
        } else {
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                // Montenegro layout: a title carrying the tax reference, then three labelled
                // amounts per rate.
                printer.printLine(printer.getFormattedString(R.string.report_tax_title, taxEntry.taxRef));
                printer.printDashLine();

                // 22 is the label width passed to formatItem for narrow output.
                String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_price_without_tax) + " " + taxEntry.taxRef, taxEntry.baseAmount, 22);
                printer.printTrimmed(linePrice);

                String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_amount) + " " + taxEntry.taxRef, taxEntry.taxAmount, 22);
                printer.printTrimmed(lineTax);

                // The third amount is computed here as base plus tax rather than read from
                // grossAmount, so it is filled whichever loader populated the entry.
                String lineRate = printer.formatItem(lineTax, printer.getFormattedString(R.string.report_tax_revenu_by, taxEntry.taxRef), taxEntry.baseAmount.add(taxEntry.taxAmount), 22);
                printer.printTrimmed(lineRate);
                printer.printLine("");
            }

            // Totals block: labels are upper-cased, and revenue is computed as totalTax plus
            // totalBase.
            printer.printLine(printer.getResourceString(R.string.report_tax_title_total).toUpperCase());
            printer.printDashLine();
            String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_tax_total_price_without_tax).toUpperCase(), totalBase, 22);
            printer.printTrimmed(linePrice);
            String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_total_tax_amount).toUpperCase(), totalTax, 22);
            printer.printTrimmed(lineTax);
            String lineRevenu = printer.formatItem(lineTax, printer.getResourceString(R.string.report_tax_total_revenue).toUpperCase(), totalTax.add(totalBase), 22);
            printer.printTrimmed(lineRevenu);
            printer.printEqualsLine();
        }
    }

    @Override
    public void printMedium(ReportPrinter printer) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            printer.printDashLine();
            printer.printLine(printer.getResourceString(R.string.report_tax));
            // Medium widths 12 + 12 + 18 = 42.
            String line = ReportPrinter.padRight(printer.getResourceString(R.string.report_tax_percent) + " %", 12);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_price_without_tax), 12);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_amount), 18);
            printer.printLine(line);
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                printer.printTrimmed(printer.wrapText(taxEntry.taxRef, 42));
                // The numeric row spans the full 42 columns, the same as the header.
                String line2 = printer.formatThreeColumns(taxEntry.factor.multiply(Money.ONE_HUNDRED), taxEntry.baseAmount, taxEntry.taxAmount, 42);
                printer.printLine(line2);
            }
            printer.printEqualsLine();
            // 31 + 11 = 42 for the total tax row.
            String line2 = printer.appendWrapped("", "", 31);
            line2 = printer.formatWithAmount(line2, totalTax, 11);
            printer.printTrimmed(line2);
        } else {
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                printer.printLine(printer.getFormattedString(R.string.report_tax_title, taxEntry.taxRef));
                printer.printDashLine();

                // Label width 35 for the 42-column layout.
                String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_price_without_tax) + " " + taxEntry.taxRef, taxEntry.baseAmount, 35);
                printer.printTrimmed(linePrice);

                String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_amount) + " " + taxEntry.taxRef, taxEntry.taxAmount, 35);
                printer.printTrimmed(lineTax);

                String lineRate = printer.formatItem(lineTax, printer.getFormattedString(R.string.report_tax_revenu_by, taxEntry.taxRef), taxEntry.baseAmount.add(taxEntry.taxAmount), 35);
                printer.printTrimmed(lineRate);
                printer.printLine("");
            }

            printer.printLine(printer.getResourceString(R.string.report_tax_title_total).toUpperCase());
            printer.printDashLine();
            // Totals use the same 35-column label width as the per-rate lines above.
            String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_tax_total_price_without_tax).toUpperCase(), totalBase, 35);
            printer.printTrimmed(linePrice);
            String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_total_tax_amount).toUpperCase(), totalTax, 35);
            printer.printTrimmed(lineTax);
            String lineRevenu = printer.formatItem(lineTax, printer.getResourceString(R.string.report_tax_total_revenue).toUpperCase(), totalTax.add(totalBase), 35);
            printer.printTrimmed(lineRevenu);
            printer.printEqualsLine();
        }
    }

    @Override
    public void printWide(ReportPrinter printer) {
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            printer.printDashLine();
            printer.printLine(printer.getResourceString(R.string.report_tax));
            // Wide widths 22 + 22 + 36 = 80.
            String line = ReportPrinter.padRight(printer.getResourceString(R.string.report_tax_percent) + " %", 22);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_price_without_tax), 22);
            line += ReportPrinter.padLeft(printer.getResourceString(R.string.report_amount), 36);
            printer.printLine(line);
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                printer.printTrimmed(printer.wrapText(taxEntry.taxRef, 80));
                String line2 = printer.formatThreeColumns(taxEntry.factor.multiply(Money.ONE_HUNDRED), taxEntry.baseAmount, taxEntry.taxAmount, 80);
                printer.printLine(line2);
            }
            printer.printEqualsLine();
            String line2 = printer.appendWrapped("", "", 61);
            // The total amount gets 19 columns on wide output: 61 + 19 = 80.
            line2 = printer.formatWithAmount(line2, totalTax, 19);
            printer.printTrimmed(line2);
        } else {
            printer.printDashLine();
            for (TaxEntry taxEntry : taxes) {
                printer.printLine(printer.getFormattedString(R.string.report_tax_title, taxEntry.taxRef));
                printer.printDashLine();

                // Label width 61 on wide output.
                String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_price_without_tax) + " " + taxEntry.taxRef, taxEntry.baseAmount, 61);
                printer.printTrimmed(linePrice);

                String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_amount) + " " + taxEntry.taxRef, taxEntry.taxAmount, 61);
                printer.printTrimmed(lineTax);

                String lineRate = printer.formatItem(lineTax, printer.getFormattedString(R.string.report_tax_revenu_by, taxEntry.taxRef), taxEntry.baseAmount.add(taxEntry.taxAmount), 61);
                printer.printTrimmed(lineRate);
                printer.printLine("");
            }

            printer.printLine(printer.getResourceString(R.string.report_tax_title_total).toUpperCase());
            printer.printDashLine();
            String linePrice = printer.formatItem("", printer.getResourceString(R.string.report_tax_total_price_without_tax).toUpperCase(), totalBase, 61);
            printer.printTrimmed(linePrice);
            String lineTax = printer.formatItem(linePrice, printer.getResourceString(R.string.report_tax_total_tax_amount).toUpperCase(), totalTax, 61);
            printer.printTrimmed(lineTax);
            String lineRevenu = printer.formatItem(lineTax, printer.getResourceString(R.string.report_tax_total_revenue).toUpperCase(), totalTax.add(totalBase), 61);
            printer.printTrimmed(lineRevenu);
            printer.printEqualsLine();
        }
    }

    /**
     * Aggregates taxes of invoice_type 'I' invoices in one journal.
     */
    public void loadTaxes(long journalId) {
        taxes = new ArrayList<TaxEntry>();
        totalBase = totalTax = Money.ZERO;

        String[] filterArg = new String[]{Long.toString(journalId)};
        // Inner joins mean an invoice without tax lines, or a tax line whose tax_id has no
        // tRA_SetTax row, contributes nothing. Grouping is by tax_ref alone, so tax definitions
        // sharing a tax_ref merge into one row. ORDER BY 2 sorts by factor, highest rate first.
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(
                "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax" +
                        "  FROM tRA_Move i" +
                        "   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id" +
                        "   JOIN tRA_SetTax t ON it.tax_id=t.tax_id" +
                        "  WHERE i.invoice_type='I' AND i.journal_id=?" +
                        "  GROUP BY t.tax_ref" +
                        "  ORDER BY 2 DESC", filterArg);
        // finally closes the cursor even if reading a row throws.
        try {
            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                TaxEntry summary = new TaxEntry();
                summary.taxRef = CursorReader.getString(cursor, "tax_ref");
                summary.factor = CursorReader.getAmount(cursor, "factor");
                summary.baseAmount = CursorReader.getAmount(cursor, "sum_base");
                summary.taxAmount = CursorReader.getAmount(cursor, "sum_tax");
                taxes.add(summary);
                hasRow = cursor.moveToNext();

                // The totals read from summary, not the cursor, so adding them after moveToNext is
                // correct.
                totalTax = totalTax.add(summary.taxAmount);
                totalBase = totalBase.add(summary.baseAmount);
            }
        } finally {
            cursor.close();
        }
    }

    public void loadTaxesFiltered(InvoiceType docKind, Date fromDate, Date toDate, ReversalType reversalType, PaidBillFilter paidFilter, FiscalStatus fiscalFilter, String filterByBuyers) {
        taxes = new ArrayList<TaxEntry>();
        totalBase = totalTax = Money.ZERO;

        ArrayList<Object> selectArgs = new ArrayList<Object>();

        // WHERE 1=1 lets every optional clause start with AND. Unlike loadTaxes, no invoice_type
        // is forced when docKind is null, so every type is included.
        String sql = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax" +
                "   FROM tRA_Move i" +
                "   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id" +
                "   JOIN tRA_SetTax t ON it.tax_id=t.tax_id" +
                "   LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" +

                " WHERE 1=1";
        sql += docKind == null ? "" : " AND i.invoice_type = ? ";
        // Strict bounds: rows stamped exactly at fromDate or toDate are left out, unlike the
        // inclusive bounds in loadTaxesByPeriod.
        sql += fromDate == null ? "" : " AND i.invoice_uts > ? ";
        sql += toDate == null ? "" : " AND i.invoice_uts < ? ";

        sql += reversalType == null || reversalType == ReversalType.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ";
        sql += paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ";
        // Literal SQL with no placeholder, so no argument is added for it below.
        sql += fiscalFilter == null || fiscalFilter == FiscalStatus.Blank ? "" : (" AND (i.jir_code " + (fiscalFilter == FiscalStatus.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "));
        // With a buyer filter, invoices that have no matching partner drop out, because a NULL
        // name never matches LIKE.
        sql += filterByBuyers != null ?  " AND p.name LIKE ? " : "";
        sql +=
                " GROUP BY t.tax_ref" +
                "  ORDER BY 2 DESC";

        // The invoice_type placeholder comes first when present, so its argument is added first.
        if (docKind != null) selectArgs.add(docKind.getCode());
        // The remaining arguments follow placeholder order: from, to, canceled flag, paid flag,
        // buyer pattern. Example: with only toDate and PAID_BILL_PAID set, the arguments are
        // [formatted toDate, boolToString(true)].
        if (fromDate != null) selectArgs.add(FormatUtil.formatSqlDate(fromDate));
        if (toDate != null) selectArgs.add(FormatUtil.formatSqlDate(toDate));
        if (reversalType != null && reversalType != ReversalType.REVERSAL_BLANK) {
            // The flag is true only for REVERSAL_CANCELED; any other non-blank value selects rows
            // that are not canceled.
            selectArgs.add(FormatUtil.boolToString(reversalType == ReversalType.REVERSAL_CANCELED));
        }
        if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
            selectArgs.add(FormatUtil.boolToString(paidFilter == PaidBillFilter.PAID_BILL_PAID));
        }
        // The % signs on both sides give a substring match on the partner name.
        if (filterByBuyers != null) selectArgs.add("%" + filterByBuyers + "%");

        // toArray into a String[] throws ArrayStoreException for any non-String element, so each
        // value added above must be a String.
        String[] filterArgs = selectArgs.toArray(new String[0]);
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, filterArgs);
        try {
            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                TaxEntry summary = new TaxEntry();
                summary.taxRef = CursorReader.getString(cursor, "tax_ref");
                summary.factor = CursorReader.getAmount(cursor, "factor");
                summary.baseAmount = CursorReader.getAmount(cursor, "sum_base");
                summary.taxAmount = CursorReader.getAmount(cursor, "sum_tax");
                taxes.add(summary);
                hasRow = cursor.moveToNext();

                totalTax = totalTax.add(summary.taxAmount);
                totalBase = totalBase.add(summary.baseAmount);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Aggregates taxes of invoice_type 'I' invoices whose invoice_uts falls within a date range,
     * with both ends inclusive. When priceWithoutTax is true, each rate's split between base and
     * tax is recomputed from its gross amount; otherwise the stored sums are kept as read.
     */
    public void loadTaxesByPeriod(Date fromDate, Date toDate, boolean priceWithoutTax) {
        taxes = new ArrayList<TaxEntry>();
        totalBase = totalTax = Money.ZERO;

        String[] filterArg = new String[]{
                FormatUtil.formatSqlDate(fromDate),
                FormatUtil.formatSqlDate(toDate)};
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(
                "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax" +
                        "  FROM tRA_Move i" +
                        "   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id" +
                        "   JOIN tRA_SetTax t ON it.tax_id=t.tax_id" +
                        "  WHERE i.invoice_type='I' AND i.invoice_uts>=? AND i.invoice_uts<=?" +
                        "  GROUP BY t.tax_ref" +
                        "  ORDER BY 2 DESC", filterArg);
        try {
            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                TaxEntry summary = new TaxEntry();
                summary.taxRef = CursorReader.getString(cursor, "tax_ref");
                summary.factor = CursorReader.getAmount(cursor, "factor");
                summary.baseAmount = CursorReader.getAmount(cursor, "sum_base");
                summary.taxAmount = CursorReader.getAmount(cursor, "sum_tax");
                // Gross is the stored base plus tax, computed before any recalculation so both
                // branches start from the same total.
                summary.grossAmount = summary.taxAmount.add(summary.baseAmount);

                // Example with factor 0.25 and gross 125: the divisor is (1 + 0.25) * 100 = 125,
                // 125 / 125 = 1, and 1 * 25 gives a tax of 25. Base then becomes 125 - 25 = 100.
                // Scaling both divisor and multiplier by 100 cancels out, leaving gross / (1 +
                // factor) * factor. Base is gross minus the already rounded tax, so the two add
                // back up to gross.
                if (priceWithoutTax) {
                    // taxAmount = grossAmount / (1 + taxFactor) * taxFactor
                    summary.taxAmount = summary.grossAmount.divideScaled(Money.ONE.add(summary.factor).multiply(Money.ONE_HUNDRED)).multiply(summary.factor.multiply(Money.ONE_HUNDRED)).roundToCents();
                    // netAmount = grossAmount - taxAmount
                    summary.baseAmount = summary.grossAmount.add(summary.taxAmount.negate()).roundToCents();
                }

                taxes.add(summary);
                hasRow = cursor.moveToNext();

                // The totals add the possibly recomputed values, so they match what the print
                // methods show.
                totalTax = totalTax.add(summary.taxAmount);
                totalBase = totalBase.add(summary.baseAmount);
            }
        } finally {
            cursor.close();
        }
    }
}
