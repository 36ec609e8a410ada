/*
 * Builds a two-entry summary of issued invoices for one journal or a date range, and prints it in
 * three layouts of different widths. A load method first replaces the entries list by running two
 * aggregate queries on tRA_Move. Each query's result row is tagged with a fixed
 * MontenegroInvoiceTypeForReport value. A print method later reads that list and writes, through
 * the given ReportBuilder, a header, then a centered type line and a figures line per entry, then
 * a closing double line. The list is the only state shared between loading and printing, so a
 * print call shows whatever the last load left, or just the header and closing line when nothing
 * was loaded.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.MontenegroInvoiceTypeForReport;
import android.database.Cursor;

import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class InvoiceSummary extends ReportBase {

    /**
     * One summary row: the tag chosen by the loader, plus the invoice count and the summed amount
     * and tax from the same aggregate query.
     */
    public static class SummaryEntry {
        public MontenegroInvoiceTypeForReport type;
        public int count;
        public Money totalAmount;
        public Money totalTax;
    }

    /**
     * Starts as an empty list, so printing before any load yields only the header and closing
     * line. Each load method replaces it with a new list instead of appending to it.
     */
    public ArrayList<SummaryEntry> entries = new ArrayList<>();

    public InvoiceSummary() {
    }

    /**
     * Compact layout: the header columns are padded to 10, 8 and 13 characters. Each row then
     * builds its count, amount and tax columns at widths 10, 8 and 14, chaining appendWrapped and
     * formatAmountColumn onto one growing string.
     */
    @Override
    public void printCompact(ReportBuilder writer) {
        writer.appendDashLine();
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padLeft(writer.getResourceString(R.string.title_sak_by_bills_report__count), 10));
        header.append(ReportBuilder.padLeft(writer.getResourceString(R.string.title_sak_by_bills_report__total_bill_amount), 8));
        header.append(ReportBuilder.padLeft(
                writer.getResourceString(R.string.title_sak_by_bills_report__total_tax), 13));
        writer.addLine(header.toString());
        writer.appendDashLine();
        // The null check runs after the header is written, so a null list assigned from outside
        // still prints the header and closing line instead of failing in the loop.
        if (entries == null) {
            entries = new ArrayList<>();
        }

        for (SummaryEntry entry : entries) {
            // The type label takes its own centered line above the figures line, so each entry
            // produces two lines of output.
            writer.addCentered(entry.type.toString(), ' ');
            String column = writer.appendWrapped("", String.valueOf(entry.count), 10);
            column = writer.formatAmountColumn(column, entry.totalAmount, 8);
            column = writer.formatAmountColumn(column, entry.totalTax, 14);
            writer.addLine(column);
        }
        writer.appendDoubleLine();
    }

    /**
     * Wide layout: the header is padded to 14, 10 and 17 characters. Each row hands all three
     * values to formatThreeColumns with width 42 instead of chaining single-column calls.
     */
    @Override
    public void printWide(ReportBuilder writer) {
        writer.appendDashLine();
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padRight(writer.getResourceString(R.string.title_sak_by_bills_report__count), 14));
        header.append(ReportBuilder.padLeft(writer.getResourceString(R.string.title_sak_by_bills_report__total_bill_amount), 10));
        header.append(ReportBuilder.padLeft(
                writer.getResourceString(R.string.title_sak_by_bills_report__total_tax), 17));
        writer.addLine(header.toString());
        writer.appendDashLine();
        if (entries == null) {
            entries = new ArrayList<>();
        }

        for (SummaryEntry entry : entries) {
            writer.addCentered(entry.type.toString(), ' ');
            // The count is wrapped in Money so it can pass through the same three-amount formatter
            // as the two sums.
            String column = writer.formatThreeColumns(new Money(entry.count), entry.totalAmount, entry.totalTax, 42);
            writer.addLine(column);
        }
        writer.appendDoubleLine();
    }

    /**
     * Full 80-character layout: header and row columns are 26, 27 and 27 wide, so the figures sit
     * under their titles. The tax title is padded on the right, while the amount title is padded
     * on the left.
     */
    @Override
    public void printFull(ReportBuilder writer) {
        writer.appendDashLine();
        StringBuilder header = new StringBuilder();
        header.append(ReportBuilder.padRight(writer.getResourceString(R.string.title_sak_by_bills_report__count), 26));
        header.append(ReportBuilder.padLeft(writer.getResourceString(R.string.title_sak_by_bills_report__total_bill_amount), 27));
        header.append(ReportBuilder.padRight(
                writer.getResourceString(R.string.title_sak_by_bills_report__total_tax), 27));
        writer.addLine(header.toString());
        writer.appendDashLine();
        if (entries == null) {
            entries = new ArrayList<>();
        }
        for (SummaryEntry entry : entries) {
            writer.addCentered(entry.type.toString(), ' ');
            String column = writer.appendWrapped("", String.valueOf(entry.count), 26);
            column = writer.formatAmountColumn(column, entry.totalAmount, 27);
            column = writer.formatAmountColumn(column, entry.totalTax, 27);
            writer.addLine(column);
        }
        writer.appendDoubleLine();
    }

    /**
     * Runs two aggregate queries over one journal's invoices of type 'I' and adds one entry per
     * result row. An aggregate query without GROUP BY returns exactly one row even when nothing
     * matches (count 0, sums NULL). So a successful call ends with two entries: the
     * KOREKTIVNI_RACUN one first, then the NEPOTVRDENI one.
     */
    public void loadByJournal(long journalId) {
        entries = new ArrayList<>();
        // First query: invoices with is_canceled = 'Y' that have no canceled_by_invoice_id. The
        // journal id is the only placeholder.
        String sql = "SELECT count(*) no_of_invoices " +
                ", sum(i.total_amount_with_tax) total_amount_with_tax" +
                ", sum(i.total_tax) total_tax " +
                " FROM tRA_Move i " +
                " WHERE i.journal_id = ? " +
                " AND i.invoice_type = 'I' " +
                " AND i.is_canceled = 'Y' " +
                " AND i.canceled_by_invoice_id IS NULL " +
                " ORDER BY i.invoice_uts";
        String[] args = new String[]{ Long.toString(journalId)};

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        // The try/finally closes the cursor even if reading a column throws.
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    SummaryEntry entry = new SummaryEntry();
                    // The tag is fixed by which query ran, not read from the row.
                    entry.type = MontenegroInvoiceTypeForReport.KOREKTIVNI_RACUN;
                    entry.totalAmount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                    entry.totalTax = CursorValues.readEntity(cursor, "total_tax");
                    entry.count = CursorValues.readIntOrNull(cursor, "no_of_invoices");

                    entries.add(entry);
                    cursor.moveToNext();   // move to next record
                }
            }
        }
        finally {
            cursor.close();
        }

        // Second query: same journal and type filter, but it counts invoices whose jir_code is
        // NULL, regardless of cancellation. A canceled invoice without a jir_code is therefore
        // counted in both entries.
        sql = "SELECT count(*) no_of_invoices " +
                ", sum(i.total_amount_with_tax) total_amount_with_tax" +
                ", sum(i.total_tax) total_tax " +
                " FROM tRA_Move i " +
                " WHERE i.journal_id = ? " +
                " AND i.invoice_type = 'I' " +
                " AND i.jir_code IS NULL " +
                " ORDER BY i.invoice_uts";
        args = new String[]{ Long.toString(journalId)};

        // The cursor variable is reused only after the first cursor was closed in its finally
        // block.
        cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    SummaryEntry entry = new SummaryEntry();
                    entry.type = MontenegroInvoiceTypeForReport.NEPOTVRDENI;
                    entry.totalAmount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                    entry.totalTax = CursorValues.readEntity(cursor, "total_tax");
                    entry.count = CursorValues.readIntOrNull(cursor, "no_of_invoices");

                    entries.add(entry);
                    cursor.moveToNext();   // move to next record
                }
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Same two queries and tags as loadByJournal, but filtered on invoice_uts between both dates
     * inclusive (>= and <=) instead of on a journal. The SQL always contains both placeholders, so
     * both dates are always formatted through Format.sqlDate and bound.
     */
    public void loadByDateRange(Date fromDate, Date toDate) {
        entries = new ArrayList<>();
        String sql = "SELECT count(*) no_of_invoices " +
                ", sum(i.total_amount_with_tax) total_amount_with_tax" +
                ", sum(i.total_tax) total_tax " +
                " FROM tRA_Move i " +
                " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ? " +
                "  AND i.invoice_type = 'I' " +
                " AND i.is_canceled = 'Y' " +
                " AND i.canceled_by_invoice_id IS NULL " +
                " ORDER BY i.invoice_uts";
        // Argument order must match the placeholders: start date first, then end date.
        String[] args = new String[]{ Format.sqlDate(fromDate), Format.sqlDate(toDate) };

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    SummaryEntry entry = new SummaryEntry();
                    entry.type = MontenegroInvoiceTypeForReport.KOREKTIVNI_RACUN;
                    entry.totalAmount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                    entry.totalTax = CursorValues.readEntity(cursor, "total_tax");
                    entry.count = CursorValues.readIntOrNull(cursor, "no_of_invoices");

                    entries.add(entry);
                    cursor.moveToNext();   // move to next record
                }
            }
        }
        finally {
            cursor.close();
        }

        // Second range query: invoices with no jir_code inside the same inclusive range, later
        // tagged NEPOTVRDENI.
        sql = "SELECT count(*) no_of_invoices " +
                ", sum(i.total_amount_with_tax) total_amount_with_tax" +
                ", sum(i.total_tax) total_tax " +
                " FROM tRA_Move i " +
                " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ? " +
                "  AND i.invoice_type = 'I' " +
                " AND i.jir_code IS NULL " +
                " ORDER BY i.invoice_uts";
        // Rebuilt with the same two values in the same order for the second query's placeholders.
        args = new String[]{ Format.sqlDate(fromDate), Format.sqlDate(toDate)};

        cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    SummaryEntry entry = new SummaryEntry();
                    entry.type = MontenegroInvoiceTypeForReport.NEPOTVRDENI;
                    entry.totalAmount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                    entry.totalTax = CursorValues.readEntity(cursor, "total_tax");
                    entry.count = CursorValues.readIntOrNull(cursor, "no_of_invoices");

                    entries.add(entry);
                    cursor.moveToNext();   // move to next record
                }
            }
        }
        finally {
            cursor.close();
        }


    }

}
