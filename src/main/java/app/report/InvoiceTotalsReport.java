/*
 * Builds a receipt-style invoice summary of two aggregate rows from tRA_Move and prints it at
 * three widths. A load method must run first: it replaces rows with one row for moves of
 * invoice_type 'I' marked canceled and with no canceled_by_invoice_id, tagged KOREKTIVNI_RACUN,
 * then one row for such moves with no jir_code, tagged NEPOTVRDENI. The print overrides read only
 * rows and write through the given ReportBuilder: a dashed header of count, amount and tax labels,
 * then for each row its type name on a wrapped line followed by the three values, closed by an
 * equals line.
 */
package app.report;

import android.database.Cursor;

import app.db.CursorReader;
import db.DbSession;
import app.enums.InvoiceType;
import app.money.Money;
import app.util.FormatUtil;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class InvoiceTotalsReport extends ReceiptFormatter {

    /**
     * Null until loadByJournal or loadByDateRange runs; each load replaces the list, so the print
     * methods must be called after a load and see only the latest load's rows.
     */
    public ArrayList<InvoiceRow> rows;

    @Override
    public void printNarrow(ReportBuilder sb) {
        sb.printDashLine();
        // Header widths 10, 8 and 14 add up to 32 characters, and the value line in the loop
        // reuses the same widths so each figure sits under its label.
        String params =
                ReportBuilder.padLeft(sb.getResourceString(R.string.report_no_of_invoices), 10)
                        + ReportBuilder.padLeft(sb.getResourceString(R.string.report_amount), 8)
                        + ReportBuilder.padLeft(sb.getResourceString(R.string.report_tax_amount), 14);
        sb.printLine(params);
        sb.printDashLine();
        for(InvoiceRow row : rows) {
            String invName = row.type.toString();
            // The type name gets its own wrapped line because the three value columns already use
            // the full width.
            sb.printWrapped(invName, ' ');
            params = "";
            // appendWrapped and formatWithAmount return the extended string instead of changing
            // params, so each result must be reassigned or it is lost.
            params = sb.appendWrapped(params, String.valueOf(row.count), 10);
            params = sb.formatWithAmount(params, row.amount, 8);
            params = sb.formatWithAmount(params, row.tax, 14);
            sb.printLine(params);
        }
        sb.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder sb) {
        sb.printDashLine();
        // Header widths here are 14, 10 and 17, 41 in total, while the row values are laid out by
        // formatThreeColumns over 42 characters, so header and value alignment rests on how that
        // method splits its width.
        String params =
                ReportBuilder.padRight(sb.getResourceString(R.string.report_no_of_invoices), 14)
                        + ReportBuilder.padLeft(sb.getResourceString(R.string.report_amount), 10)
                        + ReportBuilder.padLeft(sb.getResourceString(R.string.report_tax_amount), 17);
        sb.printLine(params);
        sb.printDashLine();
        for(InvoiceRow row : rows) {
            String invName = row.type.toString();
            sb.printWrapped(invName, ' ');
            // The count is wrapped in a Money so all three figures can pass through the one
            // three-column formatter.
            sb.printLine(sb.formatThreeColumns(new Money(row.count), row.amount, row.tax, 42));
        }
        sb.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder sb) {
        sb.printDashLine();
        // 26 + 27 + 27 = 80 characters, the same widths the value line uses in the loop below.
        String params = ReportBuilder.padRight(sb.getResourceString(R.string.report_no_of_invoices), 26)
                + ReportBuilder.padLeft(sb.getResourceString(R.string.report_amount), 27)
                + ReportBuilder.padLeft(sb.getResourceString(R.string.report_tax_amount), 27);
        sb.printLine(params);
        sb.printDashLine();
        for(InvoiceRow row : rows) {
            String invName = row.type.toString();
            sb.printWrapped(invName, ' ');
            params = "";
            params = sb.appendWrapped(params, String.valueOf(row.count), 26);
            params = sb.formatWithAmount(params, row.amount, 27);
            params = sb.formatWithAmount(params, row.tax, 27);
            sb.printLine(params);
        }
        sb.printEqualsLine();
    }

    public void loadByJournal(long journalId) {
        // A fresh list keeps a second load from appending to the previous report's rows.
        rows = new ArrayList<InvoiceRow>();
        String[] paramsArr = new String[] {
                Long.toString(journalId)
        };
        // With only aggregates and no GROUP BY, SQL returns exactly one row even when nothing
        // matches (count 0 and NULL sums), so this loop adds one row; for example three matching
        // moves of 10.00 give count 3 and amount 30.00.
        Cursor cur = DbSession.getSession().openDatabase().rawQuery(
                "SELECT count(*) no_of_invoices "
                    + ", sum(i.total_amount_with_tax) total_amount_with_tax"
                    + ", sum(i.total_tax) total_tax "
                    + " FROM tRA_Move i "
                    + " WHERE i.journal_id = ? "
                    + " AND i.invoice_type = 'I' "
                    + " AND i.is_canceled = 'Y' "
                    + " AND i.canceled_by_invoice_id IS NULL "
                    + " ORDER BY i.invoice_uts"
                , paramsArr
        );
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                InvoiceRow r = new InvoiceRow();
                // The tag comes from which query produced the row, not from any column.
                r.type = InvoiceType.KOREKTIVNI_RACUN;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                r.tax = CursorReader.getAmount(cur, "total_tax");
                // count(*) is never NULL, so the value always fits the int field.
                r.count = CursorReader.getIntegerOrNull(cur, "no_of_invoices");
                rows.add(r);
                next = cur.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even if reading a column throws, before the
            // variable is reused for the second query.
            cur.close();
        }
        // The conditions here do not exclude the first query's moves, so a canceled move with no
        // jir_code is counted in both rows.
        cur = DbSession.getSession().openDatabase().rawQuery("SELECT count(*) no_of_invoices "
                + ", sum(i.total_amount_with_tax) total_amount_with_tax"
                + ", sum(i.total_tax) total_tax "
                + " FROM tRA_Move i "
                + " WHERE i.journal_id = ? "
                + " AND i.invoice_type = 'I' "
                + " AND i.jir_code IS NULL "
                + " ORDER BY i.invoice_uts"
                , paramsArr
        );
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                InvoiceRow r = new InvoiceRow();
                r.type = InvoiceType.NEPOTVRDENI;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                r.tax = CursorReader.getAmount(cur, "total_tax");
                r.count = CursorReader.getIntegerOrNull(cur, "no_of_invoices");
                rows.add(r);
                next = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Same two-row summary as loadByJournal, but filtered on invoice_uts between the two dates
     * with both bounds inclusive; the dates are bound as text produced by
     * FormatUtil.formatSqlDate.
     */
    public void loadByDateRange(Date fromDate, Date toDate) {
        rows = new ArrayList<InvoiceRow>();
        String[] paramsArr = new String[] {
                FormatUtil.formatSqlDate(fromDate)
                , FormatUtil.formatSqlDate(toDate)
        };
        Cursor cur = DbSession.getSession().openDatabase().rawQuery(
                "SELECT count(*) no_of_invoices "
                        + ", sum(i.total_amount_with_tax) total_amount_with_tax"
                        + ", sum(i.total_tax) total_tax "
                        + " FROM tRA_Move i "
                        + " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "
                        + " AND i.invoice_type = 'I' "
                        + " AND i.is_canceled = 'Y' "
                        + " AND i.canceled_by_invoice_id IS NULL "
                        + " ORDER BY i.invoice_uts"
                , paramsArr
        );
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                InvoiceRow r = new InvoiceRow();
                r.type = InvoiceType.KOREKTIVNI_RACUN;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                r.tax = CursorReader.getAmount(cur, "total_tax");
                r.count = CursorReader.getIntegerOrNull(cur, "no_of_invoices");
                rows.add(r);
                next = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
        // Both queries bind the same two-element array, one value for each of their two
        // placeholders, in order.
        cur = DbSession.getSession().openDatabase().rawQuery("SELECT count(*) no_of_invoices "
                + ", sum(i.total_amount_with_tax) total_amount_with_tax"
                + ", sum(i.total_tax) total_tax "
                + " FROM tRA_Move i "
                + " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "
                + " AND i.invoice_type = 'I' "
                + " AND i.jir_code IS NULL "
                + " ORDER BY i.invoice_uts"
                , paramsArr
        );
        try {
            boolean next = cur.moveToFirst();
            while (next) {
                InvoiceRow r = new InvoiceRow();
                r.type = InvoiceType.NEPOTVRDENI;
                r.amount = CursorReader.getAmount(cur, "total_amount_with_tax");
                r.tax = CursorReader.getAmount(cur, "total_tax");
                r.count = CursorReader.getIntegerOrNull(cur, "no_of_invoices");
                rows.add(r);
                next = cur.moveToNext();
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Holder for one printed summary line; amount and tax come straight from the query sums and
     * count from count(*).
     */
    public static class InvoiceRow {
        public InvoiceType type;
        public int count;
        public Money amount;
        public Money tax;
    }
}
