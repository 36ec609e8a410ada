/*
 * Builds a per-tax breakdown for one invoice and prints it in three layouts. loadByInvoiceId first
 * reads the invoice's is_in_pdv flag. It then sums base and tax amounts grouped by tax ref and
 * percent rate, keeping only the rows isTaxable accepts and adding those to the totals. The print
 * methods list each kept entry's ref, rate and absolute tax amount, followed by the absolute tax
 * total. Printing before loadByInvoiceId iterates a null entries list and throws
 * NullPointerException.
 */
package app.report;

import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.R;
import app.money.Money;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;

import java.util.ArrayList;

public class TaxBreakdownReport extends ReportBase {

    public Money taxTotal;
    public Money baseTotal;
    public Money grossTotal;
    /**
     * Set only when the is_in_pdv query finds a row; otherwise it keeps its earlier value, which
     * is false on a new report.
     */
    public boolean inPdv;

    /**
     * Holds only the rows isTaxable accepted, in the tax_ref order returned by the query.
     */
    public ArrayList<TaxBreakdownEntry> entries;

    /**
     * A non-static inner class, so each entry belongs to a report instance; there is one entry per
     * accepted query row.
     */
    public class TaxBreakdownEntry {
        public String taxRef;
        public Money rate;
        public Money baseAmount;
        public Money taxAmount;
        public Money grossAmount;
    }

    /**
     * Keeps every tax when the invoice is in PDV; otherwise it drops refs whose tax type is PDV,
     * leaving them out of both entries and totals.
     */
    private boolean isTaxable(String taxRef) {
        TaxEntity taxEntity = TaxEntity.findByRef(taxRef);
        return inPdv || taxEntity.taxType != TaxType.PDV;
    }

