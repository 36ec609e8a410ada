/*
 * Sums the fee column over every move row of one journal and prints that sum as one labelled line,
 * but only when it is positive. loadInvoices must run before any print method, since they read
 * total, and each call replaces invoices and resets total. Unlike the income and tax queries, this
 * query applies no invoice_type filter.
 */
package app.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;

import app.db.CursorReader;
import db.DbSession;
import app.money.Money;

import java.util.ArrayList;

public class ReturnFeeReport extends ReceiptFormatter {
    /**
     * Holds only the fee amount of one row.
     */
    public static class Invoice2 {
        public Money total;
    }
    public ArrayList<Invoice2> invoices;
    public Money total;

    @Override
    public void printNarrow(ReportPrinter printer) {
        // A zero or negative sum prints nothing at all, not even the separator lines.
        if (total.compareTo(Money.ZERO) > 0) {
            printer.printDashLine();
            String line = printer.appendWrapped("", printer.getResourceString(R.string.report_return_fee_sum), 21);
            // The sum is kept unrounded while loading and rounded to cents only here. 21 + 11 = 32
            // columns.
            line = printer.formatWithAmount(line, total.roundToCents(), 11);
            printer.printTrimmed(line);
            printer.printEqualsLine();
        }
    }

    @Override
    public void printMedium(ReportPrinter printer) {
        if (total.compareTo(Money.ZERO) > 0) {
            printer.printDashLine();
            String line = printer.appendWrapped("", printer.getResourceString(R.string.report_return_fee_sum), 31);
            // Medium layout: 31 + 11 = 42 columns.
            line = printer.formatWithAmount(line, total.roundToCents(), 11);
            printer.printTrimmed(line);
            printer.printEqualsLine();
        }
    }

    @Override
    public void printWide(ReportPrinter printer) {
        if (total.compareTo(Money.ZERO) > 0) {
            printer.printDashLine();
            // Wide layout: 69 + 11 = 80 columns.
            String line = printer.appendWrapped("", printer.getResourceString(R.string.report_return_fee_sum), 69);
            line = printer.formatWithAmount(line, total.roundToCents(), 11);
            printer.printTrimmed(line);
            printer.printEqualsLine();
        }
    }

    public void loadInvoices(long journalId) {
        invoices = new ArrayList<>();
        total = Money.ZERO;

        String[] filterArg = new String[]{Long.toString(journalId)};
        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(
                "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_fee" +
                        "   FROM tRA_Move i" +
                        "  WHERE i.journal_id = ?" +
                        "  ORDER BY i.invoice_uts",
                filterArg);
        // finally closes the cursor even if reading a row throws.
        try {
            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                Invoice2 invoice = new Invoice2();
                CursorReader.getString(cursor, "invoice_ref");
                CursorReader.getDate(cursor, "invoice_uts");
                invoice.total = CursorReader.getAmount(cursor, "total_amount_fee");
                invoices.add(invoice);
                hasRow = cursor.moveToNext();

                total = total.add(invoice.total);
            }
        } finally {
            cursor.close();
        }
    }
}
