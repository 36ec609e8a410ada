/*
 * Builds a per-tax summary for one invoice and prints base and tax amounts for each entry, with
 * their totals. loadByInvoiceId reads the invoice's is_in_pdv flag. It then sums amounts grouped
 * by tax ref and percent rate, keeping the rows isTaxable accepts and adding them to taxTotal,
 * baseTotal and grossTotal. The print methods show signed amounts, without abs(). Printing before
 * loadByInvoiceId iterates a null entries list and throws NullPointerException.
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

public class TaxSummaryReport extends ReportBase {

    public Money taxTotal;
    public Money baseTotal;
    public Money grossTotal;
    /**
     * Updated only when the is_in_pdv query returns a row. A new report starts at false, and a
     * reload with no matching invoice keeps the old value.
     */
    public boolean inPdv;

    public ArrayList<TaxSummaryEntry> entries;

    /**
     * A non-static inner class holding one accepted query row; grossAmount is base plus tax for
     * that row.
     */
    public class TaxSummaryEntry {
        public String taxRef;
        public Money rate;
        public Money baseAmount;
        public Money taxAmount;
        public Money grossAmount;
    }

    /**
     * With inPdv true every ref passes; with false, refs whose TaxEntity has tax type PDV are
     * skipped.
     */
    private boolean isTaxable(String taxRef) {
        TaxEntity taxEntity = TaxEntity.findByRef(taxRef);
        return inPdv || taxEntity.taxType != TaxType.PDV;
    }

    @Override
    public void printCompact(ReportBuilder builder) {
        // The rate label is padded right to 12, and the base and tax labels are padded left to 10,
        // the same widths the rows use below.
        String header = "";
        header += ReportBuilder.padRight(builder.getResourceString(R.string.report_tax_summary_rate), 12);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_base), 10);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_tax), 10);
        builder.addLine(header);
        builder.appendDashLine();

        for (TaxSummaryEntry entry : entries) {
            String item = "";
            item = builder.appendWrapped(item, entry.taxRef, 12);
            item = builder.formatAmountColumn(item, entry.baseAmount, 10);
            item = builder.formatAmountColumn(item, entry.taxAmount, 10);
            builder.addTrimmedLine(item);
        }

        // The double line separates the entries from the totals row, whose label joins the total
        // text and its suffix with a space.
        builder.appendDoubleLine();

        String item = "";
        // The total label is wrapped at 12, then the base and tax totals go in 10-wide columns, as
        // in each entry.
        item = builder.appendWrapped(item, builder.getResourceString(R.string.report_tax_summary_total) + " " + builder.getResourceString(R.string.report_tax_total_suffix), 12);
        item = builder.formatAmountColumn(item, baseTotal, 10);
        item = builder.formatAmountColumn(item, taxTotal, 10);
        builder.addTrimmedLine(item);
    }

    @Override
    public void printWide(ReportBuilder builder) {
        String header = "";
        // The wide layout uses the _wide resource strings and widths of 18, 12 and 12 throughout.
        header += ReportBuilder.padRight(builder.getResourceString(R.string.report_tax_summary_rate_wide), 18);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_base_wide), 12);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_tax_wide), 12);
        builder.addLine(header);
        builder.appendDashLine();

        for (TaxSummaryEntry entry : entries) {
            String item = "";
            item = builder.appendWrapped(item, entry.taxRef, 18);
            item = builder.formatAmountColumn(item, entry.baseAmount, 12);
            item = builder.formatAmountColumn(item, entry.taxAmount, 12);
            builder.addTrimmedLine(item);
        }

        builder.appendDoubleLine();

        String item = "";
        item = builder.appendWrapped(item, builder.getResourceString(R.string.report_tax_summary_total) + " " + builder.getResourceString(R.string.report_tax_total_suffix), 18);
        item = builder.formatAmountColumn(item, baseTotal, 12);
        item = builder.formatAmountColumn(item, taxTotal, 12);
        builder.addTrimmedLine(item);
    }

    @Override
    public void printFull(ReportBuilder builder) {
        String header = "";
        header += ReportBuilder.padRight(builder.getResourceString(R.string.report_tax_summary_rate), 20);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_base), 14);
        header += ReportBuilder.padLeft(builder.getResourceString(R.string.report_tax_summary_tax), 14);
        builder.addLine(header);
        // The full layout draws literal 48-character dash and equals lines instead of the
        // builder's line helpers, and uses widths of 20, 14 and 14.
        builder.addLine(ReportBuilder.repeat("-", 48));

        for (TaxSummaryEntry entry : entries) {
            String item = "";
            item = builder.appendWrapped(item, entry.taxRef, 20);
            item = builder.formatAmountColumn(item, entry.baseAmount, 14);
            item = builder.formatAmountColumn(item, entry.taxAmount, 14);
            builder.addTrimmedLine(item);
        }

        builder.addLine(ReportBuilder.repeat("=", 48));

        String item = "";
        item = builder.appendWrapped(item, builder.getResourceString(R.string.report_tax_summary_total) + " " + builder.getResourceString(R.string.report_tax_total_suffix), 20);
        item = builder.formatAmountColumn(item, baseTotal, 14);
        item = builder.formatAmountColumn(item, taxTotal, 14);
        builder.addTrimmedLine(item);
    }

    public void loadByInvoiceId(Long invoiceId) {
        // Resetting here keeps a repeated call from adding to the previous invoice's entries and
        // totals.
        entries = new ArrayList<>();
        taxTotal = Money.ZERO;
        baseTotal = Money.ZERO;
        grossTotal = Money.ZERO;

        // query parameter
        String[] query_param = new String[1];
        // Null without an id. The array is then never bound, since both queries for the latest
        // invoice use a subquery with no placeholder.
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

        // The percent rate comes from factor*100 (0.05 gives 5), and price_with_tax adds the
        // summed base and tax (200.00 + 10.00 = 210.00).
        if (invoiceId != null) {
            query += "WHERE i.invoice_id=? ";
            query_param[0] = Long.toString(invoiceId);
        } else {
            // MAX(invoice_id) selects the highest id as the latest invoice, and the parameter
            // array is set to null to match the query, which has no placeholder.
            query += "WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM " + "tRA_Move" + ") ";
            query_param = null;
        }
        // Returns one row per ref and rate pair, in tax_ref order, which is also the order the
        // entries are printed.
        query += "GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref";

        Cursor cursor = session.openDatabase().rawQuery(query, query_param);

        // An empty result leaves entries empty and every total at zero.
        for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
            String taxRef = cursor.getString(cursor.getColumnIndex("tax_ref"));

            if (isTaxable(taxRef)) {
                TaxSummaryEntry entry = new TaxSummaryEntry();
                entry.taxRef = taxRef;
                entry.rate = CursorValues.readEntity(cursor, "stopa");
                entry.baseAmount = CursorValues.readEntity(cursor, "osnovica");
                entry.taxAmount = CursorValues.readEntity(cursor, "iznos_poreza");
                entry.grossAmount = CursorValues.readEntity(cursor, "price_with_tax");

                entries.add(entry);

                // Only accepted rows reach the totals, so baseTotal and taxTotal equal the sums of
                // the printed entry columns.
                taxTotal = taxTotal.add(CursorValues.<Money>readEntity(cursor, "iznos_poreza"));
                grossTotal = grossTotal.add(CursorValues.<Money>readEntity(cursor, "price_with_tax"));
                baseTotal = baseTotal.add(entry.baseAmount);
            }
        }

        cursor.close();
    }
}