    @Override
    public void printCompact(ReportBuilder builder) {
        // header
        String header = "";
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_mark), 1);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_rate), 8);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_base), 10);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_tax), 8);
        builder.addLine(header);

        // tax breakdown entries
        for (TaxBreakdownEntry entry : entries) {
            // Each row wraps the ref at 9, pads the rate label to 5, puts the rate in a 9-wide
            // column with "%" appended, then puts the tax amount in a column of 8.
            String item = ReportBuilder.repeat("", 1);
            item = builder.appendWrapped(item, entry.taxRef, 9);
            item += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_row_rate), 5);
            item = builder.formatAmountColumn(item, entry.rate, 9) + "%";
            // abs() prints a tax of -5.00 as 5.00, and the total below is printed the same way.
            item = builder.formatAmountColumn(item, entry.taxAmount.abs(), 8);

            builder.addTrimmedLine(item);
            builder.appendDashLine();
        }

        // total
        String item = "";
        // The label is padded right to 14, then the absolute tax total goes in a 12-wide column.
        item += ReportBuilder.padRight(builder.getResourceString(R.string.report_tax_breakdown_total), 14);
        item = builder.formatAmountColumn(item, taxTotal.abs(), 12);
        builder.addLine(item);

        builder.appendDoubleLine();
    }

    @Override
    public void printWide(ReportBuilder builder) {
        // header
        String header = "";
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_mark), 1);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_rate), 8);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_base), 12);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_tax), 16);
        builder.addLine(header);

        // tax breakdown entries
        for (TaxBreakdownEntry entry : entries) {
            String item = ReportBuilder.repeat("", 1);
            item = builder.appendWrapped(item, entry.taxRef, 9);
            item += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_row_rate), 5);
            // Same row layout as compact, with the rate column widened to 11 and the tax column to
            // 16.
            item = builder.formatAmountColumn(item, entry.rate, 11) + "%";
            item = builder.formatAmountColumn(item, entry.taxAmount.abs(), 16);

            builder.addTrimmedLine(item);
            builder.appendDashLine();
        }

        // total
        String item = "";
        item += ReportBuilder.padRight(builder.getResourceString(R.string.report_tax_breakdown_total), 16);
        item = builder.formatAmountColumn(item, taxTotal.abs(), 22);
        builder.addLine(item);

        builder.appendDoubleLine();
    }

    @Override
    public void printFull(ReportBuilder builder) {
        // header
        String header = "";
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_mark), 1);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_rate), 12);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_base), 16);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_col_tax), 14);
        builder.addLine(header);

        // tax breakdown entries
        for (TaxBreakdownEntry entry : entries) {
            String item = ReportBuilder.repeat("", 1);
            // The full layout wraps the ref at 3 and pads the rate label to 15. It draws its
            // separators as literal 48-character lines instead of using appendDashLine and
            // appendDoubleLine.
            item = builder.appendWrapped(item, entry.taxRef, 3);
            item += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_row_rate), 15);
            item = builder.formatAmountColumn(item, entry.rate, 15) + "%";
            item = builder.formatAmountColumn(item, entry.taxAmount.abs(), 14);

            builder.addTrimmedLine(item);
            builder.addLine(ReportBuilder.repeat("-", 48));
        }

        // total
        String item = "";
        // Uses padLeft for the total label where the narrower layouts use padRight.
        item += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_breakdown_total), 20);
        item = builder.formatAmountColumn(item, taxTotal.abs(), 28);
        builder.addLine(item);

        builder.addLine(ReportBuilder.repeat("=", 48));
    }

    public void loadByInvoiceId(Long invoiceId) {
        // Resets the list and all totals so a repeated call replaces earlier results instead of
        // adding to them.
        entries = new ArrayList<>();
        taxTotal = Money.ZERO;
        baseTotal = Money.ZERO;
        grossTotal = Money.ZERO;

        // query parameter
        String[] query_param = new String[1];
        // Left null when there is no id; in that case the array is never bound to either query.
        query_param[0] = invoiceId != null ? Long.toString(invoiceId) : null;

        // extract is_in_pdv
        DbSession session = DbSession.getSession();
        String is_in_pdv_query;
        if (invoiceId != null) {
            is_in_pdv_query = "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=?";
        } else {
            is_in_pdv_query = "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
        }

        // the query for the latest invoice has no placeholder, so it gets no arguments
        Cursor c = session.openDatabase().rawQuery(is_in_pdv_query, invoiceId != null ? query_param : null);

        if (c.moveToFirst()) {
            inPdv = CursorValues.readBoolean(c, "is_in_pdv");
        }
        c.close();

        // extract report data
        String query = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, sum(base_amount)+sum(tax_amount) price_with_tax " +
                "FROM tRA_Move i " +
                "  JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id " +
                "    JOIN tRA_SetTax t on t.tax_id=it.tax_id ";

        // factor*100 turns a factor into a percent (0.25 gives 25), and price_with_tax is summed
        // base plus tax (100.00 + 25.00 = 125.00). With an id the placeholder is bound; otherwise
        // a subquery picks the largest invoice_id and the parameter array is dropped.
        if (invoiceId != null) {
            query += "WHERE i.invoice_id=? ";
            query_param[0] = Long.toString(invoiceId);
        } else {
            query += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ";
            query_param = null;
        }
        // Grouping by ref and rate gives one row per distinct pair, so a ref used at two rates
        // yields two entries.
        query += "GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref";

        Cursor cursor = session.openDatabase().rawQuery(query, query_param);

        for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
            String taxRef = cursor.getString(cursor.getColumnIndex("tax_ref"));

            if (isTaxable(taxRef)) {
                TaxBreakdownEntry entry = new TaxBreakdownEntry();
                entry.taxRef = taxRef;
                entry.rate = CursorValues.readEntity(cursor, "stopa");
                entry.baseAmount = CursorValues.readEntity(cursor, "osnovica");
                entry.taxAmount = CursorValues.readEntity(cursor, "iznos_poreza");
                entry.grossAmount = CursorValues.readEntity(cursor, "price_with_tax");

                entries.add(entry);

                // Totals accumulate only over accepted rows, so they match the printed entries.
                taxTotal = taxTotal.add(CursorValues.<Money>readEntity(cursor, "iznos_poreza"));
                grossTotal = grossTotal.add(CursorValues.<Money>readEntity(cursor, "price_with_tax"));
                baseTotal = baseTotal.add(entry.baseAmount);
            }
        }

        cursor.close();
    }
}
